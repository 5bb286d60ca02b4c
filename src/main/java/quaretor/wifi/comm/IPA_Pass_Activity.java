/*
 * A fragment screen for adding a user to the lock named by a DID string. It runs in one of two
 * modes taken from its arguments. In password mode, two matching digit codes are checked and sent
 * over the Wifi request path. In card mode, a BLE scan starts, and a sync is allowed once a
 * broadcast reports back. Digit and length limits come from the MyApp.getParam lists at Index.
 * State reaches the rest of the app through static fields in GlobalVar, AccessRight and
 * QuaretorMain_1.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class IPA_Pass_Activity extends Fragment{

	/**
	 * The host activity, captured in onCreateView. Dialogs, string lookups and receiver
	 * registration go through it, so the other methods assume onCreateView has already run.
	 */
	private FragmentActivity fa;
	private TextView tv_Code_digit,edt_initPassCode,edt_finalPassCode,etd_userNM,tv_LockNM,tv_access;
	private Button SendBtn;
	private LinearLayout ll,ll_Accessright,ll_type_password,ll_type_card;
	private String get_DID_Str = "";
	/**
	 * Position of the DID's first four characters in MyApp.getParam.ModelID. It picks this model's
	 * entries from code_min_length, code_max_length, code_min_digit and code_max_digit.
	 */
	private int Index=0;
	/**
	 * Access-right bytes taken in onCreateView. They are saved with a new password, or left in
	 * AccessRight.temp_AccessData by the card command.
	 */
	private byte[] AccessData;
	private BluetoothAdapter mBluetoothAdapter = null; 
	private MyButton ipa_command, ipa_sync;
	private BroadcastReceiver IPA_receive;
	/**
	 * Static, so the mode read by the latest onCreateView is shared by every instance of this
	 * fragment.
	 */
	private static String IPA_Mode="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.a_password_client, container, false);
		Intent intent = fa.getIntent();
		// The DID and mode are read from the fragment arguments. The mode key, trailing space
		// included, is the same key OnAccessClick writes when it opens the access-right editor.
		Bundle args = getArguments();
		if(intent!=null){
			get_DID_Str = args.getString("DID");
			IPA_Mode = args.getString("Command_OTA_IPA ");
			Index = MyApp.getParam.ModelID.indexOf(get_DID_Str.substring(0, 4));
		}   
		// temp_AccessData is a one-shot handoff. When it is empty, the standard data from a new
		// AccessRight is used instead. It is cleared after copying so a later screen does not
		// reuse these rights.
		if(AccessRight.temp_AccessData==null) {
			new AccessRight(fa);
			AccessRight.temp_AccessData = AccessRight.Std_AccessData;
		}
		AccessData = AccessRight.temp_AccessData;
		AccessRight.temp_AccessData = null;
		int AccessMode = OTA_Access_Activity.getAccessMode(AccessData);
		// Must run after ll is inflated and IPA_Mode is set, because it looks up views in ll and
		// picks a panel from the mode.
		Initial_set();

		String LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
		tv_LockNM.setText(LockNM);
		tv_access.setText(AccessMode);

		// On the access-right pages nothing changes. Coming from Client_Access_IPA, the status
		// page switches to the card or password variant. From anywhere else, the matching IPA_Card
		// or IPA_Password broadcast is sent instead.
		if(QuaretorMain_1.StatusPage.equals("Client_AccessC")||QuaretorMain_1.StatusPage.equals("Client_AccessP")) {
		}else if(QuaretorMain_1.StatusPage.equals("Client_Access_IPA")){
			if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA")){
				QuaretorMain_1.StatusPage = "Client_IPA_Card";
			}else if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA_Pass")){
				QuaretorMain_1.StatusPage = "Client_IPA_Password";
			}
		}else {
			if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA")){
				QuaretorMain_1.UpdateBroadcast("IPA_Card",fa);
			}else if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA_Pass")){
				QuaretorMain_1.UpdateBroadcast("IPA_Password",fa);
			}
		}

		return ll;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with onResume, which creates a fresh receiver each time, so only one is registered
		// at once.
		fa.unregisterReceiver(IPA_receive);
	}

	@Override
	public void onResume() {
		super.onResume();

		// IPA_Reciver treats this action as the signal that the card command step has finished.
		IntentFilter filter = new IntentFilter("com.android.IPA_1st");
		IPA_receive = new IPA_Reciver();
		fa.registerReceiver(IPA_receive, filter);

		// EnableBlueTooth reads mBluetoothAdapter, so it is refreshed first. Its result is ignored
		// here; the call only prompts when Bluetooth is off.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		EnableBlueTooth();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	OnClickListener onSend = new OnClickListener(){
		public void onClick(View v) {
			// The checks stop at the first failure: an empty user name, then either code shorter
			// than the model minimum, then the two codes differing. Only a matching pair reaches
			// the save path.
			String init_Str = edt_initPassCode.getText().toString();
			String final_Str = edt_finalPassCode.getText().toString();
			String userNM_Str = etd_userNM.getText().toString();

			if(userNM_Str.equals("")){
                MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title), fa.getString(R.string.Msg_FieldWrong_Code_cont), fa.getString(R.string.close), false, fa);

			}else if(init_Str.length()< MyApp.getParam.code_min_length.get(Index)|| final_Str.length()< MyApp.getParam.code_min_length.get(Index)) {
				String Length_Str = String.valueOf(MyApp.getParam.code_min_length.get(Index)) + " - " + String.valueOf(MyApp.getParam.code_max_length.get(Index));
				MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeLength_title), String.format(getString(R.string.IPA_CodeLength_cont), Length_Str), fa.getString(R.string.close), false, fa);

			}else if(init_Str.equals(final_Str)){
				// The password holds the confirmed code as digit bytes, the current access bytes
				// and the user name. It goes out through comm_request.Wifi_Comm before
				// PendingRequestService starts.
				password_class newPassword = new password_class();
				newPassword.PWD = TransferCode(final_Str);
				newPassword.Access_Data = AccessData;
				newPassword.UserNM = userNM_Str;

				comm_request.Wifi_Comm(get_DID_Str, newPassword.FID_Str, "AddPassWord", 0,0, newPassword, fa);

				PendingRequestService.start(fa);

				
				// The same password object is left in a_Password_BLE_way.temp_Password.
				a_Password_BLE_way.temp_Password = newPassword;

			String FID_Str = newPassword.FID_Str;

			// The hex strings become byte arrays because appendClientList takes the FID and DID as
			// bytes.
			byte[] FID = String_Byte.HextoByteArray(FID_Str);
			byte[] DID = String_Byte.HextoByteArray(get_DID_Str);
			int current_Lock_Seq = Infos.singleton(fa).getAddCommSN(get_DID_Str,1);
			String LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
			String AR_Type = newPassword.AR_Type;

				// The serial stored with the new client entry and with its access rights is three
				// 0xFF bytes.
				byte[] SN = {(byte)0xFF,(byte)0xFF,(byte)0xFF};
				Infos.singleton().appendClientList(DID, LockNM, SN, userNM_Str, "N", "", System.currentTimeMillis(), "", "", "", "", "P", FID, FID_Str, "P", null, null, null, 0L, (long)0.0, "", "", "", "C", current_Lock_Seq, "1", "1", AR_Type, "tbClientList");

				AccessRight.ByteToDBAccess(AccessData,null,get_DID_Str,FID_Str,SN,"");

                MyHandler.ShowMsg(fa.getString(R.string.CodeSuccess_title), fa.getString(R.string.CodeSuccess_cont), fa.getString(R.string.close), false, fa);
				// Sent after the client list entry and access rights have been written.
				QuaretorMain_1.UpdateBroadcast("Refresh",fa);
				QuaretorMain_1.NowPage = "Client_IPA";

				}else {
                MyHandler.ShowMsg(fa.getString(R.string.IPA_NoMatchCode_title), fa.getString(R.string.IPA_NoMatchCode_cont), fa.getString(R.string.close), false, fa);
			}
		}

	};

	OnClickListener OnAccessClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Converts the raw bytes into the AccessData model and opens AccessRightActivity. It
			// passes that model, the derived access mode and the current IPA mode.
			AccessData data = AccessRight.ToAccessData(AccessData);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("ACCESS_DATA", data);
			bundle.putInt("access_mode", OTA_Access_Activity.getAccessMode(AccessData));
			bundle.putString("Command_OTA_IPA ",IPA_Mode);

			AccessRightActivity AccessRightActivityFragment = new AccessRightActivity();
			Fragment_Initial.Initial_FragParam(fa, AccessRightActivityFragment, bundle,true,"AccessRightActivityFragment");

		}
	};

	/**
	 * Attached when GlobalVar.DeviceProtocol is 7 or more, so tapping the access-right row then
	 * does nothing.
	 */
	OnClickListener OnAccess_4byte_Click = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	OnClickListener onIPACommand_Click = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Fetched again because EnableBlueTooth reads it. While Bluetooth is off, only the
			// prompt dialog appears.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 	
			if(EnableBlueTooth()){
				// Sets the BLE globals for an IPA command on this DID. The access bytes are left
				// in AccessRight.temp_AccessData for the scan side.
				new ClearGlobal_Var();
				GlobalVar.ManualLock=true;
				GlobalVar.ble_Comm = "Command_IPA";
				GlobalVar.OpenLock_DID=get_DID_Str;
				AccessRight.temp_AccessData = AccessData;

				// API level 21 and later get AutoScan_21, older levels get AutoScan, and both are
				// built with true.
				if (Build.VERSION.SDK_INT >= 21){
					new AutoScan_21(true);
				}else{
					new AutoScan(true);
				}
				// A MyHandler for this DID is created and stored in QuaretorMain_1.mMsg before the
				// cancellable search message is shown.
				new MyHandler(fa,null,"",get_DID_Str);
				QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.IPA_SetLock), fa.getString(R.string.IPA_SearchLock), fa.getString(R.string.cancel), true, fa);
			}
		}
	};//onIPACommand_Click

	OnClickListener onIPA_Sync_Click = new OnClickListener(){
		@Override
		public void onClick(View v) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 	
			if(EnableBlueTooth()){
				// Same flow as the command button, but with ble_Comm "Sync_Only" and no access
				// bytes. It is reachable only after IPA_Reciver enables this button.
				QuaretorMain_1.NowPage = "Client_IPA";

				new ClearGlobal_Var();
				GlobalVar.ManualLock=true;
				GlobalVar.ble_Comm = "Sync_Only";
				GlobalVar.OpenLock_DID = get_DID_Str;

				new MyHandler(fa,null,"",get_DID_Str);
				QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), fa.getString(R.string.SyncOnly_cont), fa.getString(R.string.cancel), true, fa);
			}

		}
	};//onIPA_Sync_Click

	private void Initial_set(){
		SendBtn =(Button)ll.findViewById(R.id.SendBtn);
		SendBtn.setOnClickListener(onSend);

		tv_Code_digit = (TextView) ll.findViewById(R.id.tv_Code_digit);
		edt_initPassCode = (EditText)ll.findViewById(R.id.edt_initPassCode);
		edt_finalPassCode = (EditText)ll.findViewById(R.id.edt_finalPassCode);
		etd_userNM = (EditText)ll.findViewById(R.id.etd_userNM);
		tv_LockNM = (TextView)ll.findViewById(R.id.tv_LockNM);
		tv_access =(TextView)ll.findViewById(R.id.tv_access);
		ll_Accessright = (LinearLayout)ll.findViewById(R.id.ll_Accessright);
		// The AR type row is always hidden on this screen.
		ll.findViewById(R.id.ll_AR_Type).setVisibility(View.GONE);

		// Below protocol 7 the row opens the access-right editor; from 7 up it gets the empty
		// listener.
		if(GlobalVar.DeviceProtocol < 7) {
			ll_Accessright.setOnClickListener(OnAccessClick);
		}else
			ll_Accessright.setOnClickListener(OnAccess_4byte_Click);

		ll_type_password = (LinearLayout)ll.findViewById(R.id.ll_type_password);
		ll_type_card = (LinearLayout)ll.findViewById(R.id.ll_type_card);
		ipa_command = (MyButton)ll.findViewById(R.id.ipa_command);
		ipa_sync = (MyButton)ll.findViewById(R.id.ipa_sync);

		// Shows the allowed digit range, for example "0 ~ 9" when the limits are 0 and 9. One
		// shared watcher guards both code fields.
		if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA_Pass")){
			ll_type_password.setVisibility(View.VISIBLE);
			ll_type_card.setVisibility(View.GONE);
			String CodeScope_Str = String.valueOf(MyApp.getParam.code_min_digit.get(Index))+" ~ "+String.valueOf(MyApp.getParam.code_max_digit.get(Index));
			tv_Code_digit.setText(String.format(fa.getString(R.string.IPA_EdtCode),CodeScope_Str));

			edt_initPassCode.addTextChangedListener(watcher);
			edt_finalPassCode.addTextChangedListener(watcher);

		}else if(IPA_Mode !=null && IPA_Mode.equals("Command_IPA")){
			ll_type_password.setVisibility(View.GONE);
			ll_type_card.setVisibility(View.VISIBLE);

			ipa_command.setOnClickListener(onIPACommand_Click);
			ipa_sync.setOnClickListener(onIPA_Sync_Click);

			// Sync starts dimmed and unclickable. IPA_Reciver later enables it and disables the
			// command button.
			ipa_sync.setClickable(false);
			ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(100));
			ipa_sync.setAlpha(100);
		}

	}

	// Converts each decimal digit character of the code into its numeric byte value
	private byte[] TransferCode(String inputCode){
        byte[] finalCode = new byte[inputCode.length()];

        // Each character becomes a byte equal to its digit, so "4071" gives {4,0,7,1}. A non-digit
        // makes Integer.valueOf throw NumberFormatException.
        for(int i=0;i<inputCode.length();i++){
            String nowCode = inputCode.substring(i,i+1);
            int now_int = Integer.valueOf(nowCode);
            switch (now_int){
                case 0:
                    finalCode[i] = 0x00;
                    break;
                case 1:
                    finalCode[i] = 0x01;
                    break;
                case 2:
                    finalCode[i] = 0x02;
                    break;
                case 3:
                    finalCode[i] = 0x03;
                    break;
                case 4:
                    finalCode[i] = 0x04;
                    break;
                case 5:
                    finalCode[i] = 0x05;
                    break;
                case 6:
                    finalCode[i] = 0x06;
                    break;
                case 7:
                    finalCode[i] = 0x07;
                    break;
                case 8:
                    finalCode[i] = 0x08;
                    break;
                case 9:
                    finalCode[i] = 0x09;
                    break;
            }
        }
        return finalCode;
    }

	TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Only the last character is checked, so digits are checked as they are appended. For
			// example, with allowed digits 1 to 6, typing 7 deletes it and shows "1 - 6". A
			// non-digit makes Integer.parseInt throw.
			if(s.length()>0)
			{
				String getNO = s.subSequence(s.length()-1,s.length()).toString();
				if(Integer.parseInt(getNO)> MyApp.getParam.code_max_digit.get(Index)|| Integer.parseInt(getNO)< MyApp.getParam.code_min_digit.get(Index))
				{
					s.delete(s.length()-1,s.length());

					String CodeScope_Str = String.valueOf(MyApp.getParam.code_min_digit.get(Index))+" - "+String.valueOf(MyApp.getParam.code_max_digit.get(Index));
                    MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeScope_title), String.format(getString(R.string.IPA_CodeScope_cont),CodeScope_Str), fa.getString(R.string.close), false, fa);
				}
				// Drops the last character when the byte length passes the model's maximum code
				// length; for digit text, bytes equal characters. Editing the Editable here makes
				// the watcher run again on the shorter text.
				if(s.toString().getBytes().length > MyApp.getParam.code_max_length.get(Index))
					s.delete(s.length()-1,s.length()); 
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};//TextWatcher

	private boolean EnableBlueTooth()
	{
		MyApp.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// Returns true at once when Bluetooth is on. Otherwise it shows a dialog whose close
		// button sends ACTION_REQUEST_ENABLE with request code 1, and returns false so callers
		// skip their BLE work.
		if(mBluetoothAdapter.isEnabled()){
		}else
		{
			CustomDialog dlg=null;
			if(dlg!=null && dlg.isShowing())
			{
				dlg.dismiss();
			}
			dlg =  new CustomDialog(fa);
			dlg.show();
			dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
			dlg.setTitleText(R.string.Tran_UI_EnableBT_title);
			dlg.setProgressBar(false);
			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
				@Override
				public void onClick(boolean NoParam) {
					Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(mIntentOpenBT, 1);
				}
			}, false, 0);
			return false;
		}
		return true;
	}

	/**
	 * Dims and disables the command button and enables sync at full opacity, so sync can only
	 * follow the command step's broadcast.
	 */
	private class IPA_Reciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			ipa_command.setTextColor(ipa_command.getTextColors().withAlpha(100));
			ipa_command.setAlpha(100);
			ipa_command.setClickable(false);

			ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(255));
			ipa_sync.setAlpha(255);
			ipa_sync.setClickable(true);

		}

	}

}
