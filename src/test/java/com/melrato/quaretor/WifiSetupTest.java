/*
 * Drives the lock's Wi-Fi setup from the details screen through WifiLockInRange, which holds the
 * running app, the simulated lock and the range helper that waits on both. It first checks what
 * reached the lock and what the app recorded, then goes back to the list and repeats the setup
 * with an empty SSID. stop ends the app after every test.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import nfc.api.general_fun.String_Byte;
import quaretor.param.GetParam;

/** Setting up the lock's Wi-Fi link. */
@RunWith(KeyButlerTestRunner.class)
public class WifiSetupTest {
	private WifiLockInRange w;

	@After
	public void stop() throws Exception {
		w.app.stop();
	}

	/** The details' Wi-Fi setup sends SSID, password and a BlinkUp token to the lock over BLE; the lock joins, but not with an empty SSID. */
	@Test
	public void setsUpTheLocksWifi() throws Exception {
		w = new WifiLockInRange();
		w.setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		// SSID and password reach the lock as their plain bytes, with no terminator or length
		// prefix, or these array comparisons would fail.
		assertArrayEquals("Home".getBytes(), w.lock.property(0x20));
		assertArrayEquals("pass1234".getBytes(), w.lock.property(0x21));
		assertArrayEquals(new byte[] {1}, w.lock.property(0x07));
		// The token the lock holds must equal, as hex, the value the app keeps for the lock under
		// parameter "27".
		assertEquals(new GetParam().GetValue(w.did, "27"), String_Byte.bytArrayToHex(w.lock.property(0x27)));
		assertTrue(Infos.singleton().IsWifiSetup(w.did));

		// Returns to the lock list so that the second setup starts from the details screen again.
		w.list();
		w.send(R.id.ll_wifi_setup, "", "pass1234");
		// Only the failure dialog is awaited; nothing is asserted about what the lock kept from
		// the first setup.
		w.range.waitFor("the failed setup", () -> LockInRange.inDialog(w.app.main.getString(R.string.Wifi_Fail_cont)));
	}
}
