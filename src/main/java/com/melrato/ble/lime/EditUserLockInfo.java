/*
 * Shows and edits one client of a lock device. The device and client are named by the DID and FID
 * strings in the fragment arguments, and the screen is filled from tbDeviceList, tbClientList and
 * either tbAccessRight or tbAccessRight_4byte. ReRun fills the client views and then calls
 * Setting, which works out the access-right summary and whether it can be edited. ReRun runs on
 * creation, on resume after a stop or a restart flag, and on each "com.android.list_filter"
 * broadcast. When the arguments carry ACCESS_DATA, BackFromAccess saves it, marks the rows for
 * sync, may queue a credential request on a worker thread, and sends a Wi-Fi client update. Static
 * fields carry the DID, FID and activity into these static methods, so onCreateView must set them
 * first.
 */
package com.melrato.ble.lime;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.Wifi_Sync;
import quaretor.wifi.comm.password_class;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredential;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.DuplicateName;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.API_OTA_Prepare;

public class EditUserLockInfo extends Fragment
{
    public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";

    private MyEditText edt_NickNM;
    private ImageButton saveBtn;
    private API_DBHelper helper;
    private LinearLayout rootLayout;
    /**
     * Only used by the save handler, which writes it in lowercase to Nick_UserNM when the nickname
     * field is blank.
     */
    private String UserName = "";
    /**
     * Set by ReRun when the client type letter is "P". Setting then reads tbWifi_Request instead
     * of tbAccessRight_4byte if the client has no 4-byte rows.
     */
    private boolean PasswordClient = false;
    private TextView nameTV, tv_email;
    private LinearLayout ll_email;

    private RelativeLayout rl_client_event;
    private RelativeLayout rl_PersonalLog;
    private RelativeLayout RL_AccessRight;
    private TextView tv_AccessRight;
    private BadgeView badge_sync;
    /**
     * When 1, ReRun shows the editable nickname row; any other value hides LL_nickNM and shows the
     * nickname in place of the name. ReRun reloads it from the activity intent's input_mode extra,
     * defaulting to 0.
     */
    private int mode;
    private ImageView checkView, sync_icon;
    private View saveSep;
    /**
     * Set in onStop so that the next onResume rebuilds the views from the database.
     */
    private boolean Refresh = false;
    /**
     * Empty means the event switch was not touched. OnEventClick flips it between "1" and "0", and
     * the save handler writes SetEvent and NotifyFlag only when it is not empty.
     */
    private String Event_value = "";

    private CustomDialog dlg;

    private BroadcastReceiver list_receive;

    /**
     * These fields are static so that BackFromAccess and the worker thread in GetPublicKey can
     * reach them without an instance; each new view creation overwrites them.
     */
    private static AccessData GetAccess;
    private static byte[] FID_byte;
    private static byte[] publicKey;
    private String Aceess_info;
    private static Handler mMsg;
    private static String Email;

    /**
     * Filled by Setting for code locks and handed to the Code_FreeMode page when the access row is
     * tapped.
     */
    private AccessRight_4byte.temp_AR_4byte AR_4byte;

    /**
     * Holds the bytes returned by SaveAccessRight only while BackFromAccess builds the OTA and
     * Wi-Fi updates; it is set back to null afterwards.
     */
    private static byte[] GetAccessRight = null;
    boolean EnableLockEvent;
    private static String get_DID_Str = "";
    private static String get_FID_Str = "";
    private static FragmentActivity fragmentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentActivity = super.getActivity();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.edit_user_lock_info, container, false);
        // This replaces the handler for every thread in the process, not only for this fragment.
        // It writes the exception with a timestamp to log_monitor1.txt when GlobalVar.WriteDebug
        // is "true", then finishes the activity and ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                String msg = ex.toString();
                if(GlobalVar.WriteDebug != null && GlobalVar.WriteDebug.equals("true")) {
                    file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- EditUserLockInfo," + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
                }
                fragmentActivity.finish();
                System.exit(1);
            }
        });

        badge_sync = new BadgeView(fragmentActivity, (TextView) rootLayout.findViewById(R.id.tv_sync));
        helper = API_DBHelper.getInstance(fragmentActivity);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // The title broadcast is skipped while the main page is in one of the two access-update
        // states.
        if (!QuaretorMain_1.StatusPage.equals("Client_Access_Update") && !QuaretorMain_1.StatusPage.equals("Update_4byteAR"))
            QuaretorMain_1.UpdateBroadcast_withTitle("ClientInfo", "Client Info", fragmentActivity);

        Intent i = fragmentActivity.getIntent();

        Bundle args = getArguments();
        // A non-null ACCESS_DATA means the access-right editor has returned here with edited data.
        AccessData ad = (AccessData)args.getSerializable("ACCESS_DATA");
        if (i != null)
        {
            // The check is on the activity intent, but the values come from the arguments. DID and
            // FID must be read before BackFromAccess, which uses these static strings.
            mode = args.getInt("input_mode");
            get_DID_Str = args.getString("DID");
            get_FID_Str = args.getString("FID_Str");
            // The hex FID is also kept as bytes, because the OTA preparation calls take the byte
            // form.
            FID_byte = String_Byte.HextoByteArray(get_FID_Str);
        }
        if (ad != null)
        {
            // The returned access data is saved before the views are built, so Setting below
            // already shows the new summary and sync colour.
            BackFromAccess(ad);
            mode = 0;
        }

        // A closed handle is replaced with a fresh writable database before the queries run.
        if (!W_db.isOpen())
            W_db = helper.getWritableDatabase();
        GetLockData(W_db);
        // ReRun fills the name, type and title, then calls Setting for the access-right row.
        ReRun(W_db);

        return rootLayout;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered; the empty catch lets
        // onPause go on in that case.
        try
        {
            if (list_receive != null)
                fragmentActivity.unregisterReceiver(list_receive);

        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        publicKey = null;
        helper = API_DBHelper.getInstance(fragmentActivity);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Refresh comes from onStop, so coming back from a page opened here (log list or access
        // editor) shows fresh data.
        if (Refresh)
        {
            ReRun(W_db);
            Refresh = false;
        }
        if (MyApp.State_ReStart != null)
        {
            // A restart flag of "true" forces one rebuild, and the flag is then cleared so the
            // rebuild happens only once.
            if (MyApp.State_ReStart.equals("true"))
                ReRun(W_db);

            MyApp.State_ReStart = "";
        }
        IntentFilter filter = new IntentFilter("com.android.list_filter");
        // A new receiver is registered on each resume and released in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        list_receive = new List_Recive();
        fragmentActivity.registerReceiver(list_receive, filter);
        new API_AllActivity(fragmentActivity);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MyApp.NowPage = "EditUserLockInfo";
        Refresh = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MyApp.NowPage = "";
    }

    /**
     * Only forwards to GetPublicKey; the access bytes reach the worker thread unchanged.
     */
    private static void GoLockList(final byte[] Access_byte)
    {
        GetPublicKey(Access_byte);
    }

    private static void GetPublicKey(final byte[] Access_byte)
    {
        // The work runs off the UI thread and uses MyApp.mContext because the method is static. It
        // gets a command sequence number for the device from Infos and prepares the OTA access
        // right. It stores the number in the client's CommSeq_SN and builds a Credential from the
        // client's SN_Str. It then queues a Request_UpdateCredential addressed to the client's
        // email.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Infos mInfos = Infos.singleton(MyApp.mContext);
                    int CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
                    API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
                    SQLiteDatabase W_db = helper.getWritableDatabase();
                    API_OTA_Prepare.OTA_AccessRight_toClient(get_DID_Str, FID_byte, Access_byte, W_db, MyApp.mContext);
                    ContentValues data_device = new ContentValues();
                    data_device.put("CommSeq_SN", CommSN);
                    String FID_Str = String_Byte.bytArrayToHex(FID_byte);
                    // The FID string is rebuilt from FID_byte, so the update matches the same
                    // client row as the earlier calls.
                    W_db.update("tbClientList", data_device, "DID_Str=? and FID_Str= ?", new String[]{get_DID_Str, FID_Str});

                    String eMail = Infos.singleton(MyApp.mContext).GetEmailByFID(FID_Str);

                    String selectQuery = "select SN_Str from tbClientList where DID_Str= ? and FID_Str= ?";
                    Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, FID_Str});
                    // With no matching client row, getString throws. The catch below only prints
                    // the trace, and no request is queued.
                    cursor.moveToFirst();
                    String SN_Str = cursor.getString(0);
                    Credential cre_data = API_OTA_Prepare.OTA_AR_toClient_Cred(get_DID_Str, FID_byte, W_db, SN_Str, MyApp.mContext);
                    // The temporary access data is cleared only after the credential has been
                    // built from it.
                    AccessRight.temp_AccessData = null;

                    Request_UpdateCredential request = new Request_UpdateCredential(MyApp.mContext, eMail, cre_data, FID_Str);
                    PendingRequestMaker.singleton(MyApp.mContext).put(request);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onLogClick(View v)
    {
        // The log list gets mode 1 and the same DID and FID keys that this fragment reads.
        Bundle bundle = new Bundle();
        bundle.putInt("input_mode", 1);
        bundle.putString("DID", get_DID_Str);
        bundle.putString("FID_Str", get_FID_Str);
        LogList LogListOneFragment = new LogList();
        Fragment_Initial.Initial_FragParam(fragmentActivity, LogListOneFragment, bundle, true, "LogListOneFragment");
    }

    /**
     * Returns the device row positioned on its first record, and the caller must close it. ReRun
     * reads column 1 of this row as the page title.
     */
    private Cursor GetLockData(SQLiteDatabase W_db)
    {
        String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Chooses the access summary text, its colour and whether the access row can be tapped.
     * Regular locks read tbAccessRight and open the access editor; code locks read
     * tbAccessRight_4byte and open the Code_FreeMode page.
     */
    private void Setting(SQLiteDatabase W_db)
    {
        boolean ShowUpdateAccess = true;
        rl_PersonalLog = (RelativeLayout) rootLayout.findViewById(R.id.rl_PersonalLog);
        rl_PersonalLog.setOnClickListener(onLog_Click);
        checkView = (ImageView) rootLayout.findViewById(R.id.cbImg);
        rl_client_event = (RelativeLayout) rootLayout.findViewById(R.id.rl_client_event);

        String selectQuery = "select MimeType from tbDeviceList where DID_Str= ? and LENGTH(MimeType) > 19";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});

        RL_AccessRight = (RelativeLayout) rootLayout.findViewById(R.id.rl_AccessRight);

        ParamConvert getParam_Obj = new ParamConvert(MyApp.mContext);
        String access_expire = "";
        // Regular lock: an AccessStatus of "1" on the client's row adds the expired text to the
        // summary from AccessRightInfo.
        if (!getParam_Obj.IsCodeLock(get_DID_Str))
        {
            RL_AccessRight.setOnClickListener(onAccessRight_Click);

            selectQuery = "SELECT AccessStatus FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
            Cursor access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
            if (access_cursor.getCount() > 0)
            {
                access_cursor.moveToFirst();
                if (access_cursor.getString(0) != null && access_cursor.getString(0).equals("1"))
                    access_expire = getString(R.string.Tran_AccessExpired);
            }
            access_cursor.close();

            new AccessRight(fragmentActivity);
            Aceess_info = AccessRight.AccessRightInfo(get_DID_Str, get_FID_Str) + access_expire;
            tv_AccessRight.setText(Aceess_info);
        } else
        {
            RL_AccessRight.setOnClickListener(onCode_FreeMode);

            int ActiveateQty = 0;
            boolean CheckPassword = false;
            Cursor access_cursor;
            selectQuery = "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
            access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
            // CheckPassword is true only when the client has no 4-byte rows at all.
            if (access_cursor.getCount() == 0)
                CheckPassword = true;

            // A password client without 4-byte rows takes its rights from the latest CommCode '15'
            // Wi-Fi request. Each SuspendFlag of "0" counts as active; flags "0","1","0" give a
            // count of 2. Editing is turned off in this case.
            if (PasswordClient && CheckPassword)
            {
                selectQuery = "SELECT Password, ClientNM, AccessRight FROM tbWifi_Request where DID_Str=? and  FID_Str= ? and CommCode='15'";
                access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
                access_cursor.moveToFirst();
                if (access_cursor.getCount() > 0)
                {
                    byte[] AR_byte = access_cursor.getBlob(2);
                    AR_4byte = new AccessRight_4byte().AR_PortionToAR_4Byte(AR_byte);
                    for (int i = 0; i < AR_4byte.SuspendFlag.size(); i++)
                    {
                        if (AR_4byte.SuspendFlag.get(i).equals("0"))
                            ActiveateQty++;
                    }
                }
                ShowUpdateAccess=false;
            } else
            {
                // Rows whose SuspendFlag is not '1' count as active. All rows are then converted
                // into AR_4byte for the editor.
                selectQuery = "SELECT * FROM tbAccessRight_4byte where SuspendFlag<>'1' and DID_Str= ? and FID_Str= ?";
                access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
                ActiveateQty = access_cursor.getCount();
                selectQuery = "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";
                Cursor access_cursor_1 = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
                AR_4byte = new AccessRight_4byte().TransferDB_ToAR(access_cursor_1);
                access_cursor_1.close();
            }

            // For example, a count of 3 shows "3 " followed by the Access_ActivateQty text; a
            // count of 0 shows the all-time summary instead.
            if (ActiveateQty > 0)
                tv_AccessRight.setText(Integer.toString(ActiveateQty) + " " + getResources().getString(R.string.Access_ActivateQty));
            else
                tv_AccessRight.setText(R.string.summary_all_time);

            if(Infos.singleton().getAccessStatus(get_DID_Str,get_FID_Str,"tbAccessRight_4byte").equals("1"))
                access_expire = getString(R.string.Tran_AccessExpired);
            access_cursor.close();
            // Any row still waiting for sync turns the text red, otherwise black. This replaces
            // the colour ReRun chose from AccessSync.
            selectQuery = "SELECT * FROM tbAccessRight_4byte where Access_Sync='1' and DID_Str= ? and FID_Str= ?";
            access_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
            if(access_cursor.getCount() > 0)
                tv_AccessRight.setTextColor(0XFFFF0000);
            else
                tv_AccessRight.setTextColor(0XFF000000);
            access_cursor.close();
        }

        // A client status of "F" keeps the summary but turns off editing.
        if (Infos.singleton().getClientStatus(get_DID_Str, get_FID_Str).equals("F"))
            ShowUpdateAccess = false;
        // A suspended client always shows "Suspend", but only code locks also lose the editor.
        if (Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str).equals("1"))
        {
            if(getParam_Obj.IsCodeLock(get_DID_Str))
                ShowUpdateAccess=false;
            tv_AccessRight.setText("Suspend");
        }
        cursor.close();

        TextView tv_JoinTime = (TextView) rootLayout.findViewById(R.id.tv_JoinTime);
        selectQuery = "select JoinTime from tbClientList where DID_Str= ? and FID_Str= ?";
        cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});
        cursor.moveToFirst();
        // JoinTime is stored as epoch milliseconds and shown with the app's shared date format.
        if (cursor.getCount() > 0)
            tv_JoinTime.setText(MyApp.mSDF.format(cursor.getLong(0)));
        cursor.close();

        // Opening this page marks the client as read by setting unRead to "0".
        ContentValues data_client = new ContentValues();
        data_client.put("unRead", "0");
        W_db.update("tbClientList", data_client, "FID_Str=? and DID_Str= ?", new String[]{get_FID_Str, get_DID_Str});

        // An access-right type of "1" replaces the summary with the one-time text, plus any
        // expired suffix, and makes it read-only.
        if (Infos.singleton().getAR_Type(get_DID_Str, get_FID_Str).equals("1"))
        {
            String once_Str = getString(R.string.one_time) + access_expire;
            tv_AccessRight.setText(once_Str);
            ShowUpdateAccess = false;
        }


        // The row is dimmed by setting the text colour's alpha to 100 of 255. It is then made
        // unclickable and its arrow is hidden; the else branch restores all three.
        if (!ShowUpdateAccess)
        {
            tv_AccessRight.setAlpha(100);
            tv_AccessRight.setTextColor(tv_AccessRight.getTextColors().withAlpha(100));
            RL_AccessRight.setClickable(false);
            rootLayout.findViewById(R.id.img_client_enter).setVisibility(View.GONE);
        } else
        {
            tv_AccessRight.setAlpha(255);
            tv_AccessRight.setTextColor(tv_AccessRight.getTextColors().withAlpha(255));
            RL_AccessRight.setClickable(true);
            rootLayout.findViewById(R.id.img_client_enter).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the access-right editor on the client's last tbAccessRight row. If the client has
     * none, a default row is appended through Infos and queried again, so the editor always gets
     * data.
     */
    public void onAccessRight(View v)
    {
        helper = API_DBHelper.getInstance(fragmentActivity);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor access_cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[]{get_DID_Str, get_FID_Str});
        access_cursor.moveToLast();

        Cursor client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{get_DID_Str, get_FID_Str});
        client_cursor.moveToFirst();
        // The serial byte stays 0 when there is no client row; otherwise it is the first byte of
        // blob column 3.
        byte[] SN = new byte[1];
        if (client_cursor.getCount() > 0)
            SN[0] = client_cursor.getBlob(3)[0];

        if (access_cursor.getCount() == 0)
        {
            Infos.singleton().appendAccessRight(get_DID_Str, get_FID_Str, SN, 0, new byte[0], "1", new byte[0], 0, 0, 0, 0, 0, "", "", "", new byte[0], "tbAccessRight");
            access_cursor.close();
            access_cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[]{get_DID_Str, get_FID_Str});
            access_cursor.moveToLast();
        }

        byte[] Access_byte = AccessRight.TransferDB_Access(access_cursor);
        NDK_Convert2AccessData db = new NDK_Convert2AccessData();
        AccessData data = db.Byte2AccessData(Access_byte);

        Bundle bundle = new Bundle();
        // The key "Command_OTA_IPA " ends with a space, so the reading page must use exactly the
        // same string.
        bundle.putInt("access_mode", OTA_Access_Activity.getAccessMode(Access_byte));
        bundle.putSerializable("ACCESS_DATA", data);
        bundle.putSerializable("AccessRight", Access_byte);
        bundle.putString("DID", get_DID_Str);
        bundle.putString("FID_Str", get_FID_Str);
        bundle.putString("Command_OTA_IPA ", "AR_Update");
        AccessRightActivity loadAccessRightFragment = new AccessRightActivity();
        Fragment_Initial.Initial_FragParam(fragmentActivity, loadAccessRightFragment, bundle, true, "AccessRightActivityFragment");

        client_cursor.close();
        access_cursor.close();
    }

    /**
     * Needs get_DID_Str and get_FID_Str to be set, which onCreateView does before calling it. An
     * exception at any step, such as a missing device row, is only printed, and the steps after it
     * are skipped.
     */
    public static void BackFromAccess(final AccessData data)
    {
        GetAccess = data;
        try
        {
            API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
            SQLiteDatabase W_db = helper.getWritableDatabase();
            GetAccessRight = AccessRight.SaveAccessRight(GetAccess, get_DID_Str, get_FID_Str, "", W_db);

            ContentValues sync_data = new ContentValues();
            sync_data.put("AccessSync", "1");
            W_db.update("tbClientList", sync_data, "DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str});
            // The values are cleared so that the AccessSync column is not carried into the
            // tbAccessRight update.
            sync_data.clear();

            sync_data.put("AccessStatus", "0");
            sync_data.put("Access_Sync", "1");
            W_db.update("tbAccessRight", sync_data, "DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str});

            sync_data.clear();

            boolean IsClaim = false;
            // Reads the device's owner row, whose SN_Str is '00' or '0000'. An Otp1 value of "1"
            // marks the device as claimed.
            String selectQuery = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where   DID_Str= ? and (SN_Str='00' or SN_STr='0000') ";
            Cursor Device_cursor = W_db.rawQuery(selectQuery, new String[]{get_DID_Str});
            Device_cursor.moveToFirst();
            if (Device_cursor.getString(2).equals("1"))
                IsClaim = true;
            Device_cursor.close();

            Cursor cursor_OTA = W_db.rawQuery("select Email, FID from tbClientList where DID_Str= ? and FID_Str= ? and IsCard='O'", new String[]{get_DID_Str, get_FID_Str});
            // The credential request is queued only for OTA clients (IsCard 'O') on a claimed
            // device. The Wi-Fi update below is sent in every case that gets this far.
            if (cursor_OTA.getCount() > 0 && IsClaim)
            {
                cursor_OTA.moveToFirst();
                Email = cursor_OTA.getString(0);
                // The worker thread gets this array reference, so setting the field to null a few
                // lines later does not affect it.
                GoLockList(GetAccessRight);
                cursor_OTA.close();
            }
            AccessRight AR_Obj16 = new AccessRight(fragmentActivity);
            password_class newPassword = new password_class();
            newPassword.Access_Data = AR_Obj16.AR_Portion(GetAccessRight);
            newPassword.FID_Str = get_FID_Str;
            // The field is cleared once its portion has been copied into the password object.
            GetAccessRight = null;

            Wifi_Sync Wifi_Obj = new Wifi_Sync();
            Wifi_Obj.Wifi_UpdateClient2(get_DID_Str, get_FID_Str, newPassword, fragmentActivity);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the client part of the page from the database and ends with Setting. It runs again
     * on each list broadcast and on each resume after a stop.
     */
    private void ReRun(SQLiteDatabase W_db)
    {
        Cursor Device_cursor = GetLockData(W_db);
        Intent i = fragmentActivity.getIntent();
        // The arguments' input_mode is replaced here by the activity intent's extra, which
        // defaults to 0.
        if (i != null)
            mode = i.getIntExtra("input_mode", 0);

        TextView tv_ClientNM = (TextView) rootLayout.findViewById(R.id.tv_ClientNM);
        edt_NickNM = (MyEditText) rootLayout.findViewById(R.id.nickName);
        sync_icon = (ImageView) rootLayout.findViewById(R.id.img_icon_sync);
        nameTV = (TextView) rootLayout.findViewById(R.id.nameTV);
        tv_email = (TextView) rootLayout.findViewById(R.id.tv_email);
        TextView tv_ClientType = (TextView) rootLayout.findViewById(R.id.tv_ClientType);
        tv_AccessRight = (TextView) rootLayout.findViewById(R.id.tv_AccessRight);
        if (mode == 1)
        {
            // Column 4 holds the client name, 8 the nickname and 17 the client type letter.
            Cursor Client_cursor = W_db.rawQuery("select * from tbClientList where FID_Str=? and DID_Str= ?", new String[]{get_FID_Str, get_DID_Str});
            Client_cursor.moveToFirst();
            if (Client_cursor.getCount() > 0)
            {
                tv_ClientNM.setText(Client_cursor.getString(4));
                edt_NickNM.setText(Client_cursor.getString(8));
                // An access-right type of "2" shows the technician label first. After that the
                // letters C, O, P, F and M pick card, OTA, password, fingerprint and phone; any
                // other letter leaves the text as it was.
                if (Infos.singleton().getAR_Type(get_DID_Str, get_FID_Str).equals("2"))
                    tv_ClientType.setText(R.string.UI_Type_Tech);
                else if (Client_cursor.getString(17).equals("C"))
                    tv_ClientType.setText(R.string.UI_Type_Card);
                else if (Client_cursor.getString(17).equals("O"))
                    tv_ClientType.setText(R.string.UI_Type_OTA);
                else if (Client_cursor.getString(17).equals("P"))
                {
                    PasswordClient = true;
                    tv_ClientType.setText(R.string.UI_Type_Password);
                } else if (Client_cursor.getString(17).equals("F"))
                    tv_ClientType.setText(R.string.UI_Type_FingerPrint);
                else if (Client_cursor.getString(17).equals("M"))
                    tv_ClientType.setText(R.string.UI_Type_Phone);
            }
            ((TextView) rootLayout.findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
            Client_cursor.close();
        } else
        {
            rootLayout.findViewById(R.id.LL_nickNM).setVisibility(View.GONE);
            Cursor Client_cursor = W_db.rawQuery("select * from tbClientList where FID_Str=? and DID_Str= ?", new String[]{get_FID_Str, get_DID_Str});
            Client_cursor.moveToFirst();
            if (Client_cursor.getCount() > 0)
            {
                tv_ClientNM.setText(Client_cursor.getString(4));
                edt_NickNM.setText(Client_cursor.getString(8));
                // Column 25 holds the email and is shown only when it is not null.
                if (Client_cursor.getString(25) != null)
                    tv_email.setText(Client_cursor.getString(25));

                // A nickname that is not blank takes the place of the client name, and the label
                // changes to the nickname text.
                if (Client_cursor.getString(8) != null && !Client_cursor.getString(8).equals(""))
                {
                    tv_ClientNM.setText(Client_cursor.getString(8));
                    String nickNM = getString(R.string.nickname);
                    nameTV.setText(nickNM);
                }
                // The same type mapping as the mode-1 branch; "P" also marks the client as a
                // password client for Setting.
                if (Infos.singleton().getAR_Type(get_DID_Str, get_FID_Str).equals("2"))
                    tv_ClientType.setText(R.string.UI_Type_Tech);
                else if (Client_cursor.getString(17).equals("C"))
                    tv_ClientType.setText(R.string.UI_Type_Card);
                else if (Client_cursor.getString(17).equals("O"))
                    tv_ClientType.setText(R.string.UI_Type_OTA);
                else if (Client_cursor.getString(17).equals("P"))
                {
                    PasswordClient = true;
                    tv_ClientType.setText(R.string.UI_Type_Password);
                } else if (Client_cursor.getString(17).equals("F"))
                    tv_ClientType.setText(R.string.UI_Type_FingerPrint);
                else if (Client_cursor.getString(17).equals("M"))
                    tv_ClientType.setText(R.string.UI_Type_Phone);
            }
            ((TextView) rootLayout.findViewById(R.id.titleText)).setText(Device_cursor.getString(1));
            Client_cursor.close();
        }
        Device_cursor.close();

        saveBtn = (ImageButton) rootLayout.findViewById(R.id.rightMenuBtn);
        saveSep = rootLayout.findViewById(R.id.rightMenuSep);
        saveBtn.setImageResource(R.drawable.icon_save);
        saveBtn.setOnClickListener(onSaveClick);
        // The save button starts hidden and is shown only by the nickname watcher or the event
        // toggle.
        saveBtn.setVisibility(View.INVISIBLE);
        saveSep.setVisibility(View.INVISIBLE);

        rootLayout.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

        // The left button is hidden above, so this click listener has no effect while it stays
        // hidden.
        ImageButton backBtn = (ImageButton) rootLayout.findViewById(R.id.leftMenuBtn);
        backBtn.setImageResource(R.drawable.icon_back);
        backBtn.setOnClickListener(onBackClick);

        // The watcher is added after the nickname has been filled in, so on the first build that
        // fill does not show the save button.
        if (edt_NickNM != null)
            edt_NickNM.addTextChangedListener(watcher);

        String selectQuery = "Select AccessSync from tbClientList where DID_Str= ? and FID_Str= ?";
        Cursor Device_cursor_1 = W_db.rawQuery(selectQuery, new String[]{get_DID_Str, get_FID_Str});

        Device_cursor_1.moveToFirst();
        // An AccessSync of "1" draws the access text in red; for code locks, Setting may change
        // the colour again.
        if (Device_cursor_1.getCount() > 0 && Device_cursor_1.getString(0) != null && Device_cursor_1.getString(0).equals("1"))
            tv_AccessRight.setTextColor(0XFFFF0000);
        else
            tv_AccessRight.setTextColor(0XFF000000);
        Device_cursor_1.close();
        // Setting runs last because it needs tv_AccessRight and the PasswordClient flag that this
        // method sets.
        Setting(W_db);
    }

    View.OnClickListener onBackClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            fragmentActivity.finish();
        }
    };

    View.OnClickListener onSaveClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Saving hides the button again until the next edit or event toggle.
            saveBtn.setVisibility(View.INVISIBLE);
            saveSep.setVisibility(View.INVISIBLE);
            SQLiteDatabase W_db = helper.getWritableDatabase();
            ContentValues data = new ContentValues();
            data.put("NickNM", edt_NickNM.getText().toString().trim());
            // The nickname is written to every tbClientList row with this FID, whatever the
            // device.
            W_db.update("tbClientList", data, "FID_Str= ?", new String[]{get_FID_Str});

            // The log table name is built from the DID, one table per device. It only checks
            // whether this client has log entries.
            String LogQuery = "SELECT * FROM tbLog_" + get_DID_Str + " where FID_Str=?";
            Cursor Log_cursor = W_db.rawQuery(LogQuery, new String[]{get_FID_Str});
            Log_cursor.moveToFirst();

            ContentValues data_log = new ContentValues();
            // A blank nickname leaves the log user names as they are.
            if (Log_cursor.getCount() > 0 && !edt_NickNM.getText().toString().trim().equals(""))
            {
                data_log.put("UserNM", edt_NickNM.getText().toString().trim());
                String[] selectionArgs = {"tbLog%"};
                // Every table whose name starts with tbLog gets the new user name for this FID,
                // not only this device's table.
                Cursor table_cursor = W_db.rawQuery("SELECT name FROM sqlite_master WHERE name like '" + selectionArgs[0] + "' and type='table' ", null);
                if (table_cursor.moveToFirst())
                {
                    while (!table_cursor.isAfterLast())
                    {
                        String TableNM = table_cursor.getString(0);
                        W_db.update(TableNM, data_log, "FID_Str=?", new String[]{get_FID_Str});
                        table_cursor.moveToNext();
                    }
                }
                table_cursor.close();
            }

            // Sets the app-wide Sync_Restart flag to "true".
            MyApp.Sync_Restart = "true";

            data_log.clear();
            // The lowercase form is stored, probably for lookups that ignore case. A blank
            // nickname falls back to UserName.
            if (!edt_NickNM.getText().toString().trim().equals(""))
                data_log.put("Nick_UserNM", edt_NickNM.getText().toString().trim().toLowerCase());
            else
                data_log.put("Nick_UserNM", UserName.toLowerCase());

            W_db.update("tbClientList", data_log, "FID_Str=?", new String[]{get_FID_Str});

            ContentValues data_param = new ContentValues();
            data_param.put("SetEvent", Event_value);
            data_param.put("NotifyFlag", Event_value);
            // Event flags are written only when the switch was toggled since the page opened.
            if (!Event_value.equals(""))
                W_db.update("tbClientList", data_param, "DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str});

            // The duplicate check runs after all the updates above, so the warning dialog does not
            // undo them.
            boolean DuplicateNM = DuplicateName.CheckName("NickNM", "UserName", "tbClientList", edt_NickNM.getText().toString().trim(), "DID_Str", 1, W_db);
            if (DuplicateNM)
            {
                // Any earlier dialog is dismissed first, so only one warning is shown at a time.
                if (dlg != null)
                    dlg.dismiss();
                dlg = new CustomDialog(fragmentActivity);
                dlg.show();
                dlg.setProgressBar(false);
                dlg.setTitleText(R.string.Tran_DuplicateNM_title);
                dlg.setMessageText(R.string.Tran_DuplicateNM_noChange);
                dlg.setMessageICon(R.drawable.message_warning);
            }
        }
    };

    View.OnClickListener onLog_Click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onLogClick(null);
        }
    };

    View.OnClickListener onAccessRight_Click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onAccessRight(null);
        }
    };

    View.OnClickListener onCode_FreeMode = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);
            bundle.putString("FID_Str", get_FID_Str);
            // AR_4byte may be null for a password client with no Wi-Fi request rows, because
            // Setting then leaves it unset.
            bundle.putSerializable("4byte_AR_Data", (AccessRight_4byte.temp_AR_4byte) AR_4byte);
            bundle.putString("Command_OTA_IPA ", "Update_AR");
            Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();
            Fragment_Initial.Initial_FragParam(fragmentActivity, Code_FreeModeFragment,bundle,true,"Code_FreeModeFragmentFragment");
            // Tells the main page it is now on Code_FreeMode after the fragment is shown.
            QuaretorMain_1.UpdateBroadcast("Code_FreeMode", fragmentActivity);
        }
    };

    /**
     * An empty or "0" value becomes "1" with the checked image; "1" becomes "0" with the unchecked
     * image. Either way the save button is shown.
     */
    public void OnEventClick(View v)
    {
        /// Check event switch
        if (Event_value.equals("1"))
        {
            checkView.setImageResource(R.drawable.check_button_n);
            Event_value = "0";
        } else
        {
            checkView.setImageResource(R.drawable.check_button_c);
            Event_value = "1";
        }
        saveBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The receiver is registered without a handler, so onReceive runs on the main thread and can
     * rebuild the views.
     */
    private class List_Recive extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            helper = API_DBHelper.getInstance(context);
            SQLiteDatabase W_db = helper.getWritableDatabase();
            ReRun(W_db);
        }
    }

    TextWatcher watcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        // Deleting the last character fires this callback again, so it repeats until the text is
        // 16 bytes or fewer. Seventeen ASCII characters lose one. Six characters of three bytes
        // each (18 bytes) drop to five (15 bytes).
        @Override
        public void afterTextChanged(Editable text)
        {
            // show the save button and keep the nickname within 16 bytes
            saveBtn = (ImageButton) rootLayout.findViewById(R.id.rightMenuBtn);
            saveBtn.setVisibility(View.VISIBLE);
            if (text.toString().getBytes().length > 16)
                text.delete(text.length() - 1, text.length());
        }
    };
}
