/*
 * Drives a sign-in, create-account and change-email form: it inflates the layout, mirrors the
 * stored password and cloud-backup flags into check images, validates input, and hands network
 * work to login_backup or SigningApi on worker threads. State is split four ways: instance fields;
 * two static fields (the activity and the email box) read by the static RunLogin and LoginOK;
 * MyApp statics that carry name and email across pauses; and the tbParam table written through
 * Infos. Sign-in and create-account share one layout and switch field visibility, with
 * CreateAccount recording which mode the next check or sign-in tap uses. onCreateView must run
 * before any static method, since those rely on fa and mEmail.
 */
package com.melrato.keybutler.ota.controller;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.server.backup.Test_download;
import quaretor.server.login_out.login_backup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Date;

import nfc.api.API_DB_Check_Write;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.file_stream;

public class RegisterInfoController extends RegisterCommonController {
    private LinearLayout ll;
    private TextView mMainTitle, tv_create_account, tv_register_next, tv_forgot_pass, sign_in,
            mEmailTitle, mEmailTitleColon;

    private ImageButton mConfirm;
    /**
     * Static so the static RunLogin can read the typed email; it always holds the email box of the
     * instance whose view was created most recently.
     */
    private static EditText mEmail;

    private CheckBox mEnableOta;
    private EditText edt_1stPass, edt_2ndPass;
    private RelativeLayout rl_enablePass, rl_backupCloud, rl_sing_in;
    private ImageView cb_enablePass, cb_backupCloud;
    private EditText mName;
    /**
     * True while the create-account layout is showing; CheckColumn uses it to pick the required
     * fields, and onSignIn uses it to tell a mode switch from a login attempt.
     */
    private boolean CreateAccount = false;
    /**
     * Set in onCreateView and used by every static path (RunLogin, LoginOK,
     * goToRegisterValidateActivity), so none of those may run before a view has been created.
     */
    private static FragmentActivity fa;

    /**
     * Read from the "PURPOSE" argument; CHANGE_EMAIL hides the name, title and sign-in parts and
     * skips the name save in onConfirm.
     */
    public enum Purpose {
        FIRST_TIME_USE, CHANGE_EMAIL
    }

    // parameter(s) in this fragment
    private Purpose mPurpose;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so each registration
     * is paired with exactly one unregistration.
     */
    private BroadcastReceiver Register_receive;
    /**
     * Attached only after the form is set up in onCreateView, so the checkbox's starting state
     * from the layout calls neither enableOta nor disableOta; only later toggles do.
     */
    private CompoundButton.OnCheckedChangeListener onEnableOtaChange =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableOta();
                    } else {
                        disableOta();
                    }
                }
            };

    /**
     * Order matters here. fa is taken first for the later helpers. initParams must come before
     * initCaptionBar and initNameSection, because both branch on mPurpose and a null enum in the
     * switch throws NullPointerException. GetDB_Data needs the check images bound by findViews.
     * Ghost mode is read from the activity intent and only adds an explanatory dialog over the
     * normal form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(
                R.layout.a_register_info, container, false);
        Infos.singleton().getIsPassword();

        findViews();
        initParams();
        GetDB_Data();
        initCaptionBar();
        initNameSection();
        initOTASection();

        mEnableOta.setOnCheckedChangeListener(onEnableOtaChange);
        if (isGhost()) {
            showGhostDialog();
        }

        return ll;
    }

    /**
     * Unregisters the receiver created in onResume; unregisterReceiver throws if nothing was
     * registered, so the two callbacks must stay paired. The trimmed name and email are parked in
     * MyApp so findViews can refill the boxes when the view is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        fa.unregisterReceiver(Register_receive);

        MyApp.register_nm = mName.getText().toString().trim();
        MyApp.register_email = mEmail.getText().toString().trim();
    }

    /**
     * Listens for the Register_Change action and answers it with onConfirm, so another component
     * can submit this form the same way the confirm button does.
     */
    @Override
    public void onResume() {
        super.onResume();
        final String Action = "com.android.Register_Change";
        IntentFilter filter = new IntentFilter(Action);
        Register_receive = new Register_Recive();
        fa.registerReceiver(Register_receive, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Besides binding views, restores name and email from MyApp; initOTASection runs later and may
     * replace that email with the stored one.
     */
    private void findViews() {
        mMainTitle = (TextView) ll.findViewById(R.id.titleText);
        mConfirm = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        sign_in = (TextView) ll.findViewById(R.id.sign_in);
        tv_create_account = (TextView) ll.findViewById(R.id.tv_create_account);
        tv_register_next = (TextView) ll.findViewById(R.id.tv_register_next);
        cb_enablePass = (ImageView) ll.findViewById(R.id.cb_enablePass);
        cb_backupCloud = (ImageView) ll.findViewById(R.id.cb_backupCloud);
        tv_forgot_pass = (TextView) ll.findViewById(R.id.tv_forgot_pass);
        edt_1stPass = (EditText) ll.findViewById(R.id.edt_1stPass);
        edt_2ndPass = (EditText) ll.findViewById(R.id.edt_2ndPass);

        rl_enablePass = (RelativeLayout) ll.findViewById(R.id.rl_enablePass);
        rl_backupCloud = (RelativeLayout) ll.findViewById(R.id.rl_backupCloud);
        rl_sing_in = (RelativeLayout) ll.findViewById(R.id.rl_sing_in);

        mName = (EditText) ll.findViewById(R.id.name);
        mName.setText(MyApp.register_nm);

        mEmail = (EditText) ll.findViewById(R.id.email);
        mEmail.setText(MyApp.register_email);

        mEnableOta = (CheckBox) ll.findViewById(R.id.enable_ota);
        mEmailTitle = (TextView) ll.findViewById(R.id.emailTitle);
        mEmailTitleColon = (TextView) ll.findViewById(R.id.emailTitleColon);

        edt_1stPass.addTextChangedListener(watcher);
        edt_2ndPass.addTextChangedListener(watcher);
        mEmail.addTextChangedListener(watcher);
    }

    /**
     * getArguments() must hold a Purpose under "PURPOSE"; without it mPurpose is null and the
     * switch in initCaptionBar fails.
     */
    @Override
    void initParams() {
        super.initParams();

        mPurpose = (Purpose) getArguments().getSerializable("PURPOSE");
    }

    private void initCaptionBar() {
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        mConfirm.setImageResource(R.drawable.enter_btn_red);

        String title = "";
        switch (mPurpose) {
            case FIRST_TIME_USE:
                title = getString(R.string.user_info);
                break;
            case CHANGE_EMAIL:
                ll.findViewById(R.id.register_info_title).setVisibility(View.GONE);
                title = getString(R.string.change_email);
                sign_in.setVisibility(View.GONE);
                mName.setVisibility(View.GONE);
                QuaretorMain_1.UpdateBroadcast("Register_Change", fa);
                break;
        }
        mMainTitle.setText(title);

        mConfirm.setOnClickListener(onConfirmClick);

        // All button handlers are attached here, before the first click can happen;
        // onCreate_Account attaches onSignIn to sign_in again.
        sign_in.setOnClickListener(onSignIn);
        tv_create_account.setOnClickListener(onCreate_Account);
        tv_register_next.setOnClickListener(onNext);
        rl_enablePass.setOnClickListener(onPassCheck);
        rl_backupCloud.setOnClickListener(onBackupCheck);
        tv_forgot_pass.setOnClickListener(onForget);

        tv_create_account.setTextColor(Color.WHITE);
    }

    private void initNameSection() {
        if (mPurpose == Purpose.FIRST_TIME_USE) {
            ll.findViewById(R.id.name_section).setVisibility(View.VISIBLE);
        } else {
            ll.findViewById(R.id.name_section).setVisibility(View.GONE);
        }
    }

    /**
     * Runs after findViews, so an email already stored in mInfos takes precedence over the one
     * restored from MyApp.
     */
    private void initOTASection() {
        if (mInfos.hasEmail()) {
            mEmail.setText(mInfos.getEmail());
        }
    }

    /**
     * Toggles the password option. Turning it off needs confirmation and clears IsBackup in the
     * same tbParam update, so this handler never leaves backup on without a password. Turning it
     * on writes only IsPassword and shows both password boxes. The dialog callback shares the
     * ContentValues and fills it only if the user confirms.
     */
    View.OnClickListener onPassCheck = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentValues data = new ContentValues();
            boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
            if (IsPass) {
                CustomDialog dlg = new CustomDialog(fa);
                dlg.show();
                dlg.setMessageText(R.string.noPassword_cont);
                dlg.setTitleText(R.string.noPassword_title);
                dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean NoParam) {
                        cb_enablePass.setImageResource(R.drawable.check_button_n);
                        cb_backupCloud.setImageResource(R.drawable.check_button_n);
                        edt_1stPass.setVisibility(View.GONE);
                        edt_2ndPass.setVisibility(View.GONE);
                        data.put("IsPassword", "0");
                        data.put("IsBackup", "0");
                        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                    }
                }, true, 0);
            } else {
                cb_enablePass.setImageResource(R.drawable.check_button_c);
                edt_1stPass.setVisibility(View.VISIBLE);
                edt_2ndPass.setVisibility(View.VISIBLE);
                data.put("IsPassword", "1");
                Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
            }
        }
    };

    /**
     * Backup can be changed only while the password option is on. With it on, a click sets
     * IsBackup to "1" directly, or asks first before setting it to "0". With it off, a click shows
     * the password-first message when backup is off and does nothing when backup is on.
     */
    View.OnClickListener onBackupCheck = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
            if (IsPass) {
                if (Infos.singleton(fa).getIsBackup() == true) {
                    CustomDialog dlg = new CustomDialog(fa);
                    dlg.show();
                    dlg.setMessageText(R.string.noBackup_cont);
                    dlg.setTitleText(R.string.noBackup_title);
                    dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
                        @Override
                        public void onClick(boolean NoParam) {
                            cb_backupCloud.setImageResource(R.drawable.check_button_n);
                            ContentValues data = new ContentValues();
                            data.put("IsBackup", "0");
                            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                            cb_backupCloud.setImageResource(R.drawable.check_button_n);
                        }
                    }, true, 0);
                } else {
                    cb_backupCloud.setImageResource(R.drawable.check_button_c);
                    ContentValues data = new ContentValues();
                    data.put("IsBackup", "1");
                    Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                }
            } else {
                if (Infos.singleton(fa).getIsBackup() == false) {
                    MyHandler.ShowMsg(fa.getString(R.string.PasswordFirst_title),
                            fa.getString(R.string.PasswordFirst_cont),
                            fa.getString(R.string.close),
                            false, fa);
                }
            }
        }
    };

    /**
     * Switches to create-account mode. It docks the sign-in row to the parent's left and reveals
     * name, second password, both option rows and the next button. It hides forgot-password and
     * stores IsPassword and IsBackup as "1", so GetDB_Data then draws both check images as
     * checked.
     */
    View.OnClickListener onCreate_Account = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateAccount = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_sing_in.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            sign_in.setTextColor(Color.WHITE);
            sign_in.setOnClickListener(onSignIn);
            tv_create_account.setTextColor(getResources().getColor(R.color.table_content_text_color));
            tv_create_account.setVisibility(View.GONE);

            ll.findViewById(R.id.name).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.tv_register_next).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.edt_2ndPass).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.rl_enablePass).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.rl_backupCloud).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);

            ContentValues data = new ContentValues();
            data.put("IsPassword", "1");
            data.put("IsBackup", "1");

            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
            GetDB_Data();
        }
    };

    /**
     * The layout always switches to sign-in mode. A login runs only when CreateAccount was already
     * false, so a first tap coming from create-account mode only switches the views and the next
     * tap logs in; CreateAccount is cleared either way.
     */
    View.OnClickListener onSignIn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            file_stream.writeText_continue("Info","DownTime.txt","Press Login: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n",true);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_sing_in.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);

            tv_create_account.setVisibility(View.VISIBLE);
            edt_1stPass.setVisibility(View.VISIBLE);
            tv_create_account.setTextColor(Color.WHITE);
            sign_in.setTextColor(getResources().getColor(R.color.table_content_text_color));

            ll.findViewById(R.id.name).setVisibility(View.GONE);
            ll.findViewById(R.id.edt_2ndPass).setVisibility(View.GONE);
            ll.findViewById(R.id.rl_enablePass).setVisibility(View.GONE);
            ll.findViewById(R.id.rl_backupCloud).setVisibility(View.GONE);
            ll.findViewById(R.id.tv_register_next).setVisibility(View.GONE);
            ll.findViewById(R.id.tv_forgot_pass).setVisibility(View.VISIBLE);

            if (CreateAccount == false)
                if (CheckColumn()) {
                    boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
                    boolean IsBackup = Infos.singleton(MyApp.mContext).getIsBackup();
                    MyApp.register_email = mEmail.getText().toString().trim();

                    String OriginalEmail = Infos.singleton(fa).getEmail();
                    OriginalEmail = Infos.singleton(fa).getParamEmail();

                    if (OriginalEmail != null) {
                        if (!OriginalEmail.equals("") && OriginalEmail.equals(MyApp.register_email))
                            RunLogin(MyApp.register_nm, MyApp.register_email, IsPass, IsBackup, edt_1stPass.getText().toString(), false, fa);
                        else
                            RunLogin(MyApp.register_nm, MyApp.register_email, IsPass, IsBackup, edt_1stPass.getText().toString(), true, fa);
                    } else
                        RunLogin(MyApp.register_nm, MyApp.register_email, IsPass, IsBackup, edt_1stPass.getText().toString(), true, fa);
                }
            CreateAccount = false;
        }
    };

    /**
     * Setting CreateAccount before CheckColumn makes it demand name and email, plus two matching
     * passwords when the password option is on. A wait message is raised through a fresh
     * MyHandler, whose instance is published in QuaretorMain_1.mMsg. The fields are copied to
     * MyApp because RunRegister writes those values to tbParam on success.
     */
    View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateAccount = true;
            if (CheckColumn()) {
                boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
                boolean IsBackup = Infos.singleton(MyApp.mContext).getIsBackup();

                // Wait, loading
                MyHandler mMyHandler = new MyHandler(fa, null, "", "");
                QuaretorMain_1.mMsg = mMyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.please_wait), fa.getString(R.string.SyncOnly_cont),
                        fa.getString(R.string.cancel), true, fa);

                MyApp.register_nm = mName.getText().toString().trim();
                MyApp.register_email = mEmail.getText().toString().trim();
                RunRegister(MyApp.register_nm, MyApp.register_email, IsPass, IsBackup, fa);
            }
        }
    };

    /**
     * The link shows only in sign-in mode, so CheckColumn normally takes its email-only branch.
     * The wait message is posted first, then forgetPass runs off the UI thread. Only a
     * REQUEST_DATA_INVALID result sends handler message 38 from here; other results send nothing.
     */
    View.OnClickListener onForget = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (CheckColumn()) {
                final boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
                final boolean IsBackup = Infos.singleton(MyApp.mContext).getIsBackup();

                PleaseWait();
                MyApp.register_nm = mName.getText().toString().trim();
                MyApp.register_email = mEmail.getText().toString().trim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Result getResult;
                        login_backup getLogin = new login_backup(MyApp.register_nm, MyApp.register_email, IsPass, IsBackup, fa);

                        getResult = getLogin.forgetPass(MyApp.register_email);
                        if (getResult == Result.REQUEST_DATA_INVALID) {
                            Message m = new Message();
                            m.what = 38;
                            QuaretorMain_1.mMsg = MyHandler.getInstance();
                            QuaretorMain_1.mMsg.sendMessage(m);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Redraws the two check images from the stored flags rather than from earlier taps; it runs at
     * creation and after onCreate_Account writes new flags.
     */
    private void GetDB_Data() {
        if (Infos.singleton(MyApp.mContext).getIsPassword() == true)
            cb_enablePass.setImageResource(R.drawable.check_button_c);
        else
            cb_enablePass.setImageResource(R.drawable.check_button_n);

        if (Infos.singleton(MyApp.mContext).getIsBackup() == true)
            cb_backupCloud.setImageResource(R.drawable.check_button_c);
        else
            cb_backupCloud.setImageResource(R.drawable.check_button_n);


    }

    /**
     * setFocusableInTouchMode(true) also makes the box focusable again, undoing
     * setFocusable(false) from disableOta.
     */
    private void enableOta() {
        mEmail.setFocusableInTouchMode(true);
        mEmailTitle.setTextColor(getResources().getColor(R.color.table_content_text_color));
        mEmailTitleColon.setTextColor(getResources().getColor(R.color.table_content_text_color));

        mEmail.setVisibility(View.VISIBLE);
        mEmailTitle.setVisibility(View.VISIBLE);
        mEmailTitleColon.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the email so text typed before unchecking is not kept once the field is hidden.
     */
    private void disableOta() {
        mEmail.setText("");
        mEmail.setFocusable(false);
        mEmailTitle.setTextColor(getResources().getColor(R.color.disabled_2));
        mEmailTitleColon.setTextColor(getResources().getColor(R.color.disabled_2));

        mEmail.setVisibility(View.INVISIBLE);
        mEmailTitle.setVisibility(View.INVISIBLE);
        mEmailTitleColon.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the first problem as a message, or null when the form is acceptable. Example:
     * FIRST_TIME_USE with name "  " gives please_input_xxx formatted with the name label. With a
     * name and OTA checked, email "a@b" passes the empty test but fails Patterns.EMAIL_ADDRESS,
     * which needs a dotted domain, so the format message is returned. With OTA unchecked the email
     * is not checked.
     */
    private String getWarning() {
        String s;
        if (mPurpose == Purpose.FIRST_TIME_USE && mName.getText().toString().trim().isEmpty()) {
            s = String.format(getString(R.string.please_input_xxx), getString(R.string.name));
            return s;
        }

        if (mEnableOta.isChecked()) {
            if (mEmail.getText().toString().trim().isEmpty()) {
                s = String.format(getString(R.string.please_input_xxx), getString(R.string.email));
                return s;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText()).matches()) {
                s = String.format(getString(R.string.xxx_format_is_not_valid), getString(R.string.email));
                return s;
            }
        }

        return null;
    }

    /**
     * The trimmed name is stored; the returned boolean decides in onConfirm whether the
     * writing-failed dialog appears.
     */
    private boolean saveUserInfo() {
        String userName = mName.getText().toString().trim();
        return mInfos.setUserName(userName);
    }

    /**
     * Uses &=, which does not short-circuit, so all three writes are attempted even after one
     * fails; the result is true only if every write returned true. When Play services are missing,
     * an empty gcmRegId is stored as well.
     */
    private boolean saveOtaInfo(String gcmRegId) {
        int appVersion = AppInfos.getAppVersionCode(fa);

        boolean success = true;
        success &= mInfos.setEmail(mEmail.getText().toString().trim());
        success &= mInfos.setGcmRegistrationId(gcmRegId);
        success &= mInfos.setAppVersionWhileGcmRegistered(appVersion);

        return success;
    }

    /**
     * Static so RunRegister and RunLogin can call it from their worker threads; it uses the static
     * fa and passes BACK_TO_MAIN_ACTIVITY as true to the validate screen.
     */
    private static void goToRegisterValidateActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("BACK_TO_MAIN_ACTIVITY", true);

        RegisterValidateController RegisterValidateFragment = new RegisterValidateController();
        Fragment_Initial.Initial_FragParam(fa, RegisterValidateFragment, bundle, true, "RegisterValidateFragment");
    }

    /**
     * popBackStack only enqueues a pop, so getBackStackEntryCount does not change during the loop
     * and one pop is queued per entry; with 3 entries, 3 pops are queued. The lock fragment is
     * then shown with input_mode 3.
     */
    private void goToMainActivity() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
            fm.popBackStack();

        Bundle bundle = new Bundle();
        bundle.putInt("input_mode", 3);

        QuaretorActivity LockFragment = new QuaretorActivity();
        Fragment_Initial.Initial_FragParam(fa, LockFragment, bundle, false, "LockFragment");
    }

    /**
     * Gates the GCM lookup in RegisterTask; any code other than ConnectionResult.SUCCESS counts as
     * unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(fa);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Ghost mode holds only when the activity intent carries extra PassRegister equal to
     * "Register"; a missing extra gives false.
     */
    private boolean isGhost() {
        String s = fa.getIntent().getStringExtra("PassRegister");
        if (s != null && s.equals("Register")) {
            return true;
        }
        return false;
    }

    private void showGhostDialog() {
        Dialogs.showGhostExplanationDialog(fa, null);
    }

    /**
     * A validation failure shows a long toast, cancelling the previous one first so repeated taps
     * do not queue toasts. In FIRST_TIME_USE the name is saved first, and with OTA unchecked the
     * flow ends at the main screen without any network call. Otherwise, and always in
     * CHANGE_EMAIL, CheckExistenceTask starts behind a progress dialog and is kept in mTask.
     */
    @Override
    void onConfirm() {
        String warning = getWarning();
        if (warning != null) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(fa.getApplicationContext(), warning, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            if (mPurpose == Purpose.FIRST_TIME_USE) {
                boolean success = saveUserInfo();
                if (!success) {
                    mDialog = Dialogs.showWritingFailedDialog(fa, onRetry, null);
                    return;
                }

                if (!mEnableOta.isChecked()) {
                    goToMainActivity();
                    return;
                }
            }

            showProgressDialog();
            mTask =new CheckExistenceTask();
            mTask.execute();
        }
    }

    /**
     * Hook overridden from RegisterCommonController; when called it replaces mTask with a
     * RegisterTask and starts it.
     */
    @Override
    void onNoExistence() {
        mTask = new RegisterTask();
        mTask.execute();
    }

    /**
     * Does the GCM lookup, server registration and local saving off the UI thread, then turns the
     * Result into navigation or a retry dialog on the UI thread.
     */
    private class RegisterTask extends AsyncTask<Void, Long, Result> {
        @Override
        protected Result doInBackground(Void... params) {
            Result r;

            String email = mEmail.getText().toString().trim();

            // Stays "" when Play services are missing, and that empty id is what saveOtaInfo
            // stores.
            String gcmId = "";
            if (isGooglePlayServicesAvailable()) {
                ResultWithData<String> gcm = SigningApi.getGcmRegistrationId(fa.getApplicationContext());
                r = gcm.result;
                // Any GCM result other than SUCCESS is reported as CONNECTION_FAILED, whatever its
                // own code.
                if (r != Result.SUCCESS) {
                    return Result.CONNECTION_FAILED;
                }
                gcmId = gcm.data;
            }

            // A non-SUCCESS result from register is returned unchanged; only success leads to
            // saving, and a failed save turns it into WRITING_FAILED.
            r = SigningApi.register(email, mInfos.getFid());
            if (r == Result.SUCCESS) {
                boolean success = saveOtaInfo(gcmId);
                if (success) {
                    r = Result.SUCCESS;
                } else {
                    r = Result.WRITING_FAILED;
                }
            }
            return r;
        }

        /**
         * dismissDialog runs before every branch so the progress dialog from onConfirm is closed
         * whatever the outcome, and each failure dialog gets onRetry. A Result outside the four
         * handled cases, such as REQUEST_DATA_INVALID, reaches default and throws
         * IllegalArgumentException.
         */
        @Override
        protected void onPostExecute(Result r) {
            dismissDialog();

            switch (r) {
                case SUCCESS:
                    goToRegisterValidateActivity();
                    break;
                case WRITING_FAILED:
                    mDialog = Dialogs.showWritingFailedDialog(fa, onRetry, null);
                    break;
                case CONNECTION_FAILED:
                    mDialog = Dialogs.showConnectionFailedDialog(fa, onRetry, null);
                    break;
                case ABORT_ACTION:
                    mDialog = Dialogs.showFIDConflictDialog(fa, onRetry, null);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Runs registration on a new thread. On SUCCESS it deletes all tables through TransferDB and
     * writes UseNM, Email and IsLogin "2" from the MyApp values, so callers must fill MyApp first.
     * It then opens the validate screen; any other result leaves the screen unchanged.
     */
    public void RunRegister(final String UserNM, final String email, final boolean IsPassword,
                            final boolean IsBackup, final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result getValidate;
                login_backup getLogin = new login_backup(UserNM, email, IsPassword, IsBackup, mContext);

                if (!IsPassword) {
                    // views may only be changed on the UI thread
                    edt_1stPass.post(new Runnable() {
                        @Override
                        public void run() {
                            edt_1stPass.setText("");
                        }
                    });
                }

                // The box is read only when IsPassword is true, so the posted clear above cannot
                // change what is sent: in that case "" is sent regardless.
                String password = IsPassword ? edt_1stPass.getText().toString() : "";
                getValidate = getLogin.register_opearion(password);
                if (getValidate == Result.SUCCESS) {
                    TransferDB DeleteTable = new TransferDB(fa);
                    DeleteTable.DeleteAllTables();

                    ContentValues data = new ContentValues();
                    data.put("UseNM", MyApp.register_nm);
                    data.put("Email", MyApp.register_email);
                    data.put("IsLogin", "2");
                    Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                    goToRegisterValidateActivity();
                }
            }
        }).start();
    }

    /**
     * Static and reads the static mEmail and fa, so an instance must already have created its
     * view. GlobalVar.LoginStatus is set to "Login" at the start and cleared on every failure and
     * on the validate branch. It stays set on the two non-validate success branches.
     */
    public static void RunLogin(final String UserNM, final String email, final boolean IsPassword,
                                final boolean IsBackup, final String Password, final boolean Validate, final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result LoginResult;
                GlobalVar.LoginStatus = "Login";
                String now_email = mEmail.getText().toString().trim();
                String OriginalEmail;
                OriginalEmail = Infos.singleton(fa).getEmail();
                OriginalEmail = Infos.singleton(fa).getParamEmail();

                login_backup getLogin = new login_backup(UserNM, email, IsPassword, IsBackup, mContext);
                LoginResult = getLogin.login(email, Password, Validate, IsPassword);
                if (LoginResult == Result.SUCCESS) {
                    ContentValues data = new ContentValues();
                    // Validate true, meaning a new or changed email: closes the wait message,
                    // opens the validate screen and writes IsLogin "3".
                    if (Validate == true) {
                        MyHandler.CloseMsg();
                        goToRegisterValidateActivity();
                        GlobalVar.LoginStatus = "";
                        data.put("IsLogin", "3");
                        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                    } else {
                        // Known email with backup on: logs the time to DownTime.txt, writes
                        // IsLogin "4" and starts Test_download.
                        if (Infos.singleton(MyApp.mContext).getIsBackup() == true) {
                            file_stream.writeText_continue("Info","DownTime.txt","Down laod comm: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n",true);
                            data.put("IsLogin", "4");
                            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
                            Test_download now_Test1 = new Test_download(mContext);
                            now_Test1.Start_Download();
                        } else {
                            // Known email with backup off: local tables are wiped only when the
                            // email typed now differs from the stored param email. Then IsLogin
                            // "1" is written, StatusPage is set, the back stack is popped and
                            // message code 24 is raised through getLogin.
                            if (!now_email.equals(OriginalEmail)) {
                                TransferDB DeleteTable = new TransferDB(fa);
                                DeleteTable.DeleteAllTables();
                            }
                            ContentValues data1 = new ContentValues();
                            data1.put("IsLogin", "1");
                            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data1, "tbParam");
                            QuaretorMain_1.StatusPage = "Login";

                            FragmentManager fm = fa.getSupportFragmentManager();
                            fm.popBackStack();
                            getLogin.MSG_Code(24);
                        }
                    }
                } else {
                    // Only CONNECTION_FAILED raises a message (code 18); other failures just clear
                    // LoginStatus.
                    if (LoginResult == Result.CONNECTION_FAILED)
                        getLogin.MSG_Code(18);

                    GlobalVar.LoginStatus = "";
                }
            }
        }).start();
    }

    /**
     * Static: pops this screen, broadcasts Refresh, then runs the initial DB write, printing any
     * exception instead of passing it on.
     */
    public static void LoginOK() {
        FragmentManager fm = fa.getSupportFragmentManager();
        fm.popBackStack();
        QuaretorMain_1.UpdateBroadcast("Refresh", fa);
        try {
            API_DB_Check_Write.DBInitialWrite(null, fa);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    TextWatcher watcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    };

    /**
     * Returns true when the fields the current mode needs are filled, and otherwise shows a field
     * message and returns false. Create-account with password needs name, email and both
     * passwords, non-empty and equal; "abc" against "abd" gives the no-match message.
     * Create-account without password needs name and email, and sign-in needs only email. Fields
     * are compared with "" untrimmed, so "  " counts as filled.
     */
    private boolean CheckColumn() {
        if (CreateAccount == true) {
            if (Infos.singleton(MyApp.mContext).getIsPassword()) {
                if (mName.getText().toString().equals("") || mEmail.getText().toString().equals("") ||
                        edt_1stPass.getText().toString().equals("") || edt_2ndPass.getText().toString().equals("")) {
                    MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title), MyApp.mContext.getString(R.string.Msg_FieldWrong_General_cont),
                            fa.getString(R.string.close), false, fa);
                    return false;
                } else {
                    if (!edt_1stPass.getText().toString().equals(edt_2ndPass.getText().toString())) {
                        MyHandler.ShowMsg(fa.getString(R.string.PWD_NoMatchCode_title),
                                MyApp.mContext.getString(R.string.PWD_NoMatchCode_cont),
                                fa.getString(R.string.close), false, fa);
                        return false;
                    } else
                        return true;
                }
            } else {
                if (mName.getText().toString().equals("") || mEmail.getText().toString().equals("")) {
                    MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title),
                            fa.getString(R.string.Msg_FieldWrong_General_cont),
                            fa.getString(R.string.close), false, fa);
                    return false;
                } else
                    return true;
            }
        } else {
            if (mEmail.getText().toString().equals("")) {
                MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title),
                        fa.getString(R.string.Msg_FieldWrong_General_cont),
                        fa.getString(R.string.close), false, fa);
                return false;
            } else
                return true;
        }
    }

    /**
     * Stores MyHandler.getInstance() in QuaretorMain_1.mMsg before sending message 23, so the
     * shared field and the receiving handler are the same object.
     */
    private void PleaseWait() {
        Message m = new Message();
        m.what = 23;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(m);
    }

    /**
     * Turns the Register_Change broadcast into onConfirm; any exception from it is caught and
     * dropped inside onReceive.
     */
    private class Register_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                onConfirm();
            }catch (Exception e1){}
        }
    }
}
