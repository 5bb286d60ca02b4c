package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The Clients tab's jobs that reach the lock over BLE (C2, C3, C5, C7, C8, C9 of the jobs list). */
@RunWith(KeyButlerTestRunner.class)
public class ClientJobsTest {
	private final AppFixture app = new AppFixture();
	private DoorLock lock;
	private LockInRange range;

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** C2: Clients, "+", type Card, Next, the lock, "set lock": the lock waits for the card. */
	@Test
	public void aCardCommandReachesTheLock() throws Exception {
		pairedLock();
		addClient(R.id.ll_card_choose);
		android.view.View form = app.fragment("IPA_Pass_ActivityFragment").getView();
		form.findViewById(R.id.ipa_command).performClick();
		range.waitFor("the lock in card mode", () -> lock.learningCard());
		range.waitFor("the end of the session", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		assertTrue(form.findViewById(R.id.ipa_sync).isClickable());
	}

	/** C3: Clients, "+", type Password, Next, the lock, a name and the code twice, Send: the code reaches the lock on the next sync. */
	@Test
	public void aKeypadCodeReachesTheLockOnTheNextSync() throws Exception {
		pairedLock();
		addClient(R.id.ll_password_choose);
		android.view.View form = app.fragment("IPA_Pass_ActivityFragment").getView();
		((EditText) form.findViewById(R.id.etd_userNM)).setText("Dan");
		((EditText) form.findViewById(R.id.edt_initPassCode)).setText("1234");
		((EditText) form.findViewById(R.id.edt_finalPassCode)).setText("1234");
		form.findViewById(R.id.SendBtn).performClick();
		range.idle();
		app.tapDialog(R.id.negativeBtn);
		range.waitFor("the new client in the list", () -> LockInRange.row(app.main, "Dan") != null);
		sync();
		range.waitFor("the code in the lock", () -> lock.code("Dan") != null);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, lock.code("Dan"));
	}

	/** The Locks tab, the lock's sync icon; waits for the end of the sync; back to the Clients tab. */
	private void sync() throws Exception {
		app.main.findViewById(R.id.rl_Locks).performClick();
		range.idle();
		range.waitFor("the lock list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_sync).performClick();
		range.waitFor(() -> false, 500);
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		range.waitFor(() -> false, 1500);
		app.main.findViewById(R.id.rl_Clients).performClick();
		range.idle();
	}

	/** A paired and claimed lock in range; then the Clients tab. */
	private void pairedLock() throws Exception {
		app.start();
		serveModels();
		app.registerAccount("ann@example.com", "Secret123");
		lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		range = new LockInRange(app, lock);
		range.pair("Front door", "135790");
		range.paired("Front door");
		app.main.findViewById(R.id.rl_Clients).performClick();
		range.idle();
	}

	/** "+", the client type (R.id.ll_card_choose, ll_password_choose), Next, the lock. */
	private void addClient(int type) throws Exception {
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the client form", () -> app.fragment("ChooseClient_ActivityFragment") != null
				&& app.fragment("ChooseClient_ActivityFragment").isResumed());
		app.fragment("ChooseClient_ActivityFragment").getView().findViewById(R.id.ll_clientType).performClick();
		range.idle();
		ShadowDialog.getLatestDialog().findViewById(type).performClick();
		range.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the lock list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.row(app.main, "Front door").performClick();
		range.waitFor("the client's form", () -> app.fragment("IPA_Pass_ActivityFragment") != null
				&& app.fragment("IPA_Pass_ActivityFragment").isResumed());
	}

	/** The stand-in's model as the backend lists it (more than 20 releases), with a keypad and a card reader. */
	private void serveModels() throws Exception {
		StringBuilder list = new StringBuilder("[");
		for (int patch = 0; patch <= 20; patch++)
			list.append(patch == 0 ? "" : ",").append("{\"id\":").append(patch + 1)
					.append(",\"model_name\":\"Door lock\",\"model_code_name\":\"0102\",\"manufacturer_code_name\":\"mk\",")
					.append("\"version_major\":7,\"version_minor\":0,\"version_patch\":").append(patch)
					.append(",\"start_version\":\"7\",\"end_version\":\"7\",\"ble\":true,\"code\":true,\"nfc_card\":true,")
					.append("\"code_min_digit\":0,\"code_max_digit\":9,\"code_min_length\":4,\"code_max_length\":8}");
		app.call("POST", "/stub/firmware", com.google.gson.JsonParser.parseString(list.append("]").toString()), null);
	}
}
