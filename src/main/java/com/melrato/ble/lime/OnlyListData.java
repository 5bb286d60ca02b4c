/*
 * Shows one sectioned list of locks or clients from the local SQLite tables. The integer
 * input_mode extra picks the list, the title and what a tap does. Every onResume calls ReRun,
 * which builds a new adapter: it fills parallel lists (display text, DID or FID strings, flags)
 * from SQL queries and turns them into adapter items. For long lists, ReRun posts a runnable that
 * loads the remaining rows and broadcasts com.android.list_filter so List_Recive refreshes the
 * view. In firmware mode a background thread queries firmware per model, and Url_Recive rewrites
 * the rows as replies arrive. Taps read the DID or FID at the tapped index in those parallel
 * lists, so list order and item order must stay aligned.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Downloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.API_ShowMsg;
import nfc.api.DB_Operation;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

public class OnlyListData extends Activity 
{
	private ListView lv;
	/**
	 * Static, so every instance shares one connection; onDestroy and FW_Handle close it, and
	 * methods check isOpen and reopen it through helper before querying.
	 */
	private static SQLiteDatabase W_db;
	private API_DBHelper helper;
	/**
	 * Recreated in each ReRun; the list view receives it only when ReRun finishes without an
	 * exception.
	 */
	private SectionedListAdapter mAdapter;
	/**
	 * Created in ReRun on the UI thread, so runnables posted to it run on the UI thread, and
	 * message 1 shows GlobalVar.ErrorStatus.
	 */
	private Handler mMsg;
	/**
	 * Used for the no-log date text in UpdateBattery.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	private CustomDialog dlg;
	/**
	 * Read from the input_mode extra in ReRun; 0 builds no section and makes Checkclose skip its
	 * check.
	 */
	private int mode = 0;
	/**
	 * list_receive is registered in onResume and removed in onPause; myrecive is registered only
	 * in mode 5 and removed in onDestroy.
	 */
	private BroadcastReceiver list_receive,myrecive;
	//input_mode: 1 and 8 list clients; 2, 4, 5, 6, 7 list locks; 3 and 9 list admin and guest locks
	private ArrayList<String> FID_Str_List = new ArrayList<String>();
	/**
	 * Client display names, parallel by index to FID_Str_List and the ClientDelete lists.
	 */
	private ArrayList<String> ClientData = new ArrayList<String>();
	/**
	 * Battery value per admin row, appended in GetLockList; UpdateBattery sets it to 0 when the
	 * lock's newest log entry is over 90 days old.
	 */
	private ArrayList<Integer> Battery = new ArrayList<Integer>();
	/**
	 * DIDs of admin rows, and of every row in mode 5; taps and long presses on admin items read
	 * the DID at the item's index here.
	 */
	private ArrayList<String> DID_Str_Admin = new ArrayList<String>();
	/**
	 * DIDs of guest locks, read by taps and long presses on item type 2.
	 */
	private ArrayList<String> DID_Str_Client = new ArrayList<String>();
	/**
	 * Filled by GetClientList in client modes and by the All branch of GetLockList in lock modes;
	 * taps in modes 4, 6 and 7 read from it.
	 */
	private ArrayList<String> DID_Str_All = new ArrayList<String>();
	/**
	 * Last-activity text per admin row, rebuilt in full by each UpdateBattery call.
	 */
	private ArrayList<String> Battery_Date = new ArrayList<String>();
	/**
	 * Set when a section has no rows, so a tap or long press does not index an empty DID list.
	 */
	private boolean Admin_zeroTag = false,Client_zeroTag;
	/**
	 * Per-client flags built by GetClientList and FillData; index j matches ClientData.get(j).
	 */
	private UserInfoWrapper.ClientDeleteList ClientDelete = new UserInfoWrapper.ClientDeleteList();
	private ArrayList<String> LockOtp = new ArrayList<String>();
	/**
	 * Parallel per-row lists for locks. GetLockList clears them when it loads guest locks or a
	 * first page, so a guest load replaces any admin rows held here.
	 */
	private UserInfoWrapper.LockDeleteList LockDelete = new UserInfoWrapper.LockDeleteList();
	/**
	 * Param_Mute holds the value of parameter 00 for each admin row; EditLockAdminUI reads it only
	 * when it is non-empty.
	 */
	private UserInfoWrapper.ParamList GetParamList = new UserInfoWrapper.ParamList();
	/**
	 * Set in onStop and cleared in the restart branch of onResume; while it is true, onResume
	 * skips the ShowP2P_Msg branch.
	 */
	private boolean Refresh = false;
	/**
	 * Makes Url_Recive show the Wi-Fi dialog only once per mode 5 build; ReRun resets it.
	 */
	private boolean StopReceiver = false;
	/**
	 * The section currently being built; ReRun, ShowParam_over20, ShowClient_overQty and
	 * Url_Recive replace it or append to its dataList.
	 */
	private SectionedListAdapter.SectionData dataA = new SectionedListAdapter.SectionData();
	private boolean Email_Exist = false;
	private String Account = "",now_FW_ver;
	private Downloader mDownloader;
	private byte[] PubKey = null;
	private String FID_Str = "",ClientNM="";
	/**
	 * Action of the firmware reply broadcasts that Url_Recive listens for.
	 */
	public static final String RECI_COAST = "com.android.http";
	/**
	 * Set by the deferred loaders just before they broadcast, so List_Recive refreshes instead of
	 * recreating; cleared after each broadcast.
	 */
	private boolean UpdateUI = false;
	/**
	 * Paging sizes used in SQL LIMIT offset, count form: the second page passes the step as the
	 * offset and the max as the row count, so admin locks load rows 1–50 and then rows 51–550.
	 */
	private int LockStepQty = 50, LockMaxQty = 500, ClientStepQty = 50, ClientMaxQty = 100000;
	/**
	 * Set at the end of ReRun and cleared right after it in onResume, so it is false once onResume
	 * returns.
	 */
	private boolean HasRun = false;
	/**
	 * Static firmware rows (installed version, status text, server version) indexed like
	 * DID_Str_Admin in mode 5; ReRun replaces it with an empty list.
	 */
	private static UserInfoWrapper.FW_List FWList = new UserInfoWrapper.FW_List();
	/**
	 * Section list for modes 1, 3, 8 and 9; in modes 3 and 9, List_Recive appends the guest
	 * section to it.
	 */
	private ArrayList<SectionedListAdapter.SectionData> MainLockData = new ArrayList<SectionedListAdapter.SectionData>();
	static Handler mHandlerTime = new Handler();
	/**
	 * DID of the last tapped or long-pressed lock; dialog button handlers read it later, after the
	 * dialog is shown.
	 */
	private String get_DID_Str = "";
	private String get_FID_Str = "";
	/**
	 * Installs a process-wide handler for uncaught exceptions and creates the database helper; the
	 * list itself is built in onResume through ReRun.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces the default handler for every thread. It writes the exception to
		// log_monitor1.txt only when GlobalVar.WriteDebug is "true", then finishes and ends the
		// process with exit code 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex) 
			{
				String msg = ex.toString();
				if(GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true"))
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- OnlyListData,"
				          +MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);
				finish();
				System.exit(1);
			}
		});
		helper = new API_DBHelper(this);
	}
	/**
	 * Empty, and setIntent is not called, so ReRun keeps reading input_mode and the other extras
	 * from the intent that first started the activity.
	 */
	@Override
    public void onNewIntent(final Intent newIntent)
	{
	}
	/**
	 * Unregisters the list receiver, so broadcasts sent while paused are lost; onResume registers
	 * a new one. Errors from unregistering are ignored.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		try{
			if(list_receive != null)
				unregisterReceiver(list_receive);
		}catch(Exception e){}
	}
	/**
	 * Rebuilds the list, then acts on MyApp state flags: shows a pending P2P or NO_TID message,
	 * turns KeepUpdate and StartFW into NotUpdate, and re-runs Checkclose after a restart flag.
	 */
	@SuppressLint("NewApi") @Override
	public void onResume()
	{
		super.onResume();
		// ReRun must come first: it creates mMsg, which the NO_TID branch below sends to, and it
		// sets HasRun, which the next line clears.
		ReRun();
		HasRun = false;
		if(dlg != null)
			dlg.dismiss();
		// A fresh dialog on each resume; mode 7 taps and MyHandler message 1 show their messages
		// in it.
		dlg = new CustomDialog(this);
		// A stored P2P error is shown only when no sync restart is pending and the activity has
		// not just come back from onStop.
		if(MyApp.Sync_Restart != null && !MyApp.Sync_Restart.equals("true") && !Refresh)
    	{
			if(MyApp.NowState.equals("ShowP2P_Msg"))
			{
				API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, this, W_db,false,null,dlg);
				MyApp.NowState = "";
			}
    	}	
		if(MyApp.NowState != null)
		{
			// Any state other than ShowP2P_Msg clears GlobalVar.ErrorStatus; the NO_TID branch
			// then sets it again for its message.
			if(!MyApp.NowState.equals("ShowP2P_Msg"))
				GlobalVar.ErrorStatus = "";
            if(MyApp.NowState.equals("KeepUpdate") || MyApp.NowState.equals("StartFW"))
                MyApp.NowState = "NotUpdate";
            else if(MyApp.NowState.equals("NO_TID"))
			{
				// MyHandler case 1 handles this message on a later pass of the UI loop and shows
				// NO_TID through API_ShowMsg.
				GlobalVar.ErrorStatus = "NO_TID";
				Message m = new Message();
				m.what = 1;
				mMsg.sendMessage(m);
				MyApp.NowState = "";
			}
		}
    	// Runs only when all five MyApp values are non-null; it clears both restart flags and
    	// Refresh, and Checkclose may finish the activity.
    	if(mAdapter != null && MyApp.State_ReStart != null && MyApp.ClosePage != null 
    			&&MyApp.Sync_Restart != null && MyApp.NowPage != null )
    	{
    		if(!MyApp.State_ReStart.equals("true") && !MyApp.Sync_Restart.equals("true"))
    		{}
    		MyApp.State_ReStart = "";
    		MyApp.Sync_Restart = "";
    		Refresh = false;
    		Checkclose();
    	}	
    	// In firmware mode an existing downloader listens again; its failures are ignored.
    	if(mode == 5)
    	{
    		if(mDownloader != null)
    		{
    			try{mDownloader.listen();}catch(Exception e){}	
    		}
    	}
		// Registered after ReRun, but the loaders ReRun posts run on a later pass of the UI loop,
		// so this receiver is in place before they broadcast.
		IntentFilter filter = new IntentFilter("com.android.list_filter");
		list_receive = new List_Recive();
		registerReceiver(list_receive, filter);		
		// Appends a line to Back.txt on every resume.
		file_stream.writeText_continue("Info", "Back.txt", "onResume"+"\n", true);
		new API_AllActivity(this);
	}
	/**
	 * Records this page in MyApp.NowPage and sets Refresh, so the next onResume skips the P2P
	 * message branch.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		MyApp.NowPage = "OnlyListData";
		Refresh = true;
	}
    /**
     * Dismisses the dialog, removes the firmware receiver and closes the static database; a later
     * instance reopens it through its own helper.
     */
    @Override
    public void onDestroy()
    {
    	if ((dlg != null) && dlg.isShowing())
        {
	        dlg.dismiss();
	        dlg = null;	        
        }	
        try{
        if(myrecive!= null)
        	unregisterReceiver(myrecive);}catch(Exception e){}
		super.onDestroy();
		MyApp.NowPage = "OnlyListData";
		// Close DB
		if(W_db != null)
		{
			if(W_db.isOpen())
				W_db.close();
		}
    }
    /**
     * After a background loader finishes: if UpdateUI is set, guest locks are added again in modes
     * 3 and 9 and the list is refreshed; otherwise, when ReRun has not marked a run, the activity
     * is recreated.
     */
    private class List_Recive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				if(UpdateUI)
				{
					// EditLockClientUI reloads LockDelete with guest rows, so after this call the
					// LockDelete lists no longer hold admin rows.
					if(mode == 3 || mode == 9)
						EditLockClientUI(MainLockData);
					mAdapter.notifyDataSetChanged();
					MyApp.State_ReStart = "";
				}
				else if(!HasRun)
					recreate();	
				UpdateUI = false;
			}
			catch(Exception e){}
		}
	}	
    /**
     * Loads lock rows into LockDelete and the DID lists for the current mode. Type "All" uses
     * mode-specific SQL, "Admin" pages through admin locks joined with their clients, and "Client"
     * loads guest locks. For Admin it then refreshes the battery, mute and parameter-sync data for
     * that page. StartQty is the SQL offset and EndQty the row count.
     */
    private void GetLockList(String Type,int StartQty,int EndQty)
    {
    	if(!W_db.isOpen())
			W_db = helper.getWritableDatabase();
    	// Guest loads and first pages start from empty lists; later admin pages append, so their
    	// indexes continue from the previous page.
    	if(Type.equals("Client")|| (StartQty == 0 && !Type.equals("Client")))
    	{
	    	LockDelete.LockData.clear();
	    	LockDelete.NO.clear();
	    	LockDelete.ModalType.clear();
	    	LockDelete.ModalType_client.clear();
	    	LockDelete.AccessSync.clear();
	    	LockDelete.Lock_Type.clear();
	    	LockDelete.unRead.clear();
	    	GetParamList.Param_Mute.clear();
	    	Battery.clear();
	    	LockOtp.clear();
    	}		
    	String selectQuery = "";	
    	// Admin queries use SN_Str='00' and guest queries SN_Str<>'00', and every query drops rows
    	// whose HideLock is '0'. Mode 5 reads FW_Ver into column 1 in place of LowBattery. Mode 6
    	// keeps locks where the two Mimetype characters at position 24, read as an integer, are
    	// odd.
    	if(mode == 5)
    		selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where SN_Str='00'"
    				+ " and HideLock<>'0' order by Lock_TwoNM";
    	else if(mode == 6)
    		selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str, substr(Mimetype, 25, 1) FROM tbDeviceList "
    				+ "where SN_Str='00'  and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 and HideLock<>'0' order by Lock_TwoNM";
    	else if(mode == 7)
    		selectQuery = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'0'  "
    				+ " order by Lock_TwoNM";
    	else if(Type.equals("All") && mode != 4)
	    	selectQuery = "SELECT DeviceNM, LowBattery, DID_Str, SN_Str FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";		    
    	else if(Type.equals("Admin") || mode == 4)
    	{
			// Only the first admin page resets sync_indicator. Mode 4 also reaches this query with
			// Type All, and its rows are then parsed by the All branch below.
			if(StartQty == 0)
		    	LockDelete.sync_indicator.clear();
    		// Group by gives one row per lock: column 5 sums AccessSync over the lock's clients,
    		// while column 8 (unRead) comes from one of the grouped client rows.
    		selectQuery = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str"
    				+ ", tbDeviceList.NeedDel_Sync, SUM(tbClientList.AccessSync), "
    				+ " tbDeviceList.Otp1, tbDeviceList.OTA_Lock"
    				+ ", tbClientList.unRead "
    				+ " FROM tbDeviceList  left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) "
    				+ " where tbDeviceList.SN_Str='00' and tbDeviceList.HideLock<>'0'"
    				+ " group by tbDeviceList.DID_Str"
    				+ " order by tbDeviceList.Lock_TwoNM"
    				+ " limit " + StartQty + ", " + EndQty;
    	}   
    	else if(Type.equals("Client"))
    	{
    		selectQuery = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, "
    				+ "tbDeviceList.Lock_NickNM, tbClientList.unRead "
    				+ "FROM tbDeviceList  left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) where tbDeviceList.SN_Str<>'00'"
    		        + " and tbDeviceList.HideLock<>'0' order by tbDeviceList.DeviceNM limit " + StartQty + ", " + EndQty;
    	}
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		int cursor_qty = cursor.getCount();
		if(cursor_qty > 0)
		{
			for (int i = 0; i < cursor_qty; i++) 
	       	{   
	       		cursor.moveToPosition(i);
	       		LockDelete.LockData.add(cursor.getString(0));
	       		if(Type.equals("Admin") && mode != 4)
	       			Battery.add(cursor.getInt(1));
	       		if(Type.equals("Admin"))
	       		{
	       			DID_Str_Admin.add(cursor.getString(2));
	       			// Column 4 is NeedDel_Sync; "1" makes EditLockAdminUI use item type 4 instead
	       			// of 1.
	       			if(cursor.getString(4).equals("1"))
       	        	{
	       				LockDelete.NO.add("1");
       	        	}else
       	        	{
       	        		LockDelete.NO.add("0");
       	        	}  
	       			// Placeholder; the parameter-sync loop at the end of this method overwrites it
	       			// for this page.
	       			LockDelete.sync_indicator.add("0");
	       			// The model is the first four characters of DID_Str, so DID_Str must be at
	       			// least four characters long.
	       			LockDelete.ModalType.add(cursor.getString(2).substring(0, 4));
	       			LockDelete.AccessSync.add(cursor.getString(5));
	       			LockDelete.unRead.add(cursor.getString(8));
	       			// Otp1 "1" gives O even when OTA_Lock is also "1"; otherwise OTA_Lock "1"
	       			// gives F, and anything else, including null, gives N.
	       			String ClaimLock = cursor.getString(6),IsOTA = cursor.getString(7);
	       			if(ClaimLock != null && ClaimLock.equals("1"))
	       				LockDelete.Lock_Type.add("O");
	       			else if(IsOTA != null && IsOTA.equals("1"))
	       				LockDelete.Lock_Type.add("F");
	       			else
	       				LockDelete.Lock_Type.add("N");
	       		}
	       		else if(Type.equals("Client"))
	       		{
	       			DID_Str_Client.add(cursor.getString(2));
	       			LockDelete.ModalType_client.add(cursor.getString(2).substring(0, 4));
	       			// A non-blank nickname replaces the DeviceNM at index i; this relies on guest
	       			// loads always clearing LockData above, so i is the list index.
	       			if(cursor.getString(4) != null && !cursor.getString(4).trim().equals(""))
	       				LockDelete.LockData.set(i, cursor.getString(4).trim());
	       			LockDelete.unRead.add(cursor.getString(5));	 	       			
	       		}
	       		else
	       		{	       			
	       			DID_Str_All.add(cursor.getString(2));
	       			LockDelete.ModalType.add(cursor.getString(2).substring(0, 4));
	       			// Mode 5 also mirrors each row into DID_Str_Admin and FWList so Url_Recive and
	       			// taps use the same index. An FW_Ver of four characters or fewer shows as
	       			// none, and "  " and "" are placeholders until a firmware reply arrives.
	       			if(mode == 5)
	       			{
		       			DID_Str_Admin.add(cursor.getString(2));
		       			if(cursor.getString(1).length()>4)
		       				FWList.FW_All.add(cursor.getString(1).trim());
		       			else
		       				FWList.FW_All.add("none");
		       			FWList.FW_New.add("  ");
		       			FWList.Url_Ver.add("");
	       			}
	       		}
        	} 
		}	
		cursor.close();
		// UpdateBattery rechecks every admin lock, and GetParamList appends mute values for this
		// page. Then each lock from StartQty gets sync_indicator "1" if the SUM of ParamSync over
		// its tbModalParam rows is above 0 (a lock with no rows sums to NULL and reads as 0).
		if(Type.equals("Admin") && DID_Str_Admin.size()>0)
		{
			LogShow.Log_Show("SysTime", "Before UpdateBattery:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			UpdateBattery();
			LogShow.Log_Show("SysTime", "After UpdateBattery:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			GetParamList(StartQty,EndQty);	
			LogShow.Log_Show("SysTime", "After GetParamList:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

			if(!W_db.isOpen())
				W_db = helper.getWritableDatabase();
			selectQuery = "SELECT DID_Str, ParamSync, SUM(ParamSync)"
					+ " FROM tbModalParam where DID_Str= ?";
			// Starts at StartQty so earlier pages keep their indicators; set(j) works because the
			// loop above appended one placeholder per admin row.
			for(int j = StartQty ; j < DID_Str_Admin.size(); j ++)
			{
				Cursor Param_cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str_Admin.get(j)});
				Param_cursor.moveToFirst();	
				if(LockDelete.sync_indicator.size()>0)
				{
					if(Param_cursor.getCount() > 0 && Param_cursor.getInt(2)>0)
						LockDelete.sync_indicator.set(j, "1");
					else
						LockDelete.sync_indicator.set(j, "0");
				}		
				Param_cursor.close();
			}
		}
		LogShow.Log_Show("SysTime", "After GetLockList:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
    }
    /**
     * Loads one row per client FID into ClientData, FID_Str_List, DID_Str_All and ClientDelete.
     * Rows with this phone's own FID from tbSecurity, rows of card type P or F, and clients on
     * hidden locks are left out. StartQty 0 clears the lists and later calls append; delete flags
     * stay placeholders for FillData.
     */
    private void GetClientList(int StartQty,int EndQty)
    {
    	if(!W_db.isOpen())
			W_db = helper.getWritableDatabase();
    	if(StartQty == 0)
		{
	    	ClientData.clear();
	    	DID_Str_All.clear();
	    	ClientDelete.Delete_List.clear();
	    	ClientDelete.NO.clear();
	    	ClientDelete.ClientType.clear();
	    	ClientDelete.AccessSync.clear();
	    	ClientDelete.unRead.clear();
	    	FID_Str_List.clear();
		}
		// tbSecurity must have a row, since getBlob(0) is read without checking the count; the
		// blob becomes hex to compare with the FID_Str text column.
		Cursor cursor_param = W_db.rawQuery("select FID from tbSecurity", null);
		cursor_param.moveToFirst();
		String MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));		
    	String selectQuery = "";
		// Mode 8 lists only clients that have an email, on locks whose Otp1 is not '0', and is
		// paged like the other modes.
		if(mode == 8)
		{
	    	selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, unRead"
		    		+ " FROM tbClientList where SN_Str<>'00' and Email<> '' "
		    		+ " and IsCard <> 'P' and IsCard <>'F' "
		    		+ " and FID_Str<> '" + MyFID_Str + "'"
		    		+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0'"
		    				+ " and Otp1<>'0') "
		    		+ " group by FID_Str order by Email"
		    		+ " limit " + StartQty + ", " + EndQty;
		}
		else
		{
			// Group by FID_Str shows a client with access to several locks only once, with DID_Str
			// taken from one of its rows.
			selectQuery = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, unRead"
	    		+ " FROM tbClientList where SN_Str<>'00' "
	    		+ " and IsCard <> 'P' and IsCard <>'F' "
	    		+ " and FID_Str<> '" + MyFID_Str + "'"
	    		+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' )"
	    		+ " group by FID_Str order by Nick_UserNM "
	    		+ " limit " + StartQty + ", " + EndQty;
		}
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		cursor.getCount();
		if(cursor.getCount() > 0)
		{
			for (int i = 0; i < cursor.getCount(); i++) 
			{    
				FID_Str_List.add(cursor.getString(2));
				if(!cursor.getString(3).equals(""))
					ClientData.add(cursor.getString(3));
				else
					ClientData.add(cursor.getString(1));
				DID_Str_All.add(cursor.getString(0));
				// Delete_List and NO start as "" and "0"; FillData overwrites both at the same
				// indexes.
				ClientDelete.Delete_List.add("");
				ClientDelete.NO.add("0");
				ClientDelete.ClientType.add(cursor.getString(4));
				ClientDelete.AccessSync.add(cursor.getString(5));
				ClientDelete.unRead.add(cursor.getString(6));
				cursor.moveToNext();
			}	
		}
		cursor_param.close();
		cursor.close();
    }
    /**
     * Fills the delete flags that GetClientList left as placeholders for the same page. For each
     * client, NO becomes "1" when DeleteCheck summed over that client's rows is above 0, and
     * Delete_List receives one of its DIDs.
     */
    void FillData(ListView lv, String Type,int StartQty,int EndQty) 
	{
		if(!W_db.isOpen())
			W_db = helper.getWritableDatabase();
		Cursor cursor_param = W_db.rawQuery("select FID from tbSecurity", null);
		cursor_param.moveToFirst();
		String MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));		
    	String selectQuery = "";
		// The WHERE, group by and order by clauses mirror GetClientList for each mode; changing
		// one without the other misaligns the flags.
		if(mode == 8)
		{
	    	selectQuery = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync)"
			    		+ " FROM tbClientList where SN_Str<>'00' "
			    		+ " and IsCard <> 'P' and IsCard <>'F' "
			    		+ " and Email<> ''"
			    		+ " and FID_Str<> '" + MyFID_Str + "'"
			    		+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0'"
			    				+ " and Otp1<>'0')"
			    		+ " group by FID_Str order by Email limit " + StartQty + ", " + EndQty;
		}
		else
		{
			selectQuery = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync)"
		    		+ " FROM tbClientList where SN_Str<>'00' "
		    		+ " and IsCard <> 'P' and IsCard <>'F' "
		    		+ " and FID_Str<> '" + MyFID_Str + "'"
		    		+ " and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0')"
		    		+ " group by FID_Str order by Nick_UserNM limit " + StartQty + ", " + EndQty;
		}
		Cursor cursor = W_db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) 
	    {   
			// Example: a client with DeleteCheck 1 on one lock and 0 on another sums to 1, so its
			// item is built as Delete-ON.
			if(cursor.getInt(2)>0)
			{
				// Delete_List and NO must already hold a slot for row StartQty + i; GetClientList
				// must run first with the same StartQty and EndQty so both queries return the same
				// rows in the same order.
				ClientDelete.Delete_List.set(StartQty + i, cursor.getString(1));
				ClientDelete.NO.set(StartQty + i, "1");
			}
			else
			{
				ClientDelete.Delete_List.set(StartQty + i, cursor.getString(1));
				ClientDelete.NO.set(StartQty + i, "0");
			}
			cursor.moveToNext();
		}
		cursor_param.close();
		cursor.close();
	}
	/**
	 * Runs CheckWifi_Param for every admin DID loaded so far. Then, for each lock from StartQty,
	 * it appends the Value_Str of parameter 00 (or "0" when absent) to Param_Mute, which keeps
	 * that list index-aligned with DID_Str_Admin.
	 */
	private void GetParamList(int StartQty,int EndQty)
	{
		if(!W_db.isOpen())
			W_db = helper.getWritableDatabase();
		Cursor Param_cursor = null;
		for(int j = 0 ; j < DID_Str_Admin.size(); j ++)
		{
			a_API_SetProperty.CheckWifi_Param(DID_Str_Admin.get(j), this);
		}
		String selectQuery = "SELECT DID_Str, ParamID_Str, Value_Str FROM tbModalParam where DID_Str= ? "
				+ "and ParamID_Str='00' " + " limit 1";
		for(int j = StartQty ; j < DID_Str_Admin.size(); j ++)
		{			
			Param_cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str_Admin.get(j)});
			Param_cursor.moveToFirst();
			if(Param_cursor.getCount() > 0)
				GetParamList.Param_Mute.add(Param_cursor.getString(2));
			else
				GetParamList.Param_Mute.add("0");
			Param_cursor.close();		
		}
		if(Param_cursor != null)
			Param_cursor.close();
	}
	/**
	 * For every admin DID, reads the EventTime of its newest non-OTA log entry and builds the
	 * Battery_Date text; with no entry, today's date is shown. An entry older than 90 days
	 * (7,776,000 seconds) sets that row's battery value and tbDeviceList.LowBattery to 0.
	 */
	private void UpdateBattery()
	{
		if(!W_db.isOpen())
			W_db = helper.getWritableDatabase();
		Battery_Date.clear();
		Cursor Log_cursor=null;
		for(int j = 0 ; j < DID_Str_Admin.size(); j ++)
		{
			// EventTime is read as milliseconds since the epoch, and SN descending picks the
			// newest entry.
			String selectQuery = "SELECT EventTime FROM tbLog where DID_Str='"+DID_Str_Admin.get(j)
					+ "' and (OTA_log = '' or OTA_log is null)"
					+ " order by SN Desc limit 1";	
			Log_cursor = W_db.rawQuery(selectQuery, null);
			if(Log_cursor.getCount() > 0)
			{
				Log_cursor.moveToFirst();
				long SpanTime = (System.currentTimeMillis()-Log_cursor.getLong(0))/1000;
				long three_month = 60*60*24*90;
				if(SpanTime > three_month)
		        {
					ContentValues data_device = new ContentValues();
					GlobalVar.MK_lowBattery = 0;
					Battery.set(j, 0);
					data_device.put("LowBattery", GlobalVar.MK_lowBattery);
					W_db.update("tbDeviceList", data_device, "DID_Str=? and SN_Str='00'", new String[] {DID_Str_Admin.get(j)});
		        }
				// DiffDay counts whole 24-hour spans, while the equality check compares the first
				// ten characters of MyApp.mSDF text. Example: an entry 3 days and 5 hours old
				// gives DiffDay 3 and "3 " plus Mute_Ago. A 9-hour-old entry whose prefix differs
				// from today's gives DiffDay 0 and falls through to "1 " plus Mute_Ago.
				int DiffDay = (int) ((System.currentTimeMillis()-Log_cursor.getLong(0))/(24*60*60*1000));
				String Date_Str = MyApp.mSDF.format(new Date(Log_cursor.getLong(0))).substring(0, 10);
				String Now_Date = MyApp.mSDF.format(new Date(System.currentTimeMillis())).substring(0, 10);
				String Batt_Date ;
				if(Date_Str.equals(Now_Date))
					Batt_Date = getString(R.string.Mute_Day);
				else if(DiffDay > 0)
					Batt_Date = Integer.toString(DiffDay) + " " + getString(R.string.Mute_Ago);
				else
					Batt_Date = 1 + " " + getString(R.string.Mute_Ago);
				// add(j, ...) appends, because Battery_Date was cleared and each earlier iteration
				// added exactly one entry.
				Battery_Date.add(j, Batt_Date);
				Log_cursor.close();
			}
			else
			{
				// No log entry: today's date as yyyy/MM/dd instead of an age text.
				String Batt_Date = df.format(new Date(System.currentTimeMillis()));
				Battery_Date.add(j, Batt_Date);
				Log_cursor.close();
			}
		}
		if(Log_cursor != null)
			Log_cursor.close();
	}
	/**
	 * On a new thread, calls DB_Operation.GetFID, takes the hex form of IdoDep_Interface.Pair_DID,
	 * fetches server info and queues a Request_ClaimLock with PendingRequestMaker; exceptions are
	 * only printed.
	 */
	private static void Prepare_ClaimLock(final Handler mMsg, final Context mContext)
	{
		new Thread(new Runnable() 
        {  
            public void run()   
            {
            	try
            	{
            		DB_Operation db = new DB_Operation(mContext);
            		db.GetFID();
        			String DID_Str = String_Byte.bytArrayToHex(IdoDep_Interface.Pair_DID);
        			byte[] bs1 = new byte[] {1,2,3,4};
        			UtilityApi.getServerInfo();
        			Request_ClaimLock request = new Request_ClaimLock(mContext, DID_Str, true);
        			PendingRequestMaker.singleton(mContext).put(request);
            	}
            	catch(Exception e){e.printStackTrace();};
            }
        }).start();
	}
	/**
	 * When Wi-Fi is not connected, shows a dialog whose close button turns Wi-Fi on through
	 * WifiManager; when it is connected, nothing happens.
	 */
	private void ShowWifi(String Connect)
	{
		final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(!Wifi_isConnected(this))
		{
			CustomDialog dlg = new CustomDialog(this);
			dlg.show();
			dlg.setMessageText(R.string.Tran_Wifi_disable_content_1);
			dlg.setTitleText(R.string.Tran_Wifi_disable_title);
			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() 
	    	{
				public void onClick(boolean NoParam)
				{
		        	wifi.setWifiEnabled(true);
				}
	        },false,0);
        }
	}
	/**
	 * Checks the connected state of the Wi-Fi network only; returns false when the connectivity
	 * service or the Wi-Fi network info is missing.
	 */
	private boolean Wifi_isConnected(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		return networkInfo == null ? false : networkInfo.isConnected();
	 }
    /**
     * Builds the whole page for the current mode: sets the layout, opens the database, reads
     * input_mode, loads data into a new adapter and attaches it. Client modes and modes 3 and 9
     * load the first 50 rows here, and a runnable posted to mMsg loads the rest. Any exception
     * ends the build silently, and it can stop before the adapter is attached.
     */
    private void ReRun()
    {
    	// setContentView replaces the view tree on each resume, so the list view and title are
    	// looked up again below.
    	setContentView(R.layout.a_only_list_page);
    	if(helper == null)
    		helper = new API_DBHelper(this);
    	if(W_db == null || !W_db.isOpen())
    		W_db = helper.getWritableDatabase();
		mMsg = new MyHandler(this,helper);
		lv = (ListView) findViewById(R.id.dataList);
		// The DID lists are cleared because every load below appends to them; FWList gets a fresh
		// object for mode 5.
		DID_Str_Admin.clear();
		DID_Str_Client.clear();
		DID_Str_All.clear();
		FWList = new UserInfoWrapper.FW_List();
    	try
    	{
    		Intent i = getIntent();
			if(i != null)
			{
				// input_mode defaults to 0 when the extra is missing, and no branch below handles
				// 0.
				mode = i.getIntExtra("input_mode", 0);
				if(mode == 5)
				{
					mAdapter = new SectionedListAdapter(this, "FW_Update");
				}
				else
				{
					mAdapter = new SectionedListAdapter(this, ""); 
				}
				if(mode == 1 || mode == 8)//1: user list; 8: pick a client's email
				{
					String GetTitle = getString(R.string.edit_user);
					((TextView) findViewById(R.id.titleText)).setText(GetTitle);
					dataA = new SectionedListAdapter.SectionData();
					dataA.sectionHeader = getString(R.string.Tran_UserList);
					dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();	
					// FillData writes into slots that GetClientList creates, so this order is
					// required; EditClientUI then builds items from row 0.
					GetClientList(0,ClientStepQty);
		       		FillData(lv, "EditClient",0,ClientStepQty);
					EditClientUI(0);
					MainLockData = new ArrayList<SectionedListAdapter.SectionData>(); 
					MainLockData.add(dataA);
					mAdapter.setActionMode(1);
					mAdapter.setOnItemClickListener(onItemClick);
					mAdapter.setSectionList(MainLockData);
					// Posted, not run here: ShowClient_overQty loads clients from offset 50 after
					// onResume returns, then broadcasts so List_Recive refreshes the list.
					mMsg.post(new ShowClient_overQty(lv,this));
				}
				else if(mode == 2 || mode == 4 || mode == 5 || mode == 6 || mode == 7)//4:Log list;5:FW Update;6:P2P
				{
					dataA = new SectionedListAdapter.SectionData();
					dataA.sectionHeader = getResources().getString(R.string.lock_list);
					dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();	
					// LockMaxQty limits only mode 4, whose SQL has a LIMIT; the other lock modes
					// read every matching row.
					GetLockList("All", 0, LockMaxQty);
					int Qty = LockDelete.LockData.size();
					if(mode == 5)
					{
						((TextView) findViewById(R.id.titleText)).setText(R.string.UI_FW_Update);
						mAdapter.setOnItemClickListener(onItemClick);
						// Mode 5 rows show the installed version and a blank status until
						// Url_Recive rebuilds them.
						for(int j = 0; j < Qty; j ++)
						{
							dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5,false, "", 
									LockDelete.ModalType.get(j), FWList.FW_All.get(j), "",false,FWList.FW_New.get(j),"","","","","","","","",""));
						}
						// The firmware receiver is registered before FW_Handle starts, so reply
						// broadcasts have a listener.
						IntentFilter filter = new IntentFilter(RECI_COAST);					
						myrecive = new Url_Recive();
						StopReceiver = false;
						registerReceiver(myrecive, filter);
						if(!W_db.isOpen())
							W_db = helper.getWritableDatabase();
						// FW_Handle closes this shared handle when it finishes; later code reopens
						// it through helper.
						new Thread(new FW_Handle(W_db,helper,this)).start();
					}
					else if(mode == 6)
					{
						((TextView) findViewById(R.id.titleText)).setText(R.string.UI_title_P2P);
						mAdapter.setOnItemClickListener(onItemClick);
						for(int j = 0; j < Qty; j ++)
						{
							dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5,false, "", 
									LockDelete.ModalType.get(j), "", "",false,"","","","","","","","","",""));	
						}
					}
					else if(mode == 7)
					{
						mAdapter.setOnItemClickListener(onItemClick);
						for(int j = 0; j < Qty; j ++)
						{
							dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5,false, "", 
									LockDelete.ModalType.get(j), "", "",false,"","","","","","","","","",""));	
						}
					}
					else
					{
						((TextView) findViewById(R.id.titleText)).setText(R.string.title_add_lock);
						for(int j = 0; j < Qty; j ++)
						{
							dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5, false,"", 
									LockDelete.ModalType.get(j), "", "",false,"","","","","","","","","",""));	
						}
	    				
					}
					ArrayList<SectionedListAdapter.SectionData> testLockData = new ArrayList<SectionedListAdapter.SectionData>();
					testLockData.add(dataA);
					if(mode == 4)
					{
						((TextView) findViewById(R.id.titleText)).setText(R.string.view_log);
						mAdapter.setActionMode(1);
						mAdapter.setOnItemClickListener(onItemClick);
					}
					mAdapter.setSectionList(testLockData);
				}
				else if(mode == 3 || mode == 9)//3:Edit Lock
				{
					MainLockData = new ArrayList<SectionedListAdapter.SectionData>(); 
					dataA = new SectionedListAdapter.SectionData();	
					dataA.sectionHeader = getResources().getString(R.string.admin);
					dataA.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();	
					boolean run_subUI = true;
					// Admin locks load the first LockStepQty rows here and ShowParam_over20 loads
					// the rest afterwards on the UI thread.
					GetLockList("Admin", 0, LockStepQty);
					// With no admin rows, the admin section is not added, the deferred loader is
					// not posted, and guest locks are loaded at once.
					if(LockDelete.LockData.size() == 0)
					{
						Admin_zeroTag = true;
						dataA = new SectionedListAdapter.SectionData();	
						run_subUI = false;
						EditLockClientUI(MainLockData);
					}
					else
					{
						EditLockAdminUI(0);
						MainLockData.add(dataA);
					}
					// Mode 9 registers the listener too, but onLongLockClick acts only in mode 3,
					// and onItemClick has no mode 9 branch.
					mAdapter.setOnLongItemClickListener(onLongLockClick);
					mAdapter.setOnItemClickListener(onItemClick);			
					mAdapter.setSectionList(MainLockData);
					if(run_subUI)
					{
						mMsg.post(new ShowParam_over20(MainLockData,this));
					}
				}
			}
    		// Reached only when no exception occurred; Checkclose may finish the activity when the
    		// mode's table has no matching rows.
    		HasRun = true;
    		Checkclose();
    		mAdapter.notifyDataSetChanged();
    		lv.setAdapter(mAdapter);
    	}catch(Exception ex){}
    }
    /**
     * Appends an admin item for each row from StartQty, with item type 4 when NO is "1" and type 1
     * otherwise, and mute on when parameter 00 is "01". Every per-row list must hold at least as
     * many entries as LockData; with Param_Mute empty, nothing is added.
     */
    private void EditLockAdminUI(int StartQty)
    {
		LockDelete.LockData.size();
		for(int j = StartQty; j < LockDelete.LockData.size(); j ++)
		{
			Admin_zeroTag = false;
			
			if(j == 249)
				Admin_zeroTag = false;
			if(GetParamList.Param_Mute.size() > 0)
			{
				boolean MuteV = GetParamList.Param_Mute.get(j).equals("01");
				String Access_S = LockDelete.AccessSync.get(j);
				String unRead = LockDelete.unRead.get(j);
				if(LockDelete.NO.get(j).equals("1"))
				{
					dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 4, 
							Battery.get(j), false,LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "",Battery_Date.get(j),MuteV,"","",Access_S
							,LockDelete.Lock_Type.get(j),"",unRead,"","","",""));
				}
				else
				{
					dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 
							Battery.get(j), false,LockDelete.sync_indicator.get(j), LockDelete.ModalType.get(j), "",Battery_Date.get(j),MuteV,"","",Access_S
							,LockDelete.Lock_Type.get(j),"",unRead,"","","",""));			
				}
			}
		}
    }
    /**
     * Loads up to 500 guest locks, replacing the admin rows in LockDelete, and appends a guest
     * section to the given list only when at least one exists; Client_zeroTag records whether the
     * guest list is empty.
     */
    private void EditLockClientUI(ArrayList<SectionedListAdapter.SectionData> testLockData)
    {
    	SectionedListAdapter.SectionData dataB = new SectionedListAdapter.SectionData();
		dataB.sectionHeader = getResources().getString(R.string.guest);
		dataB.dataList = new ArrayList<SectionedListAdapter.BaseItemData>();	
		GetLockList("Client",0,LockMaxQty);
		if(LockDelete.LockData.size()==0)
		{
			Client_zeroTag = true;
		}
		else
		{
			for(int j = 0; j < LockDelete.LockData.size(); j ++)
			{
				Client_zeroTag = false;
				String unRead = LockDelete.unRead.get(j);
				dataB.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 2, 5,false, "",LockDelete.ModalType_client.get(j), 
						"","", false,"","","","","",unRead,"","","",""));		
			}
			testLockData.add(dataB);	
		}
    }
    /**
     * Adds an item for each client from StartQty, with the item type chosen by client type letter
     * and delete flag: C 10/5, M 11/6, P 12/7, F 13/8, O 23/22, Q 25/24, 2 14/9
     * (Delete-ON/Delete-OFF). A type outside these seven adds no item, and Delete-ON items leave
     * out the AccessSync value.
     */
    private void EditClientUI(int StartQty)
    {
    	int Qty = ClientData.size();
		for(int j = StartQty ; j < Qty; j ++)
		{
			String Access_S = ClientDelete.AccessSync.get(j);
			String unRead = ClientDelete.unRead.get(j);
			String ClientStatus = ClientDelete.ClientStatus.get(j);
			if(ClientDelete.NO.get(j).equals("1"))//Delete-ON
			{
				if(ClientDelete.ClientType.get(j).equals("C"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 10, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("M"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 11, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("P"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 12, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("F"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 13, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("O"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 23, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("Q"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 25, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("2"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 14, true
							,"","","","","",unRead,ClientStatus,"","",""));
				}
			}
			else//Delete-OFF
			{
				if(ClientDelete.ClientType.get(j).equals("C"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 5, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("M"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 6, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("P"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 7, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("F"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 8, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("O"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 22, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("Q"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 24, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}
				else if(ClientDelete.ClientType.get(j).equals("2"))
				{
					dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(j), 9, false
							,"","","","",Access_S,unRead,ClientStatus,"","",""));
				}	
			}
		}
    }
    /**
     * Finishes the activity when the table behind the current mode has no matching rows; mode 0 or
     * a null database skips the check.
     */
    private void Checkclose()
    {
    	if(W_db != null)
    	{
    		if(mode != 0)
    		{
    			if(!W_db.isOpen())
    				W_db = helper.getWritableDatabase();
	    		String selectQuery;
	    		// Mode 1 counts client rows with SN_Str other than '00', mode 4 visible admin
	    		// locks, mode 6 visible locks with an odd Mimetype field, mode 7 visible locks
	    		// with Otp1 '1', and every other mode any visible lock.
	    		if(mode == 1)
	    			selectQuery = "select * FROM tbClientList" + " where SN_Str<>'00' ";
	    		else if(mode == 4)
	    			selectQuery = "select * FROM tbDeviceList" + " where SN_Str='00' and HideLock<>'0' order by Lock_TwoNM";
	    		else if(mode == 3)
	    			selectQuery = "select * FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";
	    		else if(mode == 6)
	    			selectQuery = "select * FROM tbDeviceList" + " where HideLock<>'0' and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 order by Lock_TwoNM";
	    		else if(mode == 7)
	    			selectQuery = "select * FROM tbDeviceList" + " where HideLock<>'0' and Otp1='1'"; 
	    		else
	    			selectQuery = "select * FROM tbDeviceList where HideLock<>'0' order by Lock_TwoNM";
				Cursor cursor = W_db.rawQuery(selectQuery, null);
				if(cursor.getCount()== 0)
					finish();
				cursor.close();
    		}	
    	}		
    }
    /**
     * Bound to the UI thread's looper, because ReRun creates it there. Message 1 swaps helper for
     * the API_DBHelper singleton, reopens the shared W_db from it and shows GlobalVar.ErrorStatus
     * in dlg. Runnables posted to it run without reaching handleMessage.
     */
    class MyHandler extends Handler
	{
		private Context mContext;
		private API_DBHelper helper;
		public MyHandler(Context context,API_DBHelper helper)
		{
			mContext = context;
			this.helper = helper;
		}
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					helper = API_DBHelper.getInstance(mContext);
					W_db = helper.getWritableDatabase();
					API_ShowMsg.ShowInfo(GlobalVar.ErrorStatus, OnlyListData.this, W_db,false,null,dlg);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Mode 2 returns RESULT_OK with return_home set to true before finishing; other modes just
	 * finish.
	 */
	View.OnClickListener onHomeClick = new View.OnClickListener() 
    {
		public void onClick(View v) {
			if(mode == 2)
			{
				Intent result = new Intent();
				result.putExtra("return_home", true);
				setResult(RESULT_OK,result);
			}
			finish();
		}
    };
    /**
     * In mode 3, asks whether to hide the pressed admin or guest lock. On Yes it sets HideLock to
     * '0' on the tbDeviceList rows with that DID and recreates the page, and every GetLockList
     * query then leaves the lock out.
     */
    SectionedListAdapter.onLongItemClickListener onLongLockClick = new SectionedListAdapter.onLongItemClickListener() 
    {
		@Override
		public void onLockClick(SectionedListAdapter.SelectedSectionData data) {
			if(mode == 3 && (data.item.itemDataType == 1 || data.item.itemDataType == 2 || data.item.itemDataType == 4))
    			{
	        		boolean CommitHide = false;
	        		// The zero tags stop the lookup when the pressed section's DID list is empty.
	        		if(data.item.itemDataType == 2 && !Client_zeroTag)
	        		{
	        			get_DID_Str = DID_Str_Client.get(data.dataIndex);
	        			CommitHide = true;
	        		}
	        		if((data.item.itemDataType == 1 || data.item.itemDataType == 4) && !Admin_zeroTag)
	        		{
	        			get_DID_Str = DID_Str_Admin.get(data.dataIndex);
	        			CommitHide = true;
	        		}
	        		if(CommitHide && get_DID_Str !=null)
	    			{
		        		if(!W_db.isOpen())
							W_db = helper.getWritableDatabase();
	        			CustomDialog dlg = new CustomDialog(OnlyListData.this);
	        			dlg.show();
	        			dlg.setProgressBar(false);
	    				dlg.setMessageText(R.string.Tran_DeleteLock_cont1);
	    				dlg.setMessageICon(R.drawable.message_warning);
	    				// The icon is the drawable named icon_admin_lock_ plus the four-character
	    				// model prefix, found by name; getIdentifier returns 0 when no such
	    				// drawable exists.
	    				String image_str = "icon_admin_lock_" + get_DID_Str.substring(0,4);
	    				int resID = getResources().getIdentifier(image_str, "drawable", "com.melrato.keybutler");
	    				dlg.setICon(resID);
	    				
	        			dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() 
		    	    	  {
		    	    		  @Override
		    	    		  public void onClick(boolean NoParam) 
		    	    		  {
		    	    		    ContentValues data_device = new ContentValues(); 
		    	    		    data_device.put("HideLock", "0");
			    	    		if(!W_db.isOpen())
									W_db = helper.getWritableDatabase();
		    	    		    // No SN_Str condition, so admin and guest rows for this DID are
		    	    		    // both hidden.
		    	    		    W_db.update("tbDeviceList", data_device, "DID_Str=? ", new String[] {get_DID_Str});
		    				  	recreate();
		    	    		  }
	        			}, true, R.string.cancel);
	    			}	
    			}
		}

		@Override
		public void onLockClick(SectionedListAdapter.SelectedSectionData data, boolean q_delete) {
		}
    };
    /**
     * Routes a tap by mode, reading the DID or FID at data.dataIndex from the list that filled
     * that section. Mode 3 opens admin or guest lock details, mode 4 the log, mode 5 the firmware
     * update, mode 6 P2P, mode 7 runs the email flow, and mode 8 returns the client's email.
     */
    SectionedListAdapter.onItemClickListener onItemClick = new SectionedListAdapter.onItemClickListener() 
	{
		public void onItemClick(SectionedListAdapter.SelectedSectionData data) 
		{
			if(!W_db.isOpen())
				W_db = helper.getWritableDatabase();
			String selectQuery;
			Cursor cursor_get_DID_Byte;
			
			if(mode == 1)
			{
				get_FID_Str = FID_Str_List.get(data.dataIndex);
				Intent i = new Intent(OnlyListData.this,DeleteableListInfo.class);
				i.putExtra("input_mode", 0);
				i.putExtra("DID", get_DID_Str);
				i.putExtra("FID_Str", get_FID_Str);
				startActivity(i);				
			}
			else if(mode == 3)//3:Edit Lock
			{
				// Item types 1 and 4 are admin rows and type 2 guest rows; dataIndex indexes
				// DID_Str_Admin or DID_Str_Client to match.
				if(data.item.itemDataType == 1 || data.item.itemDataType == 4)//Admin Device
				{
					if(!Admin_zeroTag)
					{
	        			get_DID_Str = DID_Str_Admin.get(data.dataIndex);
	        			selectQuery = "SELECT DID FROM tbDeviceList where DID_Str=? order by Lock_TwoNM";
	    				cursor_get_DID_Byte = W_db.rawQuery(selectQuery, new String[] {get_DID_Str});
	    				if(cursor_get_DID_Byte.getCount()> 0)
	    				{
	    					cursor_get_DID_Byte.moveToFirst();
	    				}
    					cursor_get_DID_Byte.close();
						Intent i = new Intent(OnlyListData.this,DeleteableListInfo.class);
						i.putExtra("input_mode", 1);
						i.putExtra("DID", get_DID_Str);
						startActivity(i);
					}
				}
				else if(data.item.itemDataType == 2)//Client Device
				{
					if(!Client_zeroTag)
					{
						get_DID_Str = DID_Str_Client.get(data.dataIndex);
						Intent i = new Intent(OnlyListData.this,GuestAccessLockInfo.class);
						i.putExtra("input_mode", 1);
						i.putExtra("DID", get_DID_Str);
						startActivity(i);
					}
				}				
			}
			else if(mode == 4)//4:Log list;
			{
				// Mode 4 rows were parsed by the All branch of GetLockList, so their DIDs are in
				// DID_Str_All.
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				Intent i = new Intent(OnlyListData.this,LogList.class);
				i.putExtra("input_mode", 0);
				i.putExtra("DID", get_DID_Str);
				startActivity(i);
			}
			else if(mode == 5)//5:FW Update
    		{
				if(!Admin_zeroTag)
				{
					MyApp.NowState = "";
					get_DID_Str = DID_Str_Admin.get(data.dataIndex);
					Intent i = new Intent(OnlyListData.this,OnlyTextMessage.class);
					i.putExtra("DID", get_DID_Str);	
					// Url_Ver holds the server version once Url_Recive has matched this lock's
					// model, and "" before that.
					now_FW_ver = FWList.Url_Ver.get(data.dataIndex);
					i.putExtra("input_mode", 4);
					i.putExtra("getFW", now_FW_ver);
					startActivity(i);
				}				
    		}
			else if(mode == 6)//6:P2P
    		{
				// P2P rows come from DID_Str_All, which the mode 6 query filled in the same order
				// as the items.
				get_DID_Str = DID_Str_All.get(data.dataIndex);
				Intent i = new Intent(OnlyListData.this,P2P_Activity.class);
    			  i.putExtra("DID", get_DID_Str);
    			  startActivity(i);
    		}
			else if(mode == 7)//7:Email to Client
    		{
				// If an active client on this lock already has the FID or the email, the email is
				// stored and a warning shown. Otherwise, if a floating client (status F) has the
				// email, the user is asked before it is deleted. Otherwise tbAccessRight is
				// cleared for the FID and OTA_Access_Activity opens in input_mode 7. Client
				// details come from the launching intent's extras.
				get_DID_Str = DID_Str_All.get(data.dataIndex);	
				ContentValues data_client = new ContentValues(); 	
				Email_Exist = false;
				Intent in = getIntent();
				if(in != null)
				{
					in.putExtra("DID", get_DID_Str);					
					Account = in.getStringExtra("email_mode");
					PubKey = in.getByteArrayExtra("PublicKey");
					FID_Str = in.getStringExtra("FID_Str").toLowerCase();
					ClientNM = in.getStringExtra("ClientNM");
					//Check Email Exist
					Cursor cursor_client = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and (FID_Str= ? or Email= ?)"
							+ " and (ClientStatus<>'D') and (ClientStatus<>'E') and (ClientStatus<>'F') and (ClientStatus<>'G')"
							+ " order by NickNM, UserName", new String[] {get_DID_Str, FID_Str,Account});
					cursor_client.getCount();
					cursor_client.moveToFirst();
					// Clients with status D, E, F or G do not count. The email is written to the
					// row matching this DID and FID, if one exists, and Email_Exist true stops the
					// navigation below.
					if(cursor_client.getCount() > 0)
					{
						data_client.put("Email", Account);
						W_db.update("tbClientList", data_client, "DID_Str=? and FID_Str= ?", new String[] {get_DID_Str,FID_Str});
						dlg.show();
						dlg.setProgressBar(false);
						dlg.setTitleText(R.string.UI_OTA_EmailExist);
						dlg.setMessageText(R.string.UI_OTA_EmailExist_cont);
						dlg.setMessageICon(R.drawable.message_warning);
						Email_Exist = true;
					}
					else
					{
						//Delete Floating Client
	    				selectQuery = "SELECT DID_Str, FID FROM tbClientList where DID_Str= ? and Email= ? and ClientStatus='F' "
	    		    			  + " order by NickNM, UserName";
	    		    	// cursor_float stays open while the dialog is shown, because the Yes
	    		    	// handler reads the client's FID blob from it; each button closes it.
	    		    	final Cursor cursor_float = W_db.rawQuery(selectQuery, new String[] {get_DID_Str, Account});
	    		    	if(cursor_float.getCount()> 0)
	    		    	{
	    		    		cursor_float.moveToFirst();
	    		    		Email_Exist = true;
	    		    		dlg.show();
							dlg.setProgressBar(false);
							dlg.setTitleText(R.string.UI_OTA_EmailExist);
							dlg.setMessageText(R.string.UI_OTA_ReSentEmail_cont);
							dlg.setMessageICon(R.drawable.message_warning);
							
							// Yes queues a Request_DeleteClient with the numbers from getAddCommSN
							// and getAdminRollingNO, removes the client locally with the same
							// numbers, then clears tbAccessRight and opens OTA_Access_Activity
							// like the direct path below.
							dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() 
					  	    {
					  	    		  @Override
					  	    		  public void onClick(boolean NoParam) 
					  	    		  {
					  	    			Email_Exist = false;
					  	    			if(W_db == null || !W_db.isOpen())
											W_db = helper.getWritableDatabase();
					  	    			ContentValues data_ClientAdd = new ContentValues();
				  	    				data_ClientAdd.put("DeleteCheck", "1");
				  	    				Infos mInfos = Infos.singleton(OnlyListData.this);
				  	    				int OTA_CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
				  	    				//Delete Client Sync
				  	    				int RollingNO = mInfos.getAdminRollingNO(get_DID_Str);
				  	    				Request_DeleteClient request = new Request_DeleteClient(OnlyListData.this, get_DID_Str, cursor_float.getBlob(1), OTA_CommSN, RollingNO);
				  	    				PendingRequestMaker.singleton(OnlyListData.this).put(request);
				  	    				OTA_Data_Process.DeleteClientFromFID(get_DID_Str, cursor_float.getBlob(1), OnlyListData.this,RollingNO,OTA_CommSN,false);
		  	    						cursor_float.close();
					  	    			if(!Email_Exist)
					  	    			{
					  	    				//delete tbAccessRight
					  	    				String selectQuery = "delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
					  	    				W_db.execSQL(selectQuery, new String[] {get_DID_Str, FID_Str});
					  	    				//goto mail Page
					  	    				Intent i = new Intent(OnlyListData.this,OTA_Access_Activity.class);
					  	    				i.putExtra("DID", get_DID_Str);
					  	    				i.putExtra("input_mode", 7);
					  	    				i.putExtra("email_mode", Account);
					  	    				i.putExtra("PublicKey", PubKey);			
					  	    				i.putExtra("FID_Str", FID_Str);	
					  	    				i.putExtra("ClientNM", ClientNM);			
					  	    				startActivity(i);
					  	    			}
					  	    		  }
				  	    	  }); 
					  	      // Cancel closes the cursor and leaves Email_Exist true, so nothing
					  	      // opens.
					  	      dlg.setNegativeButton(R.string.cancel, new View.OnClickListener() 
					  	      {
					  	    		  @Override
					  	    		  public void onClick(View v) 
					  	    		  {
					  	    				dlg.dismiss();
					  	    				cursor_float.close();
					  	    				Email_Exist = true;
					  	    		  }
					  	      });
	    		    	}	    		    	
					}
					cursor_client.close();
					// Reached right after the checks; when the floating-client dialog was shown,
					// Email_Exist is already true and navigation waits for its Yes button.
					if(!Email_Exist)
					{
						//delete tbAccessRight
						selectQuery = "delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
						W_db.execSQL(selectQuery, new String[] {get_DID_Str, FID_Str});	//goto mail Page
						Intent i = new Intent(OnlyListData.this,OTA_Access_Activity.class);
						i.putExtra("DID", get_DID_Str);
						i.putExtra("input_mode", 7);
						i.putExtra("email_mode", Account);
						i.putExtra("PublicKey", PubKey);			
						i.putExtra("FID_Str", FID_Str);	
						i.putExtra("ClientNM", ClientNM);			
						startActivity(i);
					}
				}			
    		}
			else if(mode == 8)//8:return the chosen client's email
    		{
				Cursor cursor_email;
				String Email = "";
				// Returns, as the Account result, the first email in sort order among all
				// tbClientList rows with this FID, or "" when none exists.
				get_FID_Str = FID_Str_List.get(data.dataIndex);
				selectQuery = "SELECT Email FROM tbClientList where FID_Str=? order by Email";
				cursor_email = W_db.rawQuery(selectQuery, new String[] {get_FID_Str});
				if(cursor_email.getCount() > 0)
				{
					cursor_email.moveToFirst();
					Email = cursor_email.getString(0);
				}
				cursor_email.close();
				Intent i = new Intent();
        		i.putExtra("Account",Email);
        		setResult(RESULT_OK,i);
        		finish();
    		}
		}
		@Override
		public void onItemClick(SectionedListAdapter.SelectedSectionData data, int IndexImage) {
		}
		@Override
		public void onItemClick(SectionedListAdapter.SelectedSectionData data, boolean Delete) {
		}
	};
    /**
     * Runs on its own thread. For each distinct DID and firmware version of a visible admin lock,
     * it creates an API_FW_Query with the model prefix and version, then closes the database
     * handle passed in; failures are ignored.
     */
    class FW_Handle implements Runnable  
	{
		private SQLiteDatabase W_db;
		private API_DBHelper helper;
		private Context mContext;

		public FW_Handle(SQLiteDatabase W_db,API_DBHelper helper,Context context) 
		{
			this.W_db = W_db;
			this.helper = helper;
			mContext = context;
		}
		@Override
		public void run() 
		{
			try
            {
				String selectQuery = "SELECT distinct DID_Str, FW_Ver FROM tbDeviceList where SN_Str='00'"
						+ " and HideLock<>'0' order by Lock_TwoNM";
				Cursor modal_cursor;
				modal_cursor = W_db.rawQuery(selectQuery, null);
		    	modal_cursor.moveToFirst();
		    	for (int j = 0; j < modal_cursor.getCount(); j++) 
	        	{  
					new API_FW_Query(OnlyListData.this,modal_cursor.getString(0).substring(0, 4),modal_cursor.getString(1), false);
					modal_cursor.moveToNext();
	        	}
				modal_cursor.close();
				
				// This is the same object as the static W_db, so the activity's handle is closed
				// as well; the isOpen checks elsewhere reopen it.
				if(W_db.isOpen())
					W_db.close();
            }
            catch(Exception e){}
		}			
	}
    /**
     * Handles one firmware reply per broadcast. Url_info is parsed as SimpleFirmware JSON, the
     * literal "default" is also accepted, and Url_info_status may be "NOT FOUND". A usable reply
     * rebuilds every mode 5 item from FWList and updates the rows whose model matches; an unusable
     * one offers to enable Wi-Fi.
     */
    private class Url_Recive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
   			String getUrl= intent.getStringExtra("Url_info");
   			String status = intent.getStringExtra("Url_info_status");
			Json.toObject(getUrl, SimpleFirmware.class);
			SimpleFirmware new_f = Json.toObject(getUrl, SimpleFirmware.class);
			if(new_f != null || getUrl.equals("default"))
    		{
				// dataA is rebuilt from scratch so each row shows the current FWList text; rows of
				// other models keep what earlier replies set.
				dataA.dataList.clear();
				for(int j = 0; j < DID_Str_Admin.size(); j ++)
	    		{
		   			String FilePath = GlobalVar.imagePhth + "FW/" + DID_Str_Admin.get(j).substring(0, 4);
		   			String FileNM = a_API_SetProperty.ModalTypeTable(DID_Str_Admin.get(j),"file");
		   			boolean file_exist = false, Ver_Diff = false;
		   			// Both checks need a parsed reply; for "default" they stay false.
		   			if(new_f != null)
		   			{
		   				file_exist = file_stream.CheckVersion(FilePath, FileNM, FWList.FW_All.get(j),false);
		   				Ver_Diff = file_stream.CompareVersion(new_f.version, FWList.FW_All.get(j),false);
		   			}
		   			// NOT FOUND marks FWUpdated only rows whose Url_Ver is still empty, so rows
		   			// matched by an earlier reply keep their status.
		   			if(status.equals("NOT FOUND"))
		   			{
		   				if(FWList.Url_Ver.get(j).equals(""))
	           			{
							String getFW_Status = context.getResources().getString(R.string.FWUpdated);
		       				FWList.FW_New.set(j, getFW_Status);
		       			}
		   			}
		   			else if(DID_Str_Admin.get(j).subSequence(0, 4).equals(new_f.model))
	           			{   			
	           			// The recorded server version is what a mode 5 tap passes on as getFW.
	           			FWList.Url_Ver.set(j,new_f.version);
	           			// A matching row becomes FW_Available when CheckVersion finds the local
	           			// file or CompareVersion reports a difference, and FWUpdated when both are
	           			// false.
	           			if(file_exist || Ver_Diff)
	           			{
							String getFW_Status = context.getResources().getString(R.string.FW_Available);
							FWList.FW_New.set(j, getFW_Status);
	           			}
	           			else
	           			{
							String getFW_Status = context.getResources().getString(R.string.FWUpdated);
							FWList.FW_New.set(j, getFW_Status);
	           			}
	           		}
		   			dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(j), 1, 5,false, "", 
							LockDelete.ModalType.get(j), FWList.FW_All.get(j), "",false,FWList.FW_New.get(j),"","","","","","","","",""));	
	       		}   			
    		}
			else if(!StopReceiver)
			{
				// Shown only for the first unusable reply; ReRun clears StopReceiver on the next
				// mode 5 build.
				ShowWifi("NG"); 
				StopReceiver = true;
			}	
			try
			{
				mAdapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{}
		}
	}
	/**
	 * Loads admin locks from offset 50 (up to 500 more), appends their items to dataA, and
	 * broadcasts so List_Recive adds the guest section and refreshes the list.
	 */
	class ShowParam_over20 implements Runnable  
	{
		private Context mContext;
		private ArrayList<SectionedListAdapter.SectionData> testLockData;
		public ShowParam_over20(ArrayList<SectionedListAdapter.SectionData> testLockData,Context context) 
		{
			mContext = context;
			this.testLockData = testLockData;
		}
		@Override
		public void run() 
		{
			Intent intent;
			try
            {
				// This runs on the UI thread after ReRun and shares the LockDelete lists and dataA
				// with the UI, so the broadcast below is what tells the UI to refresh.
				GetLockList("Admin",LockStepQty,LockMaxQty);
				// LockData is not cleared for a second page, so it still holds the first page
				// here; EditLockAdminUI(LockStepQty) then adds only the new rows.
				if(LockDelete.LockData.size() == 0)
				{
					Admin_zeroTag = true;
					dataA = new SectionedListAdapter.SectionData();	
				}
				else 
					EditLockAdminUI(LockStepQty);
				intent=new Intent("com.android.list_filter"); 
				// UpdateUI is set before sendBroadcast, so the receiver takes the update branch.
				UpdateUI = true;
				mContext.sendBroadcast(intent);
            }
            catch(Exception e){}
		}			
	}
	/**
	 * Second client page: runs the same three steps as ReRun from offset 50, appends the items
	 * from index 50, then broadcasts so List_Recive refreshes the list; any exception stops it
	 * silently.
	 */
	class ShowClient_overQty implements Runnable  
	{
		private Context mContext;
		private ListView lv;
		public ShowClient_overQty(ListView lv,Context context) 
		{
			mContext = context;
			this.lv = lv;
		}
		@Override
		public void run() 
		{
			Intent intent;
			try
            {				
				GetClientList(ClientStepQty, ClientMaxQty);          		
	       		FillData(lv, "EditClient",ClientStepQty, ClientMaxQty);
				EditClientUI(ClientStepQty); 
				intent=new Intent("com.android.list_filter"); 
				UpdateUI = true;
				mContext.sendBroadcast(intent);
            }
            catch(Exception e){}
		}			
	}
}
