/*
 * A fragment page that sends, or cancels, a remote unlock window for one lock over Wi-Fi. On
 * creation it reads the DID from its arguments and looks up the latest pending unlock (CommCode
 * '03', Flag not '3') in tbWifi_Request. If one is found, the window comes from that row and the
 * button cancels it; otherwise the window defaults to ten minutes starting now. The begin and end
 * headers open DateTimeDialog pickers, whose callbacks update mBegin, mEnd and the two text views.
 * The button queues Unlock or CancelUnlock through comm_request.Wifi_Comm, starts
 * PendingRequestService, clears the back stack and broadcasts a refresh.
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

public class Wifi_Unlock extends Fragment {

	Button btn1;
	Button btn2;
	DatePicker datepicker;
	TimePicker timepicker;
	private LinearLayout ll;

	private FragmentActivity fa;
	private MyButton wifi_send_unlock;
	private TextView begin_date_text;
	private TextView end_date_text;
	private String get_DID_Str="";
	/**
	 * Set only by initData, when the latest pending unlock ended less than one minute ago or
	 * later. It switches the button from sending to cancelling.
	 */
	private boolean cancel_able=false;
	public Wifi_Unlock() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.a_activity_wifi_unlock,
				container, false);

		ll.findViewById(R.id.all_day_header).setVisibility(View.GONE);
		wifi_send_unlock = (MyButton) ll.findViewById(R.id.wifi_send_unlock);
		wifi_send_unlock.setOnClickListener(onSendKeyClicked);
		
		begin_date_text= (TextView) ll.findViewById(R.id.begin_date_text);
		end_date_text= (TextView) ll.findViewById(R.id.end_date_text);

		Bundle bundle = getArguments();
		// The arguments must hold a "DID" entry; if getArguments returns null, this line throws
		// NullPointerException.
		get_DID_Str = bundle.getString("DID");
		
	    // This replaces the process-wide default handler. Any uncaught exception on any thread is
	    // appended to log_monitor1.txt when GlobalVar.WriteDebug is "true"; the activity is then
	    // finished and the process exits with status 1.
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { 
	        public void uncaughtException(Thread thread, Throwable ex) { 
	        	String msg ="";
	        	msg=ex.toString();
	        	
	        	if (
	        			(GlobalVar.WriteDebug!=null) &&
	        			(GlobalVar.WriteDebug.equals("true"))
	        			){

	        		file_stream.writeText_continue(
	        				"Info", "log_monitor1.txt",
	        				"Uncatched Except- ParamActivity,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);
	        			  
	        	}
	        	fa.finish();
	        	   System.exit(1);
	        } 
	    });
	    ll.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
		ll.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
	    QuaretorMain_1.UpdateBroadcast_withTitle("Wifi_Page", fa.getString(R.string.Wifi_RemoteUnlock), this.fa);
		QuaretorMain_1.StatusPage="Wifi_Page";	
		// initData runs last because it uses wifi_send_unlock, both date text views and
		// get_DID_Str, all set above.
		initData();
		return ll;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		new API_AllActivity(this.fa);
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	private View.OnClickListener onSendKeyClicked=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {

			// The mode was fixed when initData ran; a click does not check the database again.
			if (!cancel_able)
			{
				long begin_time = mBegin.getTime().getTime();
				long end_time = mEnd.getTime().getTime();

				comm_request.Wifi_Comm(get_DID_Str, "", "Unlock", begin_time, end_time, 	null, fa											);

				MyHandler.ShowMsg(fa.getString(R.string.success),fa.getString(R.string.success),
						fa.getString(R.string.close)
						,false,fa);

				PendingRequestService.start(fa);
			} else
			{
				
				a_CustomDialog dlg=new a_CustomDialog(fa);
				dlg.show();
				dlg.setTitleText(R.string.warning);
				dlg.setMessageText(R.string.RemoteCancel_Warn);
				dlg.setMessageICon(R.drawable.message_warning);
				
				dlg.setPositiveButton(R.string.yes,new a_CustomDialog.onPositiveClickListener(){
					
					@Override
					public void onClick(boolean NoParam) {

						// Confirming queues CancelUnlock with an empty FID and zero times. If any
						// pending unlock rows exist for this DID, they are set to Flag '3', so the
						// next initData no longer finds them.
						comm_request.Wifi_Comm(get_DID_Str, "", "CancelUnlock", 0,0, 	null, fa											);
					
						
						//Check if there is any pending Wi-Fi request to be send
						String selectQuery="select CommSEQ from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?";
						
						Cursor Seq_Cursor = Infos.singleton().W_db_Open(
								"Run", selectQuery,
								new String[] { get_DID_Str},
												fa, true, null, "");
						
						if (Seq_Cursor.getCount()>0)
						{
							Seq_Cursor.moveToLast();
							Seq_Cursor.getInt(0);
						
							ContentValues data_client = new ContentValues();
							data_client.put("Flag", "3");
					
							// Marks this DID's rows with CommCode '03' as Flag '3'.
							Infos.singleton().W_db_Open(
									"Update", "CommCode='03' and DID_Str= ?",
									new String[] { get_DID_Str}, 	fa, false, data_client, "tbWifi_Request");
						}
						Seq_Cursor.close();		
						PendingRequestService.start(fa);
					}					
				},true,R.string.cancel);
			}
			// This runs right after either branch. In the cancel case the back stack is cleared
			// while the confirmation dialog is still open, before the user answers.
			FragmentManager fm=fa.getSupportFragmentManager();
			
			try{
				// Pops every back stack entry. An exception here is swallowed, so the loop and the
				// refresh broadcast below still run.
				fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}catch(Exception e){
			}

			for (int i=0;i<fm.getBackStackEntryCount();i++)
				fm.popBackStack();
			
			QuaretorMain_1.UpdateBroadcast("Refresh", fa);
		}
	};
	/**
	 * Example: at 10:57 with no pending row, begin shows 10:57 and end shows 11:07. A pending row
	 * whose end (column 14) is 11:00 keeps the page in cancel mode until 11:01, because the check
	 * adds 60000 ms.
	 */
	private void initData(){
		String selectQuery="select * from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?";
		Cursor Seq_Cursor = Infos.singleton().W_db_Open(
				"Run", selectQuery,
				new String[] { get_DID_Str},
								fa, true, null, "");
		
		if (Seq_Cursor.getCount()>0)
		{
			Seq_Cursor.moveToLast();
			// Column 14 holds the end time in epoch milliseconds and column 13 the start time, as
			// read here and in the cancel branch below.
			long EndTime=Seq_Cursor.getLong(14);
			
			if (System.currentTimeMillis()> EndTime+60000 ) 
			{
				wifi_send_unlock.setText(R.string.Wifi_SendRemote);
			}
			else
			{
				cancel_able=true;
				wifi_send_unlock.setText(R.string.cancel);
			}
		}else
			wifi_send_unlock.setText(R.string.Wifi_SendRemote);
		

		c = Calendar.getInstance();
		int nowYear = c.get(Calendar.YEAR);
		int nowMon = c.get(Calendar.MONTH);
		int nowDay = c.get(Calendar.DATE);
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMin = c.get(Calendar.MINUTE);
		
		Calendar begin = new GregorianCalendar();
		
		begin.set(Calendar.YEAR, nowYear);
		begin.set(Calendar.MONTH, nowMon);
		begin.set(Calendar.DATE, nowDay);
		begin.set(Calendar.HOUR_OF_DAY, nowHour);
		begin.set(Calendar.MINUTE, nowMin);
		
		Calendar end = (Calendar) begin.clone();
		// Calendar is lenient by default, so a minute past 59 rolls into the next hour. For
		// example, 13:55 plus 10 gives minute 65, which is stored as 14:05.
		end.set(Calendar.MINUTE, nowMin+10);
		
		if (cancel_able)
		{
			Seq_Cursor.moveToLast();
			long StartTime=Seq_Cursor.getLong(13);
			long EndTime=Seq_Cursor.getLong(14);
			
			c.setTimeInMillis(StartTime);
			begin.set(Calendar.YEAR, c.get(Calendar.YEAR));
			begin.set(Calendar.MONTH, c.get(Calendar.MONTH));
			begin.set(Calendar.DATE, c.get(Calendar.DATE));
			begin.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			begin.set(Calendar.MINUTE, c.get(Calendar.MINUTE));

			c.setTimeInMillis(EndTime);
			end.set(Calendar.YEAR, c.get(Calendar.YEAR));
			end.set(Calendar.MONTH, c.get(Calendar.MONTH));
			end.set(Calendar.DATE, c.get(Calendar.DATE));
			end.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			end.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
			
		}
		// The cursor stays open until both stored times have been copied from its last row.
		Seq_Cursor.close();		

		// Seconds and milliseconds are cleared so the window covers whole minutes and the equality
		// checks in the pickers compare like values.
		mBegin = (Calendar) begin.clone();
		mBegin.clear(Calendar.SECOND);
		mBegin.clear(Calendar.MILLISECOND);
		
		mEnd = (Calendar) end.clone();
		mEnd.clear(Calendar.SECOND);
		mEnd.clear(Calendar.MILLISECOND);
		begin_date_text.setText(Dates.toString(mBegin,
				"yyyy/MM/dd HH:mm"));
		
		Calendar temp=(Calendar) mEnd.clone();
		temp.add(Calendar.DAY_OF_MONTH, 0);
		end_date_text.setText(Dates.toString(temp,
				"yyyy/MM/dd HH:mm"));
	}
	private Calendar mBegin;
	private Calendar mEnd; 
	

	/**
	 * Scratch calendar that initData reuses to read the stored start and end times field by field.
	 */
	Calendar c ;

	private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBeginPickers();
		}
	};

	private void showBeginPickers() {

		try {

			// Begin can be picked from midnight today up to Base.getMaxCalendar().
			Calendar min = Calendar.getInstance();
			min.set(Calendar.HOUR_OF_DAY, 0);
			min.set(Calendar.MINUTE, 0);
			min.clear(Calendar.SECOND);
			min.clear(Calendar.MILLISECOND);

			DateTimeDialog dialog = new DateTimeDialog.Builder(fa)
			.initialDate(mBegin).initialTime(mBegin).minDate(min)
			.maxDate(Base.getMaxCalendar()).isAllDay(false)
					.title(fa.getString(R.string.start))
					.callback(onBeginDialogConfirm).build();
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEndPickers();
		}
	};

	private void showEndPickers() {
		try {

			// End must be at least one minute after the current begin.
			Calendar min = (Calendar) mBegin.clone();
			min.add(Calendar.MINUTE, 1);

			/* 判斷是否與修改 結束時間 */
			if (mEnd.equals(min)) {
				/* 若無修改,則將結束時間增加 10秒 */
				mEnd.add(Calendar.SECOND, 10);
			}

			DateTimeDialog dialog = new DateTimeDialog.Builder(fa).initialDate(mEnd)
			.initialTime(mEnd).minDate(min).maxDate(Base.getMaxCalendar()).isAllDay(false)
			.callback(onEndDialogConfirm).title(fa.getString(R.string.end))
			.build();

			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
		@Override
		public void onConfirm(Calendar current) {
			// Only a changed begin triggers the end check and the text refresh; picking the same
			// value does nothing.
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
			// There is no check against mBegin here; the only bound is the minDate passed in
			// showEndPickers.
			if (!mEnd.equals(current)) {
				mEnd = current;
				refreshDateTimeTexts();
			}
		}
	};

	/**
	 * When begin is at or after end, end becomes begin plus one day, at the same hour and minute.
	 * Example: begin 10:00 and end 09:30 on the same day gives end 10:00 on the next day. The two
	 * set calls write back the values just read, so they change nothing.
	 */
	private void validateEnd() {
		if (mBegin.compareTo(mEnd) >= 0) {
			mEnd = (Calendar) mBegin.clone();
			mEnd.add(Calendar.DAY_OF_MONTH, 1);
			mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
		}
	}

	private void refreshDateTimeTexts() {
		
		begin_date_text.setText(Dates.toString(mBegin,
				"yyyy/MM/dd HH:mm"));
		
		Calendar temp=(Calendar) mEnd.clone();
		// Adding zero days leaves the copy equal to mEnd, so the end text shows mEnd unchanged.
		temp.add(Calendar.DAY_OF_MONTH, 0);
		end_date_text.setText(Dates.toString(temp,
				"yyyy/MM/dd HH:mm"));
	}

}
