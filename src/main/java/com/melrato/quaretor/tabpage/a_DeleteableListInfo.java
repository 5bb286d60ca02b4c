/*
 * Shows the detail page for one device, identified by the "DID" argument, as a header inside a
 * ListView that sits in a SwipeRefreshLayout. "input_mode" 1 selects the lock view; any other
 * value selects the user view. In lock mode, ReRun inflates the lock header and calls Setting,
 * which fills the time zone, DST, Wi-Fi/gateway and battery rows, registers the firmware receiver
 * and starts the firmware query. ReRun then calls GetLockData, which fills the model, firmware and
 * pair time. Name edits are saved by SaveLockNM (on every onStop and from onSaveClick) or by
 * SaveNM. Every read and write goes through Infos.singleton().W_db_Open: "Run" runs a query and
 * "Update" applies ContentValues to a table.
 */
package com.melrato.quaretor.tabpage;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.ParamList;
import quaretor.wifi.gateway.Gateway_Activity;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyEditText;
import com.melrato.ble.lime.MyTextView;
import com.melrato.ble.lime.ParamActivity_1;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.SectionedListAdapter;
import com.melrato.ble.lime.UserInfoWrapper;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.ui.SwipeExtend;

/**
 * Clicks are handled by the View.OnClickListener fields below. The interface method onClick does
 * nothing.
 */
public class a_DeleteableListInfo extends Fragment implements View.OnClickListener {

	private API_DBHelper helper;
	/**
	 * Day-level formatter. Setting compares two of its outputs to decide whether a DST period
	 * exists, and UpdateBattery uses it as a fallback label.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Set from "input_mode" in ReRun. It stays 0, which selects the user view, when the host
	 * activity has no intent.
	 */
	private int mode ;
	private FragmentActivity hostActivity;
	private SwipeRefreshLayout rootView;
	private ListView listView;
	private SectionedListAdapter mAdapter;
	private ArrayList<String> ClientList = new ArrayList<String>();
	private ArrayList<String> FID_StrList = new ArrayList<String>();
	private ArrayList<String> DID_StrList = new ArrayList<String>();
	private ArrayList<String> LockNM_List = new ArrayList<String>();
	/**
	 * Set to true by onStop when the app has gone to the background, and cleared by onBackPressed.
	 */
	private boolean Refresh = false;
	private MyTextView edt_FW_version;
	private Infos mInfos;
	
	private TextView edt_TimeZone, edt_DST_period, tv_Wifi_type, tv_SSID;
	private ImageView Icon_sync;
	private RelativeLayout RL_param;
	private LinearLayout ll_wifi_setup;
	private LinearLayout ll_wifi_enable, ll_gateway_setup, ll_web_link, ll_GW_Diagnose;
	/**
	 * Mirrors the Wi-Fi checkbox. Setting assigns it from the database and onWifiEnable_Click
	 * flips it.
	 */
	private boolean enable_wifi = false;
	private ImageView cb_wifi_Img;
	/**
	 * Taken from ModalTypeTable(..., "web") in ReRun. It is shown in mfg_link and opened by
	 * onWebLink_Click.
	 */
	private String Web_Link;
	private TextView tv_GW_Model, tv_GW_FW, tv_GW_Code, tv_GW_ID, tv_GW_MAC;
	private MyEditText LockNM;
	private EditText Nick_name, eMail, tel;
	/**
	 * Device id from the "DID" argument. Its first four characters are used as the model code for
	 * firmware paths, FW queries and the model match in the receiver.
	 */
	private String get_DID_Str = "";
	/**
	 * Both are recomputed in every onResume from tbDeviceList. IsClaim can only be true when
	 * IsOTA_Lock is.
	 */
	private boolean IsOTA_Lock, IsClaim;
	/**
	 * Registered by Setting, which first unregisters any previous instance. onDestroy unregisters
	 * it.
	 */
	private BroadcastReceiver myrecive;
	/**
	 * Set by the receiver when a broadcast carries no usable firmware, and reset each time Setting
	 * registers a new receiver.
	 */
	private boolean StopReceiver = false;
	/**
	 * Last firmware parsed by Url_Recive. onFWUpdate_Click reads its version, and that listener is
	 * attached only in the receiver branch where this was non-null.
	 */
	private SimpleFirmware new_f= null;
	
	//以下是有關於刪除的功能參數
	private static UserInfoWrapper.ClientDeleteList WrapeDelete = new UserInfoWrapper.ClientDeleteList();
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		// Cached before anything else because the crash handler, the listeners and every database
		// call use it.
		hostActivity = super.getActivity();
		rootView = (SwipeRefreshLayout) inflater.inflate(R.layout.a_only_list_page, container, false);
		
		// Replaces the process-wide default handler for all threads. It appends the exception to
		// log_monitor1.txt only when GlobalVar.WriteDebug is "true", then finishes the host
		// activity and ends the process with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = ex.toString();
				if (GlobalVar.WriteDebug!= null && GlobalVar.WriteDebug.equals("true")){
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- DeleteableListInfo,"+ MyApp.mSDF.format(new Date(System.currentTimeMillis()))+ "\n" + msg, true);
				}
				hostActivity.finish();
				System.exit(1);
			}
		});
		
		// Arguments must exist and carry "DID". ReRun reads get_DID_Str, so it has to be set
		// before that call.
		get_DID_Str = getArguments().getString("DID");
		ReRun();
		
		// Must follow ReRun, because listView is only assigned inside ReRun.
		new SwipeExtend((SwipeRefreshLayout) rootView.findViewById(R.id.SwipeLayoutList), listView, hostActivity , false);
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Records this page in QuaretorMain_1.NowPage. onStop writes a different marker into
		// MyApp.NowPage.
		QuaretorMain_1.NowPage ="a_DeleteableListInfo";
		mInfos = Infos.singleton(hostActivity);
		IsClaim = false;
		// SQLite substr is 1-based, so this reads characters 24–25 of Mimetype as an integer and
		// tests its second-lowest bit. Example: "06" gives 6/2=3, and 3%2=1, so the row matches.
		// "04" gives 2%2=0, so it does not.
		String selectQuery = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where " +
			"(CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and  DID_Str= ?";
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity, true, null, "");
		Device_cursor.moveToFirst();
		// A matching row marks the device as an OTA lock. IsClaim additionally requires the third
		// selected column, Otp1, to be "1".
		if (Device_cursor.getCount()  >0){
			IsOTA_Lock = true;
			if (Device_cursor.getString(2).equals("1")){
				IsClaim = true;
			}
		}
		else{
			IsOTA_Lock = false;
		}
		
		Device_cursor.close();
		new API_AllActivity(hostActivity);
	}
	@Override
	public void onStop() {
		// The lock name is saved every time the page stops, whatever the mode. An IOException is
		// dropped so the stop sequence still completes.
		super.onStop();
		try {
			SaveLockNM();
		} catch (IOException e) {
		}
		MyApp.NowPage ="DeleteableListInfo";
		// The Refresh flag is set only when the whole application has left the foreground, not for
		// navigation inside it.
		if(!Check_Background.isApplicationInFront(hostActivity))
		{
			Refresh = true;
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Clears the page markers. The receiver check covers user mode, where Setting never ran
		// and myrecive is still null.
		super.onDestroy();
		MyApp.NowPage ="";
		MyApp.ClosePage = "close";
		if (myrecive != null) {
			hostActivity.unregisterReceiver(myrecive);
			myrecive = null;
		}
	}
	 
	/**
	 * Fragment has no onBackPressed to override, so this runs only when other code calls it
	 * directly. It clears Refresh before finishing the host activity with a slide-out animation.
	 */
	public void onBackPressed() {
		Refresh = false;
		hostActivity.onBackPressed();
		hostActivity.finish();
		hostActivity.overridePendingTransition(0, R.anim.left_out);
	}
	
	/**
	 * Reads the device row by column position: 54 holds the Wi-Fi time in seconds, 53 the Wi-Fi
	 * lock flag, 27 the firmware text and 1 the returned value. These positions depend on the
	 * table layout. ReRun calls this only in lock mode, after Setting.
	 */
	private String GetLockData(){

		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity, true, null, "");
		Device_cursor.moveToFirst();
		if (Device_cursor.getCount() > 0){
			
			MyTextView edt_Wifi_Time = (MyTextView)rootView.findViewById(R.id.edt_Wifi_Time);
			// Column 54 is stored in seconds and mSDF needs milliseconds, hence the ×1000. A value
			// of 0 shows dashes instead of the epoch date.
			if (Device_cursor.getLong(54) != 0){
				edt_Wifi_Time.setText(MyApp.mSDF.format(Device_cursor.getLong(54)*1000));
			}
			else{
				edt_Wifi_Time.setText("----------");
			}
			
			String Wifi_Lock  = Device_cursor.getString(53);
			boolean IsWifi = false, IsGateway = false;
			ParamConvert getParam = new ParamConvert(MyApp.mContext);
			// An index below 0 means the DID has no model entry. Both flags then stay false and
			// both setup rows are hidden.
			int Index = getParam.getIndexByDID(get_DID_Str);
			if (Index >= 0 && MyApp.getParam.IsWifi.get(Index) != null)
				IsWifi = MyApp.getParam.IsWifi.get(Index).equals("1");
			
			if (Index >= 0 && MyApp.getParam.IsGateWay.get(Index) != null)
				IsGateway = MyApp.getParam.IsGateWay.get(Index).equals("1");
			
			// Runs after Setting has made these rows visible, so it can only hide them further.
			// This happens when the model lacks the feature or the Wi-Fi lock flag is null, empty
			// or "0".
			if (!IsWifi || (Wifi_Lock == null ||  Wifi_Lock.equals("0") || Wifi_Lock.equals("")) )
				ll_wifi_setup.setVisibility(View.GONE);
			if (!IsGateway || (Wifi_Lock == null || Wifi_Lock.equals("0") || Wifi_Lock.equals("")) )
				ll_gateway_setup.setVisibility(View.GONE);
		}
		String FW_VER = "";
		if (mode == 1 ){ //門鎖狀態
			
			selectQuery = "SELECT * FROM tbClientList where DID_Str=?";
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity, true, null, "");
			Client_cursor.moveToFirst();
			
			MyTextView edt_modalNM = (MyTextView)rootView.findViewById(R.id.edt_modalNM);
			// The return value is discarded. The model text shown is read from
			// GlobalVar.ModalID_Str right after this call.
			a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
			edt_modalNM.setText(GlobalVar.ModalID_Str);
			if (Device_cursor.getCount() > 0){
				edt_FW_version = (MyTextView)rootView.findViewById(R.id.edt_FW_version);
				edt_FW_version.setText(Device_cursor.getString(27));
				FW_VER =Device_cursor.getString(1);
			}
			if (Client_cursor.getCount() > 0){
				MyTextView edt_Pair_Time = (MyTextView)rootView.findViewById(R.id.edt_Pair_Time);
				// Column 7 of tbClientList is formatted as milliseconds directly, unlike the Wi-Fi
				// time above, which is stored in seconds.
				edt_Pair_Time.setText(MyApp.mSDF.format(Client_cursor.getLong(7)));
			}
			Device_cursor.close();
		}
		else{ //使用者狀態
			selectQuery ="SELECT * FROM tbClientList where FID_Str=?";
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, hostActivity, true, null, "");
			Client_cursor.moveToFirst();
			if (Client_cursor.getCount() > 0){
				MyTextView tv_user_nm = (MyTextView)rootView.findViewById(R.id.tv_user_nm);
				tv_user_nm.setText(Client_cursor.getString(4));
				
				MyEditText nickName = (MyEditText)rootView.findViewById(R.id.nickName);
				nickName.setText(Client_cursor.getString(8));
			}
			Client_cursor.close();
			
		}
		return FW_VER;
	}
	/**
	 * Rebuilds the shared WrapeDelete lists from tbClientList. "EditClient" lists every device of
	 * GlobalVar.FID_Other; any other type lists every client of this device. Delete_List, NO and
	 * ClientType are written with set(i), so they must already hold at least as many entries as
	 * there are rows. NowDeleted and AccessSync are cleared and then appended to. Any exception is
	 * swallowed, leaving the lists partly filled.
	 */
	void FillData(ListView listView, String Type){
		
		WrapeDelete.NowDeleted.clear(); WrapeDelete.AccessSync.clear();
        try {
        	Cursor cursor = null;
    		if(Type.equals("EditClient")){
    			String selectQuery = "Select DeleteCheck, DID_Str, AccessSync, AccessSync, ClientStatus, IsCard from tbClientList where FID_Str=? order by DID_Str";
    			cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{GlobalVar.FID_Other}, hostActivity, true, null,"");
    			
    		}else{
    			String selectQuery = "Select DeleteCheck, FID_Str, DID_Str, AccessSync," +
    				" ClientStatus, IsCard from tbClientList where DID_Str=? and SN_Str<>'00'and SN_Str<>'0000' ";
    			cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity, true, null,"");
    		}
    		cursor.moveToFirst();
    		for(int i=0 ; i< cursor.getCount(); i++)
            {
        		// Both branches store column 1 in Delete_List. Only the NO flag differs: "1" when
        		// DeleteCheck is "1", "0" otherwise.
        		if (cursor.getString(0).equals("1")){
        			
        			WrapeDelete.Delete_List.set(i, cursor.getString(1));
        			WrapeDelete.NO.set(i, "1");
        		}
        		else {
        			WrapeDelete.Delete_List.set(i, cursor.getString(1));
        			WrapeDelete.NO.set(i, "0");
        		}
        		
        		WrapeDelete.ClientType.set(i, cursor.getString(5));
        		// A null ClientStatus is stored as "1". Example: DeleteCheck "1" with a null
        		// status gives NO "1" and NowDeleted "1".
        		if (cursor.getString(4) == null ){
        			WrapeDelete.NowDeleted.add(i,"1");
        		}
        		else{
        			WrapeDelete.NowDeleted.add(i, cursor.getString(4));
        		}
        		WrapeDelete.AccessSync.add(i, cursor.getString(3));
        		cursor.moveToNext();
            }
            
            if (cursor != null) {
                cursor.close();
            }
        }
        catch (Exception e) {
        } 
		
	}
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hostActivity.finish();
		}
	};
	/**
	 * Opens the parameter page for this device, passing only the DID in the bundle.
	 */
	View.OnClickListener ParamOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle =new Bundle();
			bundle.putString("DID",get_DID_Str);
			ParamActivity_1 ParamActivity_1Fragment = new ParamActivity_1();
			Fragment_Initial.Initial_FragParam(hostActivity, ParamActivity_1Fragment, bundle, true, "ParamActivity_1Fragment");
		}	
	};
	/**
	 * Caps the text at 16 bytes in the platform default charset. Each pass removes the last
	 * character, and that delete fires afterTextChanged again, so the check repeats until the text
	 * fits. Example: pasting 20 ASCII characters triggers four trims. Under UTF-8, five three-byte
	 * characters make 15 bytes, and a sixth (18 bytes) is removed.
	 */
	TextWatcher watcher = new TextWatcher() {

		public void afterTextChanged(Editable arg0) {
			if (arg0.toString().getBytes().length > 16)
				arg0.delete(arg0.length() - 1, arg0.length());
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
	};

	/**
	 * Saves user-mode edits. It reads the device name into GlobalVar.SelectDeviceNM, then loads
	 * the client row of GlobalVar.FID_Other. It writes the nickname and phone number, then, when
	 * the nickname is non-blank, propagates it to tbClientList by the row's own FID (column 16),
	 * to tbDeleteList and to tbLog. Log files are re-transferred only when the visible name
	 * actually changed.
	 */
	private void SaveNM() throws IOException {
		ContentValues data_client = new ContentValues();
		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity,true, null,"");
		Device_cursor.moveToFirst();
		if( Device_cursor.getCount() >0){
			GlobalVar.SelectDeviceNM = Device_cursor.getString(1);
		}
		selectQuery = "SELECT * FROM tbClientList where FID_Str=?";
		Cursor Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{GlobalVar.FID_Other}, hostActivity, true, null,"");
		Client_cursor.moveToFirst();
		if(Client_cursor.getCount() > 0) {
			
			String FID_Str = Client_cursor.getString(16);
			String UserNM ="";
			String FormalNM ="";
			String OriginalNM = "";
			// The name shown before editing is the nickname (column 8), or the user name (column
			// 4) when the nickname is empty.
			OriginalNM = (Client_cursor.getString(8).equals(""))? Client_cursor.getString(4)
					: Client_cursor.getString(8);
			if (Nick_name != null){
				
				String tempNickNM = Nick_name.getText().toString().trim();
				data_client.put("NickNM",tempNickNM);
				Infos.singleton().W_db_Open("Update","FID_Str=? ",new String[]{GlobalVar.FID_Other},hostActivity, false,data_client, "tbClientList");
			}
			if (tel != null){
				data_client.put("PhoneNM", tel.getText().toString());
			}
			if (data_client.size()>0){
				// data_client still holds NickNM from the update above, so this second update
				// writes NickNM together with PhoneNM.
				Infos.singleton().W_db_Open("Update","FID_Str=? ",new String[]{GlobalVar.FID_Other},hostActivity, false,data_client, "tbClientList");
				
			}
			
			UserNM= Client_cursor.getString(4);
			UserNM = UserNM.trim();
			FormalNM=Client_cursor.getString(4);
			FormalNM = FormalNM.trim();
			if (Nick_name != null ){
				// Cleared so each of the following updates carries only its own column.
				data_client.clear();
				if(!(Nick_name.getText().toString().trim()).equals("")) {
					
					UserNM=Nick_name.getText().toString();
					data_client.put("NickNM", UserNM);
					Infos.singleton().W_db_Open("Update", "FID_Str=?",new String[] {FID_Str},hostActivity, false,data_client, "tbClientList");
					
					data_client.clear();
					data_client.put("UserName", UserNM);
					Infos.singleton().W_db_Open("Update", "FID_Str=?",new String[] {FID_Str},hostActivity, false,data_client, "tbDeleteList");
					
					// Compares against the name shown before editing. Example: "Ann" edited to
					// "Ann" skips the per-device log transfer entirely.
					if (!OriginalNM.equals(UserNM)){
						
						selectQuery = "select tbClientList.DID_Str, tbDeviceList.DeviceNM from tbClientList "+
							" left join tbDeviceList on (tbClientList.DID_Str=tbDeviceList.DID_Str) "+
							" where tbClientList.FID_Str=? ";
						// Lists every device this client is paired to. The left join yields a null
						// DeviceNM when no device row exists.
						Client_cursor = Infos.singleton().W_db_Open("Run",selectQuery, new String[]{GlobalVar.FID_Other}, hostActivity, true, null,"");
						Client_cursor.moveToFirst();
						
						int Qty = Client_cursor.getCount();
						Cursor temp_cursor = null;
						for(int i=0; i< Qty; i++){
							// JoinTime comes from each device's '00'/'0000' owner row, the same
							// key SaveLockNM uses for log file names.
							selectQuery= "select JoinTime from tbClientList where " +
					    			"DID_Str=? and (SN_Str='00' or SN_Str='0000')";
							temp_cursor = Infos.singleton().W_db_Open("Run", selectQuery, 
									new String[] { Client_cursor.getString(0)}, hostActivity, true, null,"");
							temp_cursor.moveToFirst();
							
							String JoinTime = MyApp.mSDF.format(new Date(temp_cursor.getLong(0)));
							TransferDB getTransferDB = new TransferDB(hostActivity);
							// Passes the device name, the formatted join time, the trimmed
							// column-4 name and the new name to the log transfer.
							getTransferDB.TransferLog_DB(Client_cursor.getString(1),JoinTime, 
									FormalNM, UserNM);
							Client_cursor.moveToNext();
						}
						if (temp_cursor != null)
							temp_cursor.close();
					}
				}
				
				String LogQuery = "SELECT * FROM tbLog where FID_Str=?";
				Cursor Log_cursor = Infos.singleton().W_db_Open("Run", LogQuery, new String[] { FID_Str }, hostActivity, true,null, "");
				Log_cursor.moveToFirst();
				ContentValues data_log = new ContentValues();
				if (Log_cursor.getCount() > 0) {
					
					// Nick_name is known non-null here. The stored value is the untrimmed field
					// text when it is non-blank, otherwise the trimmed column-4 name.
					if (!Nick_name.getText().toString().trim(). equals("")) {
						data_log.put("UserNM", Nick_name.getText().toString());
						Infos.singleton().W_db_Open("Update", "FID_Str=? ",new String[] { FID_Str }, hostActivity, false, data_log, "tbLog");
						
					}else{
						data_log.put("UserNM", UserNM);
						Infos.singleton().W_db_Open("Update", "FID_Str=? ",new String[] { FID_Str }, hostActivity, false, data_log, "tbLog");
					}
				}
				Log_cursor.close();
			}
		}
		Device_cursor.close();
		Client_cursor.close();
		MyApp.State_ReStart = "true";
	}
	
	/**
	 * Saves a lock rename. The original name is column 1 of the device's '00'/'0000' row. A blank
	 * field is replaced with "NLock" before saving. A changed name is written with LockNM_Sync "1"
	 * and logged to LockNM.txt. The per-lock log file under Logs/ is then renamed and
	 * TransferLog_LockNM is called. This runs on every onStop and on save in lock mode.
	 */
	private void SaveLockNM() throws IOException { 
		
		ContentValues data_device = new ContentValues();
		String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, hostActivity,true, null,"");
		Device_cursor.moveToFirst();
		String OriginalLockNM = "";
		if( Device_cursor.getCount() >0){
			OriginalLockNM = Device_cursor.getString(1);
		}
		if (LockNM != null && !LockNM.getText().toString().trim().equals(OriginalLockNM)){
			// setText here means every later read of LockNM sees "NLock", so tempLockNM below
			// picks it up too.
			if (LockNM.getText().toString().trim().equals("")) LockNM.setText("NLock");
			data_device.put("DeviceNM", LockNM.getText().toString().trim());
			data_device.put("LockNM_Sync", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str=?",new String[]{get_DID_Str},hostActivity, false,data_device, "tbDeviceList");
			file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM(): "+LockNM+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n", true);
		}
		// No lock-name field exists in this layout, so there is nothing to rename. The device
		// cursor is closed before returning.
		if (LockNM == null) {
			Device_cursor.close();
			return;
		}
		String Query = "SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?";
		Cursor Name_cursor = Infos.singleton().W_db_Open("Run", Query,
				new String[]{ LockNM.getText().toString().trim()}, hostActivity, true, null,"");
		Name_cursor.moveToFirst();
		int Qty = Name_cursor.getCount();
		String tempLockNM;
		if (Qty > 1) {
			tempLockNM =  LockNM.getText().toString().trim();
		}
		else{
			tempLockNM = LockNM.getText().toString().trim();
		}
		
		// The condition compares against the name read at the start, so after a change in the
		// block above this writes the same values again.
		if (!tempLockNM.equals(OriginalLockNM)){
			
			data_device.put("DeviceNM", tempLockNM);
			data_device.put("LockNM_Sync", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{get_DID_Str},hostActivity, false,data_device, "tbDeviceList");
			file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM(): "+tempLockNM+LockNM+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n", true);
		}
		
		selectQuery= "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
		Cursor Client_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { get_DID_Str }, hostActivity, true,null, "");
		Client_cursor.moveToFirst();
		
		String JoinTime = MyApp.mSDF.format(new Date(Client_cursor.getLong(0)));
		// File name = name without spaces + "_" + JoinTime with spaces turned into "_" + ".txt".
		// Example: name "Front Door" with JoinTime "T1 T2" gives "FrontDoor_T1_T2.txt".
		String File_from = OriginalLockNM.replace(" ", "")+"_" + JoinTime.replace(" ","_") + ".txt";
		String File_to  = tempLockNM.replace(" ", "")+"_" + JoinTime.replace(" ","_") + ".txt";
		// Moves the lock's log file to the new name. When the name is unchanged, the source and
		// target names are identical.
		file_stream.ChangeFileNM(GlobalVar.imagePhth +"Logs/", File_from, File_to);
		TransferDB getTransferDB = new TransferDB(hostActivity);
		getTransferDB.TransferLog_LockNM(tempLockNM,JoinTime,tempLockNM);
		
		MyApp.State_ReStart = "true";
		Device_cursor.close();
		Name_cursor.close();
		Client_cursor.close();
	}
	@Override
	public void onClick(View v) {
	}
	View.OnClickListener onSaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mode == 1){ //門鎖修改存檔
				
				try {
					SaveLockNM();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			else{
				try {
					SaveNM();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Builds the page. It reads the mode, and in lock mode inflates the lock header and fills it.
	 * It then wires the name fields and installs an adapter with an empty section list, so the
	 * visible content is the header alone.
	 */
	private void ReRun() {
		Intent i =hostActivity.getIntent();
		if (i !=null){
			// When the host has no intent, mode keeps its current value.
			mode=getArguments().getInt("input_mode");
		}
		if (mode == 1)	getString(R.string.edit_lock);
		else{
			getString(R.string.edit_user);
		}
		View target_view;
		final ArrayList<SectionedListAdapter.SectionData> testData = new ArrayList<SectionedListAdapter.SectionData>();
        testData.clear();
        listView = (ListView)rootView.findViewById(R.id.dataList);
		// Setting must run before GetLockData, because GetLockData uses ll_wifi_setup and
		// ll_gateway_setup, which are assigned only in Setting.
		if (mode ==1){ //modal info
				target_view = hostActivity.getLayoutInflater().inflate(R.layout.lock_detail_info, null);
				listView.addHeaderView(target_view);
				
				// ListView's view lookup also searches its header views, so rootView.findViewById
				// reaches views in the header that was just added.
				MyTextView mfg_link = (MyTextView) rootView.findViewById(R.id.mfg_link);
				Web_Link = a_API_SetProperty.ModalTypeTable(get_DID_Str, "web");
				String name = Infos.singleton(hostActivity).getLockNameByDID(get_DID_Str);
				// The title broadcast is skipped when the status page is "ParamActivity".
				if (!QuaretorMain_1.StatusPage.equals("ParamActivity") && !QuaretorMain_1.StatusPage.equals("ParamActivity")){
					QuaretorMain_1.UpdateBroadcast_withTitle("LockInfo", name, hostActivity);
				}
				mfg_link.setText(Web_Link);
				Setting();
				GetLockData();
				
		}
		
		// Both fields are looked up in either mode. Whichever exists in the inflated layout gets
		// the 16-byte watcher.
		Nick_name = (EditText) rootView.findViewById(R.id.nickName);
		if (Nick_name != null)  Nick_name.addTextChangedListener(watcher);  
		LockNM = (MyEditText) rootView.findViewById(R.id.lock_name);
		if (LockNM != null)  {
			String Query = "select DeviceNM, DID_Str from tbDeviceList where DID_Str=?";
			Cursor cursor = Infos.singleton().W_db_Open("Run", Query, new String[]{get_DID_Str},hostActivity, true, null,"");
			cursor.moveToFirst();
			if (cursor.getCount() > 0){
				// The text is filled before the watcher is attached, so the initial load does not
				// trigger it.
				LockNM.setText(cursor.getString(0));
			}
			LockNM.addTextChangedListener(watcher);  
			cursor.close();
		}
		
		mAdapter = new SectionedListAdapter(hostActivity, "");
		
		mAdapter.setActionMode(1);
		mAdapter.setSectionList(testData);
		mAdapter.notifyDataSetChanged();
		listView.setAdapter(mAdapter);
	}

	/**
	 * Wires and fills the lock header rows. ReRun calls it once, and onWifiEnable_Click calls it
	 * again after each toggle, so every step must tolerate repeating. That is why the receiver is
	 * unregistered before it is registered again.
	 */
	public void Setting() {
		
		RL_param =(RelativeLayout) rootView.findViewById(R.id.RL_param);
		RL_param.setOnClickListener(ParamOnClick);
	
		new ParamList.Wifi_List();
		
		a_API_SetProperty.CheckWifi_Param(get_DID_Str, hostActivity);
		
		ll_wifi_setup = (LinearLayout) rootView.findViewById(R.id.ll_wifi_setup);
		ll_gateway_setup = (LinearLayout) rootView.findViewById(R.id.ll_gateway_setup);
		ll_wifi_enable = (LinearLayout) rootView.findViewById(R.id.ll_wifi_enable);
		tv_Wifi_type = (TextView) rootView.findViewById(R.id.tv_Wifi_type);
		tv_SSID = (TextView) rootView.findViewById(R.id.tv_SSID);
		
		ll_web_link = (LinearLayout) rootView.findViewById(R.id.ll_web_link);
		edt_TimeZone = (TextView) rootView.findViewById(R.id.edt_TimeZone);
		edt_DST_period = (TextView) rootView.findViewById(R.id.edt_DST_period);  
		
		cb_wifi_Img = (ImageView) rootView.findViewById(R.id.cb_wifi_Img);
		
		ll_wifi_setup.setOnClickListener(onWifiSetup_Click);
		ll_gateway_setup.setOnClickListener(onGatewaySetup_Click);
		ll_wifi_enable.setOnClickListener(onWifiEnable_Click);
		ll_web_link.setOnClickListener(onWebLink_Click);
		
		tv_GW_Model = (TextView) rootView.findViewById(R.id.tv_GW_Model);
		tv_GW_FW = (TextView) rootView.findViewById(R.id.tv_GW_FW);
		tv_GW_Code = (TextView) rootView.findViewById(R.id.tv_GW_Code);
		tv_GW_ID = (TextView) rootView.findViewById(R.id.tv_GW_ID);
		tv_GW_MAC = (TextView) rootView.findViewById(R.id.tv_GW_MAC);
		ll_GW_Diagnose = (LinearLayout) rootView.findViewById(R.id.ll_GW_Diagnose);
		
		// Each gateway field shows GetParam's stored value for this device under the listed
		// parameter ID.
		tv_GW_Model.setText(new GetParam().GetValue(get_DID_Str, "37"));
		tv_GW_FW.setText(new GetParam().GetValue(get_DID_Str, "3b"));
		tv_GW_Code.setText(new GetParam().GetValue(get_DID_Str, "38"));
		tv_GW_ID.setText(new GetParam().GetValue(get_DID_Str, "39"));
		tv_GW_MAC.setText(new GetParam().GetValue(get_DID_Str, "3a"));
		ll_GW_Diagnose.setOnClickListener(onGW_Diagnose);
		
		// Only the first byte of the stored time-zone hex is passed to time_zone_handle. With no
		// stored value, the label shows "GMT " plus the phone's current zone.
		byte[] TimeZone = String_Byte.HextoByteArray(Infos.singleton().getTimeZone(get_DID_Str));
		time_zone_handle getTimeZone = new time_zone_handle();
		if (TimeZone.length >0){
			
			String TimeValue = getTimeZone.getTimeZone(TimeZone[0]);
			edt_TimeZone.setText(TimeValue);
		}else{
    		String TimeZone_Str = "GMT " + getTimeZone.getNow_TimeZone();
    		edt_TimeZone.setText(TimeZone_Str);
		}
		
		
		String DST_Data = new GetParam().GetValue(get_DID_Str, "33");
		byte[] DST_Period;
		// Device DST data is used only for code locks with a non-empty value that does not contain
		// twelve zero hex digits. Bytes 1–8 of the decoded value are copied, skipping byte 0, so
		// the decoded value needs at least 9 bytes (18 hex digits). Otherwise a default period
		// comes from getDST_Period("").
		if (new ParamConvert(hostActivity).IsCodeLock(get_DID_Str) && DST_Data != null && !DST_Data.equals("") && !DST_Data.contains("000000000000") ){
			byte[] temp_DST_Period = String_Byte.HextoByteArray(DST_Data);
			DST_Period = new byte[8];
			for (int j=0; j< 8; j++){
				DST_Period[j] = temp_DST_Period [j + 1];
			}
		}else{
			DST_Period = getTimeZone.getDST_Period("");
		}
		
		// Bytes 0–3 are the start and bytes 4–7 the end, both in seconds. The long multiply avoids
		// int overflow: 2,000,000,000 s × 1000 does not fit in an int but fits in a long.
		int StartTime_1 = (int) String_Byte.BytesToInt(new byte[]{ DST_Period[0], DST_Period[1], DST_Period[2], DST_Period[3]} );
		int EndTime_1 = (int) String_Byte.BytesToInt(new byte[]{ DST_Period[4], DST_Period[5], DST_Period[6], DST_Period[7]} );
		long StartTime = StartTime_1*(long)1000;
		long EndTime = EndTime_1 * (long)1000;
		Calendar calendar_date = Calendar.getInstance();
		calendar_date.setTimeInMillis(StartTime);
		String date_start_str = df.format(calendar_date.getTime()); 
		
		calendar_date = Calendar.getInstance();
		calendar_date.setTimeInMillis(EndTime);
		String date_end_str = df.format(calendar_date.getTime()); 
		
		// A start and end on the same calendar day count as no DST. Example: an all-zero period
		// formats both ends to the same date and shows "None".
		if (date_start_str.equals(date_end_str)){
			edt_DST_period.setText("None");
		}
		else{
			
			edt_DST_period.setText(date_start_str + "~" + date_end_str);
		}	
		
		// The enable row is shown only when Wi-Fi is available and the lock is paired to a gateway
		// or directly to Wi-Fi. The label prefers Wi-Fi when both are paired.
		if (Infos.singleton().IsWifiAvailable(get_DID_Str,false) && 
				(Infos.singleton().IsGatewayPaired(get_DID_Str)||
				 Infos.singleton().IsWifiPaired(get_DID_Str))){
			
			ll_wifi_enable.setVisibility(View.VISIBLE);
			if (Infos.singleton().IsWifiPaired(get_DID_Str)){
				tv_Wifi_type.setText(R.string.Wifi_Enable);
			}
			else if (Infos.singleton().IsGatewayPaired(get_DID_Str)){
				tv_Wifi_type.setText(R.string.Gateway_Enable);
			}
		}else{
			ll_wifi_enable.setVisibility(View.GONE);
		}	
		
		// The checkbox uses IsWifiAvailable with true, unlike the row above, which uses false. The
		// two can differ, giving a visible but unchecked row.
		if ( Infos.singleton().IsWifiAvailable(get_DID_Str,true) &&  
				( Infos.singleton().IsGatewayPaired(get_DID_Str)||
						Infos.singleton().IsWifiPaired(get_DID_Str))){
			enable_wifi = true;
			cb_wifi_Img.setImageResource(R.drawable.check_button_c);
			rootView.findViewById(R.id.ll_wifi_ssid).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ll_wifi_type).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ll_GW_All).setVisibility(View.VISIBLE);
			tv_SSID.setText( Infos.singleton().getSSID(get_DID_Str));
			ll_gateway_setup.setVisibility(View.VISIBLE);
			ll_wifi_setup.setVisibility(View.VISIBLE);
		}
		else{
			enable_wifi = false;
			cb_wifi_Img.setImageResource(R.drawable.check_button_n);
			rootView.findViewById(R.id.ll_wifi_time).setVisibility(View.GONE);
			rootView.findViewById(R.id.ll_wifi_ssid).setVisibility(View.GONE);
			rootView.findViewById(R.id.ll_wifi_type).setVisibility(View.GONE);
			rootView.findViewById(R.id.ll_GW_All).setVisibility(View.GONE);
			
			ll_gateway_setup.setVisibility(View.GONE);
			ll_wifi_setup.setVisibility(View.GONE);
			
		}
		
		String NowFW = Infos.singleton(MyApp.mContext).getFW_Version(get_DID_Str);
		String CustomerModal = get_DID_Str.substring(0, 4);
		// Lookup order: "model,firmware" in Model_withFW, then the model in ModelID, then the
		// "0000" entry. Example: DID "AB12…" with firmware "1.0" looks up "AB12,1.0" first. The
		// same Index then reads IsWifi and IsGateWay, so those lists share positions with both
		// lookup lists.
		int Index = MyApp.getParam.Model_withFW.indexOf(CustomerModal+","+NowFW);
		if (Index < 0){
			Index = MyApp.getParam.ModelID.indexOf(CustomerModal);
		}
		if(Index < 0){
			Index = MyApp.getParam.ModelID.indexOf("0000");
		}
		
		boolean IsWifi = (MyApp.getParam.IsWifi.get(Index).equals("1") || MyApp.getParam.IsGateWay.get(Index).equals("1"));
		if (!IsWifi){ //no wi-fi func
			ll_wifi_enable.setVisibility(View.GONE);
		}
		
		// These model checks override the setup-row visibility set above. GetLockData, which runs
		// next, may still hide the rows.
		if (MyApp.getParam.IsGateWay.get(Index).equals("1")){
			ll_gateway_setup.setVisibility(View.VISIBLE);
		}else{
			ll_gateway_setup.setVisibility(View.GONE);
		}
		
		if (MyApp.getParam.IsWifi.get(Index).equals("1")){
			ll_wifi_setup.setVisibility(View.VISIBLE);
		}else{
			ll_wifi_setup.setVisibility(View.GONE);
		}
		
		TextView tvShow_wifi_enable =(TextView) rootView.findViewById(R.id.tvShow_wifi_enable);
		// The label turns red only when IsWifiEnableSync is true. It is never reset to another
		// color here.
		if (Infos.singleton().IsWifiEnableSync(get_DID_Str)){
			tvShow_wifi_enable.setTextColor(Color.RED);
		}
		
		UpdateBattery(get_DID_Str);
		// Registered with the "com.android.http" action before the firmware query starts.
		// Unregistering first keeps a single registration across repeated Setting calls.
		IntentFilter filter = new IntentFilter("com.android.http");
		if (myrecive != null) hostActivity.unregisterReceiver(myrecive);
		myrecive = new Url_Recive();
		StopReceiver = false;
		hostActivity.registerReceiver(myrecive, filter);
		String Now_FW_Ver  = Infos.singleton().getFW_Version(get_DID_Str);
		new API_FW_Query(hostActivity, get_DID_Str.substring(0, 4), Now_FW_Ver, false);
	}
	
	/**
	 * A lock already paired to a gateway asks for confirmation first. Otherwise the gateway page
	 * opens directly. Type, "Wifi" or "Gateway", reaches that page as "Wifi_Param".
	 */
	private void SetupWifi_Gateway(final String Type) {
		if (Infos.singleton().IsGatewayPaired(get_DID_Str)){
			
			final a_CustomDialog dlg = new a_CustomDialog(hostActivity);
			dlg.show();
			dlg.setTitleText(R.string.Warm_SetupWifi_title);
			dlg.setMessageText(R.string.Warm_SetupWifi_cont);
			dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
				@Override
				public void onClick(boolean NoParam) 
				{
					Bundle bundle =new Bundle();
					bundle.putString("DID",get_DID_Str);
					bundle.putString("Wifi_Param", Type);
					Gateway_Activity Gateway_ActivityFragment = new Gateway_Activity();
					Fragment_Initial.Initial_FragParam(hostActivity, Gateway_ActivityFragment, bundle, true,"Gateway_ActivityFragment");
				}
			},true, R.string.cancel);
			
		  }
		 else{
			
			Bundle bundle =new Bundle();
			bundle.putString("DID",get_DID_Str);
			bundle.putString("Wifi_Param", Type);
			
			Gateway_Activity Gateway_ActivityFragment = new Gateway_Activity();
			Fragment_Initial.Initial_FragParam(hostActivity,Gateway_ActivityFragment, bundle, true,"Gateway_ActivityFragment");
		 }
		
	}

	View.OnClickListener onWifiSetup_Click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SetupWifi_Gateway("Wifi");
		}
	};
	View.OnClickListener onGatewaySetup_Click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SetupWifi_Gateway("Gateway");
		}
	};
	View.OnClickListener onWebLink_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Web_Link));
			 startActivity(browserIntent);
		}
	};
	/**
	 * Queues parameter "35" with value 01 and ParamSync "1", then starts a diagnose-only BLE scan.
	 * The scan class depends on SDK 21 or later. ManualLock and OpenLock_DID are set after new
	 * ClearGlobal_Var().
	 */
	View.OnClickListener onGW_Diagnose = new View.OnClickListener() {
		@Override 
		public void onClick(View v) {
			ContentValues data = new ContentValues();
    		data.put("Value", new byte[]{1});
    		data.put("Value_Str","01");
    		data.put("ParamSync", "1");
			Infos.singleton().W_db_Open("Update","DID_Str= ? and ParamID_Str= ?",
					new String[]{get_DID_Str, "35"},MyApp.mContext, false,data, "tbModalParam");
			
			GlobalVar.ble_Comm = "Diagnose_Only";
			new ClearGlobal_Var();
			GlobalVar.ManualLock =true;
			GlobalVar.OpenLock_DID =get_DID_Str;
			if (Build.VERSION.SDK_INT >=21){
				new AutoScan_21(true);
			}else{
				new AutoScan(true);
			}
			
			MyHandler getMyHandler =  new MyHandler(hostActivity, null, "", "");
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			MyHandler.ShowMsg(hostActivity.getString(R.string.Diagnose_title), 
					hostActivity.getString(R.string.Diagnose_cont),
					hostActivity.getString(R.string.cancel), true, hostActivity);
		}
	};
	View.OnClickListener onWifiEnable_Click = new View.OnClickListener() {
		@Override 
		public void onClick(View v) {
			
			ContentValues data_device = new ContentValues();
			ContentValues data_param = new ContentValues();
			// When Wi-Fi is currently on, this writes WifiEnable "1" and value 00. When it is off,
			// it writes "2" and value 01. The value goes to both parameter IDs "12" and "0e".
			if (enable_wifi ){
				enable_wifi=false;
				data_device.put("WifiEnable", "1");
				data_param.put("Value",new byte[]{0});
				data_param.put("Value_Str","00");
			}else{
				enable_wifi=true;
				data_device.put("WifiEnable", "2");
				data_param.put("Value",new byte[]{1});
				data_param.put("Value_Str","01");
			}
			
			Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[]{get_DID_Str},
					MyApp.mContext, false,data_device, "tbDeviceList");
			
			data_param.put("ParamSync", "1");
			Infos.singleton().W_db_Open("Update","DID_Str=? and (ParamID_Str=? or ParamID_Str=?)",
					new String[]{get_DID_Str, "12", "0e"},MyApp.mContext, false,data_param, "tbModalParam");
			// Re-renders the rows. Setting reassigns enable_wifi from the database, so the flag
			// flipped above lasts only if the stored state agrees.
			Setting();
			
		}
	};	
	View.OnClickListener onFWUpdate_Click = new View.OnClickListener() {
		
		@Override 
		public void onClick(View v) {
			
			String FilePath = GlobalVar.imagePhth +"FW/"+(get_DID_Str.substring(0, 4));
			String FileNM = a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
			String FileVer = file_stream.getFileFW_Version(FilePath,FileNM);
			// A firmware file is downloaded only when new_f.version is newer than the copy under
			// FW/<model>. Without Wi-Fi, an error is shown and the update is not started.
			boolean DownLoad = file_stream.CompareVersion( new_f.version, FileVer, true);
			boolean ready = true;
			if (DownLoad){
				if (Check_Wifi.isWifiConnected(hostActivity)){
					new API_FW_Query(hostActivity, get_DID_Str.substring(0, 4), "", true);
				}else{
					MyHandler getMyHandler =  new MyHandler(hostActivity, null, "", "");
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					MyHandler.ShowMsg(hostActivity.getString(R.string.connection_failed), 
								hostActivity.getString(R.string.check_network_availability)
							  , hostActivity.getString(R.string.cancel), true, hostActivity);
					ready = false;
				}
			}
			// Starts an FW_Update BLE session for this lock once the file is ready, then shows a
			// cancelable progress message.
			if (ready){
				new ClearGlobal_Var();
				GlobalVar.ManualLock =true;
				GlobalVar.ble_Comm = "FW_Update";
				GlobalVar.OpenLock_DID =get_DID_Str;
				if (Build.VERSION.SDK_INT >=21){
					new AutoScan_21(true);
				}else{
					new AutoScan(true);
				}
				
				MyHandler getMyHandler =  new MyHandler(hostActivity, null, "", "");
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(hostActivity.getString(R.string.UI_FW_Update), 
						hostActivity.getString(R.string.FW_Update_cont),
						hostActivity.getString(R.string.cancel), true, hostActivity);
			}
			
		}
	};	
	
    /**
     * Uses the newest non-OTA log entry of the device to label the battery reading and to expire
     * old battery levels. The icon shows levels 1–4; any other value shows battery_q.
     */
    private void UpdateBattery(String DID_Str) { 
		String selectQuery ="SELECT EventTime FROM tbLog where DID_Str=? and (OTA_log = '' or OTA_log is null) order by SN Desc limit 1";
		Cursor Log_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, hostActivity, true, null,"");
		String Batt_Date = "";
		if (Log_cursor.getCount() >0){
			Log_cursor.moveToFirst();
			// SpanTime is in seconds and the limit is 86400 × 90 = 7,776,000 s. A reading older
			// than that resets LowBattery to 0, so the icon falls back to battery_q.
			long SpanTime = (System.currentTimeMillis() - Log_cursor.getLong(0))/1000;
			long three_month = (86400l * 90);
			if (SpanTime > three_month){
				ContentValues data_device = new ContentValues();
				
				GlobalVar.MK_lowBattery = 0;
				data_device.put("LowBattery", 0);
				Infos.singleton().W_db_Open("Update", "DID_Str=? and (SN_Str='00' or SN_Str='0000')",
						new String[]{DID_Str},hostActivity, false,data_device, "tbDeviceList");
			}
			int DiffDay = (int) ((System.currentTimeMillis() - Log_cursor.getLong(0))/1000/60/60/24);
			String Date_Str =MyApp.mSDF.format(new Date(Log_cursor.getLong(0))).substring(0, 10);
			String Now_Date =MyApp.mSDF.format(new Date(System.currentTimeMillis())).substring(0, 10);
			// Compares the first 10 characters of mSDF output. Example: an event 36 hours ago
			// gives DiffDay 1, so "1 <Mute_Ago>". An event from late yesterday, less than 24 hours
			// ago, has DiffDay 0, but its date differs, so the last branch still shows "1".
			if (Date_Str.equals(Now_Date)){
				Batt_Date = getString(R.string.Mute_Day);
			}else if(DiffDay>0){
				Batt_Date =Integer.toString(DiffDay) +" "+getString(R.string.Mute_Ago);
			}else{
				Batt_Date ="1 "+getString(R.string.Mute_Ago);
			}
		}else{
			// With no log entries, the label shows today's date.
			Batt_Date = df.format(new Date(System.currentTimeMillis()));
		}
		
		Log_cursor.close();
		if (Log_cursor != null)
			Log_cursor.close();
			
		selectQuery ="SELECT LowBattery FROM tbDeviceList where DID_Str=? ";
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, hostActivity, true, null,"");
		int Batt_int = 0;
		if (Device_cursor.getCount() >0){
			Device_cursor.moveToFirst();
			Batt_int = Device_cursor.getInt(0);
		}
		
		TextView batt_time = (TextView)rootView.findViewById(R.id.batt_time);
		ImageView icon_batt=(ImageView)rootView.findViewById(R.id.icon_batt);
		batt_time.setText(Batt_Date);
		if (Batt_int == 4){
			icon_batt.setImageResource(R.drawable.battery_4); 
		}
		else if (Batt_int == 3){
			icon_batt.setImageResource(R.drawable.battery_3); 
		}
		else if (Batt_int == 2){
			icon_batt.setImageResource(R.drawable.battery_2); 
		}
	    else if (Batt_int == 1){
	    	icon_batt.setImageResource(R.drawable.battery_1); 
		}
	    else{
	  	  icon_batt.setImageResource(R.drawable.battery_q); 
	    }
	}
	
   /**
    * Handles the firmware-query broadcast. It parses "Url_info" JSON into new_f. For a matching
    * model with a newer version, either in the local file or from the server, it turns the
    * firmware text red, shows the arrow and makes the row start onFWUpdate_Click. A null result or
    * "default" sets StopReceiver instead.
    */
   private class Url_Recive extends BroadcastReceiver {
	    @Override
	    public void onReceive( Context context, Intent intent) {  	
	    	String getUrl = intent.getStringExtra("Url_info");
	    	String status = intent.getStringExtra("Url_info_status");
	    	Json.toObject(getUrl , SimpleFirmware.class);
	    	new_f = Json.toObject(getUrl , SimpleFirmware.class);
	    	boolean newVersion1 = false, newVersion2 = false;
	    	if (new_f != null && !getUrl.equals("default") ){
	    		String FilePath = GlobalVar.imagePhth+"FW/"+(get_DID_Str.substring(0, 4));
				String FileNM = a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
				String Now_FWVer = Infos.singleton().getFW_Version(get_DID_Str);
				if (new_f != null){
					// CheckVersion compares the downloaded file with the device firmware, and
					// CompareVersion compares the server version with it. Either one being newer
					// is enough.
					newVersion1 = file_stream.CheckVersion(FilePath,FileNM, Now_FWVer, false);
					newVersion2 = file_stream.CompareVersion( new_f.version, Now_FWVer, false);
					
				}
				if (status.equals("NOT FOUND")){
					if (Now_FWVer.equals("")){
						context.getResources().getString(R.string.FWUpdated);
					}
				}else if(get_DID_Str.subSequence(0, 4).equals(new_f.model)){
					if (newVersion1 || newVersion2){
						edt_FW_version.setTextColor(Color.RED);
						edt_FW_version.setText(Now_FWVer);
						rootView.findViewById(R.id.img_fw_enter).setVisibility(View.VISIBLE);
						LinearLayout ll_FW = (LinearLayout) rootView.findViewById(R.id.ll_FW);
						ll_FW.setOnClickListener(onFWUpdate_Click);
					}else{
						context.getResources().getString(R.string.FWUpdated);
					}
				}
	    	}else{
	    		StopReceiver=true;
	    	}
	    }
	}
}
