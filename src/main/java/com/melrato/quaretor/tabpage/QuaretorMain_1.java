/*
 * Runs the main tabbed screen of the app: a header with a title and left and right buttons, a
 * bottom bar with four tabs (locks, clients, events, settings) and one content area whose fragment
 * is swapped on each tab change. The screen is driven by the static string StatusPage. Other code
 * sets it through the static UpdateBroadcast methods, which send a "com.android.tabPage"
 * broadcast; the registered receiver then calls SetStatus, which rebinds the header buttons,
 * titles and click handlers for that state or switches tabs. onBackPressed maps each sub-page
 * state to its parent state before calling SetStatus again. A second receiver follows Bluetooth
 * adapter state changes and turns the adapter back on when GlobalVar.BT_AutoDisable is set.
 */
package com.melrato.quaretor.tabpage;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import code.free.quaretor.Code_FreeMode;
import code.free.quaretor.Day_LockOut;

import com.example.jpushdemo.ExampleUtil;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.ParamActivity_1;
import com.melrato.ble.lime.PersonalSetting;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.Setting;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.DayLightSave;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.controller.MessageController;
import com.melrato.keybutler.ota.controller.RegisterInfoController;
import com.melrato.keybutler.ota.controller.RegisterValidateController;
import com.melrato.keybutler.ota.controller.SummaryController;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.API_DB_Check_Write;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.file_stream;
import nfc.ota.ChooseClient_Activity;

import ralroRio.nfc.AppSetupActivity;

import ota.api.OpenGate.OpenGate;

public class QuaretorMain_1 extends FragmentActivity implements OnClickListener {

	/**
	 * Current screen state, shared with other classes through the UpdateBroadcast methods.
	 * SetStatus, onBackPressed, onStop and CallRegisterPage all branch on its exact text, so a new
	 * state name must be added to those chains to have any effect.
	 */
	public static String StatusPage = "";
	/**
	 * Which top-level page is showing, kept apart from StatusPage. SetStatus reads it to decide
	 * where the refresh states go: "HomePage" returns to the lock tab and "Client_IPA" to the
	 * client tab.
	 */
	public static String NowPage = "";
	private ImageButton LockBtn, ClientBtn, EventBtn,SettingBtn;
	private RelativeLayout rl_Locks,rl_Clients,rl_Events,rl_Settings;
	private LinearLayout ll_bottom,ll_head;
	private TextView txt_Lock, txt_Client, txt_Event,txt_Setting, titleText;
	/**
	 * Gate for setTabSelection, which does nothing unless this is true and clears it on entry.
	 * Every caller that wants a tab switch sets it to true first.
	 */
	private boolean IsFromSelect;
	private static AccessRight_4byte.temp_AR_4byte get_AR_4byte;
	private int defaultTextColor;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Static so the same dialog can be dismissed before a new one replaces it across handler
	 * calls; onAddClient dismisses the previous one before assigning.
	 */
	private static a_CustomDialog dlg;

	public static Handler handler = new Handler();
	/**
	 * Extra text passed by UpdateBroadcast(String, String, Context). SetStatus uses it as the lock
	 * DID for "Set_Wifi" and as the dialog title for "DuplicateCode".
	 */
	private static String get_param = "";
	/**
	 * When true, every SetStatus call first forces StatusPage to "HomeSetting" and points the left
	 * button back toward settings.
	 */
	public static boolean BackSetHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_only_list_tab_page_1);

		// Hands the launching intent to OpenGate before any views are bound, so it runs before the
		// tab state is set up.
		OpenGate.Hotel_OpenGate(this, getIntent());

		badge_new = new  BadgeView(MyApp.mContext, (TextView) findViewById(R.id.tv_UnreadEventQty));

		rightMenuBtn = (ImageButton) findViewById(R.id.rightMenuBtn);
		leftMenuBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
		// First launch in this process starts on the lock tab; a non-empty value left by an
		// earlier instance is kept because the field is static.
		if (StatusPage.equals("")) {
			StatusPage = "HomeLock";
		}
		SetAssign();

		// Stores the untouched tab label colour before any tab is highlighted, so clearSelection
		// can restore all four labels to it later.
		defaultTextColor = txt_Setting.getTextColors().getDefaultColor();
		// Every UpdateBroadcast method sends this action; the receiver registered here turns each
		// one into a SetStatus call on this activity.
		IntentFilter filter = new IntentFilter("com.android.tabPage");
		tabPage_receive = new tabPage_Recive();
		registerReceiver(tabPage_receive, filter);
		
		IntentFilter filter_ble = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBLE_Receiver, filter_ble);
	
		// Setting AutoCheck here means it is true for any screen that runs after this activity has
		// been created.
		GlobalVar.AutoCheck = true;
		
		registerMessageReceiver();  // used for receive msg
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The MyHandler.getInstance calls below each follow a MyHandler construction with this
		// activity.
		new  MyHandler(this, null,"","");
		
		// Marks the app as in the foreground; onStop sets both flags back to false.
		MyApp.IsFront = true;
		MyApp.IsAutoScan = false;
		
		// Check the app once on the first resume
		if (GlobalVar.first_run) {
			Request_CheckApp req = new Request_CheckApp();
			PendingRequestMaker.singleton(getApplicationContext())
					.put(req);
			GlobalVar.first_run = false;
		}
		// LoginStatus can still be null here when UnderBackup_Manual is true.
		if ((GlobalVar.LoginStatus != null && !GlobalVar.LoginStatus.equals("")) || MyApp.UnderBackup_Manual) {
			// A logged-out state or a pending manual backup prompt shows a wait dialog; any other
			// login status posts message code 23 to the shared handler instead.
			if("Logout".equals(GlobalVar.LoginStatus) || MyApp.Backup_ManualShow){
				mMsg = MyHandler.getInstance();
		        mMsg.ShowMsg(getString(R.string.please_wait),getString(R.string.SyncOnly_cont), getString(R.string.cancel), true, QuaretorMain_1.this);
			}else{				
				Message m = new Message();
				m.what = 23;
				mMsg = MyHandler.getInstance();
				mMsg.sendMessage(m);
			}
		}		
		else if(GlobalVar.ble_Comm!=null && GlobalVar.ble_Comm.equals("Sync_Only")){
			// A pending sync-only command shows its dialog bound to the lock in
			// GlobalVar.OpenLock_DID.
			new  MyHandler(this, null,"",GlobalVar.OpenLock_DID);
			mMsg = MyHandler.getInstance();
	        mMsg.ShowMsg(getString(R.string.SyncOnly_title), getString(R.string.SyncOnly_cont), getString(R.string.close), true, QuaretorMain_1.this);
		}
		
		else if(GlobalVar.ble_Comm!=null && (GlobalVar.ble_Comm.equals("Command_FW_Keep") || GlobalVar.ble_Comm.equals("FW_Update"))){
			// Firmware commands ("Command_FW_Keep" or "FW_Update") show the firmware dialog bound
			// to the same lock DID.
			new MyHandler(this, null, "", GlobalVar.OpenLock_DID);		
			mMsg = MyHandler.getInstance();
			mMsg.ShowMsg(getString(R.string.FW_Update_title),getString(R.string.FW_Update_cont), getString(R.string.cancel), true, QuaretorMain_1.this);
		}

		// While the registration form is showing, both bars stay hidden; every other state goes
		// through CallRegisterPage, which checks Bluetooth, picks the tab and opens registration
		// if the user is not logged in.
		if  ((StatusPage==null || StatusPage.equals("Register_info"))) {
			ll_bottom.setVisibility( LinearLayout.GONE);
			ll_head.setVisibility(LinearLayout.GONE);
		} else {
			CallRegisterPage();				
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Records in MyApp.IsTouch whether a finger is down or moving; the other actions leave it
		// unchanged.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			MyApp.IsTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			MyApp.IsTouch = true;
			break;
		case MotionEvent.ACTION_UP:
			MyApp.IsTouch = false;
			break;
		}
		// Returning false leaves the event unconsumed, so this only observes touches the views did
		// not take.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The platform back step runs first, popping the top back-stack fragment or finishing the
		// activity; the chains below only fix up StatusPage and the header to match.
		super.onBackPressed(); 
	    // Appends the state being left to Status.txt under "Info" before any mapping.
	    file_stream.writeText_continue("Info","Status.txt", "StatusPage: "+StatusPage+"\n", true);
    	// The first chain handles states that leave this step directly; the second chain below is
    	// checked against the value the first chain leaves behind. For example "Change_Password"
    	// becomes "PersonalSet_start", which the second chain does not match.
    	if(StatusPage.equals("Back_Web_Source")){
    		StatusPage = "Web_Source";
    	}
    	else if(StatusPage.equals("Register_info") || StatusPage.equals("Register_Validate")){
    	    	// Backing out of either registration page clears the state and ends the whole
    	    	// process with exit code 1.
    	    	StatusPage = "";
    	    	System.exit(1);   	    	
    	}    	
	    else if(StatusPage.equals("Pairing")){
    		// Leaving the add-lock page rebuilds the lock tab from scratch.
    		IsFromSelect = true;
        	setTabSelection(0);
    	}
	    else if(StatusPage.equals("LockInfo") || StatusPage.equals("LogLock") || StatusPage.equals("Wifi_Page")){
    		IsFromSelect = true;
    		setTabSelection(0);    	
    	}
    	else if(StatusPage.equals("Client_Access_Update") || StatusPage.equals("Update_4byteAR")){
    		// Both access-update pages return to the client detail page.
    		StatusPage = "ClientInfo";
    	}
        else if (StatusPage.equals("ClientInfo") || StatusPage.equals("ClientInfo_back")) {
    		// From client detail, the header goes back to the client list title; SetStatus at the
    		// end then binds the add-client button.
    		NowPage = "HomeClient";
    		StatusPage = "HomeClient";
    		titleText.setText(R.string.menu_title_client);
    	}
    	else if(StatusPage.equals("Event_Brief") ){
    		// Reuses the event back handler, which rebuilds the event tab.
    		onBackToEvent.onClick(null);
    	}
    	else if(StatusPage.equals("Setting_Personal")||StatusPage.equals("PersonalSet")||StatusPage.equals("PersonalSet_start")||StatusPage.equals("Web_Source")){
    		IsFromSelect = true;
    		setTabSelection(3);
    	}
    	else if(StatusPage.equals("Change_Password")){
    		StatusPage = "PersonalSet_start";
    	}
        
    	// These states form the wizard steps of adding a client; each maps to the page before it.
    	// For example "Client_Summary" becomes "Client_Message", and SetStatus then shows the
    	// message step with its next button.
    	if(StatusPage.equals("ParamActivity_fromMain")){
    		StatusPage = "";
    		IsFromSelect = true;
    		setTabSelection(0);
    	}else if(StatusPage.equals("ParamActivity")){
    		StatusPage = "LockInfo";
    	}else if(StatusPage.equals("Client_Choose")){
    		StatusPage = "";
			IsFromSelect = true;
			setTabSelection(1);
		}else if(StatusPage.equals("Client_SelectLock")){
			StatusPage = "Client_Choose";
		}else if(StatusPage.equals("Client_Access") || StatusPage.equals("NetCode_Page") || StatusPage.equals("IPA_Password") ||StatusPage.equals("IPA_Card")){
			StatusPage = "Client_SelectLock";		
		}else if(StatusPage.equals("Client_Message") || StatusPage.equals("ActiveAR_Phone") || StatusPage.equals("SelectClientType_Phone")){
			StatusPage = "Client_Access";		
		}else if(StatusPage.equals("SelectClientType_Card") || StatusPage.equals("ActiveAR_Card")){
			StatusPage = "IPA_Card";
		}else if(StatusPage.equals("Client_Summary")){
			StatusPage = "Client_Message";
		}else if(StatusPage.equals("Client_Access_IPA")){   //OTA編輯權限的頁面
			StatusPage = "OTA_Access_activity";
		}else if(StatusPage.equals("Client_AccessP") || StatusPage.equals("Client_IPA_Password") || StatusPage.equals("SelectClientType_Pass") || StatusPage.equals("ActiveAR_Pass")){
			StatusPage = "IPA_Password"; 
		}else if(StatusPage.equals("Client_AccessC") || StatusPage.equals("Client_IPA_Card")){
			StatusPage = "IPA_Card";
		}else if(StatusPage.equals("Day_LockOut_Card")){
			StatusPage = "ActiveAR_Card";
		}else if(StatusPage.equals("Day_LockOut_Add_Client")){
			StatusPage = "ActiveAR_Phone";
		}else if(StatusPage.equals("Day_LockOut_Pass")){
			StatusPage = "ActiveAR_Pass";
		}else if(StatusPage.equals("Day_LockOut_UpdateAR")){
			StatusPage = "Update_4byteAR";			
    	} 
    	// Cleared so SetStatus treats the result as a sub-page rather than a top-level page.
    	NowPage = "";
    	SetStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The activity is no longer visible, so the foreground and auto-scan flags are reset here.
		MyApp.IsFront = false;
		MyApp.IsAutoScan = false;
		// A pending logout or login result is completed only once the screen has stopped, after
		// closing the message dialog.
		if(StatusPage.equals("Logout")){
			MyHandler.CloseMsg();
			PersonalSetting.LogoutOK();
			
		}else if(StatusPage.equals("Login")){
			MyHandler.CloseMsg();
			StatusPage = "";
			RegisterInfoController.LoginOK();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any unregister error is swallowed so a receiver that was never registered cannot stop
		// the rest of destruction.
		try{
			if(tabPage_receive!=null){
			unregisterReceiver(tabPage_receive);}
			
			unregisterReceiver(mBLE_Receiver);
			
			unregisterReceiver(mMessageReceiver);
		}catch(Exception e){}
	}



	public static MyHandler mMsg;
	public static ImageButton leftMenuBtn, rightMenuBtn;

	@Override
	public void onClick(View v) {
		// A tap on any bottom tab clears NowPage and sets the gate so setTabSelection always
		// rebuilds that tab.
		NowPage = "";
		IsFromSelect = true;		
		switch (v.getId()) {
		case R.id.rl_Locks:
			setTabSelection(0);			
			break;
		case R.id.rl_Clients:
			setTabSelection(1);			
			break;
		case R.id.rl_Events:
			setTabSelection(2);
			break;
		case R.id.rl_Settings:
			setTabSelection(3);
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds one tab: index 0 is locks, 1 clients, 2 events, 3 settings. Runs only while
	 * IsFromSelect is true and clears it, then resets all tab icons, empties the back stack,
	 * replaces the content fragment, sets StatusPage to the tab's home state and calls SetStatus
	 * to bind the header.
	 */
	private void setTabSelection(int index) {
		if(IsFromSelect){
			IsFromSelect = false;
		clearSelection();
		ClearFrag();
		Bundle bundle = new Bundle();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		hideFragments(transaction);
		// The mark-all button is hidden on every tab change and shown again only for the event
		// tab.
		markAllText.setVisibility(View.INVISIBLE);

		switch (index) {
		case 0:
			// MyApp.position_index is 0 on the client tab and -1 on the other three tabs.
			MyApp.position_index = -1;
			NowPage = "HomePage";
			StatusPage = "HomeLock";
			LockBtn.setImageResource(R.drawable.a_icon_lock_p);
			titleText.setText(R.string.menu_title_lock);
			txt_Lock.setTextColor(getResources().getColor(R.color.title_text_color));
			LockBtn.setImageResource(R.drawable.a_icon_lock_p);
			titleText.setText(R.string.menu_title_lock);
			txt_Lock.setTextColor(getResources().getColor(R.color.title_text_color));
			QuaretorActivity LockFragment = new QuaretorActivity();
			transaction.replace(R.id.realtabcontent, LockFragment);         
			// input_mode tells QuaretorActivity which list to show. The lock tab uses 3, the client
			// tab uses 1, and the IPA add flows use 11, 12 and 13.
			bundle.putInt("input_mode", 3);			
			LockFragment.setArguments(bundle);
			// Opening the lock tab also runs the Wi-Fi parameter check for every device row that
			// SetWifiParam selects.
			SetWifiParam();
			
			break;
		case 1:
			MyApp.position_index = 0;
			NowPage = "HomeClient";
			StatusPage = "HomeClient";
			ClientBtn.setImageResource(R.drawable.a_icon_clients_p);
			titleText.setText(R.string.menu_title_client);
			txt_Client.setTextColor(getResources().getColor(R.color.title_text_color));
			QuaretorActivity ClientFragment = new QuaretorActivity();
			transaction.replace(R.id.realtabcontent, ClientFragment);
			bundle.putInt("input_mode", 1);			
			ClientFragment.setArguments(bundle);
			break;
		case 2:
			MyApp.position_index = -1;
			NowPage = "HomeEvent";
			EventBtn.setImageResource(R.drawable.a_icon_event_p);
			titleText.setText(R.string.menu_title_event);
			txt_Event.setTextColor(getResources().getColor(R.color.title_text_color));			
			// Only the event tab shows the mark-all-read button, whose click broadcasts
			// "com.android.ReadAll".
			markAllText.setVisibility(View.VISIBLE);
			EventListController EventFragment = new EventListController();
			transaction.replace(R.id.realtabcontent, EventFragment);
			StatusPage = "HomeEvent";
			break;
		case 3:
			MyApp.position_index = -1;
			StatusPage = "HomeSetting";
			SettingBtn.setImageResource(R.drawable.a_icon_setting_p);
			titleText.setText(R.string.menu_title_Setting);
			txt_Setting.setTextColor(getResources().getColor(R.color.title_text_color));
			Setting SettingFragment = new Setting();
			transaction.replace(R.id.realtabcontent, SettingFragment);
			break;
		}		
		// commitAllowingStateLoss lets the tab change go through even when it runs after the
		// activity state was saved, such as from a broadcast, at the cost of that change not being
		// kept in the saved state.
		transaction.commitAllowingStateLoss();		
		SetStatus();
		IsFromSelect = false;
		}
	}

	/**
	 * Puts every tab icon back to its normal image and every label back to the colour stored in
	 * onCreate; setTabSelection then highlights the chosen one.
	 */
	private void clearSelection() {
		LockBtn.setImageResource(R.drawable.a_icon_lock_n);
		ClientBtn.setImageResource(R.drawable.a_icon_clients_n);
		EventBtn.setImageResource(R.drawable.a_icon_event_n);
		SettingBtn.setImageResource(R.drawable.a_icon_setting_n);
		txt_Lock.setTextColor(defaultTextColor);
		txt_Client.setTextColor(defaultTextColor);
		txt_Event.setTextColor(defaultTextColor);
		txt_Setting.setTextColor(defaultTextColor);
		
	}

	private void hideFragments(FragmentTransaction transaction) {
	}

	/**
	 * Routes the header back button through onBackPressed so it follows the same state mapping as
	 * the system back key.
	 */
	OnClickListener onBackPress = new OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};
	/**
	 * The registration buttons only broadcast an action; the registration fragments are expected
	 * to act on "com.android.Register" and "com.android.Register_Change".
	 */
	OnClickListener onRegisterValidateClick = new OnClickListener() {
		public void onClick(View v) {
		    Intent intent = new Intent("com.android.Register");	
		    MyApp.mContext.sendBroadcast(intent);	
		}
	};
	OnClickListener onRegisterChangeClick = new OnClickListener() {
		public void onClick(View v) {
		    Intent intent = new Intent("com.android.Register_Change");	
		    MyApp.mContext.sendBroadcast(intent);	
		}
	};
	OnClickListener onReadAllClick = new OnClickListener() {
		public void onClick(View v) {
		    Intent intent = new Intent("com.android.ReadAll");	
		    MyApp.mContext.sendBroadcast(intent);	
		}
	};


	/**
	 * Opens the add-lock page on top of the lock list. addToBackStack lets the system back key pop
	 * it, and onBackPressed then rebuilds the lock tab from the "Pairing" state.
	 */
	OnClickListener onAddClick = new OnClickListener() {
		public void onClick(View v) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();  
	       	a_ALDeviceSetup a_ALDeviceSetupFragment = new a_ALDeviceSetup();
			transaction.replace(R.id.realtabcontent, a_ALDeviceSetupFragment);		        
	        transaction.addToBackStack(null);
	        transaction.commit();
	        
	        StatusPage = "Pairing";
	        NowPage = "Pairing";		        
	        SetStatus();
	        
		}
	};
	OnClickListener onPairSave = new OnClickListener() {
		public void onClick(View v) {
			// Pairing starts only when the DIN field in MyApp.pairing_din has text; an empty field
			// shows the field-error dialog instead.
			if(!MyApp.pairing_din.getText().toString().equals("")){
				GlobalVar.ble_Comm = "Pairing";
				new ClearGlobal_Var();			
				new  MyHandler(QuaretorMain_1.this, null,"","");
		        mMsg = MyHandler.getInstance();
				mMsg.ShowMsg(getString(R.string.ShowPair_title),getString(R.string.ShowPair_cont),getString(R.string.ShowPair_cont), false, QuaretorMain_1.this);
				// ManualLock is set after the dialog is shown, and ble_Comm was set to "Pairing"
				// before ClearGlobal_Var ran.
				GlobalVar.ManualLock = true;
			}else{
				a_CustomDialog dlg = new a_CustomDialog(QuaretorMain_1.this);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.Msg_FieldWrong_title);
				dlg.setMessageText(R.string.Msg_FieldWrong_DIN_cont);
			}
		}
	};
	OnClickListener onAddClient = new OnClickListener() {
		public void onClick(View v){
			// Opens the database for a query that decides whether a client may be added; the
			// connection is closed at the end only when the open counter is 1.
			API_DBHelper helper= API_DBHelper.getInstance(QuaretorMain_1.this);			
			SQLiteDatabase W_db= helper.getWritableDatabase();
			Infos mInfos = Infos.singleton(QuaretorMain_1.this);
			
			if (mInfos.isRegistered()) {				
				// An aggregate with no GROUP BY returns exactly one row even when no device
				// matches, so moveToFirst always lands on a row. DID_Str is null when no unhidden
				// device with SN_Str "00" or "0000" exists, and ClaimQty totals their Otp1 values.
				String selectQuery = "SELECT DID_Str, sum(Otp1) as ClaimQty FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' ";
				Cursor Device_cursor = W_db.rawQuery(selectQuery, null);
				Device_cursor.moveToFirst();							
				// No matching device and a zero total gives the "not admin" dialog. A device with
				// a total of 0 gives the "not claimed" dialog. Any other result, for example two
				// devices with Otp1 of 1 and 0 giving a total of 1, opens the client chooser.
				if(Device_cursor.getString(0)==null && Device_cursor.getInt(1)==0){
					if (dlg != null)
						dlg.dismiss();
					dlg = new a_CustomDialog(QuaretorMain_1.this);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.Tran_NotAdmin_title);
					dlg.setMessageText(R.string.Tran_NotAdmin_cont1);
				}else if(Device_cursor.getString(0)!=null && Device_cursor.getInt(1) == 0){
					if (dlg != null)
						dlg.dismiss();
					dlg = new a_CustomDialog(QuaretorMain_1.this);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.UI_NotClaim);
					dlg.setMessageText(R.string.UI_NoClaimLock_cont);
				}
				else{					
					// Opens the client type chooser and moves the state to "Client_Choose", which
					// SetStatus binds to the next and back buttons.
					ChooseClient_Activity ChooseClient_ActivityFragment = new ChooseClient_Activity();
					Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, ChooseClient_ActivityFragment, null, true, "ChooseClient_ActivityFragment");
					StatusPage = "Client_Choose";
					titleText.setText(R.string.Tran_UI_AddNewClient_title);				
					SetStatus();
				}			
				Device_cursor.close();
				
			} else {
				// Without registration the user gets a dialog and is sent back to a fresh client
				// list.
				dlg = new a_CustomDialog(QuaretorMain_1.this);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.UI_OTA_NotRegister);
				dlg.setMessageText(R.string.UI_OTA_NotRegister_cont);
				
				StatusPage = "HomeClient";
				IsFromSelect = true;
		    	setTabSelection(1);
			}
			// mOpenCounter is reset to 0 only when this close happens.
			if(API_DBHelper.mOpenCounter==1){		
				W_db.close();
				API_DBHelper.mOpenCounter = 0;
			}		
		}
	};
	OnClickListener onLockPage = new OnClickListener() {
		public void onClick(View v) {
			// setTabSelection acts here only if IsFromSelect is already true; SetStatus then
			// rebinds the header for whatever state is current.
			setTabSelection(0);
			SetStatus();
		}
	};
	OnClickListener onBackFromPair = new OnClickListener() {
		public void onClick(View v) {
			IsFromSelect = true;
			setTabSelection(0);
		}
	};
	OnClickListener onBackToClient = new OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};

	OnClickListener onBackToEvent = new OnClickListener() {
		public void onClick(View v) {
			IsFromSelect = true;
	    	setTabSelection(2);
		}
	};
	OnClickListener onBackToSetting = new OnClickListener(){
		public void onClick(View v){
			onBackPressed();
		}
	};
	
	OnClickListener onSelectLock = new OnClickListener() {
		public void onClick(View v) {			
			// The lock list for a new client needs Wi-Fi. ChooseClient_Activity.GoLockList
			// returning false means the form is not complete and shows the field-error dialog.
			if(Check_Wifi.isWifiConnected(QuaretorMain_1.this)){
				if(ChooseClient_Activity.GoLockList()){
                 titleText.setText(R.string.UI_OTA_access_1);
                 ShowLeft_Back();
				}else{
					a_CustomDialog dlg = new a_CustomDialog(
							QuaretorMain_1.this);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.Msg_FieldWrong_title);
					dlg.setMessageText(R.string.Msg_FieldWrong_cont);
				}	
				
			}else{
		        // Without Wi-Fi a connection-failed message is shown and the page stays put.
		        new  MyHandler(QuaretorMain_1.this, null,"","");				
		        mMsg = MyHandler.getInstance();
				mMsg.ShowMsg(getString(R.string.connection_failed),getString(R.string.check_network_availability),getString(R.string.cancel),true, QuaretorMain_1.this);
			}
		}
	};
	
	OnClickListener onAccessConfirm = new OnClickListener(){
		public void onClick(View v){
			AccessRightActivity.onConfirm();
		}
	};
	
	OnClickListener onSaveAccess = new OnClickListener() {
		public void onClick(View v) {
			// Confirms the access rights and keeps the right button visible for the next step.
			AccessRightActivity.onConfirm();
			rightMenuBtn.setVisibility(View.VISIBLE);
		}
	};
	OnClickListener onClientMessage = new OnClickListener() {
		public void onClick(View v) {
			// The message step and the summary step each hand off to their controller and hide the
			// right button so it cannot be pressed twice.
			MessageController.MessagegoToNextPage();		
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
	};
	OnClickListener onClientSummary = new OnClickListener() {
		public void onClick(View v) {
			SummaryController.prepareSend();
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
	};
	OnClickListener onClientMsgSent = new OnClickListener() {
		public void onClick(View v) {
			SummaryController.prepareSend();
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
	};
	
	OnClickListener onBackToLock = new OnClickListener() {
		public void onClick(View v) {
		}
	};
	OnClickListener onResend = new OnClickListener() {
		public void onClick(View v) {
			// Sends the packet again, using the slot before the current sequence counter: with
			// IncreaseSN at 3 it writes Transfer_byte[2]. IncreaseSN must be at least 1, or the
			// index is -1.
			BluetoothLeService.writeCharacteristic_data(GlobalVar.Transfer_byte[(GlobalVar.IncreaseSN - 1)], false);
		}
	};
	
	OnClickListener onIPA_Card_Fob_Click = new OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("input_mode", 11);		
			QuaretorActivity QuaretorActivityFragment = new QuaretorActivity();
			// Opens another QuaretorActivity list in the card mode through Fragment_Initial; the
			// password and network code buttons below do the same with their own modes.
			Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");
		}
	};
	OnClickListener onIPA_Password_Click = new OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("input_mode", 12);		
			QuaretorActivity QuaretorActivityFragment = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");
		}
	};
	OnClickListener onNetCode_Click = new OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("input_mode", 13);		
			QuaretorActivity QuaretorActivityFragment = new QuaretorActivity();
			Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");
		}
	};
	OnClickListener onSavePersonal = new OnClickListener() {
		public void onClick(View v) {
			// Broadcasts "com.android.infoset" so the personal settings page can save, then hides
			// the save button.
			Intent intent = new Intent("com.android.infoset");	
		    MyApp.mContext.sendBroadcast(intent);			    
		    rightMenuBtn.setVisibility(View.GONE);
		    // StatusPage is cleared and the gate set before switching, so the settings tab is
		    // rebuilt and its home state is set again.
		    StatusPage = "";
		    IsFromSelect = true;
	    	setTabSelection(3);
		}
	};
	
	OnClickListener on4byte_Lockout = new OnClickListener() {
		public void onClick(View v) {
			rightMenuBtn.setVisibility(View.INVISIBLE);
			// Saves the lockout pattern, then pops one back-stack entry to return to the page that
			// opened it.
			Day_LockOut.SaveAR();
			FragmentManager fm= QuaretorMain_1.this.getSupportFragmentManager();				
			fm.popBackStack();				
		}
	};
	OnClickListener on4byte_CodeFree = new OnClickListener() {
		public void onClick(View v) {
			rightMenuBtn.setVisibility(View.INVISIBLE);
			Code_FreeMode.SaveAR();
			FragmentManager fm= QuaretorMain_1.this.getSupportFragmentManager();				
			fm.popBackStack();				
		}
	};	
	OnClickListener onChannelMode = new OnClickListener() {
		public void onClick(View v) {
			rightMenuBtn.setVisibility(View.INVISIBLE);
			// The channel mode save button also calls Code_FreeMode.SaveAR before popping back.
			Code_FreeMode.SaveAR();
			FragmentManager fm= QuaretorMain_1.this.getSupportFragmentManager();				
			fm.popBackStack();				
		}
	};
	OnClickListener onDST_Save = new OnClickListener() {
		public void onClick(View v) {
			rightMenuBtn.setVisibility(View.INVISIBLE);
			// Saves the daylight-saving settings and returns to the previous page.
			DayLightSave.SaveDST();		
			FragmentManager fm= QuaretorMain_1.this.getSupportFragmentManager();				
			fm.popBackStack();				
		}
	};
	/**
	 * Static so the static UpdateBroadcast_withTitle can hide it without an activity reference;
	 * SetAssign fills it.
	 */
	private static Button markAllText; 
	/**
	 * Title text for detail pages, set by UpdateBroadcast_withTitle and shown by SetStatus for
	 * states such as "LockInfo", "ClientInfo" and "Wifi_Page".
	 */
	private static String ShowTitle_Str;
	private BadgeView badge_new;
	/**
	 * Applies StatusPage to the screen. The bars are first made visible, then the first matching
	 * branch sets the title, button images, visibility and listeners, or triggers a tab switch,
	 * dialog, scan or restart. Branch order matters because some tests use contains:
	 * "Client_ChooseC" is caught by the "Client_Choose" branch and "Client_Access_IPA" by the
	 * "Client_Access" branch. After the chain, the log page reload, the title colour, the unread
	 * badge and the title size are applied in every call.
	 */
	public void SetStatus() {
		// When set, this overrides whatever state the caller stored before any branch runs.
		if(BackSetHome){
			StatusPage = "HomeSetting";
			leftMenuBtn.setOnClickListener(onBackToSetting);
		}
		
		// Both bars are shown by default; only the registration branches hide the bottom bar.
		ll_bottom.setVisibility( LinearLayout.VISIBLE);
		ll_head.setVisibility(LinearLayout.VISIBLE);
		
		// The registration pages use the right button as "next" and have no back button.
		if (StatusPage.equals("Register_Validate")) {
	    	rightMenuBtn.setOnClickListener(onRegisterValidateClick);
	    	rightMenuBtn.setVisibility(View.VISIBLE);
	    	leftMenuBtn.setVisibility(View.INVISIBLE);
	    	rightMenuBtn.setImageResource(R.drawable.a_next_n);
	    	titleText.setText(R.string.register);
	    	ll_head.setVisibility(LinearLayout.VISIBLE);
			ll_bottom.setVisibility( LinearLayout.GONE);
	    }
		else if (StatusPage.equals("Register_Change")) {
	    	rightMenuBtn.setOnClickListener(onRegisterChangeClick);
	    	rightMenuBtn.setVisibility(View.VISIBLE);
	    	leftMenuBtn.setVisibility(View.INVISIBLE);
	    	rightMenuBtn.setImageResource(R.drawable.a_next_n);
	    	
	    	titleText.setText(R.string.change_email);
	    	ll_head.setVisibility(LinearLayout.VISIBLE);
			ll_bottom.setVisibility( LinearLayout.GONE);
	    }
		else if (StatusPage.equals("Register_Complete")) {
	    	rightMenuBtn.setVisibility(View.INVISIBLE);
	    	leftMenuBtn.setVisibility(View.INVISIBLE);
	    	
	    	titleText.setText(R.string.register_completed);
	    	}
		else if (StatusPage.equals("HomeLock")) {
			rightMenuBtn.setOnClickListener(onAddClick);
			rightMenuBtn.setVisibility(View.VISIBLE);
			leftMenuBtn.setVisibility(View.INVISIBLE);
			rightMenuBtn.setImageResource(R.drawable.a_plus_n);			
			titleText.setText(R.string.menu_title_lock);
			}
			else if (StatusPage.equals("Pairing")) {
				rightMenuBtn.setOnClickListener(onPairSave);
				rightMenuBtn.setImageResource(R.drawable.a_save_n);
				leftMenuBtn.setImageResource(R.drawable.a_back_n);
				leftMenuBtn.setOnClickListener(onBackPress);
				rightMenuBtn.setVisibility(View.VISIBLE);
				leftMenuBtn.setVisibility(View.VISIBLE);
				titleText.setText(R.string.add_lock);
		}
		else if (StatusPage.equals("HomeClient")) {
			rightMenuBtn.setOnClickListener(onAddClient);
			rightMenuBtn.setImageResource(R.drawable.a_plus_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			leftMenuBtn.setVisibility(View.INVISIBLE);
		}
		else if (StatusPage.contains("Client_Choose")) {
			titleText.setText(R.string.Tran_UI_AddNewClient_title);
			
			if (StatusPage.equals("Client_ChooseC")) {
				rightMenuBtn.setOnClickListener(onIPA_Card_Fob_Click);
			} else if (StatusPage.equals("Client_ChooseP")) {
				rightMenuBtn.setOnClickListener(onIPA_Password_Click);
			} else if (StatusPage.equals("Client_ChooseNetCode")||StatusPage.equals("Client_ChooseVariCode")) {
				rightMenuBtn.setOnClickListener(onNetCode_Click);
			}else{
				rightMenuBtn.setOnClickListener(onSelectLock);
			}
			leftMenuBtn.setOnClickListener(onBackToClient);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);							
			rightMenuBtn.setImageResource(R.drawable.a_next_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("Client_SelectLock")) {		
			titleText.setText(R.string.UI_OTA_access_1);			
			rightMenuBtn.setVisibility(View.INVISIBLE);
			ShowLeft_Back();
		}
		else if (StatusPage.contains("Client_Access")) {
			titleText.setText(R.string.UI_OTA_access_2);
			rightMenuBtn.setOnClickListener(onSaveAccess);
			
			if(StatusPage.equals("Client_Access_IPA") || StatusPage.equals("Client_Access_Pass") || StatusPage.equals("Client_Access_Update")){
				rightMenuBtn.setImageResource(R.drawable.a_save_n);
				rightMenuBtn.setVisibility(View.VISIBLE);			
			}else{
				rightMenuBtn.setImageResource(R.drawable.a_next_n);
				rightMenuBtn.setVisibility(View.VISIBLE);
			}	if(StatusPage.equals("Client_AccessC") || StatusPage.equals("Client_AccessP")){
					rightMenuBtn.setImageResource(R.drawable.a_save_n);
					rightMenuBtn.setVisibility(View.INVISIBLE);		
			}
			
				leftMenuBtn.setImageResource(R.drawable.a_back_n);
				leftMenuBtn.setOnClickListener(onBackToClient);
				leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("Client_Message")) {
			titleText.setText(R.string.UI_OTA_SetMsg);
			rightMenuBtn.setOnClickListener(onClientMessage);
			rightMenuBtn.setImageResource(R.drawable.a_next_n);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToClient);
			rightMenuBtn.setVisibility(View.VISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("Client_Summary")) {
			titleText.setText(R.string.UI_OTA_ReadySend);
			rightMenuBtn.setOnClickListener(onClientSummary);
			rightMenuBtn.setImageResource(R.drawable.a_next_n);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToClient);
			rightMenuBtn.setVisibility(View.VISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("Client_MegSent")) {
			// A sent message ends the wizard by acting like a tap on the client tab, which
			// rebuilds the client list.
			onClick(rl_Clients);			
		}
		else if (StatusPage.equals("HomeEvent")) {
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackFromPair);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.INVISIBLE);
			titleText.setText(R.string.menu_title_event);
		}
		else if (StatusPage.equals("Event_Brief")) {
			// The event detail header only applies while the event tab is the current top-level
			// page; otherwise the header is left as it was.
			if(NowPage.equals("HomeEvent")){				
				leftMenuBtn.setImageResource(R.drawable.a_back_n);
				leftMenuBtn.setOnClickListener(onBackToEvent);
				rightMenuBtn.setVisibility(View.INVISIBLE);
				leftMenuBtn.setVisibility(View.VISIBLE);
				
				titleText.setText(ShowTitle_Str);
			}	
		}
		else if (StatusPage.equals("HomeSetting")) {
			// The settings home keeps both header buttons hidden, although the right one is wired
			// to the pairing save handler.
			rightMenuBtn.setOnClickListener(onPairSave);
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackFromPair);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.INVISIBLE);
			titleText.setText(R.string.menu_title_Setting);
		}
		else if (StatusPage.equals("Setting_Personal")) {
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToSetting);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
			titleText.setText(R.string.menu_title_Setting);
		}
		else if(StatusPage.equals("Pairing_Finish")){
			// Clears the selected device name, then starts the delayed post-pairing sync in
			// timerRun_Sync after 1500 ms.
			GlobalVar.SelectDeviceNM = "";
			// Delay the sync so the page switch is not interrupted
        	new Handler().postDelayed(timerRun_Sync, 1500);
    
		} 
		else if (StatusPage.equals("PairDone") || StatusPage.equals("Unlock_Finish") || StatusPage.equals("AcceptDone") || StatusPage.equals("Cancel") || StatusPage.equals("Refresh")) {
			// These completion states only rebuild a tab when NowPage names one; with any other
			// NowPage the header is left unchanged.
			if (NowPage.equals("HomePage")) {
				ClearFrag();
				IsFromSelect = true;				
				setTabSelection(0);
			}			
			else if (NowPage.equals("Client_IPA")) {			
				ClearFrag();
				IsFromSelect = true;
				setTabSelection(1);
			}
		}
		else if(StatusPage.equals("Client_Refresh")){
			ClearFrag();
			IsFromSelect = true;
			setTabSelection(1);
			
		}
		else if (StatusPage.equals("Unlock_Refresh") || StatusPage.equals("Wifi_Refresh")) {
			IsFromSelect = true;
			setTabSelection(0);
		}
		else if (StatusPage.equals("IPA_Password")) {
			titleText.setText(R.string.IPA_EdtCode_title);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToSetting);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("NetCode_Page")) {
			titleText.setText(R.string.Setup_NetCode);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToSetting);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);
		}
		else if (StatusPage.equals("IPA_Card")) {
			titleText.setText(R.string.IPA_AddCard_title);
			leftMenuBtn.setImageResource(R.drawable.a_back_n);
			leftMenuBtn.setOnClickListener(onBackToSetting);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			leftMenuBtn.setVisibility(View.VISIBLE);			
		}
		else if (StatusPage.equals("ParamActivity") || StatusPage.equals("ParamActivity_fromMain")) {
			titleText.setText(ShowTitle_Str);
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
		else if (StatusPage.equals("LockInfo") || StatusPage.equals("LogLock")) {
			titleText.setText(ShowTitle_Str);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("ClientInfo")) {
			titleText.setText(ShowTitle_Str);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("UpdateEventQty")) {
			UpdateEventQty();
		}
		else if (StatusPage.equals("PersonalSet_start")) {
			titleText.setText(R.string.personal_setting);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("PersonalSet")) {		
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			rightMenuBtn.setOnClickListener(onSavePersonal);		
			titleText.setText(R.string.personal_setting);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("PersonalSet_Done")) {
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
		else if (StatusPage.equals("Change_Password")) {
			titleText.setText(R.string.ChangePassword);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("Wifi_Page")) {			
			titleText.setText(ShowTitle_Str);
			rightMenuBtn.setVisibility(View.INVISIBLE);
		}
		else if (StatusPage.equals("1st_IPA")) {			
		}
		else if(StatusPage.equals("DuplicateCode")){
	        // Shows the duplicate-code dialog titled with the text passed in get_param.
	        new  MyHandler(QuaretorMain_1.this, null,"","");
	        mMsg = MyHandler.getInstance();			
			mMsg.ShowMsg(get_param,getString(R.string.IPA_DuplicateCode_cont1), getString(R.string.close), false, QuaretorMain_1.this);
		}
		
		else if (StatusPage.equals("MANUAL")) {
			titleText.setText(R.string.manual);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("PRIVACY_POLICY")) {
			titleText.setText(R.string.PrivacyPolicy);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("TERMS_OF_SERVICE")) {
			titleText.setText(R.string.TermService);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("OPEN_SOURCE_LICENSES")) {
			titleText.setText(R.string.OpenSourceLicenses);
			ShowLeft_Back();
		}
		else if (StatusPage.equals("Back_Web_Source") || StatusPage.equals("Web_Source")) {
			titleText.setText(R.string.Web_Source);
			ShowLeft_Back();
		}else if(StatusPage.equals("Re_Create")){
			recreate();
		}else if(StatusPage.equals("CallRegister")){			
			CallRegisterPage();
		}
		else if(StatusPage.equals("Ghost_Clear")){		
			// Rebuilds the local database: the state is cleared first, the back stack emptied,
			// tables created and the initial rows written, then the activity is recreated.
			// BLE_Block stays true across this work.
			StatusPage = "";
			ClearFrag();
			MyApp.BLE_Block = true;
			API_DBHelper helper = new API_DBHelper(this);			
			SQLiteDatabase W_db = helper.getWritableDatabase();			
			API_DBHelper.tableCreate(this);
			W_db.close();

			try {
				// A failure in the initial write is printed and the recreate still happens.
				API_DB_Check_Write.DBInitialWrite(null, this);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			recreate();	
			MyApp.BLE_Block = false;
		}
		else if(StatusPage.equals("Set_Wifi")){
			Bundle bundle = new Bundle();
			// Opens the lock parameter page for the DID passed in get_param, marked as opened from
			// the main screen.
			bundle.putString("DID", get_param);
			bundle.putString("Wifi_Param", "Wifi_fromMain");
			ParamActivity_1 ParamActivity_1Fragment = new ParamActivity_1();
			Fragment_Initial.Initial_FragParam(this, ParamActivity_1Fragment, bundle, true, "ParamActivity_1Fragment");
		}else if(StatusPage.equals("HomeReCreate")){
			ClearFrag();
			IsFromSelect = true;
			setTabSelection(0);
			recreate();
		}else if(StatusPage.equals("Refresh_fromTop")){
			// Restarts from the setup activity and finishes this one.
			Intent i= new Intent();
			i.setClass(this, AppSetupActivity.class);
			startActivity(i);
			finish();
		}else if(StatusPage.equals("NewVersion")){
			// Formats the new-version message with the current MyApp.versionName.
			Toast.makeText(this, String.format(getString(R.string.UI_NewAppCheck), MyApp.versionName), Toast.LENGTH_LONG).show();
		}

		else if (StatusPage.equals("4byte_Lockout")) {
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			rightMenuBtn.setOnClickListener(on4byte_Lockout);	
			ShowLeft_Back();
		}else if (StatusPage.equals("4byte_CodeFree")) {
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			rightMenuBtn.setOnClickListener(on4byte_CodeFree);	
			ShowLeft_Back();
		}else if (StatusPage.equals("Update_4byteAR")) {
			titleText.setText(R.string.pattern);
		}else if (StatusPage.equals("ChannelMode")) {
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			rightMenuBtn.setOnClickListener(onChannelMode);
			ShowLeft_Back();
		}

		else if (StatusPage.contains("SelectClientType")) {
			titleText.setText(R.string.SelectClientType);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			ShowLeft_Back();
		}else if (StatusPage.contains("ActiveAR")) {
			titleText.setText(R.string.access_pattern);
			rightMenuBtn.setVisibility(View.INVISIBLE);
			ShowLeft_Back();
		}else if (StatusPage.contains("ReScan")) {
	    	// Scanner choice follows the platform level: API 21 and above use AutoScan_21, older
	    	// ones AutoScan. "ReScan" passes true, while "WifiScan" uses the no-argument form and
	    	// first sets IsAutoScan.
	    	if(Build.VERSION.SDK_INT >= 21){
				new AutoScan_21(true);
	        }
	        else{
	        	new AutoScan(true);
	        }
		}else if (StatusPage.contains("WifiScan")) {
			MyApp.IsAutoScan = true;
	    	if(Build.VERSION.SDK_INT >= 21){
				new AutoScan_21();
	        }
	        else{
	        	new AutoScan();
	        }
		}else if (StatusPage.contains("ChangeMaster")) {
			titleText.setText(R.string.Change_Master);
			ShowLeft_Back();
		}else if (StatusPage.contains("ChangeSubMaster")) {
			titleText.setText(R.string.Change_SubMaster);
			ShowLeft_Back();
		}else if (StatusPage.contains("ChannelMode")) {
			// "ChannelMode" itself is matched earlier by the equals branch, so this title branch
			// only runs for other values that contain that text.
			titleText.setText(R.string.param_code_free);
			ShowLeft_Back();
		}else if (StatusPage.contains("Illuminate_Page")) {
			titleText.setText(R.string.Illumination);
			ShowLeft_Back();
		}else if (StatusPage.contains("BlockNetCode")) {
			titleText.setText(R.string.BlockNetCode);
			ShowLeft_Back();
		}else if (StatusPage.contains("DST_Confirm")) {			
			// Any state containing "DST_Confirm" gets a save button that stores the
			// daylight-saving settings.
			rightMenuBtn.setImageResource(R.drawable.a_save_n);
			rightMenuBtn.setVisibility(View.VISIBLE);
			rightMenuBtn.setOnClickListener(onDST_Save);	
			ShowLeft_Back();
		}
		// After a log download finishes on the log page, the log list fragment is detached and
		// attached again so its view is rebuilt with the new data, then the state is cleared so
		// this runs once.
		if (NowPage.equals("PageLog") && StatusPage.equals("LogFinish")) {
			// Re-attach the log list so it reloads
			Fragment frg = getSupportFragmentManager().findFragmentByTag("LogListFragment");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (ft != null) {
				ft.detach(frg);
				ft.attach(frg);
				ft.commit();
			}
			StatusPage = "";
		}
		
		// A non-production backend shows the title in yellow on every status update.
		Infos mInfos = Infos.singleton(this);
		if (mInfos.isBackendProduction() == false) {
			titleText.setTextColor(Color.YELLOW);
		}
		// The unread badge is refreshed on every status change, whatever branch ran.
		UpdateEventQty();
		
		titleText.setTextSize(22);
	}
	/**
	 * Shared back button setup for sub-pages: back icon, visible, and routed through
	 * onBackPressed.
	 */
	private void ShowLeft_Back(){
    	leftMenuBtn.setImageResource(R.drawable.a_back_n);
    	leftMenuBtn.setVisibility(View.VISIBLE);
    	leftMenuBtn.setOnClickListener(onBackPress);
	}
	
	/**
	 * Binds the header, bottom bar and tab views and registers this activity as the click listener
	 * of all four tab containers.
	 */
	private void SetAssign() {
		titleText = (TextView) findViewById(R.id.titleText);
				
		txt_Lock = (TextView) findViewById(R.id.txt_Lock);
		LockBtn = (ImageButton) findViewById(R.id.LocksBtn);
		rl_Locks = (RelativeLayout) findViewById(R.id.rl_Locks);
		rl_Locks.setOnClickListener(this);
				
		ClientBtn = (ImageButton) findViewById(R.id.ClientsBtn);
		txt_Client = (TextView) findViewById(R.id.txt_Client);
		rl_Clients = (RelativeLayout) findViewById(R.id.rl_Clients);
		rl_Clients.setOnClickListener(this);
		
		EventBtn = (ImageButton) findViewById(R.id.EventsBtn);
		txt_Event = (TextView) findViewById(R.id.txt_Event);
		rl_Events = (RelativeLayout) findViewById(R.id.rl_Events);
		rl_Events.setOnClickListener(this);

		SettingBtn = (ImageButton) findViewById(R.id.SettingsBtn);
		txt_Setting = (TextView) findViewById(R.id.txt_Setting);
		rl_Settings = (RelativeLayout) findViewById(R.id.rl_Settings);
		rl_Settings.setOnClickListener(this);	
		
		ll_head = (LinearLayout) findViewById(R.id.ll_head);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);

	    // If no list fragment reference is held in GlobalVar, the gate is opened so the first tab
	    // build can run; the reference is then always cleared.
	    if(GlobalVar.a_DeleteableListFragment== null){
			IsFromSelect = true;
		}
	    GlobalVar.a_DeleteableListFragment = null;
	    
	    // The mark-all button broadcasts "com.android.ReadAll" and is shown only on the event tab.
	    markAllText = (Button) findViewById(R.id.markAllText);
		markAllText.setOnClickListener(onReadAllClick);		
	}
	
	/**
	 * Returns true when the Bluetooth adapter is on. When it is off, any open shared dialog is
	 * dismissed, a prompt is shown whose close button launches the system enable request with
	 * request code 1, and false is returned. mBluetoothAdapter must already be set;
	 * CallRegisterPage sets it just before calling.
	 */
	public boolean EnableBlueTooth() {
		boolean ret = true;
		MyApp.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (!mBluetoothAdapter.isEnabled()) {
			if (dlg != null && dlg.isShowing() == true) {
				dlg.dismiss();
				dlg = null;
			}
			// This local dialog is separate from the static dlg dismissed above.
			final CustomDialog dlg = new CustomDialog(QuaretorMain_1.this);
			dlg.show();
			dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
			dlg.setTitleText(R.string.Tran_UI_EnableBT_title);
			dlg.setProgressBar(false);	
			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
				@Override
				public void onClick(boolean NoParam) {
					Intent mIntentOpenBT;
					mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(mIntentOpenBT, 1);
				}
			}, false, 0);

			ret = false;
		}
		return ret;
	}
	
	// Sync after pairing is finished
	private Runnable timerRun_Sync = new Runnable() {
        public void run() {                    
    		// Moves the paired lock into the open-lock slot and clears the pairing slot, so the
    		// sync below targets the lock that was just paired.
    		GlobalVar.OpenLock_DID = GlobalVar.Pairing_DID;
    		GlobalVar.Pairing_DID = "";
    		// Starts a rescan with the scanner that matches the platform level, as SetStatus does
    		// for "ReScan".
    		if(Build.VERSION.SDK_INT >= 21){
    			new AutoScan_21(true);
            }
            else{
            	new AutoScan(true);
            }
    		
    		// Looks up the lock's MAC address so the message handler is bound to both the address
    		// and the DID.
    		String MAC_ID = Infos.singleton(QuaretorMain_1.this).GetMAC_Addr_Update(GlobalVar.OpenLock_DID);	
			new  MyHandler(QuaretorMain_1.this, null,MAC_ID,GlobalVar.OpenLock_DID);			
			
			mMsg = MyHandler.getInstance();
			mMsg.ShowMsg(getString(R.string.SyncOnly_title), getString(R.string.SyncOnly_cont), getString(R.string.close), true, QuaretorMain_1.this);
			GlobalVar.ManualLock = true;
			GlobalVar.ble_Comm = "Sync_Only";
			// Finally rebuilds the lock tab through the back-from-pair handler, which sets the
			// gate first.
			onBackFromPair.onClick(null);				
        }
	};
	
	/**
	 * Stores the new state and broadcasts "com.android.tabPage"; the receiver in a live instance
	 * then calls SetStatus. The byte array and context arguments are not read here.
	 */
	public static void UpdateBroadcast_Access(String StatusCode,byte[] Access,Context mCotext) {		
		StatusPage = StatusCode;
	    Intent intent = new Intent("com.android.tabPage");
		MyApp.mContext.sendBroadcast(intent);
	}	
	public static void UpdateBroadcast_4byteARs(String StatusCode,AccessRight_4byte.temp_AR_4byte pass_AR_4byte,Context mCotext) {	
		StatusPage = StatusCode;
		get_AR_4byte = pass_AR_4byte;
	    Intent intent = new Intent("com.android.tabPage");
		MyApp.mContext.sendBroadcast(intent);
	}
	
	/**
	 * Basic state change; the two-string overload also stores an extra parameter for SetStatus to
	 * read.
	 */
	public static void UpdateBroadcast(String StatusCode,Context mCotext) {		
		StatusPage = StatusCode;
	    Intent intent = new Intent("com.android.tabPage");
		MyApp.mContext.sendBroadcast(intent);
	}
	
	/**
	 * For example UpdateBroadcast("Set_Wifi", did, ctx) makes SetStatus open the parameter page
	 * for that DID.
	 */
	public static void UpdateBroadcast(String StatusCode,String pass_param,Context mCotext) {		
		StatusPage = StatusCode;
		get_param = pass_param;
	    Intent intent = new Intent("com.android.tabPage");
		MyApp.mContext.sendBroadcast(intent);
	}
	
	/**
	 * Writes the static markAllText directly. This throws NullPointerException if no QuaretorMain_1
	 * has run SetAssign yet.
	 */
	public static void UpdateBroadcast_withTitle(String StatusCode, String ShowTitle,Context mCotext) {		
		StatusPage = StatusCode;
		ShowTitle_Str = ShowTitle;
		markAllText.setVisibility(View.INVISIBLE);
	    Intent intent = new Intent("com.android.tabPage");
		MyApp.mContext.sendBroadcast(intent);
	}
	
	/**
	 * Applies each state broadcast on this activity; any exception from SetStatus is swallowed so
	 * a broadcast arriving at a bad moment does not crash the app.
	 */
	private class tabPage_Recive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {    
		  try{
			SetStatus();
		  } catch (Exception e) {
		  }
		}
	}
	private BroadcastReceiver tabPage_receive;

	/**
	 * Registers the push message receiver at high priority for MESSAGE_RECEIVED_ACTION; onDestroy
	 * unregisters it.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
			
				}
			}
		}
	}
	
    /**
     * Follows adapter state changes. Each change is logged and marks BT_IsChange; reaching on
     * clears it, and reaching off clears it only when the switch-off was automatic.
     */
    private final BroadcastReceiver mBLE_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                file_stream.writeText_continue("Info","Scan.txt", MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+":"+" BT State "+"\n", true);
                	// Set for every state; only the STATE_ON case and the automatic-off path below
                	// reset it, so it stays true after a user turns Bluetooth off.
                	GlobalVar.BT_IsChange = true;
                switch(state){
                	case BluetoothAdapter.STATE_OFF:
                		
                		// Turn Bluetooth back on when it was switched off automatically
                		if(GlobalVar.BT_AutoDisable){
                    	
                    		// When the off state came from an automatic disable, both flags are
                    		// cleared and the adapter is switched back on.
                    		GlobalVar.BT_IsChange = false;
                    		GlobalVar.BT_AutoDisable = false;
                    		
                			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                			mBluetoothAdapter.enable();
                		
                			file_stream.writeText_continue("Info","Scan.txt", "BT STATE_OFF, BT_NoWork_Count: "+Integer.toString(GlobalVar.BT_NoWork_Count)+"\n", true);
                			file_stream.writeText_continue("Info","Scan.txt", "BT STATE_OFF, BT_AutoDisable: "+GlobalVar.BT_AutoDisable+"\n", true);
                		}
                		
                		break;
                	case BluetoothAdapter.STATE_ON:
                		
                		// The adapter is fully on, so the pending change mark is cleared and the
                		// counters are logged.
                		GlobalVar.BT_IsChange = false;
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_ON, BT_NoWork_Count: "+Integer.toString(GlobalVar.BT_NoWork_Count)+"\n", true);
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_ON, BT_AutoDisable: "+GlobalVar.BT_AutoDisable+"\n", true);
                		break;
                		
                	// Transitional states are only logged.
                	case BluetoothAdapter.STATE_TURNING_OFF:
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_TURNING_OFF, BT_NoWork_Count: "+Integer.toString(GlobalVar.BT_NoWork_Count)+"\n", true);
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_TURNING_OFF, BT_AutoDisable: "+GlobalVar.BT_AutoDisable+"\n", true);
                		break;
                	case BluetoothAdapter.STATE_TURNING_ON:
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_TURNING_ON, BT_NoWork_Count: "+Integer.toString(GlobalVar.BT_NoWork_Count)+"\n", true);
                		file_stream.writeText_continue("Info","Scan.txt", "BT STATE_TURNING_ON, BT_AutoDisable: "+GlobalVar.BT_AutoDisable+"\n", true);
                		break;		        
                }
            }
        }
    };
    
    private MessageReceiver mMessageReceiver;
    
	/**
	 * Push message action and extra keys read by MessageReceiver.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Empties the fragment back stack. popBackStack only queues the pop, so the count read in the
	 * loop can still include the entries the first call is removing, and a pop is queued for each.
	 * Any exception from the inclusive pop is ignored.
	 */
	private void ClearFrag() {
		FragmentManager fm = getSupportFragmentManager();
		try {
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (Exception e) {
		}
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
	}

	/**
	 * Used from the client chooser to return to a fresh client list; other states are ignored.
	 */
	public void BackSetStatus() {
		if (StatusPage.equals("Client_Choose")) {
			StatusPage = "HomeClient";
			IsFromSelect = true;
			setTabSelection(1);
		}
	}
	
	/**
	 * Runs the Wi-Fi parameter check once for each device whose SN_Str is "00" or "0000"; with no
	 * such device the loop body never runs.
	 */
	private void SetWifiParam(){		
		Cursor Cursor_device = Infos.singleton().W_db_Open("Run","select DID_Str from tbDeviceList where SN_Str= '00' or SN_Str='0000'",null,this,true,null,"");
		Cursor_device.moveToFirst();
		
		for(int i=0;i<Cursor_device.getCount();i++){
			a_API_SetProperty.CheckWifi_Param(Cursor_device.getString(0),this);					
			Cursor_device.moveToNext();
		}
		Cursor_device.close();
	}
		
	/**
	 * Checks Bluetooth, then restores the tab that matches StatusPage, or for a sub-page state
	 * builds the lock tab only when the back stack is empty and reapplies SetStatus. Afterwards,
	 * unless the user is registered with login status "1", it shows a registration fragment and
	 * sets the state to "Register_info".
	 */
	private void CallRegisterPage() {
        mMsg = MyHandler.getInstance();
		// Sets the adapter that EnableBlueTooth reads; its return value is not used, so the tab is
		// restored either way.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		
			EnableBlueTooth();
	    
		IsFromSelect = true;
		   // "Register_Validate" also lands on the lock tab.
		   if(StatusPage.equals("HomeLock") || StatusPage.equals("Register_Validate")){
			   setTabSelection(0);
		   }else if(StatusPage.equals("HomeClient")){
			   setTabSelection(1);
	       }else if(StatusPage.equals("HomeEvent")){
			   setTabSelection(2);
	       }else if(StatusPage.equals("HomeSetting")){
			   setTabSelection(3);
		   }else{
		   		// A sub-page state keeps its current fragments; the lock tab is built only when
		   		// nothing is on the back stack.
		   		FragmentManager fm= getSupportFragmentManager();
		   		if(fm.getBackStackEntryCount()==0){
		   			IsFromSelect = true;
		   			setTabSelection(0);
		   		}
		   		SetStatus();
		   }
	  
	   MyApp.NowState = "";
	   
	   Infos.singleton(this).getLogin();
	   
	   boolean IsRegister = Infos.singleton(this).isRegistered();
		// Registered with login status "1" means nothing more to do; any other combination shows a
		// registration page.
		if (IsRegister && Infos.singleton(QuaretorMain_1.this).getLogin().equals("1")) {	
		} else {
			Bundle bundle = new Bundle();
			if (MyApp.ClosePage.equals("re-gegister")) {
				bundle.putString("PassRegister", "Register");
			}
	
			Fragment frag;		
			// Login status "2" or "3" opens the validation step; anything else opens the first-use
			// registration form.
			if (Infos.singleton(this).getLogin().equals("2") || Infos.singleton(this).getLogin().equals("3")) {
				frag = new RegisterValidateController();			
			} else {
				frag = new RegisterInfoController();
				bundle.putSerializable("PURPOSE", RegisterInfoController.Purpose.FIRST_TIME_USE);
			}
			// Both bars are hidden while registering, and the "Register_info" state keeps them
			// hidden on the next onResume.
			ll_head.setVisibility(LinearLayout.GONE);
	        ll_bottom.setVisibility( LinearLayout.GONE);
			Fragment_Initial.Initial_FragParam(this, frag, bundle, true, "RegisterInfoFragment");
				
			StatusPage = "Register_info";
		}

	}
	
	/**
	 * Shows the unread event count on the badge over the unread counter view, with text size 11.
	 */
	private void UpdateEventQty(){		
		    	int UnreadQty = Infos.singleton(MyApp.mContext).getVisibleEventCountForUnread();
		    	badge_new.setText(Integer.toString(UnreadQty));
				badge_new.setTextSize(11);
				badge_new.show();
				
				// A count of 0 hides the badge after it was shown, so no "0" badge stays visible.
				if(UnreadQty==0){
					badge_new.hide();
				}		    	
	}
}
