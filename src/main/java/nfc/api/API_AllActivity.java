/*
 * Pushes the address in AppSetupActivity.MAC_addr to a peer device as an NDEF text record, and
 * routes NDEF-discovered intents and NFC-F tags to the passed activity while it is in the
 * foreground. The constructor stores its context in static fields that all instances share, so the
 * most recent construction decides which activity both methods act on. CheckNFC_Enable sends the
 * user to the setup activity when the NFC adapter is switched off.
 */
package nfc.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;

import com.melrato.ble.lime.MyApp;

import ralroRio.nfc.AppSetupActivity;

public class API_AllActivity {
	private static Context mContext;
	private static Activity mPassA;

	public API_AllActivity(Context c) {
		mContext = c;
		// The context must be an Activity, or this cast throws ClassCastException.
		mPassA = (Activity) c;
	}

	/**
	 * @Title : Ndef_P2P
	 * @Description: Push NDEF data over P2P and enable foreground dispatch
	 */
	public void Ndef_P2P() {
		/**
		 * P2p receive
		 */
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(mContext);
		mAdapter = NfcAdapter.getDefaultAdapter(mContext);
		// Without NFC hardware or a MAC address set, the method does nothing at all.
		if (mAdapter != null && AppSetupActivity.MAC_addr != null) {
			String Nfc_data = AppSetupActivity.MAC_addr;
			NdefMessage msg = new NdefMessage(new NdefRecord[] { AppSetupActivity.newTextRecord(Nfc_data) });
			mAdapter.enableForegroundNdefPush(mPassA, msg);

			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				ndef.addDataType("*/*");
			} catch (Exception e) {
				throw new RuntimeException("fail", e);
			}
			IntentFilter[] mFilters = new IntentFilter[] { ndef, };
			String[][] mTechLists = new String[][] { new String[] { NfcF.class.getName() } };
			// Dispatch is enabled only after the setup activity has created the pending intent;
			// the push above is enabled regardless.
			if (AppSetupActivity.mPendingIntent != null) {
				mAdapter.enableForegroundDispatch(mPassA, AppSetupActivity.mPendingIntent, mFilters, mTechLists);
			}

		}

	}

	/**
	 * @Title : CheckNFC_Enable
	 * @Description: check the NFC is enable at any mode
	 */
	public void CheckNFC_Enable() {

		// The ErrorStatus test stops the redirect from repeating once NFC_Disabled is recorded,
		// and ErrorStatus must not be null here.
		if (MyApp.mAdapter != null && (!MyApp.mAdapter.isEnabled() && !GlobalVar.ErrorStatus.equals("NFC_Disabled"))) {
			GlobalVar.ErrorStatus = "NFC_Disabled";
			Intent i = new Intent(mPassA, ralroRio.nfc.AppSetupActivity.class);
			mPassA.startActivity(i);
			// Finishing removes the current activity, so going back does not return to it.
			mPassA.finish();
		}

	}

}
