/*
 * Main menu screen for managing locks, phones and their clients. Each onResume opens the shared
 * SQLite database, rebuilds the menu through Setting, and can show a one-time prompt about
 * registration or unclaimed locks. Setting enables or dims each menu entry and places count badges
 * based on rows in tbDeviceList, tbClientList and tbModalParam and on event counts from Infos.
 * Button handlers open other screens, usually with an "input_mode" extra. Screens coordinate
 * through static fields in MyApp and GlobalVar, such as NowState, NowPage, ClosePage and
 * first_run. A receiver is registered in onResume and unregistered in onPause, and it rebuilds the
 * menu when another screen broadcasts a request.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;
import nfc.ota.ChooseClient_Activity;

import ralroRio.nfc.AppSetupActivity;

/**
 * Besides the menu, the activity supplies the NDEF message for an NFC push and clears the pairing
 * state once the push completes.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback,NfcAdapter.OnNdefPushCompleteCallback
{
    /**
     * Static, so one dialog is shared by all instances: the prompts in onResume and onSetOTA
     * replace it, and onDestroy dismisses it and sets it to null.
     */
    private static CustomDialog dlg = null;
    private static BluetoothAdapter mBluetoothAdapter =null;
    private API_DBHelper helper;
    /**
     * Static and reused across instances; onResume and Setting reopen it when it is null or
     * closed, and onDestroy closes it, so the next resume opens it again.
     */
    private static SQLiteDatabase W_db;
    private RelativeLayout RL_IPA = null;
    private RelativeLayout RL_P2P = null;
    private RelativeLayout RL_edit_lock = null;
    private RelativeLayout RL_edit_user = null;
    private RelativeLayout RL_logs = null;
    private RelativeLayout RL_More = null;
    private RelativeLayout RL_Event = null;
    private RelativeLayout RL_OTA = null;
    private NdefMessage Push_msg;

    private ImageView img_IPA = null;
    private ImageView img_P2P = null;
    private ImageView img_EditLock = null;
    private ImageView img_EditClient = null;
    private ImageView img_Logs = null;
    private ImageView img_More = null;
    private ImageView img_Event = null;
    private ImageView img_OTA = null;

    private MyTextView tv_IPA = null;
    private MyTextView tv_P2P = null;
    private MyTextView tv_EditLock = null;
    private MyTextView tv_EditClient = null;
    private MyTextView tv_Logs = null;
    private MyTextView tv_More = null;
    private MyTextView tv_Event = null;
    private MyTextView tv_OTA = null;


    /**
     * Posts timer_Pairing with a 300 ms delay when onResume finds the auto-pairing state.
     */
    private Handler mHandlPairing= new Handler();


    /**
     * A new instance is created and registered in each onResume; onPause unregisters it, so the
     * two calls stay paired.
     */
    private BroadcastReceiver list_receive;

    /**
     * When false, Setting dims the P2P entry after all the database checks, overriding them.
     */
    private boolean HasSIM=true;


    static Handler mHandlerTime = new Handler();
    static int ProgressStatus= 0;
    @Override //載入時的生命週期
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installs a process-wide handler for any thread that has none of its own: it prints the
        // trace, appends it to log_monitor1.txt with a timestamp when GlobalVar.WriteDebug is
        // "true", then finishes the activity and exits the process with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                String msg= ex.toString();

                if(GlobalVar.WriteDebug!= null && GlobalVar.WriteDebug.equals("true")){
                    file_stream.writeText_continue("Info","log_monitor1.txt","Uncatched Except- MainActivity,"+MyApp.mSDF.format(new Date(
                            System.currentTimeMillis()))+"\n"+msg,true);
                }
                MainActivity.this.finish();
                System.exit(1);
            }
        });

        // Setting inflates this layout again on each resume, so this view tree is only the first
        // one shown.
        setContentView(R.layout.activity_main);

        mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();

        // A caller that passes input_mode 9 goes straight to the edit-lock list; any other value,
        // or none (default 0), stays on the menu.
        int intent_mode= getIntent().getIntExtra("input_mode", 0);
        if(intent_mode ==9){
            onEditLock(null);
        }
    }
    @Override //可見時的生命週期
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }



    @Override //離開此活動時的生命週期
    public void onPause()
    {
        try{
            super.onPause();
            // The catch swallows any exception here, such as the one unregisterReceiver throws for
            // a receiver that is not registered.
            if (list_receive!=null) unregisterReceiver(list_receive);
        }
        catch(Exception e)
        {

        }
    }

    @Override //重開後的生命週期
    public void onResume()
    {
        super.onResume();

        boolean ShowMsg=true;

        // The helper is created lazily, and the database is reopened only when it is missing or
        // was closed by onDestroy; onOpen is then called on each resume.
        if (helper == null){ helper = new API_DBHelper(this);  }
        if(W_db ==null || !W_db.isOpen()) {W_db=helper.getWritableDatabase();}
        helper.onOpen(W_db);

        //check current NFC status
        if ((MyApp.mAdapter!= null) && (!MyApp.mAdapter.isEnabled())){
            // The ErrorStatus marker makes the NFC setup screen open once while NFC stays
            // disabled, not on every resume.
            if (!GlobalVar.ErrorStatus.equals("NFC_Disabled")){
                GlobalVar.ErrorStatus="NFC_Disabled";
                Intent i = new Intent(this, AppSetupActivity.class);
                startActivity(i);
            }
        }


        // Runs only when both NowState and the database exist. NowState "Auto_Paring" opens
        // ALDeviceSetup at once, posts a second launch after 300 ms and suppresses the prompt
        // dialog below; any other state is cleared.
        if(!(MyApp.NowState==null) && !(W_db == null)){
            MyApp.NowPage="MainActivity";
            if (MyApp.NowState.equals("Auto_Paring")) {
                ShowMsg= false;

                Intent i = new Intent(this, ALDeviceSetup.class);
                startActivity(i);
                if (!MyApp.NowPage.equals("ALDeviceSetup"))
                    MyApp.NowState="";

                if (mHandlPairing!=null)
                    mHandlPairing.postDelayed(timer_Pairing,300);
            }
            else MyApp.NowState="";

            // "pair_done" opens the list screen in mode 3. ClosePage is reset to "" at the end of
            // onResume, so this fires once per value set.
            if(!(MyApp.ClosePage==null)&& MyApp.ClosePage.equals("pair_done")){
                Intent i= new Intent(this, OnlyListData.class);
                i.putExtra("input_mode", 3);
                startActivity(i);
            }
        }

        // Rebuilds the menu before the prompt check, so the dialog is shown over the refreshed
        // layout.
        Setting();
        MyApp.State_ReStart="";

        // If the information of registration is empty and
        // there is something to prompt users.
        // Showing "You are not registered" or "You have not imported any lock data to your phone"
        if (ShowMsg && !MyApp.ClosePage.equals("pair_done") && GlobalVar.first_run) {
            // The prompt runs while GlobalVar.first_run is true and is then switched off at the
            // end of this block.
            Infos mInfos = Infos.singleton(this);
            // Selects phone-client rows whose device is visible and has bit 1 set in the two
            // Mimetype characters at 1-based position 24. Example: "06" gives 6/2=3, 3%2=1, so it
            // matches; "05" gives 5/2=2, 2%2=0, so it does not.
            String selectQuery =
                    "Select * FROM tbDeviceList where PhoneClient= '1' and  DID_Str in (select DID_Str from tbDeviceList where "+
                            "HideLock<>'" + 0 + "' and " +
                            "(CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1)" ;
            Cursor phone_cursor = W_db.rawQuery(selectQuery, null);
            // Showing prompt info depend on whether it has registered.
            if (!mInfos.isRegistered()) {       // Not registered.
                // When the phone is not registered and at least one such phone row exists, it
                // warns that the phone is not registered.
                if ((phone_cursor.getCount() > 0)) {
                    // Showing dialog.
                    if (dlg != null) {
                        // The previous shared dialog is dismissed first, so only one prompt is
                        // left showing.
                        dlg.dismiss();
                    }
                    dlg = new CustomDialog(this);
                    dlg.show();
                    dlg.setProgressBar(false);
                    dlg.setTitleText(R.string.UI_OTA_NotRegister);
                    dlg.setMessageText(R.string.UI_InhiretPhoneNotRegister);
                    dlg.setMessageICon(R.drawable.message_warning);
                }
            } else {    // Registered.
                // Count how many inhirent phone lock and how many not-claimed with OTP.
                selectQuery = "Select OTA_Lock FROM tbDeviceList where OTA_Lock = '1' and  HideLock<>'" + 0 + "' ";
                // Counts visible OTA_Lock='1' rows against visible Otp1='1' rows. Example: 3 OTA
                // locks and 1 claimed gives 3 > 1, so the not-claimed prompt shows if the phone
                // query above returned rows.
                Cursor claim_cursor = W_db.rawQuery(selectQuery,null);
                int OTA_count = claim_cursor.getCount();
                claim_cursor.close();
                selectQuery = "Select Otp1 FROM tbDeviceList where Otp1 = '1' and  HideLock<>'" + 0 + "' ";
                claim_cursor = W_db.rawQuery(selectQuery,null);
                int Claim_count = claim_cursor.getCount();
                claim_cursor.close();
                // Show info with haven't import any locks.
                if (OTA_count > Claim_count && phone_cursor.getCount() > 0) {
                    if (dlg != null) {
                        dlg.dismiss();
                    }
                    dlg = new CustomDialog(this);
                    dlg.show();
                    dlg.setProgressBar(false);
                    dlg.setTitleText(R.string.UI_NotClaim);
                    dlg.setMessageText(R.string.UI_NotClaim_cont);
                    dlg.setMessageICon(R.drawable.message_warning);
                }
            }
            phone_cursor.close();
            // Cleared even when no dialog was shown, so the prompt is not checked again while the
            // flag stays false.
            GlobalVar.first_run = false;
        }

        // Listens for the "com.android.list_filter" broadcast; List_Recive decides whether the
        // menu must be rebuilt.
        IntentFilter filter = new IntentFilter("com.android.list_filter");
        list_receive =new List_Recive();
        registerReceiver(list_receive, filter);

        // Cleared after both uses above, so a stale "pair_done" does not reopen the list on the
        // next resume.
        MyApp.ClosePage="";
        // Constructed with this activity; the instance is not kept.
        new API_AllActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so other screens no longer see the menu as the current page.
        MyApp.NowPage="";
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override //結束前的生命週期
    public void onDestroy()
    {
        // Closing the static database here is matched by the isOpen checks in onResume and
        // Setting, which reopen it.
        if (dlg!=null&&dlg.isShowing()) {dlg.dismiss(); dlg =null;}
        if(W_db != null && W_db.isOpen()) { W_db.close(); }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void onNdefPushComplete(NfcEvent arg0) {
        // A finished NFC push clears any pending state such as auto-pairing.
        MyApp.NowState="";

    }

    //當 NFC Push 需發 broadcase message
    @SuppressLint("NewApi")
    public NdefMessage createNdefMessage(NfcEvent arg0) {

        // A new random UUID is made on each push and kept in GlobalVar.uuid_str for later use by
        // other code.
        GlobalVar.uuid_str= UUID.randomUUID().toString();

        // Single MIME record: the type is GlobalVar.MimeType, the id is empty, and the payload is
        // the MAC address from AppSetupActivity followed by the 36-character UUID string, all
        // encoded as US-ASCII.
        NdefRecord mimeRecord = new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA,
                GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
                new byte[0], (AppSetupActivity.MAC_addr+ GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));

        Push_msg = new NdefMessage(new NdefRecord[] {  mimeRecord   });
        return Push_msg;
    }

    /**
     * Called from the right menu button listener set up in Setting.
     */
    public void onSetting()
    {
        Intent i = new Intent(this, Setting.class);
        startActivity(i);
    }

    /**
     * Opens the text screen in mode 3.
     */
    public void onAbout()
    {
        Intent i = new Intent(this, OnlyTextMessage.class);
        i.putExtra("input_mode", 3);
        startActivity(i);
    }

    //新增鎖
    public void onAddLock(View v)
    {
        // Clears ClosePage and NowPage so onResume does not act on earlier pairing results when
        // the user returns.
        MyApp.ClosePage="";

        MyApp.NowPage="";

        Intent i = new Intent(this, ALDeviceSetup.class);
        startActivity(i);
    }

    public void onAddIPA (View v)
    {
        Intent i = new Intent(this, IPAPair.class);
        startActivity(i);
    }
    public void onAddP2P(View v)
    {
        // When Bluetooth is off, it shows a prompt and returns without opening the list. The
        // dialog is a local variable, not the shared static one.
        if (!mBluetoothAdapter.isEnabled()) {

            CustomDialog dlg = new CustomDialog(this);
            dlg.show();
            dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
            dlg.setTitleText(R.string.Tran_UI_EnableBT_title);
            dlg.setProgressBar(false);
            dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {

                @Override
                public void onClick(boolean NoParam) {

                    // The button asks the system to enable Bluetooth with request code 1. The user
                    // must tap the entry again afterwards.
                    Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(mIntentOpenBT, 1);
                }
            }, false, 0);
            return;
        }

        // Bluetooth is on, so it opens the list in P2P mode.
        Intent i = new Intent(this, OnlyListData.class);
        i.putExtra("input_mode", MyApp.OnlyList_MODE_P2P);
        startActivity(i);
    }


    /**
     * Opens the list screen. Like the edit-lock, logs and firmware handlers below, it differs only
     * in the MyApp mode constant it passes.
     */
    public void onEditUser(View v)
    {
        Intent i = new Intent(this, OnlyListData.class);
        i.putExtra("input_mode", MyApp.OnlyList_MODE_USER_LIST);
        startActivity(i);
    }

    public void onEditLock(View v)
    {
        Intent i = new Intent(this, OnlyListData.class);
        i.putExtra("input_mode", MyApp.OnlyList_MODE_EDIT_LOCK_LIST);
        startActivity(i);
    }

    public void onSetPersonalID(View v)
    {
    }

    public void onSetCommonID(View v)
    {
    }

    public void onViewLogs(View v)
    {
        Intent i = new Intent(this, OnlyListData.class);
        i.putExtra("input_mode", MyApp.OnlyList_MODE_VIEW_LOGS);
        startActivity(i);
    }

    public void onUploadFW(View v)
    {
        Intent i = new Intent(this, OnlyListData.class);
        i.putExtra("input_mode", MyApp.OnlyList_MODE_FW_Update);
        startActivity(i);
    }

    public void onEvents(View v)
    {
        Intent i = new Intent(this, EventListController.class);
        startActivity(i);
    }

    /**
     * Registered phones need at least one visible phone row (SN_Str '00', Mimetype bit 1 set) that
     * is claimed (Otp1 '1') before the client chooser opens in mode 1. Otherwise a not-claimed or
     * not-registered dialog is shown instead.
     */
    public void onSetOTA(View v)
    {
        // Check whether phone has been registered.
        Infos mInfos = Infos.singleton(this);
        if (mInfos.isRegistered()) {
         String selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'" + 0 +
                    "' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and Otp1='1'";
            Cursor Device_cursor = W_db.rawQuery(selectQuery, null);

            if (Device_cursor.getCount() == 0) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                dlg = new CustomDialog(this);
                dlg.show();
                dlg.setProgressBar(false);
                dlg.setTitleText(R.string.UI_NotClaim);
                dlg.setMessageText(R.string.UI_NoClaimLock_cont);
            } else {
                Intent i = new Intent(this, ChooseClient_Activity.class);
                i.putExtra("input_mode", 1);
                startActivity(i);
            }
            Device_cursor.close();
        } else {
            dlg = new CustomDialog(this);
            dlg.show();
            dlg.setProgressBar(false);
            dlg.setTitleText(R.string.UI_OTA_NotRegister);
            dlg.setMessageText(R.string.UI_OTA_NotRegister_cont);
        }
    }

    // Builds the main menu and enables entries depending on the stored devices
    private void Setting()
    {
        // Inflating the layout again gives fresh views, so badges attached to the previous views
        // disappear before the counts below are recomputed.
        setContentView(R.layout.activity_main);

        // The right menu button opens the settings screen; the left button and its separator are
        // disabled and hidden below.
        findViewById(R.id.rightMenuBtn).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        onSetting();
                    }
                }
        );
        // Uses the shared helper instance and reopens the database only if it is missing or
        // closed.
        helper= API_DBHelper.getInstance(this);
        if(W_db ==null || !W_db.isOpen()) {W_db=helper.getWritableDatabase();}

        findViewById(R.id.leftMenuBtn).setEnabled(false);
        ((TextView)findViewById(R.id.titleText)).setGravity(Gravity.LEFT);

        findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

        RL_IPA =(RelativeLayout)findViewById(R.id.RL_IPA);
        RL_P2P =(RelativeLayout)findViewById(R.id.RL_P2P);
        RL_edit_user =(RelativeLayout)findViewById(R.id.RL_edit_user);
        RL_edit_lock =(RelativeLayout)findViewById(R.id.RL_edit_lock);
        RL_Event =(RelativeLayout)findViewById(R.id.RL_Event);

        RL_OTA =(RelativeLayout)findViewById(R.id.RL_OTA);

        RL_logs =(RelativeLayout)findViewById(R.id.RL_logs);
        RL_More =(RelativeLayout)findViewById(R.id.RL_more);

        img_IPA=(ImageView)findViewById(R.id.img_IPA);
        img_P2P =(ImageView)findViewById(R.id.img_P2P);
        img_EditClient=(ImageView)findViewById(R.id.img_EditClient);
        img_EditLock=(ImageView)findViewById(R.id.img_EditLock);
        img_Event=(ImageView)findViewById(R.id.img_event);
        img_OTA = (ImageView)findViewById(R.id.img_OTA);
        img_Logs=(ImageView)findViewById(R.id.img_Logs);
        img_More =(ImageView)findViewById(R.id.img_More);

        tv_IPA=(MyTextView)findViewById(R.id.addIPAText);
        tv_P2P =(MyTextView)findViewById(R.id.addP2PText);
        tv_EditClient=(MyTextView)findViewById(R.id.editUserText);
        tv_EditLock=(MyTextView)findViewById(R.id.editLockText);
        tv_Event=(MyTextView)findViewById(R.id.tv_Event);
        tv_OTA = (MyTextView)findViewById(R.id.commonIDText);
        tv_Logs=(MyTextView)findViewById(R.id.logsText);
        tv_More=(MyTextView)findViewById(R.id.moreText);

        // Starts with OTA, P2P, More, Logs, IPA and Events dimmed to alpha 100 of 255 and not
        // clickable; each later query turns an entry back on only when its rows exist.
        img_OTA.setAlpha(100);
        tv_OTA.setTextColor(tv_OTA.getTextColors().withAlpha(100));
        RL_OTA.setClickable(false);

        img_P2P.setAlpha(100);
        tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(100));
        RL_P2P.setClickable(false);

        img_More.setAlpha(100);
        tv_More.setTextColor(tv_More.getTextColors().withAlpha(100));
        RL_More.setClickable(false);


        // hide logs button
        RL_logs.setClickable(false);
        tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(100));
        img_Logs.setAlpha(100);


        RL_IPA.setClickable(false);
        tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(100));
        img_IPA.setAlpha(100);


        img_Event.setAlpha(100);
        tv_Event.setTextColor(tv_Event.getTextColors().withAlpha(100));
        RL_Event.setClickable(false);

        // P2P needs a visible phone row with bit 0 of the Mimetype digits set. Example: "05" gives
        // 5%2=1, so it is enabled; "06" gives 0, so it stays dimmed.
        String selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'"+0+"' and CAST(substr(Mimetype, 24, 2) as integer)%2= 1"; //find phones
        Cursor Device_cursor =W_db.rawQuery(selectQuery,null);
        if (Device_cursor.getCount()>0)
        {
            img_P2P.setAlpha(255);
            tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(255));
            RL_P2P.setClickable(true);
        }
        Device_cursor.close();

        // OTA needs bit 1 instead: "06" gives (6/2)%2=1, so it is enabled.
        selectQuery = "SELECT DID_Str FROM tbDeviceList where SN_Str='00' and HideLock<>'"+0+"' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1"; //find phones
        Device_cursor =W_db.rawQuery(selectQuery,null);
        if (Device_cursor.getCount()>0)
        {
            img_OTA.setAlpha(255);
            tv_OTA.setTextColor(tv_OTA.getTextColors().withAlpha(255));
            RL_OTA.setClickable(true);
        }
        Device_cursor.close();


        //你要有找到正常的裝置才有資格去選其他的件
        selectQuery = "SELECT DID_Str, LENGTH(MimeType) FROM tbDeviceList where SN_Str='00' and HideLock<>'"+0+"'";
        // Any visible phone row (SN_Str '00') enables IPA, edit user, logs, more and edit lock;
        // with none, they are all dimmed.
        Device_cursor =W_db.rawQuery(selectQuery,null);
        Device_cursor.moveToFirst();
        if(Device_cursor.getCount()==0 )
        {
            RL_IPA.setClickable(false);
            tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(100));
            img_IPA.setAlpha(100);


            RL_edit_user.setClickable(false);
            tv_EditClient.setTextColor(tv_EditClient.getTextColors().withAlpha(100));
            img_EditClient.setAlpha(100);

            RL_edit_lock.setClickable(false);
            tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(100));
            img_EditLock.setAlpha(100);

            RL_logs.setClickable(false);
            tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(100));
            img_Logs.setAlpha(100);

            img_More.setAlpha(100);
            tv_More.setTextColor(tv_More.getTextColors().withAlpha(100));
            RL_More.setClickable(false);

        }
        else
        {
            RL_IPA.setClickable(true);
            tv_IPA.setTextColor(tv_IPA.getTextColors().withAlpha(255));
            img_IPA.setAlpha(255);

            RL_edit_user.setClickable(true);
            tv_EditClient.setTextColor(tv_EditClient.getTextColors().withAlpha(255));
            img_EditClient.setAlpha(255);

            RL_logs.setClickable(true);
            tv_Logs.setTextColor(tv_Logs.getTextColors().withAlpha(255));
            img_Logs.setAlpha(255);

            //新增全部sync的按鈕
            img_More.setAlpha(255);
            tv_More.setTextColor(tv_More.getTextColors().withAlpha(255));
            RL_More.setClickable(true);

            RL_edit_lock.setClickable(true);
            tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(255));
            img_EditLock.setAlpha(255);
        }
        Device_cursor.close();

        selectQuery="SELECT count(*), DID_Str FROM tbClientList where DID_Str in (select DID_Str from tbDeviceList where " +
                "HideLock<>'"+0+"') group by DID_Str";   //check have cliets
        // One row per visible device with its client-row count; getCount() is therefore the number
        // of devices that have clients.
        Cursor Client_cursor =W_db.rawQuery(selectQuery,null);
        Client_cursor.moveToFirst();
        int LockQty=Client_cursor.getCount();
        Boolean HasClient=false;

        if (LockQty>0)
        {
            // Stops at the first device with more than one client row. Example: counts 1, 1, 3 set
            // HasClient on the third row; all 1s leave it false.
            for(int i=0; i<LockQty; i++)
            {
                if (Client_cursor.getInt(0)>1)
                {
                    HasClient=true;
                    break;
                }

                Client_cursor.moveToNext();
            }
        }
        // Without such a device, edit user is dimmed even if the phone check above enabled it.
        if (!HasClient){
            RL_edit_user.setClickable(false);
            tv_EditClient.setTextColor(tv_EditLock.getTextColors().withAlpha(100));
            img_EditClient.setAlpha(100);
        }

        // A visible row with SN_Str other than '00' enables edit lock even when no phone row
        // exists.
        selectQuery = "SELECT * FROM tbDeviceList where SN_Str<>'00' and HideLock<> '" + 0 + "'";
        Device_cursor = W_db.rawQuery(selectQuery, null);
        Device_cursor.moveToFirst();

        if (Device_cursor.getCount() > 0) {
            RL_edit_lock.setClickable(true);
            tv_EditLock.setTextColor(tv_EditLock.getTextColors().withAlpha(255));
            img_EditLock.setAlpha(255);
        }

        // Any visible event enables the Events entry; the unread count decides the badge.
        Infos mInfos = Infos.singleton(this);
        int EventQty = mInfos.getVisibleEventCountForAll();
        int UnreadQty = mInfos.getVisibleEventCountForUnread();

        if (EventQty>0){
            img_Event.setAlpha(255);
            tv_Event.setTextColor(tv_Event.getTextColors().withAlpha(255));
            RL_Event.setClickable(true);
        }
        if (UnreadQty>0)
        {
            BadgeView badge = new BadgeView(this, (TextView) findViewById(R.id.tv_eventQty));

            // Counts 1 to 9 show as digits and anything from 10 up shows "N". Example: 12 shows
            // "N".
            if(UnreadQty<10){
                badge.setText(Integer.toString(UnreadQty));
            }
            else
                badge.setText("N");

            badge.setBadgeBackgroundColor(Color.parseColor("#34b01e"));
            badge.show();

        }

        // Distinct devices with unread non-phone client rows. Because the HideLock test is in
        // WHERE, a client row with no matching device gives NULL there and is dropped, as with an
        // inner join.
        selectQuery="SELECT distinct tbClientList.DID_Str " +
                "FROM tbClientList "+
                " left join tbDeviceList on (tbClientList.DID_Str= tbDeviceList.DID_Str) "+
                " where tbClientList.Unread='1' and tbClientList.SN_Str<>'00' and tbDeviceList.HideLock<>'"+0+"'";
        Cursor Event_cursor =W_db.rawQuery(selectQuery,null);
        Event_cursor.moveToFirst();
        // Badge on the unread-lock label, using the same 1–9 / "N" rule as the event badge.
        if (Event_cursor.getCount()>0){
             BadgeView UnreadLockQty =new BadgeView(this,(TextView)findViewById(R.id.tv_UnreadLockQty));

            if(Event_cursor.getCount()<10){
                UnreadLockQty.setText(Integer.toString(Event_cursor.getCount()));
            }
            else
                UnreadLockQty.setText("N");

            UnreadLockQty.setBadgeBackgroundColor(Color.parseColor("#34b01e"));
            UnreadLockQty.show();
        }
        Event_cursor.close();



        // Finds devices needing delete sync, or with client access or parameter changes to sync,
        // grouped by the joined client DID. Devices with no client rows share one NULL group.
        // Example: two such devices without clients count as 1.
        selectQuery = "Select tbDeviceList.NeedDel_Sync, tbClientList.AccessSync, tbModalParam.ParamSync"+
                " from tbDeviceList " +
                " left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) " +
                " left join tbModalParam on (tbDeviceList.DID_Str = tbModalParam.DID_Str) " +
                " where tbDeviceList.NeedDel_Sync='1' or tbClientList.AccessSync= '1' or tbModalParam.ParamSync='1' "+
                " group by tbClientList.DID_Str";
        Cursor sync_cursor =W_db.rawQuery(selectQuery,null);
        sync_cursor.moveToFirst();

        // The group count feeds the unsynced badge. No background color is set for it, unlike the
        // other two badges.
        int sync_qty= sync_cursor.getCount();

        if(sync_cursor.getCount()>0){
            BadgeView tv_unSyncQty =new BadgeView(this, (TextView) findViewById(R.id.tv_unSync));
            if(sync_qty<10)
                tv_unSyncQty.setText(Integer.toString(sync_qty));
            else
                tv_unSyncQty.setText("N");

            tv_unSyncQty.show();

        }
        sync_cursor.close();


        // Applied after the P2P query, so a missing SIM wins over existing phone rows.
        if(!HasSIM)
        {
            img_P2P.setAlpha(100);
            tv_P2P.setTextColor(tv_P2P.getTextColors().withAlpha(100));
            RL_P2P.setClickable(false);
        }
        Device_cursor.close();
        Client_cursor.close();


        // A non-production backend marks the logs entry red and turns on debug writing.
        if (!mInfos.isBackendProduction())
        {
            RL_logs.setBackgroundColor(Color.RED);

            // This also makes the uncaught exception handler in onCreate append crashes to the log
            // file.
            GlobalVar.WriteDebug= "true";

        }

    }


    private Runnable timer_Pairing = new Runnable()
    {
        public void run() {
            // The intent uses the application context, but it is started through this activity's
            // startActivity.
            Intent i = new Intent(getApplicationContext(), ALDeviceSetup.class);
            startActivity(i);
        }
    };


    private void SetWidget()
    {
        // Hosts a specific app widget: it finds the provider by package and class name and creates
        // a view bound to a freshly allocated id.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // 1000 is the host id passed to AppWidgetHost.
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1000);

        AppWidgetProviderInfo newAppWidgetProviderInfo = new AppWidgetProviderInfo();
        // An id is allocated on every call, whether or not a matching provider is found.
        int appWidgetId = appWidgetHost.allocateAppWidgetId();

        List<AppWidgetProviderInfo> matches = new ArrayList<AppWidgetProviderInfo>();
        List<AppWidgetProviderInfo> appWidgetInfos = appWidgetManager.getInstalledProviders();

        //find the app widget which I want

        for(int j=0;j < appWidgetInfos.size();j++)
        {

                String pkgName =appWidgetInfos.get(j).provider.getPackageName();
                String clsName =appWidgetInfos.get(j).provider.getClassName();

                // Stops at the first provider matching both names. With no match, the empty
                // AppWidgetProviderInfo created above is used for the view.
                if(appWidgetInfos.get(j).provider.getPackageName().equals("com.melrato.keybutler_event")
                        && appWidgetInfos.get(j).provider.getClassName().equals("com.melrato.keybutler.widget.AppWidget_badge"))
                {
                    newAppWidgetProviderInfo = appWidgetInfos.get(j);
                    break;
                }
        }

        AppWidgetHostView hostView = appWidgetHost.createView(this, appWidgetId, newAppWidgetProviderInfo);
        hostView.setAppWidget(appWidgetId, newAppWidgetProviderInfo);

    }


    private class  List_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts whose sender_pass extra is "MainActivity" rebuild the menu; others
            // are ignored.
            if (intent.getStringExtra("sender_pass").equals("MainActivity"))
                Setting();
        }

    }


}
