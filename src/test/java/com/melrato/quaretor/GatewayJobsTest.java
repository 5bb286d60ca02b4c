/*
 * Sets up a Wi-Fi lock on a gateway through WifiLockInRange, then runs its uplink and a poll so
 * that the details show the gateway ID. It then diagnoses the lock and releases the gateway. The
 * diagnosis is checked at the lock, with property 0x35 set to {1}, and in the result dialog built
 * from the signal levels set on the lock.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.quaretor.showMsg.a_CustomDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The lock's gateway, from its details. */
@RunWith(KeyButlerTestRunner.class)
public class GatewayJobsTest {
	/**
	 * Assigned at the start of the test; stop() uses it to stop its app.
	 */
	private WifiLockInRange w;

	@After
	public void stop() throws Exception {
		w.app.stop();
	}

	/** A lock on a gateway shows it in its details, is diagnosed there, then its gateway is released. */
	@Test
	public void diagnosesThenReleasesTheLocksGateway() throws Exception {
		w = new WifiLockInRange();
		w.setUp(R.id.ll_gateway_setup, "Home", "pass1234");
		w.lock.wifi().run(); // the gateway reports itself through an uplink
		w.poll();
		w.list();
		w.details();
		View info = w.app.fragment("a_DeleteableListInfoFragment").getView();
		assertEquals(w.lock.wifi().gateway(), ((TextView) info.findViewById(R.id.tv_GW_ID)).getText().toString());

		// These two levels feed the bars that the result dialog is checked for.
		w.lock.wifi().signal(-70, -80);
		info.findViewById(R.id.ll_GW_Diagnose).performClick();
		assertEquals(w.app.main.getString(R.string.Diagnose_title), w.app.dialogTitle());
		w.range.waitFor("the diagnosis asked of the lock", () -> w.lock.property(0x35) != null);
		assertArrayEquals(new byte[] {1}, w.lock.property(0x35));
		w.range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		// Idles once more after the session ends, so that the result dialog is the latest one.
		w.range.idle();
		a_CustomDialog result = (a_CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		assertEquals("AP RSSI:60\nLock RSSI: 40", result.messageText.getText().toString().trim()); // bars of (100 - 70) * 2 and (100 - 80) * 2

		info.findViewById(R.id.ll_gateway_setup).performClick();
		w.range.idle();
		// Confirms the dialog the gateway row raises, before the gateway setup screen opens.
		w.app.tapDialog(R.id.positiveBtn);
		w.range.waitFor("the gateway's setup", () -> w.resumed("Gateway_ActivityFragment"));
		w.app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_del_gateway).performClick();
		assertNotNull(LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Gateway has been released"));
		// Release is checked at the lock itself: its gateway becomes null.
		w.range.waitFor("the lock off its gateway", () -> w.lock.wifi().gateway() == null);
	}
}
