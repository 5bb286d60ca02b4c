/*
 * Pairs a lock over BLE through the Locks tab and then unlocks it; DoorLock is the lock the app
 * talks to, and LockInRange drives the screens and the waits. The first try with a wrong DIN must
 * show the app's message and end the BLE session before the right DIN is tried. After pairing, the
 * test checks the lock's admin FID, its tbDeviceList row, the claim on the backend and, after the
 * unlock, the log screen. A second lock is then paired with the first set as nearby. Sessions are
 * known to have ended through the global flags in MyApp and PureControl.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import nfc.api.general_fun.String_Byte;

/**
 * Pair a lock over BLE from the Locks tab (a wrong DIN first), then unlock it by tapping its row;
 * then pair a second lock while the first is in range.
 */
@RunWith(KeyButlerTestRunner.class)
public class BlePairAndUnlockTest {
	private final AppFixture app = new AppFixture();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	@Test
	public void pairsTheLockThenUnlocksItFromItsRow() throws Exception {
		app.start();
		LockInRange.serveModels(app);
		app.registerAccount("ann@example.com", "Secret123");
		// A six-byte address and the DIN "135790"; the first pairing below deliberately sends
		// "135791".
		DoorLock lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		LockInRange range = new LockInRange(app, lock);

		// 1. Locks tab, "+", a name and a wrong DIN, Save: the app's message
		range.pair("Front door", "135791");
		String wrongDIN = app.main.getString(R.string.Tran_WrongDIN_cont1);
		range.waitFor("the wrong-DIN message", () -> message(wrongDIN) != null);
		message(wrongDIN).findViewById(R.id.negativeBtn).performClick();
		// Both BLE_Block and StartMonitor must be clear before the next pairing can start.
		range.waitFor("the end of the session", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		// again, with the right DIN
		range.pair("Front door", "135790");
		range.waitFor("the lock in the list", () -> LockInRange.row(app.main, "Front door") != null);
		// The admin FID the lock stored must equal the account's FID, compared as bytes.
		assertArrayEquals("the lock's admin", String_Byte.HextoByteArray(Infos.singleton().getFid()), lock.adminFID());
		String DID = String_Byte.bytArrayToHex(lock.did());
		Cursor device = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DID_Str=?",
				new String[] {DID}, app.main, true, null, "");
		assertEquals(1, device.getCount());
		device.moveToFirst();
		assertEquals("Front door", device.getString(0));
		device.close();
		// the sync that the pairing starts
		range.paired("Front door");
		// the claim reached the backend
		range.waitFor(() -> LockApi.query(Infos.singleton().getToken(), DID).data != null, 60000);
		ResultWithData<LockInfo> claimed = LockApi.query(Infos.singleton().getToken(), DID);
		// On failure the message carries the backend's raw answer for this DID.
		assertNotNull("the claim on the backend: " + app.call("GET", "/api/lock_admin/query/?DID=" + DID, null,
				Infos.singleton().getToken()), claimed.data);
		assertEquals("Front door", claimed.data.name.trim());
		// 2. its row
		LockInRange.row(app.main, "Front door").performClick();
		range.waitFor("the unlock", () -> lock.unlockCount() == 1 && !MyApp.BLE_Block);
		// the session's end refreshes the list
		range.waitFor(() -> false, 1500);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_logs).performClick();
		range.waitFor("the lock's log", () -> LockInRange.find(app.main.getWindow().getDecorView(), "Door unlocked") != null);
		assertEquals(1, lock.unlockCount());

		// 3. back to the list, a second lock paired while the first is in range
		app.main.onBackPressed();
		range.waitFor("the list", () -> LockInRange.row(app.main, "Front door") != null);
		DoorLock back = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x65, 0x43, 0x21}, "246802");
		LockInRange both = new LockInRange(app, back);
		// Linking the first lock as nearby keeps it in range while the second one pairs.
		both.nearby = range;
		both.pair("Back door", "246802");
		both.paired("Back door");
		assertArrayEquals("the second lock's admin", String_Byte.HextoByteArray(Infos.singleton().getFid()), back.adminFID());
	}

	/** The shown dialog with that text. */
	private static Dialog message(String text) {
		// Only dialogs still showing whose view tree contains the text count; null when there is
		// none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && LockInRange.find(d.getWindow().getDecorView(), text) != null)
				return d;
		return null;
	}
}
