/*
 * Shows the stored event log of one device, or of one client entry when mode is not 0, as a
 * scrollable three-column list of time, name and event. ReRun opens the database, fills the title
 * and log-path labels, creates the adapter and calls SortHandle. SortHandle clears four parallel
 * string lists and calls EventPrint, which reads tbLog_<DID> and appends rows, date separators and
 * gap markers to them. Those lists are then copied into LogData items that LogListAdapter reads.
 * Scrolling to the end calls ShowLog for the next page at offset StartLogNO. onResume, a broadcast
 * receiver and CheckClose decide when to rebuild or close.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class LogList extends Fragment {
	private FragmentActivity fragmentActivity;
	
	private LinearLayout rootLayout;
	/**
	 * Kept so ReRun can inflate the layout again when rootLayout is null.
	 */
	private LayoutInflater inflater_temp;
	private ViewGroup container_temp;
	
	private API_DBHelper helper;
	/**
	 * Shared writable database handle; ReRun, onResume, CheckClose and EventPrint reopen it when
	 * needed, and onDestroy closes it.
	 */
	private SQLiteDatabase W_db;

	/**
	 * Date string of the last listed row; when a row's date differs, EventPrint adds separator
	 * rows. SortHandle resets it.
	 */
	private String KeepDate = "";
	/**
	 * Timestamp of the previous row, used to flag times that run against the current sort order.
	 */
	private long KeepTime = 0;
	/**
	 * LogTime, LogEvent, LogNM and LogSN are filled in step, so entries at the same index make one
	 * list row; copies use LogEvent's size as the row count.
	 */
	private ArrayList<String> LogTime = new ArrayList<String>();
	private ArrayList<String> LogEvent = new ArrayList<String>();
	private ArrayList<String> LogNM = new ArrayList<String>();
	private ArrayList<String> LogSN = new ArrayList<String>();
	/**
	 * Set by onStop so the next onResume rebuilds the list.
	 */
	private boolean Refresh = false;
	/**
	 * 1 lists newest first (LogSN DESC) and 0 lists oldest first; EventPrint's time and gap checks
	 * depend on it matching the SQL order used.
	 */
	public int ASC = 0;
	/**
	 * Row count of tbLog_<DID>, recounted in onResume; paging stops once StartLogNO reaches it.
	 */
	private int TotalLogQty = 0;
	/**
	 * Last visibleItemCount reported by the scroll listener, used to move the offset back when it
	 * passes the total.
	 */
	private int VisibleQty = 0;
	private boolean loading = true;
	/**
	 * SQL LIMIT offset of the next page; SortHandle sets it to ShowLogQty after the first page and
	 * onScroll advances it by ShowLogQty.
	 */
	private int StartLogNO = 0;
	private int ShowLogQty = 200;
	
	// read from the fragment arguments
	private int mode = 0;
	/**
	 * DID picks the table tbLog_<DID>; FID filters rows by FID_str when mode is not 0.
	 */
	private String get_DID_Str = "";
	private String get_FID_Str = "";

    /**
     * Registered in onResume and unregistered in onPause, so a new receiver is made on every
     * resume.
     */
    private BroadcastReceiver list_receive;
    
	private LayoutInflater mInflater;
	/**
	 * The adapter reads this field on each call, so replacing it and notifying is enough to show
	 * new rows.
	 */
	private ArrayList<LogData> mLogList;
	private LogListAdapter mAdapter;
	private ListView logListView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		fragmentActivity = super.getActivity();
		
		rootLayout = (LinearLayout) inflater.inflate(R.layout.log_list, container, false);
		inflater_temp=inflater;
		container_temp=container;
		//========== 例外處理 ==========
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {			
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {  
                    String msg = ex.toString();    
                    if (GlobalVar.WriteDebug!=null && GlobalVar.WriteDebug.equals("true"))
                    file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- LogList,"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);                           	
                    fragmentActivity.finish();
                    System.exit(1);
                }
               
        });
        
        //========== Get DisPatched Intent ==========
        Intent i=fragmentActivity.getIntent();
        // Stays empty when no DID argument is given, which sends an empty lock name in the title
        // broadcast.
        String LockNM = "";
		if(i != null )
		{
			Bundle args = getArguments();
			get_DID_Str=args.getString("DID");
			get_FID_Str=args.getString("FID_Str");
			if(get_DID_Str != null)
				LockNM=Infos.singleton(fragmentActivity).getLockNameByDID(get_DID_Str);
			// Mode 0 pages through the whole device log; any other value lists all rows of one FID
			// without a limit.
			mode=args.getInt("input_mode", 0);
		}
		
		QuaretorMain_1.UpdateBroadcast_withTitle("LogLock",LockNM,fragmentActivity);
		
		ReRun(true);
		
		return rootLayout;
    }

    /**
     * Loads the next page in the current order and appends it to the lists without clearing them,
     * so earlier pages stay. mLogList is then rebuilt from every accumulated row and the adapter
     * is set again.
     */
    private void ShowLog(ListView lv)
    {
    	if(ASC==1)
    		EventPrint("SELECT * FROM tbLog_"+get_DID_Str+" order by ","LogSN DESC, EventTime DESC");
    	else
    		EventPrint("SELECT * FROM tbLog_"+get_DID_Str+" order by ","LogSN ASC, EventTime ASC");

	    mLogList = new ArrayList<LogData>();
		
		int Qty=LogEvent.size();
		for (int j = 0; j < Qty; j++) {
			mLogList.add( new LogData(LogTime.get(j),LogNM.get(j),LogEvent.get(j)));
		}
		
		mAdapter.notifyDataSetChanged();
	    lv.setAdapter(mAdapter);	
    }	

    
    //========== event life cycle ==========

    @Override
    public void onPause(){
        super.onPause();

        // Exceptions such as unregistering a receiver that is not registered are ignored.
        try{
        	if(list_receive!=null)
	        	fragmentActivity.unregisterReceiver(list_receive);            		     
        }catch(Exception e){}
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onResume() {		
    	super.onResume();
    	
    	// W_db was opened by ReRun from onCreateView, which runs before onResume.
    	if(!W_db.isOpen())
    		W_db = helper.getWritableDatabase();

    	String selectQuery="select * FROM tbLog_"+get_DID_Str;
	    Cursor cursor = W_db.rawQuery(selectQuery, null);
	    // Counts every row of the table; this total bounds paging in EventPrint and the scroll
	    // listener.
	    TotalLogQty=cursor.getCount();
        cursor.close();
    	
		MyApp.mSDF.setTimeZone(TimeZone.getDefault());

		if(MyApp.State_ReStart==null)
			MyApp.State_ReStart="";
		// May finish the activity when the device or client record no longer exists.
		CheckClose();
		MyApp.NowPage="LogList";
    	// Rebuilds when the app flags a restart while the adapter exists, or after onStop set
    	// Refresh.
    	if((mAdapter != null && MyApp.State_ReStart.equals("true")) || Refresh)
    	{
    		ReRun(false);
    		Refresh=false;
    	}
		// The restart flag is consumed here, so each flag causes at most one rebuild.
		MyApp.State_ReStart="";

		
		IntentFilter filter = new IntentFilter(
				"com.android.list_filter");
		list_receive = new List_Recive();
		fragmentActivity.registerReceiver(list_receive, filter);
		
		new API_AllActivity(fragmentActivity);
    }

	public void onBackPressed() {
			fragmentActivity.finish();
	}

	@Override
    public void onStop(){
        super.onStop();
		MyApp.NowPage="LogList";
        // Makes the next onResume reload the list from the first page.
        Refresh=true;
    }
    
    @Override
    public void onDestroy() {
		super.onDestroy();

		if (W_db != null && W_db.isOpen())
			W_db.close();
		MyApp.NowPage = "";
	}

	@SuppressLint("NewApi")
	public void EventPrint(String SQL_first,String OrderNM) {
		try {	    	    	
			W_db = helper.getWritableDatabase();

			ContentValues data = new ContentValues();
			String key = "";
			StringBuilder EventCode = new StringBuilder();
			boolean GotReboot = false;
			Cursor cursor;
			if (mode == 0) {
				
				int limitQty = ShowLogQty;
				// When the offset has passed the total, it moves back one screen and the limit
				// becomes the total; for example Total 150, StartLogNO 200 and VisibleQty 12 give
				// "limit 138, 150".
				if (TotalLogQty<StartLogNO) {
					StartLogNO = TotalLogQty - VisibleQty;
					limitQty  = TotalLogQty;
				}
				String selectQuery = SQL_first + OrderNM + " " + " limit " + StartLogNO + ", " + limitQty;
				cursor = W_db.rawQuery(selectQuery, null);
				cursor.moveToFirst();
			
			}else
			{
				String selectQuery="SELECT * FROM tbLog_"+get_DID_Str+" where FID_str=? order by "+OrderNM;
		    	cursor = W_db.rawQuery(selectQuery, new String[]{get_FID_Str});
				cursor.moveToFirst();
			}

			int PreviousLogSN = 0;
			// An empty result finishes the activity instead of showing an empty list.
			if (cursor.getCount() == 0) 
				fragmentActivity.finish();
			else {

				try {
					cursor.moveToFirst();

					// Rows are walked only when the first row's serial is at least -2.
					if (cursor.getCount()> 0 && cursor.getInt(7)>=-2) {
						cursor.moveToFirst();
						int test2 = cursor.getCount();
						int i = test2 + 0;
						for (int j = 0; j < cursor.getCount(); j++) {
							for (int i1 = 1; i1 < cursor.getColumnCount(); i1++) {
								// these event codes are not listed; they only mark a reboot
								if (cursor.getInt(3) != 0x81&&cursor.getInt(3) != 0x07&&cursor.getInt(3) != 0x10&&cursor.getInt(3) != 0x3A&&cursor.getInt(3) != 0x3B&&cursor.getInt(3) != -1)
								{
									cursor.getInt(3);
									// data holds just the current column under a single key, and
									// the default branch below reads it back.
									if (i1 != 4 && i1 != 5 && i1 != 6) {
										if (!cursor.isNull(i1))
											data.put(key, cursor.getString(i1));
										else
											data.put(key, "******");

										if (i1 == 1) {
											if (cursor.getLong(1) > 0) {
												// The date is taken as characters 0 to 9 of the mSDF
												// output and the time as characters 11 to 18.
												String Date_Str = MyApp.mSDF.format(new Date(cursor.getLong(1))).substring(0, 10);
												String Time_Str = MyApp.mSDF.format(new Date(cursor.getLong(1))).substring(11, 19);
					    					    										
												// On a date change a header row with the new date is
												// added; past the first row a closing row with the
												// previous date comes first, so each day is wrapped
												// by separator rows.
												if (!KeepDate.equals(Date_Str)) {
													if(j>0){
														LogTime.add(KeepDate+ "");
														LogNM.add("==============");
														LogEvent.add("==============");
														LogSN.add(" ");
													}
													LogTime.add(Date_Str + "");
													LogNM.add("==============");
													LogEvent.add("==============");
													KeepDate = Date_Str;
													LogSN.add(" ");												
												}

					    						// Times should not fall in ascending order or rise
					    						// in descending order; an out-of-order row past the
					    						// first with a serial above 0 gets "***". For
					    						// example with ASC 0, KeepTime 10:05 and a row at
					    						// 10:03 with serial 5, the time shows "10:03:00***".
					    						if ((KeepTime <= cursor.getLong(1) && ASC == 0)|| (KeepTime >= cursor.getLong(1) && ASC == 1))
					    						{
					    							EventCode.append(Time_Str + "   ");
					    							LogTime.add(Time_Str + "");	    							
					    						}
					    						else 
					    						{
					    							if(j > 0 && cursor.getInt(7)>0)
					    							{
					    								EventCode.append(Time_Str + "***");
					    								LogTime.add(Time_Str + "***");
					    							}
					    							else
					    							{
					    								EventCode.append(Time_Str + "   ");
					    								LogTime.add(Time_Str + "");
					    							}
					    						}
												KeepTime = cursor.getLong(1);
					    					} else if (cursor.getLong(1) == 0) {
			    								EventCode.append("**********");
			    								LogTime.add("***");
			    							}
			    							else{
												EventCode.append("***");
			    								LogTime.add("***");
			    							}
					    				} else if (i1 == 2) {
											String temp = "";										
											if (cursor.getString(2) != null){
												// A null name leaves an empty name entry; otherwise
												// the trimmed name goes through GetLimitSting with
												// 16, followed by three spaces.
												temp = String_Byte.GetLimitSting(cursor.getString(2).trim(),"  ", 16) + "   ";
											}
											
											EventCode.append(temp);
											LogNM.add(temp);
										}
					    				else if (i1 == 3) {
					    					EventCode.append(NewShowUI.PrintEvent(cursor.getInt(3),fragmentActivity));
					    					LogEvent.add(NewShowUI.PrintEvent(cursor.getInt(3),fragmentActivity));
					    					// The serial is stored in LogSN at the same index; in
					    					// test mode it is also appended to the event text.
					    					LogSN.add(Integer.toString(cursor.getInt(7)));
					    					if(MyApp.TestMode)
					    						LogEvent.set(LogEvent.size()-1, LogEvent.get(LogEvent.size()-1)+","+LogSN.get(LogEvent.size()-1));
					    				}
										else if (i1 == 7) {
											// Gap check for mode 0 and serials above 1, skipped
											// right after a reboot row. Ascending order expects
											// the same or the next serial, so previous 40 then 43
											// adds a gap. Descending order expects the same or the
											// one before, so 43 then 40 adds one.
											if(mode==0 && cursor.getInt(i1) > 1)	
											{
												if (ASC == 0) {
													if (!GotReboot && PreviousLogSN > 0 && PreviousLogSN != cursor.getInt(i1) && PreviousLogSN + 1 != cursor.getInt(i1)){
														cursor.getInt(i1);
														EventCode.append("\n:\n");
														// The current row is duplicated and its earlier copy
														// rewritten as the "..." row with the unreceived-log
														// text, so the marker appears just before the
														// current row.
														LogTime.add(LogTime.get(LogTime.size()-1));
														LogNM.add(LogNM.get(LogNM.size()-1));
														LogEvent.add(LogEvent.get(LogEvent.size()-1));
														LogSN.add(LogSN.get(LogSN.size()-1));
														LogTime.set(LogTime.size()-2, "...");
														LogNM.set(LogNM.size()-2, getResources().getString(R.string.OTA_Tran_log_UnRecieveLog));
														LogEvent.set(LogEvent.size()-2, "...");
														LogSN.set(LogSN.size()-2, "...");
													}
												} else {
													if (j > 0 && !GotReboot && PreviousLogSN != cursor.getInt(i1) && PreviousLogSN - 1 != cursor.getInt(i1)) {
														cursor.getInt(i1);
														EventCode.append("\n:\n");
														LogTime.add(LogTime.get(LogTime.size()-1));
														LogNM.add(LogNM.get(LogNM.size()-1));
														LogEvent.add(LogEvent.get(LogEvent.size()-1));
														LogSN.add(LogSN.get(LogSN.size()-1));
														LogTime.set(LogTime.size()-2, "...");
														LogNM.set(LogNM.size()-2, getResources().getString(R.string.OTA_Tran_log_UnRecieveLog));
														LogEvent.set(LogEvent.size()-2, "...");
														LogSN.set(LogSN.size()-2, "...");
													}		    											
												}
											}
											// Cleared after each listed row, so a reboot row
											// suppresses the gap check for only the next listed
											// row; reboot rows never update PreviousLogSN.
											GotReboot = false;
											PreviousLogSN = cursor.getInt(i1);
										} else {
					    					// Other columns go only into EventCode, not into the
					    					// list.
					    					EventCode.append(String_Byte.GetByte(data.getAsString(key), 20) + "   ");
					    				}
									} else if (i1 == 7) {
										LogEvent.set(j, LogEvent.get(j)+ ","+ Integer.toString(cursor.getInt(i1)));
									}
								}
								else {
									// Rows whose event code is in the excluded set add nothing to
									// the lists and only set this flag.
									GotReboot = true;
								}
							}

							EventCode.append("\n");
							cursor.moveToNext();
						}
					}

					if(cursor!=null)
					cursor.close();

				} catch (Exception e1) {
		    		// An exception while walking rows keeps everything appended before it.
		    		EventCode.append("\n");
				}
			}
		} catch (Exception e) {

		}

	}
    
    //========= event listener =================
		View.OnClickListener onBackClick=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentActivity.finish();

			}
		};

		View.OnClickListener onSearchClick=new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		};

		/**
		 * Passes the order opposite to the current one, and SortHandle flips ASC to match; for
		 * example ASC 0 passes DESC and becomes 1.
		 */
		public void OnTimeClick(View v) {
			if (ASC == 0)
				SortHandle("LogSN DESC, EventTime DESC", true);
			else
				SortHandle("LogSN ASC, EventTime ASC", true);
		}

		public void OnNameClick(View v) {
		}

		public void OnEventClick(View v) {
		}

		/**
		 * Restarts the list: clears the lists and the date and time trackers, flips ASC when
		 * Change is true, and loads the first page from offset 0. StartLogNO is then set to
		 * ShowLogQty so the next scroll load begins after that page. MainOrder must match the
		 * resulting ASC or the time and gap checks run in the wrong direction.
		 */
		public void SortHandle(String MainOrder, boolean Change) {
			LogTime.clear();
			LogNM.clear();
			LogEvent.clear();
			LogSN.clear();
			StartLogNO=0;
			KeepDate="";
			KeepTime=0;
			if (Change) {
				if (ASC == 0)
					ASC = 1;
				else
					ASC = 0;
			}
			EventPrint("SELECT * FROM tbLog_"+get_DID_Str+" order by ",
				MainOrder);
			mLogList = new ArrayList<LogData>();
			
			int Qty=LogEvent.size();
			for (int j = 0; j < Qty; j++) {
				mLogList.add( new LogData(LogTime.get(j),LogNM.get(j),LogEvent.get(j)));
			}
			

			try {
				// A failed notify is ignored; setting the adapter again below still refreshes the
				// list.
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
			logListView.setAdapter(mAdapter);		
			StartLogNO=ShowLogQty;
		}
		
	// re-set components for android
	// ======================================================================
		private void ReRun(boolean Change){
			if (rootLayout == null)
				rootLayout=(LinearLayout) inflater_temp.inflate(R.layout.log_list, container_temp, false);
			
			helper = new API_DBHelper(fragmentActivity);
			if (W_db == null || !W_db.isOpen())
				W_db = helper.getWritableDatabase();

			fragmentActivity.getIntent();
	    	String selectQuery="SELECT * FROM tbDeviceList where DID_Str=?";
	        Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str}); 
	        Device_cursor.moveToFirst();
			
			// ================= UI setting =================
	        rootLayout.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	        rootLayout.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
	        rootLayout.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
	        rootLayout.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);


	        TextView log_path = (TextView)rootLayout.findViewById(R.id.log_path);
	        File sdCard = Environment.getExternalStorageDirectory();
	        String log_path_str=sdCard.getAbsolutePath();
	        // Shows the external storage path followed by /KeyButler/Logs.
	        log_path.setText(log_path_str+"/KeyButler/Logs");
	        
			if (mode == 0) {
				String GetTitle="";
				if(Device_cursor.getCount()>0)
		        	GetTitle=Device_cursor.getString(1);
				((TextView) rootLayout.findViewById(R.id.titleText)).setText(GetTitle);
			} else {
				String GetTitle="";
				if(Device_cursor.getCount()>0)
		        	GetTitle=Device_cursor.getString(1);
				if(mode==1)
					((TextView) rootLayout.findViewById(R.id.titleText)).setText(GetTitle + "");
				else
					((TextView) rootLayout.findViewById(R.id.titleText)).setText(GetTitle + "");
			}

			TextView log_path_title = (TextView)rootLayout.findViewById(R.id.log_path_title);
			log_path_title.setText(getResources().getString(R.string.Param_LogPath));
			
	        	
			ImageButton backBtn=(ImageButton)rootLayout.findViewById(R.id.leftMenuBtn);
			backBtn.setImageResource(R.drawable.icon_back);
			backBtn.setOnClickListener(onBackClick);
	        	
			mInflater = fragmentActivity.getLayoutInflater();
			mAdapter = new LogListAdapter();
			logListView = (ListView)rootLayout.findViewById(R.id.dataList);
			Device_cursor.close();
			// May finish the activity, but the first page is still loaded below.
			CheckClose();
			// Forced to 1 so the DESC order passed next matches the direction of the time and gap
			// checks.
			ASC = 1;				
			SortHandle("LogSN DESC, EventTime DESC", false);
			RunScroll();
	    }
	// ======================================================================

	private class List_Recive extends BroadcastReceiver {
		@Override
 		public void onReceive(Context context, Intent intent) {
			// Any broadcast on "com.android.list_filter" reloads the list from the first page.
			ReRun(false);
		}
	}

	/**
	 * One list row; separator and gap rows use the same fields.
	 */
	class LogData {
		String logTime;
		String logUserName;
		String logEvent;

		public LogData(String timeStr, String userName, String event) {
			this.logUserName = userName;
			this.logEvent = event;
			this.logTime = timeStr;
		}
	}

	/**
	 * Holds the three text views of a row and sets their fixed style once when the row is
	 * inflated; the name column is left-aligned unless mode is 1.
	 */
	private class ViewHolder {
		TextView logTimeText;
		TextView logUserNameText;
		TextView logEventText;

		@SuppressLint("ResourceAsColor")
		public ViewHolder(View v) {
			try {
				logTimeText = (TextView) v.findViewById(R.id.logTime);
				logTimeText.setGravity(Gravity.LEFT);
				logUserNameText = (TextView) v.findViewById(R.id.logUserName);
				
				if(mode!=1)
					logUserNameText.setGravity(Gravity.LEFT);
					
				logEventText = (TextView) v.findViewById(R.id.logEvent);
				logEventText.setGravity(Gravity.RIGHT);

				logTimeText.setTextColor(Color.BLACK);
				logUserNameText.setTextColor(Color.BLACK);
				logEventText.setTextColor(Color.BLACK);

				v.setBackgroundColor(Color.TRANSPARENT);

				logTimeText.setTextSize(14);
				logUserNameText.setTextSize(14);
				logEventText.setTextSize(14);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows mLogList as read at each call, so replacing that field changes what the list shows;
	 * item ids are positions.
	 */
	class LogListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mLogList.size();
		}

		@Override
		public Object getItem(int position) {
			return mLogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			// Recycled row views reuse the holder kept in their tag; new ones are inflated and
			// tagged.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.log_list_item, parent,
						false);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			LogData item = (LogData) getItem(position);

			try {
				vh.logTimeText.setText(item.logTime);
				vh.logUserNameText.setText(item.logUserName);
				vh.logEventText.setText(item.logEvent);
			} catch (Exception e) {
			}

			return convertView;
		}

	}
	
	/**
	 * Finishes the activity when the record behind this log is gone: in mode 0 the device row with
	 * SN_Str '00' or '0000', otherwise the client row for this DID and FID. Nothing is checked
	 * when W_db or the DID is null.
	 */
	private void CheckClose()
	{	
		if(W_db!=null && get_DID_Str!=null)
		{
			if(!W_db.isOpen())
				W_db = helper.getWritableDatabase();
			if(mode==0)
			{
				String selectQuery="select * FROM tbDeviceList where DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
			    Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
			    if(cursor.getCount()==0)
			    {
			    	// Cleared so a pending restart flag does not rebuild a closing screen.
			    	MyApp.State_ReStart="";
			    	fragmentActivity.finish();			    	
			    }
			    cursor.close();
			}
			else
			{
				if (W_db != null && get_FID_Str != null && get_DID_Str != null) {
			    	String selectQuery="select * FROM tbClientList where DID_Str= ? and FID_Str= ?";
			    	Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str,get_FID_Str});
					if(cursor.getCount()==0)
						fragmentActivity.finish();
					cursor.close();
				}				
			}			
		}
	}

	private void RunScroll() {		
		// Loads another page when the last item is visible and StartLogNO is below TotalLogQty.
		// For example with TotalLogQty 450, scrolls load offsets 200 and 400, after which
		// StartLogNO is 600 and loading stops.
		logListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				VisibleQty=visibleItemCount;
				if (loading)
					loading = false;

				if (!loading
						&& totalItemCount <= (firstVisibleItem + visibleItemCount)
						&& StartLogNO < TotalLogQty) {
					ShowLog(logListView);					
					// totalItemCount is the count before the new page, so this keeps the
					// previously last row selected.
					int i = totalItemCount - 1;
					
					try {
						view.setSelection(i);
					} catch (Exception e) {
					}

					StartLogNO=StartLogNO+ShowLogQty;
					loading = true;
					// The remaining count subtracts list rows, which include separator and gap
					// rows, from the table's row total.
					Toast.makeText(
							view.getContext(),
							"more data " + Integer.toString(TotalLogQty -totalItemCount),
							Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
	}
}
