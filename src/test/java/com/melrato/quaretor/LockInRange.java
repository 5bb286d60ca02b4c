/*
 * Connects a DoorLock to the Robolectric app that AppFixture started, and drives the app's clock
 * while the lock and the BLE threads run. The constructor binds BluetoothLeService, intercepts
 * every GATT connection to the lock's device and listens for the tab-page broadcast. idle() runs
 * the main looper, runs or holds the services the app started, and gives the lock's advertisement
 * to each new scan. waitFor repeats idle every 50 ms of wall time until a condition holds, and
 * pair, paired and details are UI steps built on it. row, icon and find search the view tree by
 * shown text and ids.
 */
package com.melrato.quaretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.stub.lock.DoorLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import nfc.api.Log_Service;

/**
 * The lock stand-in in range of the app that AppFixture started: the links the app opens reach it, each
 * running scan sees its advertisement, and the services the app starts (Log_Service, PendingRequestService)
 * run; PureControl's bind reaches BluetoothLeService.
 */
public class LockInRange {
	final AppFixture app;
	public final DoorLock lock;
	/** Another lock in range too, or null: each scan sees its advertisement first. */
	LockInRange nearby;
	/**
	 * Scans already given the advertisement, compared by identity rather than equals, so a scan
	 * that stays active over many idle calls gets one result only.
	 */
	private final Set<ShadowBluetoothLeScanner.ScanParams> reached = Collections.newSetFromMap(new IdentityHashMap<>());
	/** The starts of PendingRequestService, held while a pairing runs until the app has read its end. */
	private final Queue<Intent> requests = new ArrayDeque<>();
	/**
	 * Static and volatile: the receiver sets it and idle() reads it, and pair() clears it before
	 * each pairing. Being static, it is shared by every LockInRange in the JVM, nearby included.
	 */
	private static volatile boolean pairingRead;

	LockInRange(AppFixture app, DoorLock lock) {
		this.app = app;
		this.lock = lock;
		Application a = RuntimeEnvironment.getApplication();
		// The app's bind to BluetoothLeService gets the binder of a service built here, so the
		// bind reaches a created service.
		shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
		// Runs on each connectGatt to the lock's device: the lock's service and its notifiable
		// characteristic are offered, and the app's callback is replaced by what lock.link returns
		// for it. The connection is reported only after that swap, so the connected event goes
		// through the lock's link.
		shadowOf(lock.device()).setGattConnectionInterceptor(gatt -> {
			ShadowBluetoothGatt g = shadowOf(gatt);
			g.addDiscoverableService(lock.service());
			g.allowCharacteristicNotification(lock.characteristic());
			g.setGattCallback(lock.link(gatt, g.getGattCallback()));
			g.notifyConnection(lock.device().getAddress());
		});
		// Marks pairingRead when a com.android.tabPage broadcast arrives while StatusPage is
		// Pairing_Finish; idle() waits for it before running held PendingRequestService starts.
		a.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Or-assigned, so a later broadcast with another status does not clear a read
				// already seen; only pair() resets it.
				pairingRead |= "Pairing_Finish".equals(QuaretorMain_1.StatusPage);
			}
		}, new IntentFilter("com.android.tabPage"));
	}

	/** Capabilities of the stand-in's model beyond BLE: it can auto-unlock and be locked down. */
	public static final String CAPABILITIES = ",\"ble_auto_unlock\":true,\"lock_down\":true";

	/**
	 * The backend's model list as the app reads it (ParamConvert takes a list of more than 20 firmwares
	 * as the real one): 21 firmware releases of the stand-in's model, with CAPABILITIES.
	 */
	static void serveModels(AppFixture app) throws Exception {
		serveModels(app, CAPABILITIES);
	}

	/** The same with these capabilities of the model beyond BLE (JSON fields, each after a comma). */
	static void serveModels(AppFixture app, String capabilities) throws Exception {
		// Builds 21 entries, patch 0 to 20 with ids 1 to 21, and puts the comma before every entry
		// but the first; patch 2 gives ,{"id":3,... "version_patch":2 ...}. capabilities goes in
		// before each closing brace, so it must be empty or start with a comma.
		StringBuilder list = new StringBuilder("[");
		for (int patch = 0; patch <= 20; patch++)
			list.append(patch == 0 ? "" : ",").append("{\"id\":").append(patch + 1)
					.append(",\"model_name\":\"Door lock\",\"model_code_name\":\"0102\",\"manufacturer_code_name\":\"mk\",")
					.append("\"version_major\":7,\"version_minor\":0,\"version_patch\":").append(patch)
					.append(",\"start_version\":\"7\",\"end_version\":\"7\",\"ble\":true").append(capabilities).append("}");
		// Gson parses the list before it is posted, so malformed capabilities throw here rather
		// than in the app.
		app.call("POST", "/stub/firmware", com.google.gson.JsonParser.parseString(list.append("]").toString()), null);
	}

	/**
	 * The app started, its models served with these capabilities (serveModels) and an account signed up;
	 * then the lock stand-in paired from the Locks tab as "Front door".
	 */
	public static LockInRange frontDoor(AppFixture app, String capabilities) throws Exception {
		// The app runs, the model list is served and the account exists before the pairing starts.
		app.start();
		serveModels(app, capabilities);
		app.registerAccount("ann@example.com", "Secret123");
		LockInRange range = new LockInRange(app, new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790"));
		range.pair("Front door", "135790");
		range.paired("Front door");
		return range;
	}

	/** Locks tab, "+", the name and the DIN, Save. */
	void pair(String name, String din) {
		// Cleared first, so a Pairing_Finish seen for an earlier lock cannot release this
		// pairing's held service starts early.
		pairingRead = false;
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		// One idle, so the form that the first tap opens exists before its fields are filled; the
		// second tap on the same header button saves it.
		idle();
		((EditText) app.main.findViewById(R.id.inputDeviceName)).setText(name);
		((EditText) app.main.findViewById(R.id.inputDIN)).setText(din);
		app.main.findViewById(R.id.rightMenuBtn).performClick();
	}

	/**
	 * Waits for the lock named name in the list and the end of the sync that the pairing starts, and for
	 * the sync's last message to close by itself (3 s, MyHandler.KeepMsg) as it would close a newer one.
	 */
	void paired(String name) throws InterruptedException {
		// Done once the row shows, ble_Comm has left Pairing, and neither BLE_Block nor
		// StartMonitor is set.
		waitFor("the paired lock", () -> row(app.main, name) != null && !nfc.api.GlobalVar.ble_Comm.equals("Pairing")
				&& !com.melrato.ble.lime.MyApp.BLE_Block && !PureControl.StartMonitor);
		// A condition that is never true makes this a fixed 4 s of idling, longer than the 3 s the
		// message stays.
		waitFor(() -> false, 4000);
	}

	/** The details of the lock named name (its row's icon 0). */
	void details(String name) throws InterruptedException {
		// icon climbs from the named row to the ancestor that holds img_info.
		icon(row(app.main, name), R.id.img_info).performClick();
		waitFor("the details", () -> resumed("a_DeleteableListInfoFragment"));
	}

	boolean resumed(String tag) {
		return app.fragment(tag) != null && app.fragment(tag).isResumed();
	}

	void idle() {
		// The nearby lock is idled first, which is how a scan gets its advertisement before this
		// lock's in the same round.
		if (nearby != null)
			nearby.idle();
		// Moves the main looper 50 ms of Robolectric time, the same step waitFor sleeps, so posted
		// delays pass in step with the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		app.idle();
		Application a = RuntimeEnvironment.getApplication();
		// Drains every service start since the last idle: Log_Service runs at once,
		// PendingRequestService starts are queued, and any other start is taken off without being
		// run.
		for (Intent s; (s = shadowOf(a).getNextStartedService()) != null; ) {
			if (s.getComponent().getClassName().equals(Log_Service.class.getName()))
				Robolectric.buildService(Log_Service.class, s).create().startCommand(0, 1);
			else if (s.getComponent().getClassName().equals(PendingRequestService.class.getName()))
				requests.add(s);
		}
		// The claim that a pairing queues goes out once the app has read the pairing's end (Pairing_Finish in
		// QuaretorMain_1.StatusPage, which starts the sync). The claim's reply overwrites that status: on a
		// phone it comes long after the main thread has read it; here the main looper runs at each idle only.
		if (pairingRead || !nfc.api.GlobalVar.ble_Comm.equals("Pairing"))
			for (Intent s; (s = requests.poll()) != null; )
				Robolectric.buildService(PendingRequestService.class, s).create().startCommand(0, 1);
		// each running scan reports the lock once, if it has no filter or one matches
		ScanResult ad = lock.advertisement();
		// reached.add comes after the filter test, so a scan is marked only once it has been
		// reported.
		for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())
			if ((p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(ad))) && reached.add(p))
				p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
	}

	void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 60 s. The condition is checked again afterwards, so a state reached in the last
		// round still passes; a failure lists the app's globals, the active scan count and the
		// texts of the shown dialogs.
		waitFor(done, 60000);
		if (!done.getAsBoolean())
			fail("timed out waiting for " + what + " (ble_Comm " + nfc.api.GlobalVar.ble_Comm + ", ActMode "
					+ nfc.api.GlobalVar.ActMode + ", ErrorStatus " + nfc.api.GlobalVar.ErrorStatus + ", BLE_Block "
					+ com.melrato.ble.lime.MyApp.BLE_Block + ", StartMonitor " + PureControl.StartMonitor + ", scans "
					+ shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size()
					+ ", dialogs " + dialogs() + ")");
	}

	/** Runs the main looper in step with the clock (the lock and the app's BLE threads run in real time) for up to ms. */
	void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		// The condition is checked before the first sleep, so one that already holds returns
		// without idling; otherwise each round sleeps 50 ms and idles, about 80 rounds for 4000
		// ms.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Whether a dialog shown, though perhaps closed since, holds the text. */
	static boolean inDialog(String text) {
		return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> find(d.getWindow().getDecorView(), text) != null);
	}

	/**
	 * Each shown dialog as isShowing, a colon, its texts and a space, such as "false:Syncing|OK|
	 * ".
	 */
	private static String dialogs() {
		StringBuilder b = new StringBuilder();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			b.append(d.isShowing()).append(':').append(texts(d.getWindow().getDecorView())).append(' ');
		return b.toString();
	}

	private static String texts(View v) {
		// A TextView ends the descent and adds its text and a bar; other leaves add nothing.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The list row whose name is text. */
	static View row(Activity screen, String text) {
		View name = find(screen.getWindow().getDecorView(), text);
		// Only a match whose id is CentralBtn counts. find returns the first match in depth order,
		// so if an earlier view shows the same text, row returns null.
		if (name == null || name.getId() != R.id.CentralBtn)
			return null;
		// Climbs to the listItemBG ancestor; the loop expects one to exist.
		while (name.getId() != R.id.listItemBG)
			name = (View) name.getParent();
		return name;
	}

	/** The row's icon id. */
	static View icon(View row, int id) {
		// Climbs until the view contains id, so it finds the icon whether it sits inside the row
		// or beside it under a shared parent.
		while (row.findViewById(id) == null)
			row = (View) row.getParent();
		return row.findViewById(id);
	}

	static View find(View v, String text) {
		// EditTexts are skipped, so typed input does not count as shown text; the view's text is
		// trimmed but the argument is not.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth first, children in order; the first match wins.
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
