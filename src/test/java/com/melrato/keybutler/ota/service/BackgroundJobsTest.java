/*
 * Checks the app's background cloud jobs end to end. Alarms scheduled at start-up, system
 * broadcasts and GCM messages must start the right services. Those services must then poll events
 * into notifications and rows, send or drop queued requests, check the app, and sync clients and
 * models against the backend replacement. Robolectric records each service start instead of
 * running it: started() drains that record, and runServices() builds and starts each recorded
 * service, so tests loop app.await over runServices until the wanted state appears. Other
 * accounts' actions are staged straight through the replacement's endpoints with app.call, and a
 * test drains earlier starts before asserting on the ones a new trigger makes.
 */
package com.melrato.keybutler.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.quaretor.alarmTimer.AlarmWake;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

/** The background cloud jobs, started as the app starts them, against the backend replacement. */
@RunWith(KeyButlerTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * A fresh fixture for each test, started only by the tests that go through signedIn.
	 */
	private final AppFixture app = new AppFixture();
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Distinct device IDs, 32 hex digits each, for the locks the tests claim.
	 */
	private static final String BOBS_LOCK = "0a0b0c0d0e0f10111213141516171819", CAROLS_LOCK = "1a1b1c1d1e1f20212223242526272829",
			ANNS_LOCK = "2a2b2c2d2e2f30313233343536373839";

	@After
	public void tearDown() throws Exception {
		// stop runs only when the fixture holds a backend; alarmsAndBroadcastsReachTheirServices
		// never calls app.start.
		if (app.backend != null)
			app.stop();
	}

	/** MyApp.onCreate schedules the alarms; the manifest hands them, and the system broadcasts, to the receivers. */
	@Test
	public void alarmsAndBroadcastsReachTheirServices() throws Exception {
		// Drains the starts made while the app came up, so each assertion below sees only what the
		// fired alarm started.
		started();
		// 15 * 60 * 1000 is 900000 ms, the 15-minute polling period; fire fails if the scheduled
		// interval differs.
		fire(AlarmReceiver.Target.EVENT_POLLING, null, 15 * 60 * 1000L);
		assertStarted(started(), EventPollingService.class, null);
		// Request sending has one alarm per generation: YOUNG every 5 minutes, MIDDLE hourly, OLD
		// every 25 hours (90000000 ms).
		fire(AlarmReceiver.Target.REQUEST_SENDING, Generation.YOUNG, 5 * 60 * 1000L);
		assertStarted(started(), PendingRequestService.class, Generation.YOUNG);
		fire(AlarmReceiver.Target.REQUEST_SENDING, Generation.MIDDLE, 60 * 60 * 1000L);
		assertStarted(started(), PendingRequestService.class, Generation.MIDDLE);
		fire(AlarmReceiver.Target.REQUEST_SENDING, Generation.OLD, 25 * 60 * 60 * 1000L);
		assertStarted(started(), PendingRequestService.class, Generation.OLD);
		fire(AlarmReceiver.Target.GENERAL, null, 25 * 60 * 60 * 1000L);
		assertStarted(started(), GeneralService.class, null);

		// A connectivity change saying the network is up starts two services, in this order: the
		// event polling and the YOUNG request sending.
		Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		List<Intent> s = broadcast(network);
		assertStarted(s.subList(0, 1), EventPollingService.class, null);
		assertStarted(s.subList(1, 2), PendingRequestService.class, Generation.YOUNG);
		// The GCM broadcast starts exactly one service, the pushing one.
		assertStarted(broadcast(gcmMessage()), EventPushingService.class, null);

		// the BLE scan alarm
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The wake lock is compared by identity: a different latest lock after the AlarmWake
		// broadcast means a new one was taken while Bluetooth is on.
		PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
		broadcast(new Intent(context, AlarmWake.class));
		assertTrue(ShadowPowerManager.getLatestWakeLock() != before);
	}

	/** The alarm polls; another account's key offer becomes a notification and a row; an UNAUTHORIZED answer makes a ghost. */
	@Test
	public void pollingTurnsEventsIntoNotificationsAndRows() throws Exception {
		signedIn();
		// Another account claims a lock and offers the signed-in account a key; settled then runs
		// the sign-in's own services first.
		sendKey("bob@example.com", "ann@example.com", BOBS_LOCK);
		settled();
		fire(AlarmReceiver.Target.EVENT_POLLING, null, 15 * 60 * 1000L);
		// Each pass runs whatever services were started, and the wait ends when the polled key
		// offer has become exactly one notification.
		app.await(() -> { runServices(); return shadowOf(notifications).size() == 1; });
		assertEquals(context.getString(R.string.new_key_confirm),
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
		app.main.findViewById(R.id.rl_Events).performClick();
		app.idle();
		ListView list = app.main.findViewById(R.id.dataList);
		assertEquals(1, list.getAdapter().getCount());
		// The same event is also the single row of the Events list, titled with the
		// new_key_confirm text.
		assertEquals(context.getString(R.string.new_key_confirm), ((TextView) list.getChildAt(0).findViewById(R.id.itemName)).getText().toString());

		// signed in on another phone: this token is no longer valid
		app.call("POST", "/api/account/sign_in/", JsonParser.parseString("{\"email\":\"ann@example.com\",\"password\":\"secret1\"}"), null);
		fire(AlarmReceiver.Target.EVENT_POLLING, null, 15 * 60 * 1000L);
		// The polling's answer for the stale token makes the app drop its registration.
		app.await(() -> { runServices(); return !Infos.singleton().isRegistered(); });
	}

	/** A GCM message wakes the polling. */
	@Test
	public void pushMessageStartsThePolling() throws Exception {
		signedIn();
		sendKey("bob@example.com", "ann@example.com", BOBS_LOCK);
		settled();
		context.sendBroadcast(gcmMessage());
		// Same outcome as the alarm path: one notification once the started services run.
		app.await(() -> { runServices(); return shadowOf(notifications).size() == 1; });
	}

	/** The Events tab lists the events (pull to refresh polls); a row opens its briefing; "mark all" reads them all. */
	@Test
	public void eventsListOpensAnEventAndMarksAllRead() throws Exception {
		signedIn();
		sendKey("bob@example.com", "ann@example.com", BOBS_LOCK);
		// Two offers from two accounts, so two events are expected.
		sendKey("carol@example.com", "ann@example.com", CAROLS_LOCK);
		app.main.findViewById(R.id.rl_Events).performClick();
		app.idle();
		// The refresh gesture is not simulated; the listener the layout keeps in its mListener
		// field is called directly instead.
		SwipeRefreshLayout swipe = app.main.findViewById(R.id.SwipeLayoutList);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// Lets the main looper run a second of delayed work so the refresh can start its polling.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = app.main.findViewById(R.id.dataList);
		// the polling thread stores each event, then notifies it
		app.await(() -> { runServices(); return list.getAdapter() != null && list.getAdapter().getCount() == 2
				&& shadowOf(notifications).size() == 2 && "2".equals(unreadBadge()); });

		// Opening the first row shows its briefing with the offer's "Welcome" message, cancels
		// that event's notification and lowers the badge from 2 to 1.
		shadowOf(list).performItemClick(0);
		app.idle();
		View briefing = app.fragment("a_BriefingActivityFragment").getView();
		assertEquals("Welcome", ((TextView) briefing.findViewById(R.id.message)).getText().toString());
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("1", unreadBadge());

		// Back to the list, then mark all, confirmed in the dialog.
		app.main.onBackPressed();
		app.idle();
		app.main.findViewById(R.id.ll_head).findViewById(R.id.markAllText).performClick();
		app.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		app.idle();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, Infos.singleton().getVisibleEventCountForUnread());
		// With nothing unread the badge is hidden, which unreadBadge reports as null.
		assertEquals(null, unreadBadge());
	}

	/** A client's phone reports the suspend of its key; the row's briefing shows that client as the client, not as the admin. */
	@Test
	public void suspendResultBriefingShowsTheClient() throws Exception {
		signedIn();
		// Another account made on the replacement; its uuid and token play the client's phone.
		JsonObject bob = app.createAccount("bob@example.com", "pw", false);
		app.pairedLock(ANNS_LOCK, true);
		// The lock is paired and claimed here, and the other account is its client on this phone.
		app.phoneClient(ANNS_LOCK, bob.get("uuid").getAsString());
		settled();
		JsonObject report = new JsonObject();
		report.addProperty("operation", "SUSPEND_RESTORE_RECEIVED");
		report.addProperty("DID", ANNS_LOCK);
		// account_uuid is the signed-in admin's FID while the client's token posts the report, so
		// the briefing must tell the two apart.
		report.addProperty("account_uuid", Infos.singleton().getFid());
		report.addProperty("seq_number", "1");
		report.addProperty("roll_number", "1");
		report.addProperty("timestamp_in_millis", System.currentTimeMillis());
		report.addProperty("message", "01");
		report.addProperty("version", "2");
		app.call("POST", "/api/event/", report, bob.get("token").getAsString());
		fire(AlarmReceiver.Target.EVENT_POLLING, null, 15 * 60 * 1000L);
		app.await(() -> { runServices(); return shadowOf(notifications).size() == 1; });
		app.main.findViewById(R.id.rl_Events).performClick();
		app.idle();
		shadowOf((ListView) app.main.findViewById(R.id.dataList)).performItemClick(0);
		app.idle();
		View briefing = app.fragment("a_BriefingActivityFragment").getView();
		// The briefing titles the event as a client's key suspended, shows the client's address
		// and hides the admin section.
		assertEquals(context.getString(R.string.client_key_suspended), ((TextView) briefing.findViewById(R.id.titleText)).getText().toString());
		assertEquals("bob@example.com", ((TextView) briefing.findViewById(R.id.clientEmail)).getText().toString());
		assertEquals(View.GONE, briefing.findViewById(R.id.adminSection).getVisibility());
	}

	/** The app checks itself when it starts; with a newer APK on the replacement the "new version" message shows. */
	@Test
	public void newerApkShowsTheNewVersionMessage() throws Exception {
		signedIn();
		// Puts a newer APK record on the replacement; relaunch then runs the start-up check again.
		app.call("POST", "/stub/apk", JsonParser.parseString("{\"version\":\"9.9.9n\",\"file_url\":\"http://127.0.0.1/keybutler.apk\"}"), null);
		app.relaunch();
		// Waits for any toast, then checks that it is the new-version message.
		app.await(() -> { runServices(); return ShadowToast.getLatestToast() != null; });
		assertEquals(context.getString(R.string.UI_NewAppCheck), ShadowToast.getTextOfLatestToast());
	}

	/** After the app check, the paired lock the account has not claimed yet is claimed, and its login hash stored. */
	@Test
	public void appCheckClaimsTheLockAndStoresItsLoginHash() throws Exception {
		signedIn();
		// false: paired on this phone but not claimed yet, so the check after relaunch has to
		// claim it.
		app.pairedLock(ANNS_LOCK, false);
		app.relaunch();
		// Done when the lock is marked claimed locally and the claim request has left the queue.
		app.await(() -> { runServices(); return Infos.singleton().IsCliam(ANNS_LOCK) && pending() == 0; });
		// The login hash the replacement keeps for the lock must equal the one stored locally.
		String onServer = JsonParser.parseString(app.call("GET", "/api/lock_admin/query/?DID=" + ANNS_LOCK, null,
				Infos.singleton().getToken())).getAsJsonObject().get("login_hash").getAsString();
		assertEquals(onServer, Infos.singleton().getDID_LoginHash(ANNS_LOCK));
	}

	/**
	 * The daily alarm syncs the clients of every claimed lock (one who rejected the key leaves the list),
	 * and takes the models when the replacement's are newer.
	 */
	@Test
	public void dailySyncUpdatesClientsAndModels() throws Exception {
		signedIn();
		String bob = app.createAccount("bob@example.com", "pw", false).get("uuid").getAsString();
		app.pairedLock(ANNS_LOCK, true);
		// The signed-in account claims the lock on the replacement too, so the client sync finds
		// it there.
		app.call("POST", "/api/lock_admin/claim/", JsonParser.parseString("{\"DID\":\"" + ANNS_LOCK
				+ "\",\"key\":\"00112233445566778899aabbccddeeff\",\"rolling_number\":\"1\"}"), Infos.singleton().getToken());
		app.phoneClient(ANNS_LOCK, bob);
		JsonObject carol = app.createAccount("carol@example.com", "pw", false);
		// Offers a key to a third account and keeps the client record's id for the rejection.
		String offer = JsonParser.parseString(app.call("POST", "/api/client/", JsonParser.parseString("{\"DID\":\"" + ANNS_LOCK
				+ "\",\"account\":\"carol@example.com\"}"), Infos.singleton().getToken())).getAsJsonObject().get("id").getAsString();
		// That account rejects the offer, yet it is still added as a client on this phone just
		// below.
		app.call("GET", "/api/client/" + offer + "/set_inactive/?operation=ADD_CLIENT_REJECTED", null, carol.get("token").getAsString());
		app.phoneClient(ANNS_LOCK, carol.get("uuid").getAsString());
		JsonArray models = new JsonArray();
		// 21 models, M0 to M20 with versions 1.0.0 to 1.0.20; the last, Model 20, is checked at
		// the end.
		for (int i = 0; i < 21; i++)
			models.add(JsonParser.parseString("{\"model_code_name\":\"M" + i + "\",\"model_name\":\"Model " + i
					+ "\",\"manufacturer_code_name\":\"ACME\",\"version_major\":1,\"version_minor\":0,\"version_patch\":" + i + "}"));
		app.call("POST", "/stub/firmware", models, null);
		fire(AlarmReceiver.Target.GENERAL, null, 25 * 60 * 60 * 1000L);
		// The replacement's firmware metadata timestamp, which the app stores as its XML version
		// once it takes the models.
		int timestamp = JsonParser.parseString(app.call("GET", "/api/firmware/meta/", null, Infos.singleton().getToken()))
				.getAsJsonObject().get("timestamp").getAsInt();
		// Done when the queue is empty and the model timestamp is stored.
		app.await(() -> { runServices(); return pending() == 0 && Infos.singleton().getXmlVersion() == timestamp; });
		// The replacement still lists the accepted client for the lock.
		assertTrue(app.call("GET", "/api/client/?lock__DID=" + ANNS_LOCK, null, Infos.singleton().getToken()).contains("bob@example.com"));
		Cursor client = Infos.singleton().W_db_Open("Run", "SELECT Email FROM tbClientList where DID_Str=? and FID_Str=?",
				new String[] {ANNS_LOCK, bob}, context, true, null, "");
		client.moveToFirst();
		assertEquals("bob@example.com", client.getString(0));
		client.close();
		// Locally the lock keeps exactly one client FID, so the account that rejected the key has
		// left the list.
		assertEquals(Arrays.asList(bob), Arrays.asList(Infos.singleton().getFIDsByDID(ANNS_LOCK)));
		// The model names now include the last model posted.
		assertTrue(MyApp.getParam.ModelNM.contains("Model 20"));
	}

	/** A request that fails stays queued and goes out with the next alarm; one the replacement refuses for good is dropped. */
	@Test
	public void pendingRequestsAreRetriedOrDropped() throws Exception {
		signedIn();
		settled();
		app.pairedLock(ANNS_LOCK, true); // claimed here but unknown to the replacement, which refuses its sync
		// Port 9 on the loopback address leaves every send failing; the old address is kept for
		// restoring.
		String backend = backendDomain("http://127.0.0.1:9"); // the replacement out of reach
		// Settings, Personal: a new name, Save (queues the account update)
		app.main.findViewById(R.id.rl_Settings).performClick();
		app.idle();
		app.main.findViewById(R.id.rl_PersonalBtn).performClick();
		app.idle();
		((TextView) app.main.findViewById(R.id.name)).setText("Annie");
		app.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		fire(AlarmReceiver.Target.GENERAL, null, 25 * 60 * 60 * 1000L); // queues the lock's client sync
		// The account update was tried once and stayed queued, and the sync queued by the alarm is
		// there too.
		app.await(() -> { runServices(); return request(Operation.UPDATE_ACCOUNT) != null && request(Operation.UPDATE_ACCOUNT).executeCountWhilePending == 1
				&& request(Operation.SYNC_CLIENTS) != null; });

		// Restores the reachable replacement before the next YOUNG alarm.
		backendDomain(backend);
		fire(AlarmReceiver.Target.REQUEST_SENDING, Generation.YOUNG, 5 * 60 * 1000L);
		// The queue empties both ways: the account update is sent, and the refused sync is
		// dropped.
		app.await(() -> { runServices(); return pending() == 0; });
		// The retried update reached the replacement with the new name.
		assertTrue(app.call("POST", "/api/account/search/", JsonParser.parseString("{\"emails\":[\"ann@example.com\"]}"), null)
				.contains("\"app_username\":\"Annie\""));
	}

	/** The unread count the Events tab shows, or null when its badge is hidden. */
	private String unreadBadge() {
		// The badge is the second child of the count view's parent; isShown is false whenever it
		// or an ancestor is not visible.
		View badge = ((ViewGroup) app.main.findViewById(R.id.tv_UnreadEventQty).getParent()).getChildAt(1);
		return badge.isShown() ? ((TextView) badge).getText().toString() : null;
	}

	// ---- the phone: alarms, broadcasts and the services they start

	private ShadowAlarmManager.ScheduledAlarm alarm(AlarmReceiver.Target target, Generation gen) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Returns the first scheduled alarm whose saved intent carries the target and, when gen is
		// given, the same GENERATION extra.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent saved = shadowOf(a.operation).getSavedIntent();
			if (target.equals(saved.getSerializableExtra("ALARM_TARGET")) && (gen == null || gen.equals(saved.getSerializableExtra("GENERATION"))))
				return a;
		}
		// No match fails the test with the target and generation in the message.
		throw new AssertionError("no alarm for " + target + " " + gen);
	}

	/** The alarm goes off: its broadcast is sent. */
	private void fire(AlarmReceiver.Target target, Generation gen, long period) throws Exception {
		ShadowAlarmManager.ScheduledAlarm a = alarm(target, gen);
		// Checks the repeating interval before sending, so a wrong period fails the test.
		assertEquals(period, a.interval);
		a.operation.send();
		// Idling the main looper delivers the broadcast, so the receiver runs and starts its
		// service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The list holds only this broadcast's starts when earlier starts were already drained.
		return started();
	}

	private Intent gcmMessage() {
		// The c2dm RECEIVE action with the package as its category, the shape of a GCM delivery
		// addressed to this app.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("message", "new event");
	}

	private List<Intent> started() {
		List<Intent> list = new ArrayList<>();
		// Each call empties Robolectric's record of started services, so two calls never return
		// the same start.
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
			list.add(i);
		return list;
	}

	private static void assertStarted(List<Intent> started, Class<?> service, Generation gen) {
		// Exactly one start; otherwise the message lists what was started.
		assertEquals(started.toString(), 1, started.size());
		assertEquals(service.getName(), started.get(0).getComponent().getClassName());
		// Request-sending starts carry their GENERATION and the others carry none, so null is
		// expected for them.
		assertEquals(gen, started.get(0).getSerializableExtra("GENERATION"));
	}

	/** Runs the services the app started, as the system does. */
	private void runServices() {
		for (Intent i : started()) {
			try {
				// Builds the service named by the recorded intent, with that intent, then runs
				// create and one startCommand with flags 0 and start id 1.
				Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				// A recorded class name that cannot be loaded fails the test.
				throw new AssertionError(e);
			}
		}
	}

	private void signedIn() throws Exception {
		app.start();
		app.registerAccount("ann@example.com", "secret1");
	}

	/** Runs what the sign-in started until its requests are sent; no event has been polled yet. */
	private void settled() throws Exception {
		// Loops over the started services until no request is pending, then checks that no
		// notification came of it.
		app.await(() -> { runServices(); return pending() == 0; });
		assertEquals(0, shadowOf(notifications).size());
	}

	// ---- the app's data

	private static int pending() {
		// The number of requests the keeper holds at the moment.
		return PendingRequestKeeper.singleton(RuntimeEnvironment.getApplication()).getAll().length;
	}

	private static Request request(Operation operation) {
		for (Request r : PendingRequestKeeper.singleton(RuntimeEnvironment.getApplication()).getAll())
			if (r.operation == operation)
				return r;
		// The first queued request with that operation, or null when none is queued.
		return null;
	}

	/** Sets the app's backend address; returns the one it had. */
	private String backendDomain(String domain) {
		SharedPreferences prefs = context.getSharedPreferences("BACKEND_DOMAIN", Context.MODE_PRIVATE);
		String old = prefs.getString("BACKEND_DOMAIN", null);
		// commit writes synchronously, so the services run right after this read the new address.
		prefs.edit().putString("BACKEND_DOMAIN", domain).commit();
		return old;
	}

	// ---- another account, through the replacement's endpoints

	/** Another account claims its lock and offers the signed-in account a key to it (FIRST_CREDENTIAL). */
	private void sendKey(String from, String to, String DID) throws Exception {
		// Made on the replacement, returning the new account's token for the calls below.
		String token = app.createAccount(from, "pw", false).get("token").getAsString();
		JsonObject lock = new JsonObject();
		lock.addProperty("DID", DID);
		lock.addProperty("key", "00112233445566778899aabbccddeeff");
		lock.addProperty("rolling_number", "1");
		lock.addProperty("name", "Door of " + from);
		lock.addProperty("mac_address", "015AC7123456");
		// Claims the lock for that account with a fixed key and rolling number 1.
		app.call("POST", "/api/lock_admin/claim/", lock, token);
		// Adds the target account as a client of the lock.
		app.call("POST", "/api/client/", JsonParser.parseString("{\"DID\":\"" + DID + "\",\"account\":\"" + to + "\"}"), token);
		JsonObject ota = new JsonObject();
		ota.addProperty("DID", DID);
		ota.addProperty("client_email", to);
		// The FIRST_CREDENTIAL OTA carries the text "Welcome" that the briefing shows, and the
		// standard access right as hex.
		ota.addProperty("operation", "FIRST_CREDENTIAL");
		ota.addProperty("seq_number", "1");
		ota.addProperty("rolling_number", "1");
		ota.addProperty("client_type", "0");
		ota.addProperty("message", "Welcome");
		ota.addProperty("DID_TID_SN", "01");
		ota.addProperty("dec_access_right", String_Byte.bytArrayToHex(AccessRight.Std_AccessData));
		app.call("POST", "/api/ota/", ota, token);
	}
}
