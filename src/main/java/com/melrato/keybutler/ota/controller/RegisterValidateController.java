/*
 * Drives the registration screen where the user types the validation code sent to their email, by
 * two separate paths. Tapping confirm runs CheckDuplicateEmailTask, which either asks the user to
 * accept the existing-account dialog or goes straight to ValidateTask; ValidateTask checks the
 * code, stores the returned FID, fetches a token and marks the account registered. Separately, a
 * "com.android.Register" broadcast, listened for only between onResume and onPause, starts
 * RunValidate on a plain thread, which validates through login_backup and then branches on the
 * backup and login flags. The tasks share mTask, mToast, mDialog and mInfos, which come from
 * RegisterCommonController, and all of them read the code from the static mCode.
 */
package com.melrato.keybutler.ota.controller;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.server.backup.Test_download;
import quaretor.server.login_out.login_backup;
import quaretor.server.xml.parameter_HardCode;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.ble.lime.Setting;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.file_stream;

/**
 * Inherits from RegisterCommonController the progress and error dialogs, mTask, mToast, mDialog
 * and mInfos, so those must be set up before any task here runs.
 */
public class RegisterValidateController extends RegisterCommonController {

    private FragmentActivity fa;
    /**
     * Static, so it holds the field from the most recently created view; RunValidate and
     * ValidateTask read it off the main thread.
     */
    private static EditText mCode;
    private TextView mEmail;
    private ImageButton mConfirm;
    private TextView mMainTitle;
    /**
     * A fresh receiver is created on every resume, and onPause unregisters that same one, so
     * registering and unregistering must stay paired across those two callbacks.
     */
    private BroadcastReceiver Register_receive;
    private Button resend_code, change_email;
    private LinearLayout ll;

    /**
     * CheckDuplicateEmailTask dismisses the progress dialog before asking, so accepting has to
     * show it again before validation starts.
     */
    private CustomDialog.onPositiveClickListener onEmailDuplicateConfirm =
            new CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(boolean noAskAgain) {
                    showProgressDialog();
                    mTask = new ValidateTask();
                    mTask.execute();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the worker thread and the AsyncTask callbacks use the activity
        // after this method returns.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.ota_register_validate, container, false);

        // findViews must run first, because initCaptionBar attaches listeners to the buttons it
        // looks up.
        findViews();
        initParams();
        initCaptionBar();

        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();
        fa.unregisterReceiver(Register_receive);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so an email changed while the screen was hidden is shown when
        // it returns.
        initEmail();
        IntentFilter filter = new IntentFilter("com.android.Register");
        Register_receive = new Register_Recive();
        fa.registerReceiver(Register_receive, filter);

    }

    @Override
    public void onStop() {
        super.onStop();
        MyApp.NowState = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void findViews() {
        mCode = (EditText) ll.findViewById(R.id.code);
        mEmail = (TextView) ll.findViewById(R.id.email);
        mConfirm = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        mMainTitle = (TextView) ll.findViewById(R.id.titleText);
        resend_code = (Button) ll.findViewById(R.id.resend_code);
        change_email = (Button) ll.findViewById(R.id.change_email);
    }

    private void initCaptionBar() {
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);

        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        mConfirm.setImageResource(R.drawable.enter_btn_red);
        mMainTitle.setText(R.string.register);
        mConfirm.setOnClickListener(onConfirmClick);
        resend_code.setOnClickListener(onResend_Click);
        change_email.setOnClickListener(onChangeMail_Click);
        QuaretorMain_1.UpdateBroadcast("Register_Validate", fa);

    }

    private void initEmail() {
        mEmail.setText(Infos.singleton(fa).getParamEmail());
    }

    private void back() {
        // A missing flag counts as false and leads to Setting, where CLEAR_TOP reuses an existing
        // Setting instance and drops the activities above it; getArguments() must not be null
        // here.
        boolean backToMain = getArguments().getBoolean("BACK_TO_MAIN_ACTIVITY", false);
        if (backToMain) {
            Intent i = new Intent(fa, QuaretorMain_1.class);
            startActivity(i);
        } else {
            Intent i = new Intent(fa, Setting.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        fa.finish();
    }

    @Override
    void onConfirm() {
        // A code of only spaces counts as empty; cancelling the previous toast keeps repeated taps
        // from stacking messages.
        if (mCode.getText().toString().trim().isEmpty()) {
            String message = String.format(getString(R.string.please_input_xxx),
                    getString(R.string.validation_code));
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(fa.getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG);
            mToast.show();
        } else {
            // The duplicate-email check always runs before the code itself is validated.
            showProgressDialog();
            mTask = new CheckDuplicateEmailTask();
            mTask.execute();
        }
    }

    @Override
    void onNoExistence() {
        // Unlike onConfirm, this opens no progress dialog, so the check runs without one unless
        // one is already showing.
        mTask = new CheckDuplicateEmailTask();
        mTask.execute();
    }

    public void onBackPressed() {
        back();
    }

    public void onLaterClick(View v) {
        back();
    }

    public void onResendCodeClick(View v) {
        showProgressDialog();
        mTask = new ResendTask();
        mTask.execute();
    }

    public void onChangeEmailClick(View v) {
        // Clears the login flag and the stored email in tbParam, so the restarted flow begins
        // without an address.
        ContentValues data = new ContentValues();
        data.put("IsLogin", "0");
        data.put("Email", "");
        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");

        FragmentManager supportFragmentManager = fa.getSupportFragmentManager();
        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. A failure to
            // pop is swallowed so that recreate still restarts the screen.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {

        }
        fa.recreate();
    }

    /**
     * Runs on a raw thread rather than an AsyncTask, so nothing inside may touch views directly.
     * It reports back only through MyHandler messages, goToRegisterCompleteActivity or
     * login_backup.MSG_Code.
     */
    public void RunValidate(final Context mContext) {
        new Thread(new Runnable() {
            public void run() {
                String username = Infos.singleton(mContext).getUserName();
                String Email = Infos.singleton(fa).getParamEmail();
                boolean IsPassword = Infos.singleton(mContext).getIsPassword();
                boolean IsBackup = Infos.singleton(mContext).getIsBackup();

                // Login status and message 23 are sent before the validation request, so the
                // handler hears of the attempt before its result is known.
                GlobalVar.LoginStatus = "Login";
                Message m = new Message();
                m.what = 23;
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                QuaretorMain_1.mMsg.sendMessage(m);

                com.melrato.keybutler.ota.model.Result getValidate;
                login_backup getLogin = new login_backup(username, Email, IsPassword, IsBackup, mContext);

                boolean downLoad_data = false;
                // Only the stored login values "1" and "3" request a data download; for example
                // "3" gives true and "2" gives false.
                if (Infos.singleton(fa).getLogin().equals("1")
                        || Infos.singleton(fa).getLogin().equals("3")) {
                    downLoad_data = true;
                }

                // The code is read from the static field on this worker thread at the moment of
                // the request.
                getValidate = getLogin.SendValidate(mCode.getText().toString(), downLoad_data);

                if (getValidate == com.melrato.keybutler.ota.model.Result.SUCCESS) {
                    parameter_HardCode.getXml();
                    // With backup off, the login flag is set, all local tables are emptied, status
                    // is reset and code 24 is sent, whatever downLoad_data says.
                    if (!Infos.singleton(MyApp.mContext).getIsBackup()) {
                        ContentValues data = new ContentValues();
                        data.put("IsLogin", "1");
                        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");

                        // Delete old data
                        TransferDB DeleteTable = new TransferDB(fa);
                        DeleteTable.DeleteAllTables();

                        QuaretorMain_1.StatusPage = "";
                        GlobalVar.LoginStatus = "";
                        getLogin.MSG_Code(24);
                    } else if (downLoad_data) {
                        file_stream.writeText_continue("Info", "DownTime.txt", "validate download: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        new Test_download(mContext).Start_Download();
                    } else
                    {
                        // Delete old data
                        TransferDB DeleteTable = new TransferDB(fa);
                        DeleteTable.DeleteAllTables();

                        ContentValues data = new ContentValues();
                        data.put("IsLogin", "1");
                        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                        GlobalVar.LoginStatus = "";
                        goToRegisterCompleteActivity();
                    }
                } else {
                    // Both failure branches clear the page and login status, but only failures
                    // other than REQUEST_DATA_INVALID also send message 18.
                    if (getValidate == com.melrato.keybutler.ota.model.Result.REQUEST_DATA_INVALID) {
                        QuaretorMain_1.StatusPage = "";
                        GlobalVar.LoginStatus = "";
                    } else {
                        QuaretorMain_1.StatusPage = "";
                        GlobalVar.LoginStatus = "";
                        Message m1 = new Message();
                        m1.what = 18;
                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        QuaretorMain_1.mMsg.sendMessage(m1);
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the server to send a new code to the address from getParamEmail, the same address shown
     * on screen.
     */
    private class ResendTask extends AsyncTask<Void, Long, com.melrato.keybutler.ota.model.Result> {
        @Override
        protected com.melrato.keybutler.ota.model.Result doInBackground(Void... params) {
            final String email = mInfos.getParamEmail();
            com.melrato.keybutler.ota.model.Result r = SigningApi.sendValidationCode(email);
            return r;
        }

        @Override
        protected void onPostExecute(com.melrato.keybutler.ota.model.Result r) {
            dismissDialog();

            if (mToast != null) {
                mToast.cancel();
            }

            FragmentActivity a = fa;

            // Only the three listed results have a message; any other result throws
            // IllegalArgumentException on the main thread after the dialog has been dismissed.
            switch (r) {
                case SUCCESS:
                    mToast = Toast.makeText(a.getApplicationContext(),
                            getString(R.string.validation_code_resend),
                            Toast.LENGTH_LONG);
                    break;
                case CONNECTION_FAILED:
                    mToast = Toast.makeText(a.getApplicationContext(),
                            getString(R.string.connection_failed),
                            Toast.LENGTH_LONG);
                    break;
                // A crashed server gets the same connection-failed text as a lost connection.
                case SERVER_CRASHED:
                    mToast = Toast.makeText(a.getApplicationContext(),
                            getString(R.string.connection_failed),
                            Toast.LENGTH_LONG);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            mToast.show();
        }
    }

    /**
     * Two requests in a chain, where the first failure is returned as is. For example, if validate
     * returns CONNECTION_FAILED, no token is requested.
     */
    private class ValidateTask extends AsyncTask<Void, Long, com.melrato.keybutler.ota.model.Result> {
        @Override
        protected com.melrato.keybutler.ota.model.Result doInBackground(Void... params) {
            final String email = mInfos.getEmail();
            final String fid = mInfos.getFid();
            final String code = mCode.getText().toString();
            final byte[] publicKey = mInfos.getPublicKey();
            final String gcmRegId = mInfos.getGcmRegistrationId();
            final String username = mInfos.getUserName();
            final String password = mInfos.getPassword();

            com.melrato.keybutler.ota.model.Result result;
            ResultWithData<SigningApi.ValidateData> validate =
                    SigningApi.validate(fa, email, fid, code, publicKey,
                            gcmRegId, username, password);
            if (validate.result != com.melrato.keybutler.ota.model.Result.SUCCESS) {
                result = validate.result;
            } else {
                final String otaUserName = validate.data.OTAUsername;
                final String FID = validate.data.FID;
                // The FID is stored before the token request, so it stays updated even if getToken
                // then fails.
                mInfos.setFid(FID);

                // Get the OTA server authorize token
                ResultWithData<String> getToken = SigningApi.getToken(otaUserName, FID, mInfos.getPassword());
                if (getToken.result != com.melrato.keybutler.ota.model.Result.SUCCESS) {
                    result = getToken.result;
                } else {
                    // The token and the registered flag are set only when both requests have
                    // succeeded.
                    mInfos.setToken(getToken.data);
                    mInfos.setRegistered(true);

                    result = com.melrato.keybutler.ota.model.Result.SUCCESS;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(com.melrato.keybutler.ota.model.Result r) {
            dismissDialog();

            // An incorrect code opens a dialog and leaves the user on this screen to retry; every
            // other failure goes to the shared error dialog.
            switch (r) {
                case SUCCESS:
                    goToRegisterCompleteActivity();
                    break;
                case REQUEST_DATA_INVALID:
                    String message = String.format(getString(R.string.xxx_is_not_correct),
                            getString(R.string.validation_code));
                    mDialog = Dialogs.showConfirmDialog(fa,
                            getString(R.string.validation_result),
                            message,
                            null);
                    break;
                default:
                    showErrorDialog(r);
            }
        }
    }

    private class CheckDuplicateEmailTask extends AsyncTask<Void, Long, com.melrato.keybutler.ota.model.Result> {
        @Override
        protected com.melrato.keybutler.ota.model.Result doInBackground(Void... params) {
            // A SUCCESS result means the server has a public account for this email;
            // REQUEST_DATA_INVALID is taken to mean there is none.
            ResultWithData<PublicAccount> rd = AccountApi.getPublicInfo(mInfos.getEmail());

            return rd.result;
        }

        @Override
        protected void onPostExecute(com.melrato.keybutler.ota.model.Result r) {
            // SUCCESS asks the user before continuing, while REQUEST_DATA_INVALID goes straight to
            // validation with the progress dialog still open, and ValidateTask dismisses it. Other
            // results go to showErrorDialog, which is reached without calling dismissDialog here.
            switch (r) {
                case SUCCESS:
                    dismissDialog();
                    mDialog = Dialogs.showBecomingGhostDialog(fa, onEmailDuplicateConfirm, null);
                    break;
                case REQUEST_DATA_INVALID:
                    mTask = new ValidateTask();
                    mTask.execute();
                    break;
                default:
                    showErrorDialog(r);
            }
        }
    }

    /**
     * Every broadcast with the registered action starts one more validation thread, using the
     * application context.
     */
    private class Register_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                // The try only covers starting the thread; exceptions thrown inside the thread are
                // not caught here.
                RunValidate(MyApp.mContext);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes null because onChangeEmailClick never reads its view.
     */
    View.OnClickListener onChangeMail_Click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onChangeEmailClick(null);
        }

    };

    /**
     * Passes null because onResendCodeClick never reads its view.
     */
    View.OnClickListener onResend_Click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onResendCodeClick(null);
        }

    };
}
