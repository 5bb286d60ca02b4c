/*
 * Pairs a Wi-Fi lock through WifiLockInRange and joins it to a network. The lock then records two
 * unlocks and pushes them over its Wi-Fi side, and the app polls as its alarm would. The test
 * checks the log table for LogSN '1' and the notifications raised; w is created inside the test,
 * and stop() uses its app.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/** Wi-Fi logs pushed through uplinks. */
@RunWith(KeyButlerTestRunner.class)
public class WifiLogsTest {
	private WifiLockInRange w;

	@After
	public void stop() throws Exception {
		w.app.stop();
	}

	/** Logs the lock pushes through an uplink reach the lock's log table and each raises the app's notification. */
	@Test
	public void aLogPushedOverWifiReachesTheLogsAndNotifies() throws Exception {
		w = new WifiLockInRange();
		w.setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		w.lock.logUnlock(3); // the door is opened at the lock by client 3, twice
		w.lock.logUnlock(3);
		// The uplink runs before the poll, so the poll finds the pushed logs.
		w.lock.wifi().run();
		w.poll();
		Cursor log = Infos.singleton().W_db_Open("Run", "SELECT Event FROM tbLog_" + w.did + " where LogSN='1'", null, w.app.main, true, null, "");
		assertEquals(1, log.getCount());
		log.close();
		NotificationManager n = (NotificationManager) w.app.main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title is the xxx_unlocking_xxx format filled with Unknown and the lock's name. Only
		// the first notification's title is checked, and the count must be 2, one per log.
		assertEquals(String.format(w.app.main.getString(R.string.xxx_unlocking_xxx), "Unknown", "Front door"),
				shadowOf(shadowOf(n).getAllNotifications().get(0)).getContentTitle());
		assertEquals(2, shadowOf(n).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the screen woken for each, then let go
	}
}
