/*
 * Holds process-wide static state for the app: shared flags, strings, timers, the LockMac device
 * cache and many constant keys and mode numbers passed between screens. onCreate runs when the
 * process starts. It stores the application context, gets the NFC adapter, schedules
 * AlarmReceiver's three alarms, starts Log_Service, sets IsAppRun, loads LockMac through getLock,
 * reads the version name and starts JPush. mContext is set first because getLock hands it to Infos
 * for its query. The statics are plain fields with no locking, so all code in the process reads
 * and writes the same values.
 */
package com.melrato.ble.lime;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.widget.EditText;

import quaretor.wifi.comm.ParamList;

import cn.jpush.android.api.JPushInterface;

import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

import java.text.SimpleDateFormat;
import java.util.Timer;

import nfc.api.Log_Service;

import ralroRio.nfc.AppSetupActivity;

public class MyApp extends Application{
    public static final String tabPageFileter = "com.android.tabPage";
    public static final String ValidateFileter = "com.android.Register";
    public static final String Register_ChangeFileter = "com.android.Register_Change";
    public static final String ReadAllFileter = "com.android.ReadAll";

    /**
     * Holds the application context rather than an activity; it stays null until onCreate runs.
     */
    public static Context mContext;

    public static final String IPA_1st = "com.android.IPA_1st";
    public static final String IPA_Pass = "com.android.IPA_Pass";

    public static final String InfoSet = "com.android.infoset" ;
    public static String register_nm="";
    public static String register_email="";

    public static String NowState ="";
    public static String State_ReStart ="";
    public static String NowPage ="";
    public static String ClosePage ="";
    public static String PIN_IPA="";
    public static String StartPairing="";
    public static boolean TestMode = false;
    public static String mDeviceAddress;
    public static NfcAdapter mAdapter;

    public static boolean InP2P = false;
    public static String Sync_Restart = "";

    /**
     * SimpleDateFormat is not thread-safe, so these shared formatters are to be used from one
     * thread at a time.
     */
    public static SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat mSDF_min = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //by milli second

    /**
     * new Handler() binds to the Looper of the thread that initializes MyApp's static fields.
     */
    public static Handler mHandle_StopBLE = new Handler();
    //Under APP Create
    public static boolean IsAppRun = false;

    //Now APP in Front or back
    public static boolean IsFront = false;
    public static Timer Rssi_timer;

    public static final int RESULT_RESULT_HOME_HANDLE = 110;
    public static final String Brief_Hide = "BriefingHideHead";
    public static final String ChangeForm = "ChangeForm";

    public static ParamList.Param_List getParam = new ParamList.Param_List();

    public static final String sender_pass = "sender_pass";
    public static final String FW_Version="getFW";
    public static final String Wifi_Param="Wifi_Param";
    public static boolean SupportBLE = true;
    public static boolean UnderBackup = false;
    public static boolean UnderBackup_Manual = false;
    public static boolean Backup_ManualShow = false;
    public static boolean Backup_RunAgain = false;
    public static boolean IsAutoScan = false;
    public static boolean IsTouch = false;
    public static int position_index =0;
    public static String versionName = "";
    public static boolean BLE_Block = false;

    public static final String Mode_AccessRight = "Access_Mode";
    public static final String Command_OTA_IPA = "Command_OTA_IPA ";
    //registration=====================================================
    public static final String CoreDB_PassRegister = "PassRegister";
    //======================================================================

    public static final String ListFileter  = "com.android.list_filter";

    //Using for FIPA============================================================
    public static final  String OUTPUT_RETURN_HOME = "return_home";

    //Using for MESSAGE============================================================
    public static final  String MessageActivity_AccessRight = "AccessRight";
    public static final  String MessageActivity_DID = "DID";
    public static final  String MessageActivity_SessionKey = "SeesionKey";
    public static final  String MessageActivity_UnCredentialData = "UnCredentialData";
    public static final  String MessageActivity_CredentialData = "CredentialData";
    public static final  String MessageActivity_PublicKey = "PublicKey";
    public static final  String MessageActivity_CredentialStr = "CredentialStr";
    public static final  String MessageActivity_INPUT_MODE = "msg_mode";
    public static final  String MessageActivity_ClientVer = "ClientVer";
    public static final  String MessageActivity_Account="Account";
    public static final  String MessageActivity_ClientNM="ClientNM";
    public static final  String MessageActivity_CommSN="CommSN";
    public static final  String MessageActivity_ProtocolVer="ProtocolVer";
    public static final  String MessageActivity_FID_Str="FID_Str";

    //Using for the same Activity for User and Vehicle
    public static final String Guest_INPUT_MODE = "input_mode";
    /**
     * Guest_INPUT_MODE holds 'input_mode', the same text as the OnlyList_, LogList_, User_,
     * OnlyText_ and ChooseClient_ input keys and INPUT_MODE, so all of them name one intent extra
     * and a mode number such as 1 is read against whichever constant set the receiving screen
     * uses; MessageActivity_INPUT_MODE alone uses 'msg_mode'.
     */
    public static final int Guest_MODE_EDIT_LOCK = 1;

    //Using for Email Address List-----------------------------------------------
    public static final String OnlyList_INPUT_MODE = "input_mode";
    public static final int OnlyList_MODE_USER_LIST = 1;
    public static final int OnlyList_MODE_LOCK_LIST =2;
    public static final int OnlyList_MODE_EDIT_LOCK_LIST =3;
    public static final int OnlyList_MODE_VIEW_LOGS = 4;
    public static final int OnlyList_MODE_FW_Update = 5;
    public static final int OnlyList_MODE_P2P = 6;
    public static final int OnlyList_MODE_OTA_Lock = 7;
    public static final int OnlyList_MODE_GET_MAIL = 8;
    public static final int OnlyList_MODE_ClaimLock = 9;
    public static final int OnlyList_Register = 10;
    public static final int OnlyList_IPA_Fob = 11;
    public static final int OnlyList_IPA_Password = 12;
    public static final int OnlyList_NetCode= 13;
    //------------------------------------------------




    public static final String AR_Data = "4byte_AR_Data";
    public static final String AR_Position = "4byte_AR_Position";
    public static final String AR_Type = "AR_Type";


    /**
     * Filled by getLock as three parallel lists, so index i in DID_Str, MAC_Addr and TYPE
     * describes the same tbDeviceList row.
     */
    public static UserInfoWrapper.nowLock LockMac ;

    //Using for LockList
    public static final String LogList_INPUT_MODE = "input_mode";
    public static final int LogList_MODE_VIEW_LOG = 0;
    public static final int LogList_MODE_VIEW_LOG_USER=1;

    //Using for User
    public static final String User_INPUT_MODE = "input_mode";
    public static final int User_MODE_EDIT_USER = 0;
    public static final int User_MODE_EDIT_LOCK = 1;

    //Using for Add Lock pairing
    public static final String OnlyText_INPUT_MODE = "input_mode";
    public static final int OnlyText_MODE_ADD_LOCK_PAIRING = 1;
    public static final int OnlyText_MODE_LEGAL_INFO = 2;
    public static final int OnlyText_MODE_ABOUT_MELRATO = 3;
    public static final int OnlyText_MODE_FW_UPDATE = 4;
    public static EditText 	pairing_nm,pairing_din;

//======================================================================
    //Using for Choose Client
    public static final String INPUT_MODE = "input_mode";
    public static final String ChooseClient_INPUT_MODE = "input_mode";
    public static final String ChooseClient_Email_MODE = "email_mode";
    public static final int ChooseClient_MODE_OTA = 1;
    public static final int ChooseClient_MODE_GetMail = 2;


    //Using for Messag Activity
    public static final int MODE_PAIR_SUCCESS = 0;


    //Using for update version
    public static final int MODE_EDIT_USER = 0;
    public static final int MODE_EDIT_LOCK = 1;


    public static final int ITEM_MODE_LOCK = 1;
    public static final int ITEM_MODE_KEY = 2;
    public static final String INPUT_ITEM_MODE = "input_item_mode";


    public static final String INPUT_ACTION_MODE = "input_action_mode";
    public static final int ACTION_MODE_ENTER = 1;
    public static final int ACTION_MODE_DELETE = 2;

    //--------------------------------------------------------------------------
    public static final String ACCESS_MODE = "access_mode";
    public static final int ACCESS_RIGHT_OTA_Add = 4;
    public static final int ACCESS_RIGHT_IPA = 2;
    public static final int ACCESS_RIGHT_P2P = 3;
    public static final int ACCESS_RIGHT_UPDATE = 1;
    //--------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();// run one time when APP start up
        // Set before getLock below, which passes it to Infos for the device query.
        mContext = getApplicationContext();
        MyLog.e("myapp", "oncreate");

        // getDefaultAdapter returns null on devices without NFC hardware, so users of mAdapter
        // must check for null.
        mAdapter = NfcAdapter.getDefaultAdapter(MyApp.this);

        scheduleForAlarms();
        {
            // Log_Service is started on each process start, after the alarms are scheduled.
            Intent i = new Intent(MyApp.this, Log_Service.class);
            startService(i);
        }
        IsAppRun = true;//in Application
        // Runs after mContext is set, so the lock cache is filled before onCreate returns.
        getLock();
        try {
            // If the package lookup fails, versionName keeps its empty default.
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        JPushInterface.setDebugMode(true); //測試的時候使用，正式的時候可以去除該行代碼
        JPushInterface.init(this);
    }

    /**
     * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK; NowState
     * is set to 'closeMain' before the start.
     */
    private void initVariable(){
        Intent i = new Intent(MyApp.this, AppSetupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.NowState= "closeMain";
        this.startActivity(i);//Start the register page directly

    }

    /**
     * Schedules the poller, request and general alarms through AlarmReceiver, each with the
     * application as context.
     */
    private void scheduleForAlarms() {
        AlarmReceiver.schedulePollerAlarm(MyApp.this);
        AlarmReceiver.scheduleRequestAlarm(MyApp.this);
        AlarmReceiver.scheduleGeneralAlarm(MyApp.this);
    }

    /**
     * Builds a new LockMac on each call, so repeated calls replace the lists instead of adding
     * duplicates. Each device row adds its DID_Str from column 1, its MAC from column 0 and type
     * '0'. Any exception is swallowed, leaving LockMac with whatever rows were read before it.
     */
    public static void getLock(){
        try {
            LockMac = new UserInfoWrapper.nowLock();
            Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT MACID, DID_Str FROM tbDeviceList", null, mContext, true, null, "");
            Device_cursor.moveToFirst();
            for(int i=0; i<Device_cursor.getCount(); i++)
            {
                LockMac.DID_Str.add(Device_cursor.getString(1));
                LockMac.MAC_Addr.add(Device_cursor.getString(0));
                LockMac.TYPE.add("0");
                Device_cursor.moveToNext();
            }
            Device_cursor.close();

        }catch (Exception e)
        {
        }
    }

}
