package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import nfc.api.general_fun.String_Byte;
import quaretor.param.GetParam;

/** The Wi-Fi and gateway jobs (B10 to B12) and the Wi-Fi logs, through the cloud relay to the lock's Wi-Fi side. */
@RunWith(KeyButlerTestRunner.class)
public class WifiJobsTest {
	private final AppFixture app = new AppFixture();
	private DoorLock lock;
	private LockInRange range;
	private String did;

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** B11: the details' Wi-Fi setup sends SSID, password and a BlinkUp token to the lock over BLE; the lock joins. */
	@Test
	public void setsUpTheLocksWifi() throws Exception {
		pairedWifiLock();
		setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		assertArrayEquals("Home".getBytes(), lock.property(0x20));
		assertArrayEquals("pass1234".getBytes(), lock.property(0x21));
		assertArrayEquals(new byte[] {1}, lock.property(0x07));
		assertEquals(new GetParam().GetValue(did, "27"), String_Byte.bytArrayToHex(lock.property(0x27)));
		assertTrue(Infos.singleton().IsWifiSetup(did));
	}

	/** B10: the Wi-Fi icon's remote unlock reaches the lock through the cloud; one for a later time is cancelled while it waits. */
	@Test
	public void unlocksOverWifiAndCancelsAWaitingUnlock() throws Exception {
		pairedWifiLock();
		setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		list();
		remoteUnlock();
		assertNotNull(LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.main.getString(R.string.success)));
		range.waitFor("the unlock", () -> lock.unlockCount() == 1);
		poll(); // the lock's log of it comes back: the unlock is done

		// one for a year from now: it waits at the lock, and the Wi-Fi icon offers to cancel it
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_wifi).performClick();
		range.waitFor("the remote unlock", () -> resumed("Wifi_UnlockFragment"));
		app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.begin_header).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.addYear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.wifi_send_unlock).performClick();
		range.waitFor("the unlock waiting at the lock", () -> lock.wifi().waitingUnlocks() == 1);
		remoteUnlock();
		app.tapDialog(R.id.positiveBtn);
		range.waitFor("the waiting unlock cancelled", () -> lock.wifi().waitingUnlocks() == 0);
		assertEquals(1, lock.unlockCount());
	}

	/** Wi-Fi logs: one the lock pushes through an uplink reaches the lock's log table and raises the app's notification. */
	@Test
	public void aLogPushedOverWifiReachesTheLogsAndNotifies() throws Exception {
		pairedWifiLock();
		setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		lock.logUnlock(3); // the door is opened at the lock by client 3
		lock.wifi().run();
		poll();
		Cursor log = Infos.singleton().W_db_Open("Run", "SELECT Event FROM tbLog_" + did + " where LogSN='1'", null, app.main, true, null, "");
		assertEquals(1, log.getCount());
		log.close();
		NotificationManager n = (NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(String.format(app.main.getString(R.string.xxx_unlocking_xxx), "Unknown", "Front door"),
				shadowOf(shadowOf(n).getAllNotifications().get(0)).getContentTitle());
	}

	/** B12: a lock on a gateway shows it in its details, is diagnosed there, then its gateway is released. */
	@Test
	public void diagnosesThenReleasesTheLocksGateway() throws Exception {
		pairedWifiLock();
		setUp(R.id.ll_gateway_setup, "Home", "pass1234");
		lock.wifi().run(); // the gateway reports itself through an uplink
		poll();
		list();
		details();
		android.view.View info = app.fragment("a_DeleteableListInfoFragment").getView();
		assertEquals(lock.wifi().gateway(), ((TextView) info.findViewById(R.id.tv_GW_ID)).getText().toString());

		info.findViewById(R.id.ll_GW_Diagnose).performClick();
		assertEquals(app.main.getString(R.string.Diagnose_title), app.dialogTitle());
		range.waitFor("the diagnosis asked of the lock", () -> lock.property(0x35) != null);
		assertArrayEquals(new byte[] {1}, lock.property(0x35));
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);

		info.findViewById(R.id.ll_gateway_setup).performClick();
		range.idle();
		app.tapDialog(R.id.positiveBtn);
		range.waitFor("the gateway's setup", () -> resumed("Gateway_ActivityFragment"));
		app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_del_gateway).performClick();
		assertNotNull(LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Gateway has been released"));
		range.waitFor("the lock off its gateway", () -> lock.wifi().gateway() == null);
	}

	/** Starts the app, signs up, serves a Wi-Fi and gateway model and pairs the lock stand-in. */
	private void pairedWifiLock() throws Exception {
		app.start();
		StringBuilder list = new StringBuilder("[");
		for (int patch = 0; patch <= 20; patch++)
			list.append(patch == 0 ? "" : ",").append("{\"id\":").append(patch + 1)
					.append(",\"model_name\":\"Door lock\",\"model_code_name\":\"0102\",\"manufacturer_code_name\":\"mk\",")
					.append("\"version_major\":7,\"version_minor\":0,\"version_patch\":").append(patch)
					.append(",\"start_version\":\"7\",\"end_version\":\"7\",\"ble\":true,\"wifi\":true,\"gateway\":true}");
		app.call("POST", "/stub/firmware", com.google.gson.JsonParser.parseString(list.append("]").toString()), null);
		app.registerAccount("ann@example.com", "Secret123");
		lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		did = String_Byte.bytArrayToHex(lock.did());
		range = new LockInRange(app, lock);
		range.pair("Front door", "135790");
		range.paired("Front door");
		lock.wifi().connect(app.backend);
	}

	/** Locks, icon 0, the Wi-Fi (or gateway) setup, a new link: SSID and password, sync; until the lock joined. */
	private void setUp(int setup, String ssid, String password) throws Exception {
		details();
		app.fragment("a_DeleteableListInfoFragment").getView().findViewById(setup).performClick();
		range.waitFor("the setup", () -> resumed("Gateway_ActivityFragment"));
		app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_set_new_gateway).performClick();
		range.waitFor("the link's form", () -> resumed("ParamActivity_1Fragment"));
		android.view.View form = app.fragment("ParamActivity_1Fragment").getView();
		((TextView) form.findViewById(R.id.ssid_cont)).setText(ssid);
		((TextView) form.findViewById(R.id.pass_cont)).setText(password);
		form.findViewById(R.id.sync_wifi).performClick();
		range.waitFor("the lock on line", () -> Infos.singleton().IsWifiAvailable(did, true));
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
	}

	/** Back to the Locks tab. */
	private void list() throws InterruptedException {
		for (int i = 0; i < 5 && LockInRange.row(app.main, "Front door") == null; i++) {
			app.main.onBackPressed();
			range.idle();
		}
		range.waitFor("the list", () -> LockInRange.row(app.main, "Front door") != null);
	}

	/** The lock's Wi-Fi icon, then its send (or cancel) button. */
	private void remoteUnlock() throws InterruptedException {
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_wifi).performClick();
		range.waitFor("the remote unlock", () -> resumed("Wifi_UnlockFragment"));
		app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.wifi_send_unlock).performClick();
		range.idle();
	}

	/** The app polls the cloud, as its alarm has it do. */
	private void poll() {
		Robolectric.buildIntentService(EventPollingService.class, new Intent(app.main, EventPollingService.class)).create().handleIntent().destroy();
		range.idle();
	}

	private void details() throws InterruptedException {
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_info).performClick();
		range.waitFor("the details", () -> resumed("a_DeleteableListInfoFragment"));
	}

	private boolean resumed(String tag) {
		return app.fragment(tag) != null && app.fragment(tag).isResumed();
	}
}
