/*
 * A fragment that lets the user pick a start and end time for a remote Wi-Fi unlock of one lock,
 * or cancel an unlock that is still running. On creation it reads the lock's DID from the
 * arguments and looks in tbWifi_Request for a pending unlock (CommCode '03', Flag not '3'). If
 * that request ended less than a minute ago or is still open, it loads its window and turns the
 * button into Cancel. Otherwise it offers now to now plus ten minutes. The date dialogs edit
 * mBegin and mEnd, and the button either sends the window through comm_request or sends a cancel
 * and marks the pending requests as done.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class Wifi_ChannelMode extends Fragment {
	private FragmentActivity activity;
	private LinearLayout rootLayout;
	/**
	 * mBegin and mEnd hold the selected window; initData clears their seconds and milliseconds,
	 * and they are sent as epoch milliseconds.
	 */
	private Calendar mBegin;
	private Calendar mEnd;
	private TextView begin_date_text;
	private TextView end_date_text;
	private MyButton wifi_send_unlock;
	private String     get_DID_Str="";
	/**
	 * True when a pending unlock is still within its end time plus one minute; the send button
	 * then cancels instead of sending.
	 */
	private boolean cancel_able=false;
	
	Button btn1;
	Button btn2;
	Calendar calendar;
	DatePicker datepicker;
	TimePicker  timepicker;

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		activity = super.getActivity();
		rootLayout= (LinearLayout)inflater.inflate(R.layout.a_activity_wifi_unlock, container, false);
		rootLayout.findViewById(R.id.all_day_header).setVisibility(View.GONE);
		wifi_send_unlock=(MyButton)rootLayout.findViewById(R.id.wifi_send_unlock);
		wifi_send_unlock.setOnClickListener(onSendKeyClicked);
		begin_date_text=(TextView)rootLayout.findViewById(R.id.begin_date_text);
		end_date_text=(TextView)rootLayout.findViewById(R.id.end_date_text);
		 
		// The fragment must be created with a "DID" argument; without arguments getArguments()
		// returns null and this line throws.
		get_DID_Str=getArguments().getString("DID");
		// Replaces the default handler for every thread in the process. When WriteDebug is "true"
		// it appends the error to a log file, then finishes the activity and ends the process.
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler()
				{
					@Override    public void uncaughtException(Thread paramThread, Throwable paramThrowable)
					{
						String str=paramThrowable.toString();					
						//  do any logging of your own here
						if(GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true")){
							file_stream.writeText_continue("Info","log_monitor1.txt", "Uncatched Except- ParamActivity," +  MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" +str,true);
						}
						Wifi_ChannelMode.this.activity.finish();
						System.exit(1);
					}
				});
		
		rootLayout.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
		rootLayout.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
		QuaretorMain_1.UpdateBroadcast_withTitle("Wifi_Page", activity.getString(R.string.Wifi_RemoteUnlock), activity);
        QuaretorMain_1.StatusPage="Wifi_Page";
        // Runs after the views are looked up, because initData writes the button label and both
        // date texts.
        initData();
        return rootLayout;
	}
	@Override
	public void onResume() {    
		super.onResume();
		new API_AllActivity(activity);
	}
	@Override
	public void onStop() {    
		super.onStop();
	}

	private void initData(){
		// Pending unlock requests for this lock are CommCode '03' rows not yet marked Flag '3'.
		String selectQuery="select * from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?";
		Cursor Seq_Cursor=Infos.singleton().W_db_Open("Run",selectQuery, new String[]{get_DID_Str}, activity,true, null,"");
		if(Seq_Cursor.getCount()>0){
			Seq_Cursor.moveToLast();
			// Column 14 of "select *" is read as the end time and column 13 as the start time, so
			// these indexes depend on tbWifi_Request's column order.
			long EndTime=Seq_Cursor.getLong(14);
			// With an end time T, opening at T+30s gives the cancel mode, while T+61s gives the
			// send mode.
			if(System.currentTimeMillis() > 60*1000 + EndTime){
				wifi_send_unlock.setText(R.string.Wifi_SendRemote);
			}else{
				cancel_able=true;
				wifi_send_unlock.setText(R.string.cancel);
			}
		}else{
			wifi_send_unlock.setText(R.string.Wifi_SendRemote);
		}
		
        calendar=Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
		int nowMon = calendar.get(Calendar.MONTH);
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
		int nowHour=calendar.get(Calendar.HOUR_OF_DAY);
		int nowMin=calendar.get(Calendar.MINUTE);
		
		// Begin takes the current date, hour and minute; its seconds stay at the current value
		// until they are cleared below.
		Calendar begin = new GregorianCalendar();
		begin.set(Calendar.YEAR, nowYear);
		begin.set(Calendar.MONTH, nowMon);
		begin.set(Calendar.DAY_OF_MONTH, nowDay);
		begin.set(Calendar.HOUR_OF_DAY, nowHour);
		begin.set(Calendar.MINUTE, nowMin);

		Calendar end = (Calendar) begin.clone();
		// The calendar is lenient, so minutes past 59 roll over: at 14:55, MINUTE 65 becomes
		// 15:05.
		end.set(Calendar.MINUTE, nowMin + 10);
		
		//If you Wifi remote running then, reload the data
		if(cancel_able==true){
			Seq_Cursor.moveToLast();
			long StartTime=Seq_Cursor.getLong(13);
			long EndTime=Seq_Cursor.getLong(14);
			calendar.setTimeInMillis(StartTime);
			begin.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			begin.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			begin.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			begin.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			begin.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
			
			calendar.setTimeInMillis(EndTime);
			end.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			end.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			end.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			end.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			end.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		}
		Seq_Cursor.close();

		// Clones are taken so that the clears affect only the stored window.
		mBegin = (Calendar) begin.clone();
		mBegin.clear(Calendar.SECOND);
		mBegin.clear(Calendar.MILLISECOND);
		mEnd = (Calendar) end.clone();
		mEnd.clear(Calendar.SECOND);
		mEnd.clear(Calendar.MILLISECOND);
		
		begin_date_text.setText(Dates.toString(mBegin, "yyyy/MM/dd HH:mm"));
		
		Calendar temp=(Calendar)mEnd.clone();
		if(true){
			temp.add(Calendar.DATE, 0);
		}
		end_date_text.setText(Dates.toString(temp, "yyyy/MM/dd HH:mm"));
	}
	
	private void showBeginPickers() {
		try{
			// The start can be picked from midnight today onward, up to Base.getMaxCalendar().
			Calendar min = Calendar.getInstance();
			min.set(Calendar.HOUR_OF_DAY,0);
			min.set(Calendar.MINUTE,0);
			min.clear(Calendar.SECOND);
			min.clear(Calendar.MILLISECOND);
			
			DateTimeDialog dialog = new DateTimeDialog.Builder(activity)
	        .initialDate(mBegin)
	        .initialTime(mBegin)
	        .minDate(min)
	        .maxDate(Base.getMaxCalendar())
	        .isAllDay(false)
	        .title(activity.getString(R.string.start))
	        .callback(onBeginDialogConfirm)
	        .build();
	        dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showEndPickers() {
		try{
			// The end must be at least one minute after the current begin.
			Calendar min = (Calendar) mBegin.clone();
			min.add(Calendar.MINUTE, 1);
			// When the end sits exactly at that minimum, it is moved 10 seconds later before the
			// dialog opens.
			if(mEnd.equals(min)){
				mEnd.add(Calendar.SECOND, 10);
			}
		
			DateTimeDialog dialog = new DateTimeDialog.Builder(activity)
				.initialDate(mEnd)
				.initialTime(mEnd)
				.minDate(min)
				.maxDate(Base.getMaxCalendar())
				.isAllDay(false)
				.title(activity.getString(R.string.end))
				.callback(onEndDialogConfirm)
				.build();
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * If the begin is not before the end, the end becomes the begin plus one day. For example,
	 * begin 10:00 on the 5th with end 09:50 gives an end of 10:00 on the 6th.
	 */
	private void validateEnd() {
		if (mBegin.compareTo(mEnd) >= 0) {
			mEnd = (Calendar) mBegin.clone();
			mEnd.add(Calendar.DATE, 1);
			mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
		}
	}

	private void refreshDateTimeTexts() {
		begin_date_text.setText(Dates.toString(mBegin, "yyyy/MM/dd HH:mm"));
		Calendar temp=(Calendar)mEnd.clone();
		if(true){
			temp.add(Calendar.DATE, 0);
		}
		end_date_text.setText(Dates.toString(temp, "yyyy/MM/dd HH:mm"));
	}
	
	/* Header Clicked */
	private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBeginPickers();
		}
	};

	private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEndPickers();
		}
	};
	
	/* Callback */
	private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
		@Override
		public void onConfirm(Calendar current) {
			// Only a changed begin is stored; the new value can push the end, so validateEnd runs
			// before the texts are redrawn.
			if (!mBegin.equals(current)) {
				mBegin = current;
				validateEnd();
				refreshDateTimeTexts();
			}
		}
	};

	private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
		@Override
		public void onConfirm(Calendar current) {
			// There is no check against mBegin here; the dialog was opened with a minimum of begin
			// plus one minute.
			if (!mEnd.equals(current)) {
				mEnd = current;
				refreshDateTimeTexts();
			}
		}
	};

	//Wifi Send Instructions
	private View.OnClickListener onSendKeyClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The send path: the window goes out as epoch milliseconds, the success message is
			// shown at once, and the pending-request service is started so that the request is
			// delivered.
			if(cancel_able==false){
				long start = mBegin.getTime().getTime();
				long end = mEnd.getTime().getTime();
				
				//remote unlock
				comm_request.Wifi_Comm(get_DID_Str,"","Unlock",start,end,null,activity);
				MyHandler.ShowMsg(activity.getString(R.string.CodeSuccess_title),
						activity.getString(R.string.CodeSuccess_cont),
						activity.getString(R.string.close), false, activity);
				PendingRequestService.start(activity);
				QuaretorMain_1.UpdateBroadcast("Refresh", activity);
			}else{
				a_CustomDialog dlg=new a_CustomDialog(activity);
				dlg.show();
				dlg.setMessageText(R.string.RemoteCancel_Warn);
				dlg.setMessageICon(R.drawable.message_warning);
				dlg.setPositiveButton(R.string.yes,new a_CustomDialog.onPositiveClickListener() {							
					@Override
					public void onClick(boolean NoParam) {
												
							  // A cancel is sent with zero start and end times.
							  comm_request.Wifi_Comm(get_DID_Str,"","CancelUnlock",0L,0L,null,activity);
							  String selectQuery="select CommSEQ from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?";
							  Cursor Seq_Cursor=Infos.singleton().W_db_Open("Run",selectQuery, new String[]{get_DID_Str}, activity,true, null,"");
							  // The pending requests are marked done only if at least one exists
							  // for this lock.
							  if(Seq_Cursor.getCount()>0){
								  Seq_Cursor.moveToLast();
								  int seq_Int=Seq_Cursor.getInt(0);
								  ContentValues data_client		=new ContentValues();
								  data_client.put("Flag", "3");//Transmission completed  
								  // Only this lock's pending 03 requests become Flag 3.
								  Infos.singleton().W_db_Open("Update","CommCode='03' and Flag <>'3' and DID_Str= ?",new String[]{get_DID_Str}, activity, false, data_client,"tbWifi_Request");
							  }
							  Seq_Cursor.close();						  
							  
							  // After the cancel, the fragment is popped off the back stack,
							  // returning to the previous screen.
							  FragmentManager fm=activity.getSupportFragmentManager();
							  fm.popBackStack();
							  PendingRequestService.start(activity);
					}}, true, R.string.cancel);
			
			}
		}};
}
