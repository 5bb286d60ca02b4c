/*
 * Serves as the NFC entry screen. onCreate sets up the database and helper objects, stores a
 * scrambled device identifier, and checks login and Bluetooth LE support before passing its launch
 * intent to onNewIntent. onNewIntent reads the first NDEF record of a scanned tag. Depending on
 * the shared state strings in MyApp and GlobalVar, it runs pairing, a device flow through
 * API_Device_Oriented or a socket setup, or it forwards to another activity. Background flows
 * report back through Message codes on MyHandler_top, and these end in ShowInfo building a
 * CustomDialog from the device's tbDeviceList row. While resumed, foreground dispatch sends tag
 * intents to this instance, and Android Beam pushes a MIME record with the Bluetooth address and a
 * fresh UUID.
 */
package ralroRio.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import quaretor.server.xml.parameter_HardCode;

import norviRix.ClientSocket;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.FW_UpdateActivity;
import com.melrato.ble.lime.MainActivity;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.SystemInfos;

import general.ssl.nfc.Scramble_Fun;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_DB_Check_Write;
import nfc.api.API_Device_Oriented;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_PRCProcess;
import nfc.api.API_Pairing;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.Sync_Response;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Activity that receives tag intents and also supplies the outgoing Beam message through the two
 * NfcAdapter callback interfaces; almost all coordination with other screens goes through static
 * MyApp and GlobalVar fields.
 */
@SuppressLint("NewApi")
public class AppSetupActivity extends Activity implements
NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
	
	/**
	 * Bluetooth address read near the end of onCreate; it stays null if onCreate returns earlier,
	 * and onResume installs the foreground push record only when it is set.
	 */
	public static String MAC_addr;
	public static String Wifi_mac;
	/**
	 * Static so the same SINGLE_TOP intent is reused by every onResume call to
	 * enableForegroundDispatch.
	 */
	public static PendingIntent mPendingIntent;
	public static NfcAdapter mAdapter;
	/**
	 * Shared writable connection; mOwnDb points to the same object, so closing either one in
	 * onDestroy closes both, and ShowAlertDialogAnd3Button reopens it when it finds it closed.
	 */
	private static SQLiteDatabase W_db;
	public static PopupWindow pop;
	private NdefMessage Push_msg;
	private CustomDialog dlg;
	private API_DBHelper helper;
	private SQLiteDatabase mOwnDb;
	private Infos mInfos;
	/**
	 * Main-thread handler for the delayed close, pairing and sync runnables; removeCallbacks on it
	 * keeps at most one pending countdown.
	 */
	private Handler mHandlerTime=new Handler();
	/**
	 * Receives result codes 1 to 8 from the device flows, the socket and the startup checks; see
	 * MyHandler_top.
	 */
	private Handler mMsg=new MyHandler_top();
	/**
	 * Set only on the socket path so the end of onNewIntent keeps the activity open while the
	 * connection runs.
	 */
	private boolean GoBT=false;
	private String TAG="ViewTag";
	public static String PassFirst="First";
	int  ActivityID=0;
	public static int IsFirst=1;
	/**
	 * Device ID of the last handled device; it starts as 16 zero bytes and is replaced by MainFlow
	 * results or by handler code 2.
	 */
	private byte[] DID_byte=new byte[16];
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		// Timestamp logs bracket each startup constructor so their cost can be read from the log.
		LogShow.Log_Show("SysTime", "First"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		new TransferDB(this);	
		LogShow.Log_Show("SysTime", "TransferDB:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		new API_PRCProcess(this);
		LogShow.Log_Show("SysTime", "API_PRCProcess:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		new Sync_Response(this);
		LogShow.Log_Show("SysTime", "Sync_Response:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		try {		
			// Reading the SIM serial may throw without phone permission; the error is swallowed,
			// and the value is overwritten below by the scrambled ANDROID_ID anyway.
			TelephonyManager telephoneMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			GlobalVar.simNum = telephoneMgr.getSimSerialNumber();
		} catch (Exception e) {
		}
		boolean isLock;
		try {
			isLock = false;			

				// A locked screen is recorded here so the launch intent is not processed later;
				// the activity just clears the state and finishes.
				isLock = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

			mAdapter = NfcAdapter.getDefaultAdapter(this);	
		    // ANDROID_ID replaces the SIM serial as the device identifier and is passed through
		    // Scramble_SIM before it is stored globally.
		    String android_id =Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			String temp_mac =android_id;
			GlobalVar.simNum=temp_mac;
			GlobalVar.simNum= Scramble_Fun.Scramble_SIM(GlobalVar.simNum);
			helper = new API_DBHelper(this);
			W_db = helper.getWritableDatabase();			
			mOwnDb = W_db;
			API_DBHelper.tableCreate(this);
			parameter_HardCode.WriteHardCode();
			//--DB check
			SQL_Print getSQL=new SQL_Print(this);
			// Runs a full select on tbGatewayList through SQL_Print as a startup database check.
			getSQL.GeneralSQL("","","","SELECT * FROM tbGatewayList");
			
			// Any login value other than "1" hands control to QuaretorMain_1 in the ChangeUserNM
			// state. The later check on that state then skips intent handling.
			if(Infos.singleton(this).getLogin().equals("1"))
			{
			}
			else
			{
				MyApp.NowState="ChangeUserNM";
				Intent New_intent= new Intent();
				New_intent.setClass(this, QuaretorMain_1.class);
				this.startActivity(New_intent);
				// finish() does not end onCreate; execution continues, and the ChangeUserNM check
				// further down returns before any intent is handled.
				this.finish();
				MyApp.ClosePage="";
			}
			
			try{
				// Initial table data is written with a null first argument; a failure is only
				// logged and startup goes on.
				API_DB_Check_Write.DBInitialWrite(null,this);
			}catch (Exception e) {				
				e.printStackTrace();
			}

			// Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
			mPendingIntent = PendingIntent.getActivity(
			  this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			
			boolean hasBLE= getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			// BLE needs both the system feature and API 18 or later. Code 7 (old Android) takes
			// priority over code 8 (no BLE), and returning here skips intent handling, so only the
			// error dialog appears.
			if(!hasBLE || Build.VERSION.SDK_INT < 18   ){

				MyApp.SupportBLE=false;
				mMsg=new MyHandler_top();
				Message m=new Message();
				if(Build.VERSION.SDK_INT < 18){
					m.what = 7;
					GlobalVar.ErrorStatus="UnsupportVersion";	
				}else
				{
					if(!hasBLE)
					{
						m.what = 8;
						GlobalVar.ErrorStatus="UnsupportBLE";
					}
				}
				
				
				mMsg.sendMessage(m);
				return;
			}
			
			MAC_addr = SystemInfos.getBluetoothMacAddress();
			// Skips intent handling after a user-name change redirect or a background restart;
			// State_ReStart is cleared so the next creation handles its intent normally.
			if (MyApp.NowState.equals("ChangeUserNM")||MyApp.State_ReStart.equals("back_ground")) {
				MyApp.State_ReStart="";
				return;
			}		
		} catch (Exception e) {
			// Any setup failure closes the shared database and leaves the launch intent
			// unprocessed.
			if (W_db != null) {
				W_db.close();
			}
			return;
		}
		
		try {
			
			LogShow.Log_Show("SysTime", "Before get Intent:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			// The launch intent is handled like a newly delivered one only when sync is not
			// blocked and the state is not closeMain.
			if(!GlobalVar.BlockSync&&!MyApp.NowState.equals("closeMain"))
			{				
				if(!isLock)
				{
					onNewIntent(getIntent());
				}
				else
				{
					MyApp.NowState="";
					finish();
				}
					
			}	
			
		} catch (Exception e) {			
		}
		
	}	
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			if (mAdapter != null){
				// Foreground dispatch must be turned off before the activity leaves the
				// foreground; errors here are ignored.
				mAdapter.disableForegroundDispatch(this);
			}
		} catch (Exception e) {	
		}
	}
	
	//For State NFC turn off, need set on it.
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		try {
			mAdapter = NfcAdapter.getDefaultAdapter(this);	
			// if it's null, you need continue report error message
			if (mAdapter != null) {
				// Registers this activity as the Beam message source and completion listener each
				// time it resumes.
				mAdapter.setNdefPushMessageCallback(this, this);
				mAdapter.setOnNdefPushCompleteCallback(this, this);
				if(MAC_addr!=null)
				{
					NdefMessage message = new NdefMessage(
					new NdefRecord[] { newTextRecord(MAC_addr) });
					// Text record with the Bluetooth address, built by newTextRecord, pushed while
					// this activity is in front.
					mAdapter.enableForegroundNdefPush(this, message); //在前端運作的廣播資訊
				}
			
				IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
				try {
					// The wildcard type makes the NDEF filter match any MIME type, so every NDEF
					// tag reaches onNewIntent while resumed.
					ndef.addDataType("*/*"); //嘗試加入 mime type
					} catch (Exception e) {
					throw new RuntimeException("fail", e);
					}
				
				IntentFilter[] filters = new IntentFilter[] {ndef,};
				// The tech list adds tech-discovered intents only for NfcF tags.
				String[][] techLists = new String[][] { new String[] { NfcF.class.getName() } };
				mAdapter.enableForegroundDispatch(this, mPendingIntent, filters, techLists);
			}
		} catch (Exception e) {
			
			// A SecurityException from the adapter calls is recorded as NoNFC; other failures
			// leave no trace.
			if(e.toString().contains("Security"))
			{
				GlobalVar.ErrorStatus="NoNFC";	
			}
			
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Dismisses an open dialog so it is not left attached to the destroyed window.
		if (dlg != null) {
			if (dlg.isShowing()) {
				dlg.dismiss();
				dlg=null;
			}
		}

		if (mOwnDb != null) {
			mOwnDb.close();
		}

		super.onDestroy();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Any touch-down on the activity window closes the screen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	@SuppressLint("NewApi")
	public void UserOnclick(View uriView) throws Exception {	
	}	
	
	public void PassWordOnClick(View cv) {
	}	

	public void NFC_ExitOnClick(View cv)   {
		  // Ends the whole app process, not only this activity.
		  android.os.Process.killProcess(android.os.Process.myPid());
		  System.exit(0);
	}		
	
	
	@Override
	@SuppressLint("NewApi")
	public void onNewIntent(Intent intent) {

		// While BlockSync is set, every incoming intent is dropped and the activity closes.
		if(!GlobalVar.BlockSync)
		{		
			try {
				mHandlerTime.postDelayed(timerRun_Sync_Block, 2000);
				super.onNewIntent(intent);			
				String action = intent.getAction();			
				
				if (!(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
						|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
						|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))) {
				

					// Non-NFC intents are routed by state: NO_TID records the error, PRC_Push
					// moves to P2P_Activity, and PRC_ShowMsg stays here. Any other state goes to
					// QuaretorMain_1 in input mode 3.
					if(MyApp.NowState.equals("PRC_Push")||MyApp.NowState.equals("NO_TID")||MyApp.NowState.equals("PRC_ShowMsg"))
					{
						if(MyApp.NowState.equals("NO_TID"))
						{
							GlobalVar.ErrorStatus="NO_TID";
							GlobalVar.MimeType="melrato/odin";
						}
						else if(!(MyApp.NowState.equals("PRC_ShowMsg")))
						{
							Intent New_intent= new Intent();
							New_intent.setClass(this, P2P_Activity.class);
							this.startActivity(New_intent);
							this.finish();	
						}
						
					}
					else
					{
					
						Intent New_intent= new Intent();
						New_intent.setClass(this, QuaretorMain_1.class);
						New_intent.putExtra("input_mode",3);
						this.startActivity(New_intent);
						this.finish();	
					}
				} 
				else {			
					
					// Appends a line to the Input.txt log for each tag intent.
					file_stream.writeText_continue("Info", "Input.txt", ", New Intent\n", true);					
					// Tag and IsoDep handle go into GlobalVar for the pairing and device flows;
					// IsoDep.get returns null for tags without that technology.
					GlobalVar.tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					GlobalVar.myCard = IsoDep.get(GlobalVar.tag);
					GlobalVar.MsgID.clear();		
					String GetMAC_addr="";
					
					// Only the first message and its first record are used; the placeholder from
					// getNdefMessages yields an empty MIME type and payload.
					NdefMessage new_msg = getNdefMessages(intent)[0];
					GlobalVar.MimeType = new String(new_msg.getRecords()[0].getType());				
					// OffSet is how far the MIME type runs past 11 characters. For example,
					// "melrato/odin" (11 chars) gives 0 and "melrato/odin_PRC" (15 chars) gives 4.
					GlobalVar.OffSet=GlobalVar.MimeType.length()-11;					
					API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType,"",this);					
					// Never reassigned, so every MainFlow call here gets true.
					boolean IsPRC=true;
					
					try {
						// Trimmed UTF-8 payload; its shape alone selects the socket branch below.
						GetMAC_addr = new String(new_msg.getRecords()[0].getPayload(),"UTF-8").trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Pairing takes priority over all state branches. On success it stops pairing
					// and closes, unless ErrorStatus is NoPairing, which keeps the screen open for
					// another scan; an exception also closes.
					if (MyApp.StartPairing.equals("Start")||MyApp.StartPairing.equals("Motion")) {
						//Call Pairing Function	

						try {
							if(API_Pairing.PairingProcedure(MyApp.pairing_din.getText().toString(), MyApp.pairing_nm.getText().toString(), GlobalVar.myCard,this))
							{
								if(!GlobalVar.ErrorStatus.equals("NoPairing"))
								{
									MyApp.StartPairing="Stop";
									GlobalVar.ErrorStatus="";	
									this.finish();
								}
								
							}	
						} catch (Exception e) {	
							e.printStackTrace();
							this.finish();
						}	

					} 
					else
					{	 
						
						
						// Branch order decides the action: IPA admin, KeepUpdate, StartFW, socket
						// payload, then idle or PRC_Push. A socket-shaped payload is used only
						// when none of the earlier states apply.
						if(MyApp.NowState.equals("IPA_Admin_Start")||MyApp.NowPage.equals("IPAPair"))
						{							
							try{								
								MyApp.NowState="IPA_Admin_Start";		
								DID_byte=API_Device_Oriented.MainFlow("IPA",GlobalVar.myCard, mMsg, IsPRC, this ,W_db,helper);	
							}
							catch (IOException e) {	
								e.printStackTrace();
							}
						}
						else if(MyApp.NowState.equals("KeepUpdate"))
						{
							
							file_stream.writeText_continue("Info", "StartFW.txt","AppSetup_KeepUpdate:"+MyApp.NowState+"\n", true);	
							Intent i = new Intent(this, FW_UpdateActivity.class);
							this.startActivity(i);		
						}else if(MyApp.NowState.equals("StartFW"))
						{
							
							file_stream.writeText_continue("Info", "StartFW.txt","AppSetup_StartFW:"+MyApp.NowState+"\n", true);		
							DID_byte=API_Device_Oriented.MainFlow("StartFW",GlobalVar.myCard, mMsg, IsPRC, this ,W_db,helper);
						}
						else if(GetMAC_addr.length()==53&&GetMAC_addr.indexOf(":")==2&&GetMAC_addr.substring(14, 15).equals(":"))
						{								
							
							// Waits one second, then starts ClientSocket with a fresh handler that
							// will receive its result codes; the state is cleared so no state
							// branch runs on the next scan.
							Thread.sleep(1000);
							new  ClientSocket (this);
							mMsg=new MyHandler_top();	
							ClientSocket.InitialSetting(GetMAC_addr, mMsg);
							GoBT=true;
							MyApp.NowState="";	
						}
						else if(MyApp.NowState.equals("")||MyApp.NowState.equals("PRC_Push"))
						{

							try {
								LogShow.Log_Show("SysTime", "Before Unlock Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
								DID_byte=API_Device_Oriented.MainFlow("",GlobalVar.myCard, mMsg, IsPRC, this ,W_db,helper);	
								LogShow.Log_Show("SysTime", "After Unlock Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}catch (IOException e) {
								e.printStackTrace();
							}
							
							
						}
						
					} 

					// In Auto_Paring with pairing not stopped, the activity closes if MainActivity
					// is the current page, otherwise timer_Pairing relaunches MainActivity after
					// 50 ms.
					if (MyApp.NowState.equals("Auto_Paring")) {
						if(!MyApp.StartPairing.equals("Stop"))
						{
							
							if(MyApp.NowPage.equals("MainActivity"))
							{
								this.finish();	
								
							}
							else{
									mHandlerTime.postDelayed(timer_Pairing, 50);
								}
							
							
						}
					} else if(MyApp.StartPairing.equals("Error"))
					{
						
						this.finish();	
					}
					
		
					
				}	
				// The dialog path applies only to MIME types containing the predefined prefix.
				// Auto_Paring, stopped pairing, StartFW, KeepUpdate and IPA_OK return without a
				// dialog, and the state is cleared except for Auto_Paring and StartFW.
				if (GlobalVar.MimeType.indexOf(GlobalVar.MimeType_Predefine) > -1) {
					
					if (MyApp.NowState.equals("Auto_Paring")||MyApp.StartPairing.equals("Stop")||MyApp.NowState.equals("StartFW")||GlobalVar.ErrorStatus.equals("IPA_OK")||MyApp.NowState.equals("KeepUpdate")) {
						if(!MyApp.NowState.equals("Auto_Paring")&&!MyApp.NowState.equals("StartFW"))
						{
							MyApp.NowState = "";
						}
						return;
					}		
					else {
						
						try{							
							// The _PRC type, or a dialog already shown, only clears the state;
							// otherwise the result dialog appears and any earlier countdown is
							// replaced by a new five-second close.
							if(GlobalVar.MimeType.equals("melrato/odin_PRC")||MyApp.NowState.equals("IsShown"))
							{

								MyApp.NowState = "";
							}
							else
							{
								file_stream.writeText_continue("Info", "log.txt","1st Msg ,\n", true);	
								ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);																	
								mHandlerTime.removeCallbacks(timerRun_Count_Down);
								MyApp.ClosePage = "stop";
								mHandlerTime.postDelayed(timerRun_Count_Down, 5000);
								GlobalVar.ErrorStatus = "";
							}
						}
						catch(Exception e)
						{							
						}				
					}
				}
				else {
					// Other MIME types close the screen, unless the socket branch set GoBT.
					if (GoBT) {
					} else {
						finish();
					}
				}
	
			} catch (Exception e) {
				
				// Any failure while handling the intent closes the activity.
				finish();
			}
		}
		else
		{
			this.finish();	
		}
	}
	
	/**
	 * For tag or NDEF actions, returns the delivered messages, or a one-record placeholder
	 * (unknown TNF, empty type, id and payload) when none were attached. Any other action is
	 * logged, finishes the activity and returns null.
	 */
	NdefMessage[] getNdefMessages(Intent intent) {
		// 從 Extra 中讀取 NDEF 訊息 (使用 Foreground push with NDEF 時) Parse the intent
		NdefMessage[] msgs = null;
		// validate action
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// parse intent to get NdefMessages
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
				return msgs;
			} else {
				// create fake NdefMessage
				byte[] empty = new byte[0];
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty,empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		} else {
			LogShow.Log_Show(TAG, "Unknown intent.");
			finish();
		}
			
		return msgs;


	}

	/**
	 * Builds a text record payload: a status byte holding the language code length (bit 7 clear,
	 * meaning UTF-8), the ASCII language code, then the UTF-8 text. For example, "AB" with "en"
	 * gives the five bytes 2, 'e', 'n', 'A', 'B'.
	 */
	public static NdefRecord newTextRecord(String msg) {
		byte[] langBytes = Locale.ENGLISH.getLanguage().getBytes(Charset.forName("US-ASCII")); //USASCII
		byte[] textBytes = msg.getBytes(Charset.forName("UTF-8"));
		char status = (char) ( langBytes.length);
		//進行簡單的字串 Head 串接
		byte[] data = new byte[1 +  langBytes.length + textBytes.length];
		data[0]=(byte) status;
		System.arraycopy(langBytes, 0, data, 1 , langBytes.length);
		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
		NdefRecord.RTD_TEXT, new byte[0], data);
		return record;
	}

	/**
	 * Maps a state string to title and content resource IDs through NewShowUI, where 0 means no
	 * string. A dialog appears only when both strings are non-empty; with IPA_OK the dialog is
	 * skipped and the screen closes after 100 ms instead.
	 */
	public void ShowInfo(String NowMsg,boolean ShowProgress,byte [] DID_byte,boolean CallSubThread)
	{
		try {	
			int GetID[];
					
			GetID=NewShowUI.StateShowUI_New(NowMsg);
			String GetTitle="",GetCont1="";
			if (GetID[0]!=0) {
				GetTitle=getString(GetID[0]);
			}
			if (GetID[1]!=0) {
				GetCont1=getString(GetID[1]);
			}			
			String AllSubMsg="";
		
			if(!(GetTitle.equals("") || GetCont1.equals("")))
			{		
				if(!GlobalVar.ErrorStatus.equals("IPA_OK"))
				{
					ShowAlertDialogAnd3Button(GetTitle,GetCont1,AllSubMsg,NowMsg,ShowProgress,DID_byte,CallSubThread);
					GlobalVar.ModalID_Str="";
				}
				else
				{				
					mHandlerTime.removeCallbacks(timerRun_Count_Down);
					mHandlerTime.postDelayed(timerRun_Count_Down, 100);						

				}	
			}
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Builds and shows the result dialog; an empty Content shows nothing, and any open dialog is
	 * dismissed first so only one exists.
	 */
	private void ShowAlertDialogAnd3Button(String Title, String Content,String SubMsg,String NowMsg,boolean ShowProgress,byte[]DID_byte, boolean CallSubThread) {

		if (!Content.equals("")) {
			if (dlg != null) {
				if (dlg.isShowing()) {
					dlg.dismiss();
					dlg=null;
				}
			}

			dlg = new CustomDialog(this);	

			// With CallSubThread the pending close is cancelled, the dialog's thread is started,
			// and the dialog is shown after a 500 ms pause.
			if(CallSubThread)
			{
				
				mHandlerTime.removeCallbacks(timerRun_Count_Down);
				dlg.CallThread();
				try {
						Thread.sleep(500);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
				dlg.show();			
			}
			else
			{
				dlg.show();		
			}	

			dlg.setProgressBar(ShowProgress);	
			
			String DID_Str;
			if(DID_byte!=null)
			{				
				DID_Str = String_Byte.bytArrayToHex(DID_byte);				
			}
			else
			{
				// A null DID is replaced by a fixed hex string that the next check treats as no
				// device, so no lock icon is set.
				DID_Str="00000000000000000000000000000000";
			}				
		
			if(!(NowMsg.equals("ComError")||NowMsg.equals("")||DID_Str.equals("00000000000000000000000000000000")))
			{
				// Icon name from the first four hex characters of the DID; for example, bytes
				// 0x12, 0x34 give icon_admin_lock_1234, and getIdentifier returns 0 when no such
				// drawable exists.
				String image_str = "icon_admin_lock_"+DID_Str.substring(0, 4);
				int resID = this.getResources().getIdentifier(image_str, "drawable",
						"com.melrato.keybutler");
				dlg.setICon(resID);
			}			
			
			String LockNickNM = "";			
			
			
			// onDestroy may have closed the shared connection, so it is reopened here and both
			// fields are updated.
			if(!W_db.isOpen())
			{
				W_db = helper.getWritableDatabase();
				mOwnDb = W_db;
			}
			Cursor cursor = W_db
					.rawQuery(
							"select LowBattery, Lock_NickNM, DeviceNM from tbDeviceList where DID_Str=?",
							new String[] { DID_Str });
			cursor.moveToFirst();

			// The low-battery text and the nickname are applied only for rows found under a MIME
			// type other than "melrato/odin_PRC". That type always takes DeviceNM as the title
			// source.
			if (cursor.getCount() > 0&&!GlobalVar.MimeType.equals("melrato/odin_PRC")) {

				// A LowBattery value of "1" replaces both title and content with the battery
				// warning and sets its icon.
				if (cursor.getString(0).equals("1")) {
					String getStr=	getString(R.string.Tran_MesBox_cont_Battery);
					SubMsg += getStr;
					Content=getStr;
					Title=getStr;
					dlg.setMessageICon(R.drawable.icon_low_battery);
				}

				// The nickname is preferred; an empty nickname falls back to DeviceNM.
				if (!cursor.getString(1).equals("")) {
					LockNickNM = cursor.getString(1);
				} else {
					LockNickNM = cursor.getString(2);
				}

				
			} 
			if(GlobalVar.MimeType.equals("melrato/odin_PRC")&&cursor.getCount() > 0)
			{
				LockNickNM = cursor.getString(2);				
			}
			
			// OK_icon "false" shows the denied icon, "true" shows the granted icon, and any other
			// value hides the granted icon.
			if(GlobalVar.OK_icon.equals("false"))
			{
				dlg.setGrantedICon(R.drawable.message_denied,true);
			}else if(GlobalVar.OK_icon.equals("true"))
			{
				dlg.setGrantedICon(R.drawable.icon_granted,true);
			}
			else
			{
				dlg.setGrantedICon(R.drawable.icon_granted,false);//ipa_sucess,denied,havegranted,first time to unlock
			}
			// For granted results the device name becomes the title; otherwise the resource title
			// is used. A title over 16 characters disables the left icon in both cases.
			if(GlobalVar.OK_icon.equals("true"))//need to check what message shown bcz same subject have to  pop
			{			
					if (LockNickNM.length() > 16) {

						dlg.DisableLeftICon();		

					}						
					
				dlg.setMessageText("\n" + Content +"\n");				
				dlg.setTitleText(LockNickNM.trim());

			}	
			else 
			{
				dlg.setMessageText("\n" + Content);
				dlg.setTitleText(Title);
				if(Title.length()>16)
				{					
					dlg.DisableLeftICon();				
				}
			}
		
			// An unlock result with no device name closes the dialog right away, though the button
			// setup below still runs.
			if(LockNickNM.equals("")&&NowMsg.equals("Unlock_OK"))
			{
				dlg.dismiss();
			}
				// The close button finishes the activity, clears the MIME type, and opens NFC
				// settings when the adapter is off.
				dlg.setPositiveButton(R.string.close,
				new CustomDialog.onPositiveClickListener() {
	
					@Override
					public void onClick(boolean NoParam) {
		
						finish();
						GlobalVar.MimeType="";
						if (mAdapter != null && !mAdapter.isEnabled()) {
							if(Build.VERSION.SDK_INT >= 16)
							{
								Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								AppSetupActivity.this.startActivity(i);
							}else
							{
								Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);								
								AppSetupActivity.this.startActivity(i);
							}						
						}	
					}
				}, false, 0);

			// The cursor is closed only after all row values have been read for the dialog.
			cursor.close();
		} 
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onNdefPushComplete(NfcEvent arg0) {
		
	}
	/**
	 * Called by the system when a Beam push starts. Each push stores a new UUID in GlobalVar and
	 * sends one MIME record typed with the current MIME type, with the address followed by the
	 * UUID as its ASCII payload.
	 */
	@Override
	@SuppressLint("NewApi")
	public NdefMessage createNdefMessage(NfcEvent event) {
		


		 GlobalVar.uuid_str=UUID.randomUUID().toString();

		 NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
		     new byte[0], (MAC_addr+GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));
		 Push_msg = new NdefMessage(new NdefRecord[] { record });
  
		return Push_msg;
	}
	
	  /**
	   * Delayed close: finishes the activity and clears the state and MIME type, unless an IPA
	   * admin flow is running.
	   */
	  private Runnable timerRun_Count_Down = new Runnable()
      {
          @Override
          public void run() 
          {
        	  if(!MyApp.NowState.equals("IPA_Admin_Start"))
        	  {
        		  AppSetupActivity.this.finish();		
      			 MyApp.NowState="";
          		 GlobalVar.MimeType = "";
        	  }
        	 
          }
      };

      private Runnable timerRun_Sync_Block = new Runnable()
      {
          @Override
          public void run() 
          {            
	  
          }
      };
      
      /**
       * Restarts MainActivity as a new task and clears the back stack.
       */
      private Runnable timer_Pairing = new Runnable()
      {
          @Override
          public void run() 
          {            
          	 Intent i = new Intent(getApplicationContext(), MainActivity.class);
          	 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          	 startActivity(i);	  
          }
      };
    	/**
    	 * Created on the main thread, so result codes from background work run here and can touch
    	 * the dialog. Code 1 shows the result and clears the state except in StartFW; 2 takes a
    	 * hex DID from msg.obj (null or empty clears it); 3 closes unless IPA admin; 4 shows
    	 * Sync_Data through the dialog thread; 5 to 8 show the result with a progress bar.
    	 */
    	class MyHandler_top extends Handler{
    		@Override
    		public void handleMessage(Message msg) {
    			String message;
    			switch(msg.what)
    			{
    			case 1:
    				ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);
    				if(!MyApp.NowState.equals("StartFW"))
    				{
    				MyApp.NowState="";
    				}
    				break;
    				
    				case 2:	
    					message=(String) msg.obj;			
    					if(message!=null&&!message.equals(""))
    					{
    						// the DID in hex (ClientSocket, from PRC_TID_Transfer)
    						DID_byte=String_Byte.HextoByteArray(message);
    						MyApp.State_ReStart="true";
    					}
    					else
    					{
    						DID_byte=null;
    					}				
    					ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);
    				break;
    				
    				case 3:
    					if(!MyApp.NowState.equals("IPA_Admin_Start"))
    	        	  	 {
    						AppSetupActivity.this.finish();		
    	        			MyApp.NowState="";
    	        	  	 } 
    				break;

    				case 4:
    					GlobalVar.ErrorStatus = "Sync_Data";						
    					ShowInfo( GlobalVar.ErrorStatus,false,DID_byte,true);	
    				break;
    				case 5:
    					ShowInfo( GlobalVar.ErrorStatus,true,DID_byte,false);	
    				break;
    				case 6:
    					
    					ShowInfo( GlobalVar.ErrorStatus,true,DID_byte,false);	
    				break;
    				case 7:
    					ShowInfo( GlobalVar.ErrorStatus,true,DID_byte,false);
    				break;
    				case 8:
    					ShowInfo( GlobalVar.ErrorStatus,true,DID_byte,false);
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	}
}
