/*
 * Runs two cloud flows against the app and its backend. First, Ann pairs "Front door" and sends
 * phone keys to Bob and Carol, and the test checks the backend's client and credential records and
 * that they got different local slots. Bob then signs in on a fresh install, receives the key as a
 * notification through the app's services and accepts it, which turns the client active and shows
 * the lock. Second, a code-capable model is seeded, a lock is claimed, and a net code is requested
 * and checked for its two-groups-of-four format. sendKey, signIn and runServices are the shared
 * steps, and call turns backend failures into test failures.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.a_BriefingStep;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Clients tab's cloud jobs: a phone key sent to another account who accepts it; a net code. */
@RunWith(KeyButlerTestRunner.class)
public class ClientCloudJobsTest {
	private final AppFixture app = new AppFixture();
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Read through Robolectric's shadow to count and inspect the notifications the app posts.
	 */
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** Ann gives Bob a key to her lock; Bob, signed in on the app, accepts it from the notification. */
	@Test
	public void givesAPhoneUserAKeyThatTheUserAccepts() throws Exception {
		app.start();
		LockInRange.serveModels(app);
		app.createAccount("bob@example.com", "secret2", false);
		app.createAccount("carol@example.com", "secret3", false);
		app.registerAccount("ann@example.com", "Secret123");
		// Ann's token is kept so that her backend records can be read after the app switches to
		// Bob.
		String ann = Infos.singleton().getToken();
		DoorLock lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		LockInRange range = new LockInRange(app, lock);
		range.pair("Front door", "135790");
		range.paired("Front door");

		sendKey(range, "bob@example.com");
		// the replacement holds the client and its credential; Bob is among Ann's clients
		range.waitFor("the client and its credential on the replacement", () -> call("GET", "/api/client/", ann).contains("bob@example.com")
				&& call("GET", "/api/ota/1/", ann).contains("\"message\""));
		// Read again outside the wait so that the parsed body is the one that already holds
		// "message".
		JsonObject credential = JsonParser.parseString(call("GET", "/api/ota/1/", ann)).getAsJsonObject();
		assertEquals("Welcome", credential.get("message").getAsString());
		// One or more whole groups of 32 lowercase hex characters: a 64-character value matches as
		// two groups, a 40-character one does not.
		assertTrue(credential.get("enc_access_right").getAsString().matches("([0-9a-f]{32})+"));
		range.waitFor("Bob in Ann's client list", () -> LockInRange.row(app.main, "Other") != null);
		// a second phone key takes the lock's next client slot
		sendKey(range, "carol@example.com");
		range.waitFor("Carol on the replacement", () -> call("GET", "/api/client/", ann).contains("carol@example.com"));
		// Each phone key takes its own SN_Str slot in the app's client table, read through slot.
		assertNotEquals(slot("bob@example.com"), slot("carol@example.com"));

		// Bob signs in on this phone; the polling brings the key as a notification; he taps it and accepts
		app.freshInstall();
		signIn("bob@example.com", "secret2");
		app.main.findViewById(R.id.rl_Locks).performClick();
		app.idle();
		// Before Bob accepts, his Locks list must not show Ann's lock.
		assertNull(LockInRange.row(app.main, "Front door"));
		// Announces that the network is up (EXTRA_NO_CONNECTIVITY false), which starts the polling
		// that brings the key offer.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		// Robolectric does not run started services by itself, so every check of the wait first
		// drains and runs them, until exactly one notification is posted.
		app.await(() -> { runServices(); return shadowOf(notifications).size() == 1; });
		Notification offer = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.new_key_confirm), shadowOf(offer).getContentTitle());
		// The intent wrapped by the notification's PendingIntent; building a_BriefingStep with it
		// reproduces the tap.
		Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
		a_BriefingStep step = Robolectric.buildActivity(a_BriefingStep.class, tap).setup().get();
		step.getSupportFragmentManager().findFragmentByTag("a_BriefingActivityFragment").getView().findViewById(R.id.acceptButton).performClick();
		// Acceptance is checked on Ann's side: her client list must report is_actived true, again
		// with the services run on each check.
		app.await(() -> { runServices(); return call("GET", "/api/client/", ann).contains("\"is_actived\":true"); });
		app.main.findViewById(R.id.rl_Locks).performClick();
		app.await(() -> LockInRange.row(app.main, "Front door") != null);
	}

	/** A net code for a lock that takes them, computed by the replacement, shown as two groups of four digits. */
	@Test
	public void makesANetCode() throws Exception {
		app.start();
		StringBuilder list = new StringBuilder("[");
		// Builds a JSON array of 21 firmware entries for model 0102, with patches 0 to 20 and all
		// flagged net_code. Patch 0 adds no leading comma, so the result reads
		// "[{...},{...},...]".
		for (int patch = 0; patch <= 20; patch++)
			list.append(patch == 0 ? "" : ",").append("{\"model_name\":\"Code lock\",\"model_code_name\":\"0102\",\"manufacturer_code_name\":\"cl\",")
					.append("\"version_major\":7,\"version_minor\":0,\"version_patch\":").append(patch)
					.append(",\"start_version\":\"7\",\"end_version\":\"7\",\"ble\":true,\"net_code\":true}");
		app.call("POST", "/stub/firmware", JsonParser.parseString(list.append("]").toString()), null);
		app.call("POST", "/stub/manufacturer", JsonParser.parseString("{\"code_name\":\"cl\",\"name\":\"CL\",\"website\":\"https://codelock.example\"}"), null);
		app.registerAccount("ann@example.com", "Secret123");
		String did = "01020000000000000000015ac7123456";
		// The lock is paired locally under this DID before the backend claim below uses the same
		// DID.
		app.pairedLock(did, true);
		// Claims the lock on the backend with Ann's token, so that the net code can be computed
		// there.
		app.call("POST", "/api/lock_admin/claim/", JsonParser.parseString("{\"DID\":\"" + did
				+ "\",\"key\":\"00112233445566778899aabbccddeeff\",\"rolling_number\":\"1\"}"), Infos.singleton().getToken());

		// Clients, "+", NetCode, Next; the lock; Send
		app.main.findViewById(R.id.rl_Clients).performClick();
		app.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		app.idle();
		app.fragment("ChooseClient_ActivityFragment").getView().findViewById(R.id.ll_clientType).performClick();
		app.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_netcode_choose).performClick();
		app.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		// The lock list appears after Next only once the app has loaded it, hence a wait instead
		// of idle.
		app.await(() -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.row(app.main, "Front door").performClick();
		app.await(() -> shown("Netcode_SettingFragment"));
		app.fragment("Netcode_SettingFragment").getView().findViewById(R.id.SendBtn).performClick();
		app.await(() -> app.main.getString(R.string.getNetCode_title).equals(app.dialogTitle()));
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
		// (?s) lets .* span line breaks, and \b requires exactly four digits on each side. "Code:
		// 1234 5678" matches, while "12345 6789" does not.
		assertTrue(text, text.matches("(?s).*\\b\\d{4} \\d{4}\\b.*"));
	}

	/** Clients, "+", Phone, the e-mail, Next; the lock; the rights, Next; a message, Next; send. */
	private void sendKey(LockInRange range, String email) throws Exception {
		app.main.findViewById(R.id.rl_Clients).performClick();
		range.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.idle();
		// Kept from before the type dialog, because the e-mail field typed into next lives in this
		// fragment's view.
		View choose = app.fragment("ChooseClient_ActivityFragment").getView();
		choose.findViewById(R.id.ll_clientType).performClick();
		range.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_phone_choose).performClick();
		((TextView) choose.findViewById(R.id.email)).setText(email);
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the lock list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.row(app.main, "Front door").performClick();
		range.waitFor("the rights", () -> shown("AccessRightActivityFragment"));
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the message", () -> shown("MessageActivityFragment"));
		((TextView) app.fragment("MessageActivityFragment").getView().findViewById(R.id.message)).setText("Welcome");
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the summary", () -> shown("SummaryActivityFragment"));
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		// The send counts as done only when a dialog titled with the success string shows;
		// negativeBtn then closes it.
		range.waitFor("the sent dialog", () -> app.main.getString(R.string.success).equals(app.dialogTitle()));
		app.tapDialog(R.id.negativeBtn);
	}

	private boolean shown(String tag) {
		// Checks for null first, because the tag may not be added yet.
		return app.fragment(tag) != null && app.fragment(tag).isResumed();
	}

	/** The register screen's "sign in" with the e-mail and password, then the mailed code. */
	private void signIn(String email, String password) throws Exception {
		app.await(() -> app.fragment("RegisterInfoFragment") != null);
		View info = app.fragment("RegisterInfoFragment").getView();
		((TextView) info.findViewById(R.id.email)).setText(email);
		((TextView) info.findViewById(R.id.edt_1stPass)).setText(password);
		info.findViewById(R.id.sign_in).performClick();
		app.await(() -> shown("RegisterValidateFragment"));
		// Enters the code the fixture reports as mailed to that address.
		app.validate(app.mailedCode(email));
		app.await(() -> app.main.getString(R.string.login_OK_title).equals(app.dialogTitle()));
		app.tapDialog(R.id.negativeBtn);
		// The visible bottom bar marks the main screen, reached after the login dialog closes.
		app.await(() -> app.main.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
	}

	/** Runs the services the app started, as the system does. */
	private void runServices() {
		// Keeps pulling started services until none are left, so a service started during
		// another's startCommand also runs in this call.
		for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) {
			try {
				// Builds the service named by the intent's component, then create and startCommand
				// with flags 0 and startId 1. A class that cannot be found fails the test.
				Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// Lets the work the services queued on the main looper run.
		app.idle();
	}

	private String slot(String email) {
		// Reads the first row's SN_Str of the client with that e-mail from the app's client table;
		// the cursor is closed before returning.
		Cursor client = Infos.singleton().W_db_Open("Run", "SELECT SN_Str FROM tbClientList where Email=?", new String[] {email}, context, true, null, "");
		client.moveToFirst();
		String slot = client.getString(0);
		client.close();
		return slot;
	}

	private String call(String method, String path, String token) {
		try {
			// Any failure becomes an AssertionError, so callers, including the wait conditions'
			// lambdas, need no throws clause.
			return app.call(method, path, null, token);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
