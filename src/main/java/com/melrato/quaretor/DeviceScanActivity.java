/*
 * Opens the pairing scan. It resets the shared state, sets ManualLock so AllClear can end a
 * session even without a link, and starts the scan through the class that fits the API level. It
 * then shows the pairing message with a cancel button.
 */
package com.melrato.quaretor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.R;

import nfc.api.GlobalVar;

/**
 * The pairing scan screen: a manual scan for a lock in pairing mode, with the pairing progress
 * shown until the session ends. GlobalVar.ble_Comm is set by the screen that starts it.
 */
public class DeviceScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same reset SessionEnd runs, so nothing from an earlier session carries over.
		new ClearGlobal_Var();
		GlobalVar.ManualLock = true;
		// API 21 and above use the AutoScan_21 path; older versions use AutoScan.
		if (Build.VERSION.SDK_INT >= 21) {
			new AutoScan_21(true);
		} else {
			new AutoScan(true);
		}
		new MyHandler(this, null, "", "");
		// The handler has to exist before its instance is stored; SessionEnd sends message 4
		// through QuaretorMain_1.mMsg.
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		MyHandler.ShowMsg(getString(R.string.ShowPair_title), getString(R.string.ShowPair_cont), getString(R.string.cancel), true, this);
	}
}
