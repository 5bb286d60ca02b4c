/*
 * Fragment screen that issues a new password, or runs card commands, for one lock named by the DID
 * string in its arguments. onCreateView reads the DID and mode, chooses between the 4-byte
 * access-right model for code locks and the 16-byte model, and Initial_set shows either the
 * password form or the card buttons. In password mode, onSend checks the typed code, builds a
 * password_class record, appends it to the client list and sends it through Wifi_Sync. In card
 * mode, the buttons start a BLE scan through shared GlobalVar flags, and a receiver registered in
 * onResume enables sync. onDestroy clears the static access data shared with the access-right
 * editors.
 */
package quaretor.wifi.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_Password_BLE_way;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.OTA_Access_Activity;
import com.melrato.ble.lime.R;
import com.melrato.change.form.Password_Transfer;
import com.melrato.keybutler.accessright.AR_Standard_Onece;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class IPA_Pass_Activity_007 extends Fragment  {
/* For display*/
	private FragmentActivity fa;
	private LinearLayout ll;
	
	private TextView tv_Code_digit, edt_initPassCode, edt_finalPassCode, etd_userNM,
					 tv_LockNM, tv_access, tv_AR_Type;
	private Button SendBtn;
	private LinearLayout ll_type_password, ll_type_card, ll_Accessright, ll_AR_Type;
	private MyButton ipa_command, ipa_sync;
	
	/* For Logic*/
	private String get_DID_Str = "";
	private ParamConvert Xml_Obj;
	/**
	 * Static, so every instance sees the mode of the most recently created one. It holds
	 * "Command_IPA" or "Command_IPA_Pass" from the arguments, and can be null when the argument is
	 * absent.
	 */
	private static String IPA_Mode = "";
	/**
	 * Passed to the Code_FreeMode editor; onCreateView replaces it with the shared static
	 * AccessRight_4byte.temp_AccessData, so edits made there are seen here.
	 */
	private AccessRight_4byte.temp_AR_4byte AR_4byte = new AccessRight_4byte.temp_AR_4byte();
	/**
	 * In code-lock mode this comes from AR_Portion_Assign; otherwise it is the plain form of the
	 * 16-byte access right.
	 */
	private byte[] AccessData;
	/**
	 * Position in the per-lock lists of MyApp.getParam (code lengths and digit ranges), looked up
	 * from the DID; it stays 0 when no lookup happens.
	 */
	private int Index = 0;
	private BluetoothAdapter mBluetoothAdapter = null;
	private AccessRight_4byte AR_Obj = new AccessRight_4byte();
	/**
	 * Cached in onCreateView before Initial_set runs, because Initial_set branches on it.
	 */
	private boolean IsCodeLock = false;
	/**
	 * Registered in onResume and unregistered in onPause, so it is only live while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver IPA_receive;

	/**
	 * The checks run in this order: a user name is present, then both codes reach the minimum
	 * length, then the two codes match. Only when all three pass is a record created.
	 */
	View.OnClickListener onSend = new View.OnClickListener() {
		@Override
			public void onClick(View arg0) {
				String init_Str = edt_initPassCode.getText().toString();
				String final_Str = edt_finalPassCode.getText().toString();
				String userNM_Str = etd_userNM.getText().toString();

				if(userNM_Str.equals(""))
				{
					MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title),
	 				   fa.getString(R.string.Msg_FieldWrong_Code_cont),
	 				   fa.getString(R.string.close), 
	 				   false,
	 				   fa);
				}
				else if((init_Str.length() < MyApp.getParam.code_min_length.get(Index)) || 
						(final_Str.length() < MyApp.getParam.code_min_length.get(Index)))
				{
					// Example: a min length of 4 and a max of 8 give "4 - 8" for the message.
					String Length_Str = MyApp.getParam.code_min_length.get(Index) + " - " + 
									    MyApp.getParam.code_max_length.get(Index);
					MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeLength_title),
	  				   String.format(getString(R.string.IPA_CodeLength_cont), Length_Str),
	  				   fa.getString(R.string.close), 
	  				   false,
	  				   fa);
				}
				else
				{
					if(init_Str.equals(final_Str))
					{
						/**************************************************
						 * 	 Trans String to Byte
						 **************************************************/
						password_class newPassword = new password_class();

						Password_Transfer Pass_Obj = new Password_Transfer();
						// FID_Str is read from the new password_class object itself and then
						// serves both as the client-list key and, in hex-decoded form, as the FID
						// bytes.
						newPassword.PWD = Pass_Obj.TransferCode(final_Str);
						String FID_Str = newPassword.FID_Str;
						byte[] SN = {(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
						
						/* Generate Access right */						
						
						byte[] Pass_AccessData = AccessData;
						if(!Xml_Obj.IsCodeLock(get_DID_Str))
						{
							AccessRight AR16_Obj = new AccessRight(fa);
							// The portion form of AccessData is built here and is then stored
							// in the new password record in that form.
							Pass_AccessData = AR16_Obj.AR_Portion(AccessData);
							// The portion form is turned back into plain bytes to write the access
							// record keyed by DID, FID and SN.
							byte[] AR_Plain = AR16_Obj.AR_PortionToAR(Pass_AccessData, false);
							AccessRight.ByteToDBAccess(AR_Plain, null, get_DID_Str, FID_Str, SN, "");
						}
						newPassword.Access_Data = Pass_AccessData;
						newPassword.UserNM = userNM_Str;

						// The AR type comes from whichever access-right model this lock uses.
						if(IsCodeLock)
							newPassword.AR_Type = AccessRight_4byte.temp_AccessData.AR_Type;
						else
							newPassword.AR_Type = AccessRight.AR_Type;

						/* Add tbClientList*/
						byte[] FID = String_Byte.HextoByteArray(FID_Str);
						byte[] DID = String_Byte.HextoByteArray(get_DID_Str);
						// The sequence number returned for this lock is stored with the
						// client-list row.
						int current_Lock_Seq = Infos.singleton(fa).getAddCommSN(get_DID_Str, 1);
						String LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);

						// The local client-list row is written before the Wi-Fi request is built;
						// the literal flags are stored as given.
						Infos.singleton().appendClientList(
								DID,
								LockNM,
								SN,
								userNM_Str,
								"N",
								"",
								System.currentTimeMillis(),
								"",
								"",
								"",
								"",
								"P",
								FID,
								FID_Str,
								"P",
								null,
								null,
								null,
								0L,
								0L, 
								"",
								"",
								"",
								"C",
								current_Lock_Seq,
								"1",
								"1",
								newPassword.AR_Type,
								"tbClientList");
							
						Wifi_Sync Wifi_Obj = new Wifi_Sync();
						// Locks that ParamConvert reports as protocol 07 take Wifi_AddPassword2;
						// all others take Wifi_AddPassword.
						if(!Xml_Obj.IsProtocol_07(get_DID_Str))
							 Wifi_Obj.Wifi_AddPassword(get_DID_Str, newPassword.FID_Str, newPassword, fa);
						else
						 	 Wifi_Obj.Wifi_AddPassword2(get_DID_Str, newPassword.FID_Str, newPassword, fa);
						PendingRequestService.start(fa);

						// Static hand-off of the new record, for use by a_Password_BLE_way.
						a_Password_BLE_way.temp_Password = newPassword;
						MyHandler.ShowMsg(fa.getString(R.string.CodeSuccess_title),
				 				   		  fa.getString(R.string.CodeSuccess_cont),
				 				   		  fa.getString(R.string.close), 
				 				   		  false,
				 				   		  fa);
						
						// After success, a "Refresh" broadcast is sent and the page marker is set
						// to "Client_IPA".
						QuaretorMain_1.UpdateBroadcast("Refresh", fa);
						QuaretorMain_1.NowPage = "Client_IPA";
					}
					else
					{
						MyHandler.ShowMsg(fa.getString(R.string.IPA_NoMatchCode_title),
										  fa.getString(R.string.IPA_NoMatchCode_cont),
										  fa.getString(R.string.close), 
										  false,
										  fa);
					}
				}
			}
	};
	
	
	/**
	 * Used only for non-code locks. It opens AccessRightActivity with the structured access data
	 * and the access mode derived from the plain AccessData.
	 */
	View.OnClickListener OnAccessClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			/* To access right Data Format*/
			AccessData Struc_AccessData = AccessRight.ToAccessData(AccessData);								
					
			/* Add Fragment*/
			Bundle bundle = new Bundle();
			bundle.putSerializable("ACCESS_DATA", Struc_AccessData);
			bundle.putInt("access_mode",OTA_Access_Activity.getAccessMode(AccessData));
			// The key ends in a space, and onCreateView reads it with the same spelling, so both
			// must stay identical.
			bundle.putString("Command_OTA_IPA ", IPA_Mode);
			/* Change by Access Right Setting*/
			AccessRightActivity AccessRightActivityFragment = new AccessRightActivity();
			Fragment_Initial.Initial_FragParam(fa, AccessRightActivityFragment, bundle, true, "AccessRightActivityFragment");
		}
	};
	
	/**
	 * Used only for code locks. It opens Code_FreeMode with the shared 4-byte object; any mode
	 * other than Command_IPA is passed on as Command_IPA_Pass.
	 */
	View.OnClickListener OnAccess_4byte_Click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("4byte_AR_Data", AR_4byte);
			if(IPA_Mode.equals("Command_IPA"))
				bundle.putString("Command_OTA_IPA ", "Command_IPA");
			else
				bundle.putString("Command_OTA_IPA ", "Command_IPA_Pass");

			/* Change by Access Right Setting*/
			Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();
			Fragment_Initial.Initial_FragParam(fa, Code_FreeModeFragment, bundle, true, "Code_FreeModeFragmentFragment");
			QuaretorMain_1.UpdateBroadcast("Code_FreeMode", fa);
		}
	};
	
	/**
	 * Opens the AR type picker for this DID, which is only reachable in code-lock mode.
	 */
	View.OnClickListener OnAR_Type = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			if(IPA_Mode.equals("Command_IPA"))
				bundle.putString("Command_OTA_IPA ", "Command_IPA");
			else
				bundle.putString("Command_OTA_IPA ", "Command_IPA_Pass");
			AR_Standard_Onece AR_Standard_OneceFragment = new AR_Standard_Onece();
			Fragment_Initial.Initial_FragParam(fa, AR_Standard_OneceFragment, bundle, true, "AR_Standard_OneceFragment");
		}
	};
	
	/**
	 * Does nothing further unless Bluetooth is on; otherwise EnableBlueTooth shows its prompt.
	 * Globals are reset with ClearGlobal_Var before the command flags are set, so the order of
	 * these steps matters.
	 */
	View.OnClickListener onIPACommand_Click = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (EnableBlueTooth())
			{
				new ClearGlobal_Var();
				GlobalVar.ManualLock = true;
				GlobalVar.ble_Comm = "Command_IPA";
				GlobalVar.OpenLock_DID = get_DID_Str;
				
				// API level 21 added the newer BLE scanner, so the scan class is chosen by SDK
				// version.
				if (Build.VERSION.SDK_INT >= 21)
					new AutoScan_21(true);
				else
					new AutoScan(true);
				
				// A new MyHandler is created for this DID, and its instance is published to
				// QuaretorMain_1.mMsg before the cancelable dialog is shown.
				new MyHandler(fa, null, "", get_DID_Str);  
				QuaretorMain_1.mMsg =  MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.IPA_SetLock),
		                   fa.getString(R.string.IPA_SearchLock),
		                   fa.getString(R.string.cancel), true, fa);
			}
		}
	};

	
	/**
	 * Same flow as the command button, but the mode is "Sync_Only" and the page marker is set
	 * first.
	 */
	View.OnClickListener onIPA_Sync_Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (EnableBlueTooth()){

				QuaretorMain_1.NowPage = "Client_IPA";
				
				new ClearGlobal_Var();
				GlobalVar.ManualLock = true;
				GlobalVar.ble_Comm = "Sync_Only";
				GlobalVar.OpenLock_DID = get_DID_Str;
				
				if (Build.VERSION.SDK_INT >= 21)
					new AutoScan_21(true);
				else
					new AutoScan(true);
				
				new MyHandler(fa, null, "", get_DID_Str);  
				QuaretorMain_1.mMsg =  MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title),
		                   fa.getString(R.string.SyncOnly_cont),
		                   fa.getString(R.string.cancel), true, fa);
			}

		}
	};
	
	/**
	 * Only the last typed character is checked. Example: with a digit range of 1 to 6, typing "8"
	 * removes it and shows "1 - 6". Then any text longer than code_max_length bytes loses its last
	 * character.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {

			int index = Index;
			if (arg0.length() > 0)
			{	
				String getNO = arg0.subSequence(arg0.length()-1, arg0.length()).toString();
				if ((Integer.parseInt(getNO) > MyApp.getParam.code_max_digit.get(Index)) ||
					(Integer.parseInt(getNO) < MyApp.getParam.code_min_digit.get(Index)))
				{
					arg0.delete(arg0.length()-1, arg0.length());

					String CodeScope_Str = MyApp.getParam.code_min_digit.get(index) + " - " + MyApp.getParam.code_max_digit.get(index);
					MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeScope_title),
	  				   String.format(getString(R.string.IPA_CodeScope_cont), CodeScope_Str),
	  				   fa.getString(R.string.close), 
	  				   false,
	  				   fa);
				}
				
				/***Check Length****/
				if ((arg0.toString().getBytes().length) > MyApp.getParam.code_max_length.get(Index))
					arg0.delete(arg0.length()-1, arg0.length());
			}	
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity and the inflated layout are stored before Initial_set, which looks up every
		// view from ll.
		this.fa = super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.a_password_client, container, false);
		
		Intent i = fa.getIntent();
		Bundle args =  getArguments();
		if( i != null )
		{
			get_DID_Str = args.getString("DID");
			IPA_Mode = args.getString("Command_OTA_IPA ");
			
			ParamConvert Param_Obj = new ParamConvert(fa);
			Index = Param_Obj.getIndexByDID(get_DID_Str);
		}
		
		// IsCodeLock must be set before Initial_set, which chooses its listeners from it.
		Xml_Obj = new ParamConvert(MyApp.mContext);
		IsCodeLock = Xml_Obj.IsCodeLock(get_DID_Str);
		
		Initial_set();
		
		if(Xml_Obj.IsCodeLock(get_DID_Str))
		{
			// The shared object is created only when it is null, so data edited in Code_FreeMode
			// survives a return to this screen.
			if(AccessRight_4byte.temp_AccessData == null)
				AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);
			
			AR_4byte = AccessRight_4byte.temp_AccessData;
			AccessData = AR_Obj.AR_Portion_Assign(get_DID_Str);
			
			int ActiveateQty = 0, length;
			
			// Counts the entries in SuspendFlag that are not "1". Example: flags "0","1","0" give
			// 2 and the text "2 " plus the Access_ActivateQty string; a count of zero shows "All
			// Time".
			if(AccessRight_4byte.temp_AccessData != null)
			{
				length = AccessRight_4byte.temp_AccessData.SuspendFlag.size();
				for(int j=0;j<length;j++)
	        	{
					if(!AccessRight_4byte.temp_AccessData.SuspendFlag.get(j).equals("1"))
	    				ActiveateQty = ActiveateQty + 1;
	        	}
			}
			else
			{			//防呆往預設值塞
				AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);
			}
			
			if (ActiveateQty > 0)
    		{
            	tv_access.setText(new StringBuilder(Integer.toString(ActiveateQty)).append(" ").append(fa.getString(R.string.Access_ActivateQty)).toString());
    		}
    		else
     	     	tv_access.setText("All Time");
			
			ll_Accessright.setVisibility(LinearLayout.VISIBLE);
			tv_AR_Type.setText(R.string.AR_Standard);
			// AR_Type "1" shows one-time and hides the access row; INVISIBLE keeps its space. "2"
			// shows technician, and any other value, or null, shows standard.
			if(AccessRight_4byte.temp_AccessData.AR_Type != null)
			{
				if(AccessRight_4byte.temp_AccessData.AR_Type.equals("1"))
				{
					tv_AR_Type.setText(R.string.one_time);
					ll_Accessright.setVisibility(LinearLayout.INVISIBLE);
				}
				else if(AccessRight_4byte.temp_AccessData.AR_Type.equals("2"))
					tv_AR_Type.setText(R.string.AR_Technician);
				else
					tv_AR_Type.setText(R.string.AR_Standard);
			}
		}
		else
		{
			//AR object
			AccessRight AR_16Obj = new AccessRight(fa);
			
			// When nothing is stored, the standard access data is used as the starting point.
			if(AccessRight.temp_AccessData == null)
			{
				new AccessRight(fa);
				AccessRight.temp_AccessData =  AccessRight.Std_AccessData;
			}
			
			// Stored data longer than 16 bytes is treated as portion form and converted to plain.
			// Shorter data is taken as plain, and its portion form is stored back, so afterwards
			// the static holds portion form and AccessData holds plain.
			if(AccessRight.temp_AccessData.length > 16)
				AccessData = AR_16Obj.AR_PortionToAR(AccessRight.temp_AccessData, false);
			else
			{
				AccessData = AccessRight.temp_AccessData;
				AccessRight.temp_AccessData = AR_16Obj.AR_Portion(AccessData);
			}
			
			// The access mode is computed from the plain form, as in OnAccessClick.
			int AccessMode = OTA_Access_Activity.getAccessMode(AccessData);
			
			tv_access.setText(AccessMode);
		}
		
		String  LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
 		tv_LockNM.setText(LockNM);
 		
 		// Coming back from the listed access pages leaves the status untouched. From
 		// "Client_Access_IPA" only the status string changes; from any other page the matching IPA
 		// broadcast is sent.
 		if((!QuaretorMain_1.StatusPage.equals("Client_AccessC")) && 
				(!QuaretorMain_1.StatusPage.equals("Client_AccessP")) &&
				(!QuaretorMain_1.StatusPage.contains("SelectClientType")) &&
				(!QuaretorMain_1.StatusPage.contains("ActiveAR")) &&
				(!QuaretorMain_1.StatusPage.contains("Day_LockOut")))
		{
			if(QuaretorMain_1.StatusPage.equals("Client_Access_IPA"))
			{
				if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA")))
					QuaretorMain_1.StatusPage = "Client_IPA_Card";
				else if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA_Pass")))
					QuaretorMain_1.StatusPage = "Client_IPA_Password";
			}
			else
			{
				if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA")))
					QuaretorMain_1.UpdateBroadcast("IPA_Card", fa);
				else if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA_Pass")))
					QuaretorMain_1.UpdateBroadcast("IPA_Password", fa);
			}
		}
		
		return ll;
	}

	/**
	 * Pairs with the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		/*** Unregister Receiver ***/
		fa.unregisterReceiver(IPA_receive);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//收到 IPA 廣播後讓 Sync 可點擊
		IntentFilter filter = new IntentFilter();
        // When this action arrives, IPA_Reciver disables the command button and enables sync.
        filter.addAction("com.android.IPA_1st");
		IPA_receive = new IPA_Reciver();
        fa.registerReceiver(IPA_receive, filter);
        
        // Checked on every resume, so the enable prompt reappears while Bluetooth stays off.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		EnableBlueTooth();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clears both shared access-right statics, so the next screen starts from the defaults.
	 */
	@Override
	public void onDestroy()
	{
		AccessRight_4byte.temp_AccessData = null;
		AccessRight.temp_AccessData = null;
		super.onDestroy();
	}
	
	/**
	 * Needs IsCodeLock and IPA_Mode to be set first. tv_AR_Type is looked up only for code locks,
	 * the only case in which onCreateView writes to it.
	 */
	private void Initial_set()
	{
		SendBtn = (Button)ll.findViewById(R.id.SendBtn);
		SendBtn.setOnClickListener(onSend);
		
		tv_Code_digit = (TextView)ll.findViewById(R.id.tv_Code_digit);
		edt_initPassCode = (EditText)ll.findViewById(R.id.edt_initPassCode);
		edt_finalPassCode = (EditText)ll.findViewById(R.id.edt_finalPassCode);
		etd_userNM = (EditText)ll.findViewById(R.id.etd_userNM);
		tv_LockNM = (TextView)ll.findViewById(R.id.tv_LockNM);
		tv_access = (TextView)ll.findViewById(R.id.tv_access);
		ll_Accessright = (LinearLayout)ll.findViewById(R.id.ll_Accessright);
		ll_AR_Type = (LinearLayout)ll.findViewById(R.id.ll_AR_Type);
		
		if(!IsCodeLock)
		{	
			ll_Accessright.setOnClickListener(OnAccessClick);
			ll_AR_Type.setVisibility(LinearLayout.GONE);
		}
		else
		{
			ll_Accessright.setOnClickListener(OnAccess_4byte_Click);
			ll_AR_Type.setOnClickListener(OnAR_Type);

			tv_AR_Type = (TextView)ll.findViewById(R.id.tv_AR_Type);
		}
		
		ll_type_password = (LinearLayout)ll.findViewById(R.id.ll_type_password);
		ll_type_card = (LinearLayout)ll.findViewById(R.id.ll_type_card);
		ipa_command = (MyButton)ll.findViewById(R.id.ipa_command);
		ipa_sync = (MyButton)ll.findViewById(R.id.ipa_sync);
		
		
		// Password mode shows the digit range as "min ~ max" and attaches the same watcher to both
		// code fields.
		if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA_Pass")))
		{	
			ll_type_password.setVisibility(LinearLayout.VISIBLE);
			ll_type_card.setVisibility(LinearLayout.GONE);
			
			String CodeScope_Str = MyApp.getParam.code_min_digit.get(Index) + " ~ " + 
								   MyApp.getParam.code_max_digit.get(Index);
			tv_Code_digit.setText(String.format(fa.getString(R.string.IPA_EdtCode), CodeScope_Str));
			/***Check Number of digit****/
			edt_initPassCode.addTextChangedListener(watcher);
			edt_finalPassCode.addTextChangedListener(watcher);
		}
		else if((IPA_Mode != null) && (IPA_Mode.equals("Command_IPA")))
		{	
			ll_type_password.setVisibility(LinearLayout.GONE);
			ll_type_card.setVisibility(LinearLayout.VISIBLE);
			ipa_command.setOnClickListener(onIPACommand_Click);
			ipa_sync.setOnClickListener(onIPA_Sync_Click);
			//設定 Sync onlys 不能點擊
			ipa_sync.setClickable(false);
			ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(100)) ;
			ipa_sync.setAlpha(100);
		}
	}
	
	/**
	 * Returns true only when the adapter is enabled. Otherwise it shows a dialog whose button
	 * sends ACTION_REQUEST_ENABLE with request code 1, and returns false so the caller stops.
	 * Every caller sets mBluetoothAdapter first.
	 */
	private boolean EnableBlueTooth() {
		boolean ret;
		ret = false;
		PackageManager pm = MyApp.mContext.getPackageManager();
		
		//檢測裝置是否支援藍芽
		pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		//檢測裝置是否開啟藍芽
		if(!mBluetoothAdapter.isEnabled() ){//如果沒有開啟藍芽
			CustomDialog dlg = null;
			if (dlg != null && dlg.isShowing()){
				dlg.dismiss();
			}	
			//詢問是否要開啟藍芽
			CustomDialog dlg1 = new CustomDialog(fa);
			dlg1.show();
			dlg1.setMessageText(R.string.Tran_UI_EnableBT_cont1);
			dlg1.setTitleText(R.string.Tran_UI_EnableBT_title);
			dlg1.setProgressBar(false);
			dlg1.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
				public void onClick(boolean arg0) {	
					Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        startActivityForResult(mIntentOpenBT, 1);
				}
			}, false, 0);
		}
		else{
			ret = true;
		}
		return ret;
		
	}
	
	/**
	 * Flips the card buttons: the command button is dimmed and disabled, and sync is made fully
	 * opaque and clickable.
	 */
	private class IPA_Reciver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			ipa_command.setTextColor(ipa_command.getTextColors().withAlpha(100));
			ipa_command.setAlpha(100);
			ipa_command.setClickable(false);
	
			ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(255)) ;
			ipa_sync.setAlpha(255);
			ipa_sync.setClickable(true);
        }
    }
}
