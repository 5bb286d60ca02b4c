/*
 * Takes the arguments bundle of a client-setup step, keeps every value in static fields and shows
 * a message field under a caption with a confirm button. Confirming calls the static
 * MessagegoToNextPage. That method forwards the same values, plus the trimmed message and a fixed
 * access_mode, in a new bundle to a SummaryController. Because the forwarding method is static and
 * reads the static view and fields, onCreateView must have run before it is called. Creation also
 * updates QuaretorMain_1.StatusPage and sends the "com.android.tabPage" broadcast.
 */
package com.melrato.keybutler.ota.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.Credential;

public class MessageController extends Fragment {

    /**
     * Static so that the static MessagegoToNextPage can reach the layout; each new instance
     * overwrites it in onCreateView.
     */
    private static LinearLayout ll;
    private static FragmentActivity fa;

    public static final String TAG = MessageController.class.getSimpleName();

    /**
     * Filled from the arguments in getData and passed on unchanged to the next page.
     */
    private static String get_DID_Str;
    private static String Account;
    private static byte[] byte_PubKey = null;
    private static byte[] GetTID_Data= null;
    private static String MimeType;
    private static byte[] UnGetTID_Data= null;
    private static String Access_ReturnStr;
    private static int OTA_CommSN=0;
    private static String FID_Str;
    private static String ClientNM;
    private static Credential CredStr = null;
    private static String AR_Type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.ota_message, container, false);

        initCaptionBar();
        // The fragment must be created with an arguments bundle, since getData reads it without a
        // null check.
        getData();

        // StatusPage is left as is when it is "Client_Summary" and set to "Client_Message"
        // otherwise; the broadcast follows so receivers see the value already updated.
        if(!QuaretorMain_1.StatusPage.equals("Client_Summary")) QuaretorMain_1.StatusPage="Client_Message";
        Intent intent = new Intent("com.android.tabPage");
        fa.sendBroadcast(intent);

        return ll;
    }
    /**
     * Puts RESULT_OK with BACK_PRESSED set to this class's simple name on the host activity's
     * result; it does not pop any fragment itself.
     */
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("BACK_PRESSED", TAG);
        fa.setResult(Activity.RESULT_OK, data);
    }

    private void initCaptionBar() {
        ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
        ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        ((TextView)ll.findViewById(R.id.titleText)).setText(R.string.Tran_UI_AddNewClient_title);

        ImageButton confirm = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        confirm.setImageResource(R.drawable.enter_btn_red);
        confirm.setOnClickListener(onConfirmClick);
    }

    private void getData() {
        Bundle bundle = getArguments();
        get_DID_Str = bundle.getString("DID");
        Account = bundle.getString("Account");

        byte_PubKey= bundle.getByteArray("PublicKey");
        GetTID_Data= bundle.getByteArray("CredentialData");
        MimeType = bundle.getString("ProtocolVer");
        UnGetTID_Data= bundle.getByteArray("UnCredentialData");
        Access_ReturnStr = bundle.getString("AccessRight");
        // getInt yields 0 when CommSN is absent.
        OTA_CommSN = bundle.getInt("CommSN");
        FID_Str= bundle.getString("FID_Str");
        ClientNM= bundle.getString("ClientNM");
        AR_Type= bundle.getString("AR_Type");
        CredStr = new Credential();
        // The fresh Credential is replaced at once by the deserialized value, so CredStr is null
        // when the key is missing.
        CredStr= (Credential) bundle.getSerializable("CredentialStr");
    }

    private View.OnClickListener onConfirmClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            MessagegoToNextPage();

        }
    };

    public static void MessagegoToNextPage()
    {
        EditText message = (EditText) ll.findViewById(R.id.message);

        Bundle bundle = new Bundle();
        // The text is trimmed, so a message of only spaces is forwarded as an empty string.
        bundle.putString("MESSAGE", message.getText().toString().trim());
        bundle.putString("DID", get_DID_Str);

        bundle.putString("Account", Account);
        bundle.putByteArray("PublicKey", byte_PubKey);
        bundle.putByteArray("CredentialData", GetTID_Data);
        bundle.putString("ProtocolVer", MimeType);
        bundle.putByteArray("UnCredentialData", UnGetTID_Data);

        bundle.putString("AccessRight", Access_ReturnStr);
        bundle.putInt("CommSN", OTA_CommSN);
        bundle.putString("FID_Str", FID_Str);
        bundle.putString("ClientNM", ClientNM);

        bundle.putInt("access_mode", 4);
        bundle.putSerializable("CredentialStr", CredStr);
        // AR_Type goes in through putSerializable, but the stored object is still a String.
        bundle.putSerializable("AR_Type", AR_Type);

        Fragment SummaryActivityFragment = new SummaryController();
        // The fragment tag passed alongside the bundle is "SummaryActivityFragment".
        Fragment_Initial.Initial_FragParam(fa, SummaryActivityFragment, bundle, true,"SummaryActivityFragment");
    }
}
