/*
 * A fragment screen where the user picks a client type and enters another account's e-mail before
 * going on to the next step. Tapping next runs GoLockList, which checks the address against the
 * account stored in Infos. It then starts GetPublicKey on a worker thread, whose result arrives
 * through MyHandler on the main thread and opens a QuaretorActivity fragment with that account's
 * data. State is shared through static fields (fa, mMsg, W_db, mInfos, email, dlg and the lookup
 * results), so onCreateView and onResume must have run before GoLockList is called.
 */
package nfc.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.ChooseUserDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.RegisterInfoController;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.DB_Operation;
import nfc.api.general_fun.String_Byte;

public class ChooseClient_Activity extends Fragment {
    private TextView mDisplayText;
    /**
     * Static so that the static GoLockList and GetPublicKey can reach the host activity; it is set
     * on every onCreateView.
     */
    private static FragmentActivity fa;
    /**
     * Handler for GetPublicKey results, created at the end of onCreateView; GoLockList passes it
     * to the worker thread.
     */
    private static Handler mMsg;
    /**
     * Opened in onCreateView, closed in onStop and reopened in onResume, so it is only open while
     * the fragment is visible.
     */
    private static SQLiteDatabase W_db;
    private static Infos mInfos;
    private MyButton ClinetBtn;
    private static final int NONE = 0;
    public static final String INPUT_MODE = "input_mode";
    public static final int MODE_Client_Email = 1;
    private int mode = NONE;
    //====== Lock Enc/Dec Behavior ======//
    private static byte[] publicKey;
    private static byte[] EnSessionKey;
    private static String FID_Str;
    private static String ClientNM;
    //====== Client Enc/Dec Behavior ======//
    private static int NowVer = 1;
    /**
     * The single dialog shared by GoLockList and MyHandler; each GoLockList call replaces it, and
     * the handler or onDestroy dismisses it and sets it to null.
     */
    private static CustomDialog dlg;
    //======<クライアントリスト選択 view>======//
    private String ClientType = "Phone";
    private LinearLayout ll_clientType;
    private TextView tv_clientType;
    private TextView tv_email;
    private static EditText email;
    private API_DBHelper helper;
    private MyButton btn_IPA_CardFob;
    private LinearLayout ll;
    // === handler ===
    private ClientHandler mMsg_client;
    private ChooseUserDialog client_dlg;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        fa = super.getActivity();

        ll = (LinearLayout) inflater.inflate(R.layout.ota_choose_client, container, false);

        //==============<Initial the Project>====================
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.VISIBLE);
        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);

        ll_clientType = (LinearLayout) ll.findViewById(R.id.ll_clientType);
        ll_clientType.setOnClickListener(onClientTypeClick);
        tv_clientType = (TextView) ll.findViewById(R.id.tv_clientType);
        // === DB initial ===
        helper = new API_DBHelper(fa);
        W_db = helper.getWritableDatabase();
        //========== Link Control ===========//
        mDisplayText = (TextView) ll.findViewById(R.id.titleText);
        tv_email = (TextView) ll.findViewById(R.id.tv_email);
        email = (EditText) ll.findViewById(R.id.email);
        ClinetBtn = (MyButton) ll.findViewById(R.id.ClinetBtn);
        btn_IPA_CardFob = (MyButton) ll.findViewById(R.id.ipa_card_fob);
        btn_IPA_CardFob.setOnClickListener(onIPA_Card_Fob_Click);

        // === Check Input mode ===
        Intent i = fa.getIntent();
        if (i != null) {
            mode = i.getIntExtra(INPUT_MODE, NONE);
            if (mode == MODE_Client_Email) {
                ImageView NextBtn = (ImageView) ll.findViewById(R.id.rightMenuBtn);
                NextBtn.setImageResource(R.drawable.icon_next);
                NextBtn.setOnClickListener(onNextClick);
                mDisplayText.setText(R.string.UI_OTA_access);
            }
        }
        // Created after the views are bound, because its handling reads the email field.
        mMsg = new MyHandler(fa);
        return ll;
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // A status of "Client_SelectLock" is kept as it is; any other value is replaced by
        // "Client_Choose".
        if (!QuaretorMain_1.StatusPage.equals("Client_SelectLock"))
            QuaretorMain_1.StatusPage = "Client_Choose";
        // === Check DB status ===
        mInfos = Infos.singleton(fa);
        // onStop closes the database, so coming back to the screen needs a fresh writable handle
        // before Setting queries it.
        if (!W_db.isOpen()) {
            W_db = helper.getWritableDatabase();
        }
        Setting();
    }

    @Override
    public void onStop() {
        if (W_db != null) {
            W_db.close();
            super.onStop();
        }
    }

    public void onDestroy() {
        // Dismissing here keeps the shared dialog from staying attached to an activity that is
        // being destroyed.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            dlg = null;
        }
        super.onDestroy();
    }

    View.OnClickListener onNextClick = new View.OnClickListener() {
        public void onClick(View v) {
            GoLockList();

        }
    };

    View.OnClickListener onChooseClient_Click = new View.OnClickListener() {
        public void onClick(View v) {
            onKnow_Client(null);
        }
    };

    public void onKnow_Client(View v) {

    }

    /**
     * Fills the e-mail field with the stored user name, or stores the entered one.
     *
     * @param v
     */

    public void onPhone_Contact(View v) {
        DB_Operation db_UserNM = new DB_Operation(fa);
        // Input made only of whitespace counts as empty, so the stored name is loaded; any other
        // text overwrites the stored name with its trimmed form.
        if (email.getText().toString().trim().equals("")) {
            String userNM = db_UserNM.GetUserNM();
            email.setText(userNM);
        } else {
            db_UserNM.SetUserNM(email.getText().toString().trim());
        }
    }

    /**
     * Returns false only when an account is registered and the field is blank, and then it shows
     * no dialog. In every other case it shows a dialog and returns true. For example, if the
     * stored e-mail is "a@x" and the field holds " a@x ", trimming makes them equal and the
     * illegal-mail dialog is shown instead of a lookup.
     */
    public static boolean GoLockList() {
        if (mInfos.hasEmail()) {
            if (mInfos.getEmail().equals(email.getText().toString().trim())) {
                dlg = new CustomDialog(fa);
                dlg.show();
                dlg.setProgressBar(false);
                dlg.setTitleText(R.string.UI_OTA_illeagalMail);
                dlg.setMessageText(R.string.UI_OTA_illeagalMail_cont);
                return true;
            }
            if (email.getText().toString().trim().equals("")) {
                return false;
            }
            // The lookup is started before the progress dialog is created. This works because mMsg
            // is bound to the main thread, which is busy in this click until the method returns,
            // so dlg is assigned before any reply is handled.
            GetPublicKey(email.getText().toString().trim(), mMsg, fa);
            dlg = new CustomDialog(fa);
            dlg.show();
            dlg.setProgressBar(true);
            dlg.setTitleText(R.string.connecting);
            dlg.setMessageText(R.string.please_wait);
            return true;
        } else {
            dlg = new CustomDialog(fa);
            dlg.show();
            dlg.setProgressBar(false);
            dlg.setTitleText(R.string.UI_OTA_NotRegister);
            dlg.setMessageText(R.string.UI_OTA_NotRegister_cont);
        }
        return true;
    }

    @Override
    // 選擇聯絡人資訊
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 0:
                    String email_str = (String) data.getExtras().get("Account");
                    email.setText(email_str);
                    break;
            }
        }

    }

    // == Server ==
    private static void GetPublicKey(String Email, final Handler mMsg, final Context mContext) {
        final String _Email = Email;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ResultWithData<PublicAccount> rd = AccountApi.getPublicInfo(_Email);
                    Message m = new Message();
                    if (rd.result == Result.SUCCESS) {
                        m.what = 1;
                        publicKey = rd.data.publicKey;
                        FID_Str = rd.data.FID;
                        ClientNM = rd.data.username;
                        // Get client's version
                        ResultWithData<PublicAccount[]> Ver = AccountApi.getPublicInfoByFIDs(new String[]{FID_Str});
                        if (Ver != null)
                            NowVer = Ver.data[0].end_version;
                    } else if (rd.result == Result.REQUEST_DATA_INVALID) {
                        m.what = 2;
                    } else if (rd.result == Result.CONNECTION_FAILED) {
                        m.what = 3;
                    } else if (rd.result == Result.SERVER_CRASHED) {
                        m.what = 3;
                    }
                    // The message is handled on the handler's thread, so the dialog and fragment
                    // changes run on the main thread.
                    mMsg.sendMessage(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //=============<Handler>========================//
    class MyHandler extends Handler {
        private Context mContext;

        public MyHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // put data into next activity
                    Bundle bundle = new Bundle();
                    bundle.putInt(INPUT_MODE, 7);
                    // The e-mail is read when the reply is handled, not when it was requested, so
                    // edits made in between are what get passed on.
                    bundle.putString("email_mode", email.getText().toString().trim());
                    bundle.putByteArray("PublicKey", publicKey);
                    bundle.putByteArray("SeesionKey", EnSessionKey);
                    bundle.putString("FID_Str", FID_Str);
                    bundle.putString("ClientNM", ClientNM);
                    bundle.putSerializable("PURPOSE", RegisterInfoController.Purpose.CHANGE_EMAIL);
                    bundle.putInt("ClientVer", NowVer);
                    QuaretorActivity QuaretorActivityFragment = new QuaretorActivity();
                    Fragment_Initial.Initial_FragParam(fa, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");

                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                        dlg = null;
                    }
                    break;
                case 2:
                    // The dialog stays open and switches from a spinner to an error message, so
                    // the user must dismiss it.
                    dlg.setProgressBar(false);
                    dlg.setTitleText(R.string.UI_OTA_NoValid);
                    dlg.setMessageText(R.string.UI_OTA_NoValid_cont);
                    QuaretorMain_1.UpdateBroadcast("Client_Choose", mContext);
                    break;
                case 3: // server unreachable or failed
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                        dlg = null;
                    }
                    Toast.makeText(mContext, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //============<Button Behavior Method>=============//
    View.OnClickListener onIPA_Card_Fob_Click = new View.OnClickListener() {
        // Opens the same QuaretorActivity fragment as a successful lookup, but passes only
        // INPUT_MODE 11 and no account data.
        public void onClick(View v) {
            // PLEASE ACTIVATE IPHONE CARD/FOB
            Bundle bundle = new Bundle();
            bundle.putInt(INPUT_MODE, 11);
            QuaretorActivity QuaretorActivityFragment = new QuaretorActivity();
            Fragment_Initial.Initial_FragParam(fa, QuaretorActivityFragment, bundle, true, "QuaretorActivityFragment");
        }
    };

    /**
     * Reads this device's own FID as hex from the first tbSecurity row, then counts tbClientList
     * clients that have an e-mail, a serial other than '00' or '0000', an IsCard value other than
     * 'P' or 'F', a FID other than its own, and a device whose HideLock and Otp1 are not '0'. Rows
     * are grouped by FID. If none match, ClinetBtn is dimmed and made unclickable.
     */
    private void Setting() {
        Cursor cursor_param = W_db.rawQuery("select FID from tbSecurity", null);
        cursor_param.moveToFirst();
        String MyFID_Str = String_Byte.bytArrayToHex(cursor_param.getBlob(0));
        cursor_param.close();

        // The own FID is inserted into the SQL text as a hex string, so a client row is excluded
        // when its FID_Str holds the same text.
        String selectQuery = "SELECT * FROM tbClientList where (SN_Str<>'00' and SN_Str<>'0000') and Email<> ''  and IsCard <> 'P' and IsCard <>'F'  and FID_Str<> '" + MyFID_Str + "' and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')  group by FID_Str";
        Cursor cursor_email = W_db.rawQuery(selectQuery, null);
        if (cursor_email.getCount() == 0) {
            ClinetBtn.setAlpha(100);
            ClinetBtn.setTextColor(ClinetBtn.getTextColors().withAlpha(100));
            ClinetBtn.setClickable(false);
        }
        cursor_email.close();
    }

    // === Choose Client type dialog ===
    View.OnClickListener onClientTypeClick = new View.OnClickListener() {
        // The dialog is built only on the first click and reused afterwards, so it keeps the
        // handler it was built with.
        public void onClick(View v) {
            mMsg_client = new ClientHandler();
            if (client_dlg == null) {
                client_dlg = new ChooseUserDialog(mMsg_client, fa);
            }
            client_dlg.show();
            client_dlg.setTitleText(R.string.UI_ClientType);
        }
    };

    // === Handler ===
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: //Phone
                    tv_clientType.setText(R.string.ClientPhone);
                    ClientType = "Phone";
                    email.setVisibility(View.VISIBLE);
                    tv_email.setVisibility(View.VISIBLE);
                    break;
                case 2: // Card
                    tv_clientType.setText(R.string.ClientCard);
                    ClientType = "Card";
                    QuaretorMain_1.UpdateBroadcast("Client_ChooseC", fa);
                    email.setVisibility(View.GONE);
                    tv_email.setVisibility(View.GONE);
                    break;
                case 3: // Password
                    tv_clientType.setText(R.string.ClientPassword);
                    ClientType = "Password";
                    QuaretorMain_1.UpdateBroadcast("Client_ChooseP", fa);
                    email.setVisibility(View.GONE);
                    tv_email.setVisibility(View.GONE);
                    break;
                case 5: // NetCode
                    tv_clientType.setText(R.string.NetCode);
                    ClientType = "NetCode";
                    QuaretorMain_1.UpdateBroadcast("Client_ChooseNetCode", fa);
                    email.setVisibility(View.GONE);
                    tv_email.setVisibility(View.GONE);
                    break;
                case 6: // VariCode
                    tv_clientType.setText(R.string.VariCode);
                    ClientType = "VariCode";
                    QuaretorMain_1.UpdateBroadcast("Client_ChooseVariCode", fa);
                    email.setVisibility(View.GONE);
                    tv_email.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
