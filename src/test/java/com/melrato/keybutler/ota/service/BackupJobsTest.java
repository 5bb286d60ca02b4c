/*
 * Exercises the Settings tab's Personal and backup screens, the web resource pages and the version
 * row against the backend AppFixture runs. setUp starts the app, registers an account and opens
 * Settings before each test, and tearDown stops the fixture afterwards. lockWithAClientBackedUp
 * pairs a lock, adds a phone client, turns backup on and backs up, returning once the upload
 * dialog shows; both the upload test and the restore test build on it. Backend state is read
 * through app.call, and the app's own state through Infos and its database.
 */
package com.melrato.keybutler.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

/** Settings and backup, from the Settings tab, against the backend replacement. */
@RunWith(KeyButlerTestRunner.class)
public class BackupJobsTest {
	private final AppFixture app = new AppFixture();
	/**
	 * Hex DID of the one lock the backup tests pair.
	 */
	private static final String LOCK = "2a2b2c2d2e2f30313233343536373839";

	@Before
	public void setUp() throws Exception {
		app.start();
		app.registerAccount("ann@example.com", "secret1");
		tap(R.id.rl_Settings);
	}

	@After
	public void tearDown() throws Exception {
		app.stop();
	}

	/** Personal, the backup box turns the account's cloud backup on, and (after a confirmation) off. */
	@Test
	public void backupBoxTurnsBackupOnAndOff() throws Exception {
		tap(R.id.rl_PersonalBtn);
		tap(R.id.rl_backup);
		// Waits for both the backend's flag and the app's own, because the tap also sends an
		// update to the backend.
		app.await(() -> backupOnServer() && Infos.singleton().getIsBackup());
		// The box's state is read from the resource id its drawable was created from.
		app.await(() -> checkbox() == R.drawable.check_button_c);
		assertEquals(View.VISIBLE, app.main.findViewById(R.id.rl_backupNow).getVisibility());

		tap(R.id.rl_backup);
		// Turning backup off asks first; the positive button confirms.
		app.tapDialog(R.id.positiveBtn);
		app.await(() -> !backupOnServer() && !Infos.singleton().getIsBackup());
		app.await(() -> checkbox() == R.drawable.check_button_n);
		assertEquals(View.GONE, app.main.findViewById(R.id.rl_backupNow).getVisibility());
	}

	/** With backup on, "Back up now" puts the lock, its client and its log on the replacement and shows the backup time. */
	@Test
	public void backupNowUploadsTheDataAndShowsTheTime() throws Exception {
		// Taken before the backup starts, as the lower bound for the time shown on screen.
		String before = MyApp.mSDF.format(new Date());
		String bob = lockWithAClientBackedUp();
		// Each backup class on the backend must hold the lock's DID, the client's FID and the
		// log's DID respectively.
		assertTrue(backup("BPSLock").contains("\"DID\":\"" + LOCK + "\""));
		assertTrue(backup("BPSClient").contains("\"auto_FID\":\"" + bob + "\""));
		assertTrue(backup("BPSLog").contains("\"auto_DID\":\"" + LOCK + "\""));
		// the screen shows the time the backup started; the time kept is stamped again when it ends
		String label = app.main.getString(R.string.BackupTime);
		String time = ((TextView) app.main.findViewById(R.id.tv_BackupTime)).getText().toString();
		assertTrue(time, time.startsWith(label));
		// The text after the BackupTime label must lie between the time taken before and the
		// stored backup time.
		String shown = time.substring(label.length());
		assertTrue(shown, shown.compareTo(before) >= 0
				&& shown.compareTo(MyApp.mSDF.format(new Date(Infos.singleton().getBackupTime()))) <= 0);
	}

	/** Signing in on a fresh install brings back, from the backup, the lock with its client and its log. */
	@Test
	public void signingInOnAFreshInstallRestoresTheBackup() throws Exception {
		String bob = lockWithAClientBackedUp();
		// freshInstall leaves the registration flow to be run again, with the same email, password
		// and mailed code.
		app.freshInstall();
		app.await(() -> app.fragment("RegisterInfoFragment") != null);
		View info = app.fragment("RegisterInfoFragment").getView();
		((TextView) info.findViewById(R.id.email)).setText("ann@example.com");
		((TextView) info.findViewById(R.id.edt_1stPass)).setText("secret1");
		info.findViewById(R.id.sign_in).performClick();
		app.await(() -> app.fragment("RegisterValidateFragment") != null && app.fragment("RegisterValidateFragment").isResumed());
		app.validate(app.mailedCode("ann@example.com"));
		// Waits for the login-success dialog title, shown once the sign-in and restore have
		// finished.
		app.await(() -> app.main.getString(R.string.login_OK_title).equals(app.dialogTitle()));
		// Checks the restored rows: the lock's name, one client row, and a row in the lock's own
		// tbLog_ table whose Event column is "11".
		assertEquals("Front door", first("SELECT DeviceNM FROM tbDeviceList WHERE DID_Str=?", LOCK));
		assertEquals("1", first("SELECT count(*) FROM tbClientList WHERE DID_Str=? and FID_Str=?", LOCK, bob));
		assertEquals("11", first("SELECT Event FROM tbLog_" + LOCK + " WHERE DID_Str=?", LOCK));
	}

	/** A lock with a phone client and a log; Personal, backup on, "Back up now"; returns when it is done. */
	private String lockWithAClientBackedUp() throws Exception {
		// The lock is paired and claimed, and the new account is added to it as a phone client.
		String bob = app.createAccount("bob@example.com", "pw", false).get("uuid").getAsString();
		app.pairedLock(LOCK, true);
		app.phoneClient(LOCK, bob);
		tap(R.id.rl_PersonalBtn);
		tap(R.id.rl_backup);
		app.await(() -> checkbox() == R.drawable.check_button_c);
		tap(R.id.rl_backupNow);
		// Returns only once the upload-OK dialog title shows.
		app.await(() -> app.main.getString(R.string.UploadOK_title).equals(app.dialogTitle()));
		return bob;
	}

	private String backup(String className) throws Exception {
		// The backup objects of one class, fetched with the signed-in token.
		return app.call("GET", "/api/backup/?class_name=" + className, null, Infos.singleton().getToken());
	}

	private String first(String sql, String... args) {
		Cursor c = Infos.singleton().W_db_Open("Run", sql, args, app.main, true, null, "");
		// First column of the first row, or null when the query returns no rows; the cursor is
		// closed in both cases.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** Web resources; each page opens in WebPageLoader. */
	@Test
	public void webResourcesOpenTheirPages() throws Exception {
		int[] rows = {R.id.rl_TermsBtn, R.id.rl_PolicyBtn, R.id.rl_LicenseBtn};
		String[] pages = {"terms-of-service.html", "privacy-policy.html", "open-source-licenses.html"};
		// Each row is opened from Web_source, and the two back presses leave the page and then the
		// list, so every pass starts again on Settings.
		for (int i = 0; i < rows.length; i++) {
			tap(R.id.rl_Web_source);
			tap(rows[i]);
			WebView web = app.main.findViewById(R.id.web);
			assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/" + pages[i]));
			app.main.onBackPressed();
			app.idle();
			app.main.onBackPressed();
			app.idle();
		}
	}

	/** The version row opens the app's page in the store. */
	@Test
	public void versionRowOpensTheStore() throws Exception {
		tap(R.id.rl_VersionBtn);
		Intent store = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URI is built from the app's own package name.
		assertEquals(Uri.parse("market://details?id=" + app.main.getPackageName()), store.getData());
	}

	private void tap(int id) {
		// The main looper is idled after each click, so the screen has settled before the next
		// step.
		app.main.findViewById(id).performClick();
		app.idle();
	}

	private int checkbox() {
		return shadowOf(((ImageView) app.main.findViewById(R.id.cb_backupCloud)).getDrawable()).getCreatedFromResId();
	}

	/** The account's backup setting on the replacement. */
	private boolean backupOnServer() {
		try {
			// Posting an empty update returns the account, whose backup flag is read; any failure
			// is rethrown as AssertionError.
			JsonObject account = JsonParser.parseString(app.call("POST", "/api/account/update/", new JsonObject(),
					Infos.singleton().getToken())).getAsJsonObject().getAsJsonObject("account");
			return account.get("backup").getAsBoolean();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
