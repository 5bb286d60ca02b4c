/*
 * Fragment screen that shows a summary of a client about to be added to a lock and, once
 * confirmed, registers that client. onCreateView inflates the layout, then runs initData,
 * findViews and initViews in that order, which fill the static fields from the argument Bundle and
 * the views from those fields. The confirm button calls prepareSend. Its send step stores
 * code-lock access data, calls CoreDB.adminAddClient and, on success, queues a
 * Request_FirstCredential. A success dialog then returns to the main page, and a failure dialog
 * offers a retry. The fields are static so the static listeners and prepareSend can read them
 * without a fragment instance.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_FirstCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class SummaryController extends Fragment{
	
	/**
	 * Static state set in initViews and read by send. Each new summary screen overwrites it, so a
	 * retry always uses the values of the latest screen shown.
	 */
	private static String DID;
	private static String FID_Str;
	private static String lockName;
	private static String clientName;
	private static String email;
	private static String accessRight;
	private static String message;
	private static int seqNumber;
	private static byte[] unencryptedCredential;
	private static byte[] credential;
	private static String AR_Type;
	private static Credential CredStr;
	
	private LinearLayout ll;
	/**
	 * Activity held statically so the static listeners, dialogs and broadcasts can still use it
	 * after onCreateView returns.
	 */
	private static FragmentActivity fa; 
	
	private static CoreDB mCoreDB;
	private Infos mInfos;
	
	private TextView mClientName;
	private TextView mClientEmail;
	private TextView mLockName;
	private TextView mAccessRight;
	private TextView mMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// fa must be set first, because initData, initViews and the broadcast below all use it.
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.ota_event, container, false);
		
		// initData must run before initViews, which reads mInfos. findViews must also run before
		// it, since initViews sets text on the views found there.
		initData();
		findViews();
		initViews();
		
		// show Client SummaryPage
		QuaretorMain_1.StatusPage = "Client_Summary";
		Intent intent = new Intent("com.android.tabPage");
		fa.sendBroadcast(intent);	
		
		return ll;
	}
	private void initData(){
		mCoreDB = CoreDB.singleton(fa);
		mInfos = Infos.singleton(fa);
	}
	
	private void findViews(){
		mClientName = (TextView) ll.findViewById(R.id.clientName);
		mClientEmail = (TextView) ll.findViewById(R.id.clientEmail);
		mLockName = (TextView) ll.findViewById(R.id.lockName);
		mAccessRight = (TextView) ll.findViewById(R.id.accessRight);
		mMessage = (TextView) ll.findViewById(R.id.message);
	}
	
	private void initViews(){
		final Bundle args = getArguments();
		// Every value comes from the fragment's argument Bundle except lockName, which is looked
		// up in Infos by DID.
		DID = args.getString("DID");
		FID_Str = args.getString("FID_Str");
		lockName = mInfos.getLockNameByDID(DID);
		clientName = args.getString("ClientNM");
		accessRight = args.getString("AccessRight");
		email = args.getString("Account");
		seqNumber = args.getInt("CommSN");
		unencryptedCredential = args.getByteArray("UnCredentialData");
		AR_Type = args.getString("AR_Type");
		CredStr = new Credential();
		// The message shown here, and later sent with the credential, comes from the MESSAGE
		// argument and replaces whatever the serialized credential held.
		CredStr = (Credential) args.getSerializable("CredentialStr");
		CredStr.message = args.getString("MESSAGE");
		message = CredStr.message;
		ParamConvert Xml_Obj = new ParamConvert(fa);
		Boolean IsCodeLock = Xml_Obj.IsCodeLock(DID);
		// For non-code locks the passed access right is kept, with the all-time text as fallback
		// when it is null or empty. For code locks the text is derived below.
		if (IsCodeLock==false)
		{
			if (accessRight == null || accessRight.isEmpty())
				accessRight = getString(R.string.all_time);
		}
		else
		{
			if (AR_Type != null && AR_Type.equals("1"))
			{
				accessRight = getString(R.string.one_time);
			}
			else
			{
				// count the entries of the pending access data that are not suspended
				int ActiveateQty =0;
				if (AccessRight_4byte.temp_AccessData!=null)
				{
					for (int i=0;i<AccessRight_4byte.temp_AccessData.SuspendFlag.size();i++)
					{
						if (!AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1"))
							ActiveateQty = ActiveateQty+ 1;
					}
				}
				// Example: flags "0","1","0" give 2, shown as "2 " followed by the
				// Access_ActivateQty text. With no pending data, or with every flag "1", the
				// all-time text is used.
				if (ActiveateQty>0)
				{
					accessRight = Integer.toString(ActiveateQty)+" "+fa.getString(R.string.Access_ActivateQty);
				}
				else
				{
					accessRight = getString(R.string.all_time);
				}
			} 			
		}
		
		// setup Top menu
		ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		
		((TextView)ll.findViewById(R.id.titleText)).setText(R.string.Tran_UI_AddNewClient_title);
		
		final ImageButton confirm = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		confirm.setImageResource(R.drawable.enter_btn_red);
		confirm.setOnClickListener(onSendClick);
		
		//setup Content
		ll.findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);
		ll.findViewById(R.id.messageSection).setVisibility(View.VISIBLE);
		
		mClientName.setText(clientName);
		mClientEmail.setText(email);
		mLockName.setText(lockName);
		mAccessRight.setText(accessRight);
		mMessage.setText(message);
	}

	/**
	 * Sets the main page to Client_IPA and asks QuaretorMain_1 to broadcast a refresh.
	 */
	private static void goToMainActivity() {
		QuaretorMain_1.NowPage = "Client_IPA";
		QuaretorMain_1.UpdateBroadcast("Refresh", fa);
	}
	
	private View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			prepareSend();			
		}
	};
	
	/**
	 * Retry reruns the whole send, including the access-table delete and rewrite for code locks.
	 */
	private static CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick(boolean flag) {			
			prepareSend();
		}
	};
	private static View.OnClickListener onConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			goToMainActivity();
		}		
	};
	
	/**
	 * Calls send synchronously and chooses the dialog from its boolean result.
	 */
	public static void prepareSend() {
		final boolean Registered = send();
		if (Registered) {
			Dialogs.showConfirmDialog(fa, fa.getString(R.string.success), fa.getString(R.string.ota_send_success), onConfirm);
		} else {
			Dialogs.showWritingFailedDialog(fa, onRetry, null);
		}
	}

	private static boolean send() {
		boolean isSuccess = false;
		byte[] AccessByte;
		String DID_Str;
		byte[] SN_byte;
		
		ParamConvert Xml_Obj = new ParamConvert(fa);
		boolean IsCodeLock = Xml_Obj.IsCodeLock(DID);
		// Code locks store the credential's access bytes locally before the client is added,
		// whatever adminAddClient later returns.
		if (IsCodeLock==true)
		{
			AccessRight_4byte AR_4byte_Obj = new AccessRight_4byte();
			// The credential's hex strings are decoded to bytes. DID_Str comes from the
			// credential, not from the DID argument, while FID_Str comes from the arguments.
			AccessByte = String_Byte.HextoByteArray(CredStr.dec_access_right);
			DID_Str = CredStr.DID;
			SN_byte = String_Byte.HextoByteArray(CredStr.DID_TID_SN);
			// Rows for the same DID_Str and FID_Str are deleted before Byte40ToDB writes, so rows
			// left by an earlier send for this pair are cleared first.
			String delete_Str = " delete from tbAccessRight_4Byte where DID_Str= ? and FID_Str= ?";
			Infos.singleton().W_db_Open("Delete",delete_Str,
					new String[]{DID_Str,FID_Str}, fa, false, null, "");			
			AR_4byte_Obj.Byte40ToDB(AccessByte, DID_Str, FID_Str, SN_byte);
		}
		
		// Only Result.SUCCESS counts as success. The first-credential request is queued through
		// the application context only then, so a failed add queues nothing.
		final Result result = mCoreDB.adminAddClient(email, credential, unencryptedCredential, seqNumber,AR_Type);
		if (result != Result.SUCCESS) {
			isSuccess = false;
		} else {
			final Request_FirstCredential request = new Request_FirstCredential(fa, email, CredStr);
			PendingRequestMaker.singleton(fa.getApplicationContext()).put(request);
			isSuccess = true;
		}		
		return isSuccess;
	}
}
