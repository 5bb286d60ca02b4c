/*
 * Robolectric tests of the Locks tab that start from a lock paired as Front door by
 * LockInRange.frontDoor. They drive the screens by taps and back presses, then check the result in
 * the lock's recorded state and in the app's database. Each test has its own AppFixture, stopped
 * after it. Waits go through range.waitFor, so the main looper, the services and the scans keep
 * running while the lock and the BLE threads work; count() queries through Infos and closes the
 * cursor.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import nfc.api.general_fun.String_Byte;

/** The Locks tab's jobs beyond pairing and unlocking. */
@RunWith(KeyButlerTestRunner.class)
public class LockJobsTest {
	private final AppFixture app = new AppFixture();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** An outside app's pkinnomercy/* intent is handed on to com.melrato.mfg through a chooser. */
	@Test
	public void handsAnOpenGateIntentOn() throws Exception {
		app.start();
		Intent gate = new Intent(Intent.ACTION_SEND).setType("pkinnomercy/*").putExtra(Intent.EXTRA_TEXT, "Open");
		// setup() runs the activity with the send intent; the first activity it starts is expected
		// to be the chooser.
		QuaretorMain_1 main = Robolectric.buildActivity(QuaretorMain_1.class, gate).setup().get();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.melrato.mfg", sent.getPackage());
		assertEquals("melrato/odin", sent.getType());
	}

	/**
	 * A paired lock's details, renamed there, the new name given to the lock by the next sync; then
	 * the lock removed from the phone by a long press.
	 */
	@Test
	public void renamesThenRemovesAPairedLock() throws Exception {
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		DoorLock lock = range.lock;

		// icon 0, the details with the lock's name; a new name, back
		range.details("Front door");
		EditText name = app.fragment("a_DeleteableListInfoFragment").getView().findViewById(R.id.lock_name);
		assertEquals("Front door", name.getText().toString().trim());
		// No save button is tapped: back leaves the details with the edited name, and the test
		// then waits for the list to show it.
		name.setText("Back door");
		app.main.onBackPressed();
		range.waitFor("the new name in the list", () -> LockInRange.row(app.main, "Back door") != null);
		// The new name reaches the lock only through a sync, started from the row's sync icon.
		LockInRange.icon(LockInRange.row(app.main, "Back door"), R.id.img_sync).performClick();
		range.waitFor("the new name in the lock", () -> lock.name().equals("Back door"));
		// The sync must end before the long press, so the removal starts on an idle list.
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);

		// a long press on the row, yes
		((android.view.View) LockInRange.row(app.main, "Back door").getParent()).performLongClick();
		range.idle();
		app.tapDialog(R.id.positiveBtn);
		range.waitFor("the list without the lock", () -> LockInRange.row(app.main, "Back door") == null);
		// No row may remain for the lock's DID, looked up in its hex form.
		Cursor device = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DID_Str=?",
				new String[] {String_Byte.bytArrayToHex(lock.did())}, app.main, true, null, "");
		assertEquals(0, device.getCount());
		device.close();
	}

	/** The sync icon brings the logs the lock holds into the lock's log list. */
	@Test
	public void syncBringsTheLocksLogsToItsLogList() throws Exception {
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		DoorLock lock = range.lock;
		// the door is opened at the lock, twice
		lock.logUnlock(0);
		lock.logUnlock(0);

		String table = "tbLog_" + String_Byte.bytArrayToHex(lock.did());
		// The per-lock table is tbLog_ followed by the DID in hex; its size before the sync is the
		// baseline, and the two unlocks logged above must raise it by exactly 2.
		int before = count("SELECT * FROM " + table);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_sync).performClick();
		String syncing = app.main.getString(R.string.SyncOnly_cont);
		// Checked right after the tap: the latest dialog must hold the SyncOnly_cont text.
		assertNotNull(LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), syncing));
		range.waitFor("the lock's logs", () -> count("SELECT * FROM " + table) == before + 2);
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		// A fixed 1.5 s of idling after the sync, before the logs are opened.
		range.waitFor(() -> false, 1500);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_logs).performClick();
		range.waitFor("the log list", () -> LockInRange.find(app.main.getWindow().getDecorView(), "Door unlocked") != null);
	}

	/**
	 * With auto-unlock set on the lock and in Settings, the background scan unlocks it when the phone is
	 * near; while the Settings switch is off (as installed) the door stays shut.
	 */
	@Test
	public void autoUnlocksTheLockNearby() throws Exception {
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		DoorLock lock = range.lock;
		assertEquals(0, lock.unlockCount());

		// icon 0, Parameters, auto-unlock, yes
		range.details("Front door");
		app.fragment("a_DeleteableListInfoFragment").getView().findViewById(R.id.RL_param).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		app.fragment("ParamActivity_1Fragment").getView().findViewById(R.id.rl_auto_unlock).performClick();
		range.idle();
		app.tapDialog(R.id.positiveBtn);
		app.main.onBackPressed();
		app.main.onBackPressed();
		// the phone is near the door
		range.waitFor(() -> false, 5000);
		assertEquals(0, lock.unlockCount());
		// Settings, auto-unlock
		app.main.findViewById(R.id.rl_Settings).performClick();
		range.idle();
		app.main.findViewById(R.id.cbImg_auto_unlock).performClick();
		range.waitFor("the auto-unlock", () -> lock.unlockCount() > 0);
		app.await(() -> !MyApp.BLE_Block); // its session ends in this test, not in the next one's set-up
	}

	/** A parameter set in the lock's settings shows unsynced (red) until the next sync sends it to the lock. */
	@Test
	public void aSettingReachesTheLockOnTheNextSync() throws Exception {
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		DoorLock lock = range.lock;

		// icon 0, Parameters, lockdown, yes
		range.details("Front door");
		app.fragment("a_DeleteableListInfoFragment").getView().findViewById(R.id.RL_param).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		android.view.View form = app.fragment("ParamActivity_1Fragment").getView();
		form.findViewById(R.id.rl_Lockdown).performClick();
		range.idle();
		app.tapDialog(R.id.positiveBtn);
		// Red text marks the setting as stored but not sent, and the lock holds no value under
		// 0x31 yet.
		assertEquals(android.graphics.Color.RED, ((android.widget.TextView) form.findViewById(R.id.tv_LockDown)).getCurrentTextColor());
		assertNull(lock.property(0x31));
		app.main.onBackPressed();
		app.main.onBackPressed();
		range.waitFor("the list", () -> LockInRange.row(app.main, "Front door") != null);

		// the sync icon
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_sync).performClick();
		range.waitFor("the lockdown in the lock", () -> lock.property(0x31) != null);
		org.junit.Assert.assertArrayEquals(new byte[] {1}, lock.property(0x31));
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		// After the sync, none of this lock's parameters is left with ParamSync '1'.
		assertEquals(0, count("SELECT * FROM tbModalParam where DID_Str=? and ParamSync='1'", String_Byte.bytArrayToHex(lock.did())));
	}

	/**
	 * args may be empty for SQL without placeholders.
	 */
	private int count(String sql, String... args) {
		Cursor c = Infos.singleton().W_db_Open("Run", sql, args, app.main, true, null, "");
		int n = c.getCount();
		c.close();
		return n;
	}
}
