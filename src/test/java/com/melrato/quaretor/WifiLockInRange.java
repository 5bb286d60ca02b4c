/*
 * Sets up a lock that is paired and claimed in the app, with its Wi-Fi side connected to
 * AppFixture's backend, and offers the Wi-Fi screens' steps on top of LockInRange. The first
 * instance starts the app, serves a Wi-Fi and gateway model and signs up; one built with first
 * reuses that app and pairs another lock at another MAC. setUp sends a network through the
 * details' setup row and waits until the app has the lock on line; poll runs the cloud polling
 * service once.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;

import org.robolectric.Robolectric;

import nfc.api.general_fun.String_Byte;

/**
 * The Wi-Fi tests' wiring: the app started and signed up, a Wi-Fi and gateway model served, the lock
 * stand-in paired and claimed, its Wi-Fi side on the backend replacement's relay. The claim reaches the
 * backend in the first test of a JVM only (as a pairing's), so each Wi-Fi test class holds one test.
 */
class WifiLockInRange {
	final AppFixture app;
	final DoorLock lock;
	final String did, name;
	final LockInRange range;

	WifiLockInRange() throws Exception {
		this(null, "Front door", new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56});
	}

	/** The lock named name, at mac, paired in the app of first; with no first, in an app started for it. */
	WifiLockInRange(WifiLockInRange first, String name, byte[] mac) throws Exception {
		// A second lock shares the first's AppFixture, so both locks' rows are in one list.
		app = first == null ? new AppFixture() : first.app;
		lock = new DoorLock(mac, "135790");
		did = String_Byte.bytArrayToHex(lock.did());
		this.name = name;
		if (first == null)
			signedUp();
		range = new LockInRange(app, lock);
		range.pair(name, "135790");
		range.paired(name);
		// Pairing is not enough: the lock must also show as claimed for its hex DID before its
		// Wi-Fi side is connected.
		range.waitFor("the lock claimed on the backend", () -> Infos.singleton().IsCliam(did));
		lock.wifi().connect(app.backend);
	}

	private void signedUp() throws Exception {
		app.start();
		LockInRange.serveModels(app, ",\"wifi\":true,\"gateway\":true");
		app.registerAccount("ann@example.com", "Secret123");
	}

	/** Locks, icon 0, the Wi-Fi (or gateway) setup, a new link: SSID and password, sync; until the lock joined. */
	void setUp(int setup, String ssid, String password) throws Exception {
		send(setup, ssid, password);
		// Two waits: the app marks the lock Wi-Fi-available, then the BLE session that carried the
		// network ends.
		range.waitFor("the lock on line", () -> Infos.singleton().IsWifiAvailable(did, true));
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
	}

	/** Locks, icon 0, the Wi-Fi (or gateway) setup row, which shows, a new link: SSID and password, sync. */
	void send(int setup, String ssid, String password) throws Exception {
		details();
		android.view.View row = app.fragment("a_DeleteableListInfoFragment").getView().findViewById(setup);
		// Fails with a message if this model hides the row, before it is tapped.
		assertTrue("the setup row shows", row.isShown());
		row.performClick();
		range.waitFor("the setup", () -> resumed("Gateway_ActivityFragment"));
		app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_set_new_gateway).performClick();
		range.waitFor("the link's form", () -> resumed("ParamActivity_1Fragment"));
		android.view.View form = app.fragment("ParamActivity_1Fragment").getView();
		((TextView) form.findViewById(R.id.ssid_cont)).setText(ssid);
		((TextView) form.findViewById(R.id.pass_cont)).setText(password);
		form.findViewById(R.id.sync_wifi).performClick();
	}

	/** Back to the Locks tab. */
	void list() throws InterruptedException {
		// At most five back presses, stopping once the row shows; the wait after them fails if it
		// still does not.
		for (int i = 0; i < 5 && LockInRange.row(app.main, name) == null; i++) {
			app.main.onBackPressed();
			range.idle();
		}
		range.waitFor("the list", () -> LockInRange.row(app.main, name) != null);
	}

	/** The lock's details (icon 0). */
	void details() throws InterruptedException {
		range.details(name);
	}

	/** The lock's Wi-Fi icon: its remote unlock screen. */
	void wifiIcon() throws InterruptedException {
		LockInRange.icon(LockInRange.row(app.main, name), R.id.img_wifi).performClick();
		range.waitFor("the remote unlock", () -> resumed("Wifi_UnlockFragment"));
	}

	/** The app polls the cloud, as its alarm has it do. */
	void poll() {
		// The IntentService is built, handles one intent at once and is destroyed; idle then lets
		// the main looper act on what it posted.
		Robolectric.buildIntentService(EventPollingService.class, new Intent(app.main, EventPollingService.class)).create().handleIntent().destroy();
		range.idle();
	}

	boolean resumed(String tag) {
		return range.resumed(tag);
	}
}
