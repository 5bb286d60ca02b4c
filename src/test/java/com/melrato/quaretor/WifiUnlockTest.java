/*
 * Drives a remote unlock from the Wi-Fi icon of a lock that already has Wi-Fi set up. The unlock
 * goes to the simulated lock through the simulated cloud, and polling brings the lock's log back
 * so that the app treats the unlock as done. A second unlock, set a year ahead, waits at the lock
 * until a third press of the Wi-Fi icon's send button offers to cancel it.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Remote unlock over Wi-Fi. */
@RunWith(KeyButlerTestRunner.class)
public class WifiUnlockTest {
	private WifiLockInRange w;

	@After
	public void stop() throws Exception {
		w.app.stop();
	}

	/** The Wi-Fi icon's remote unlock reaches the lock through the cloud; one for a later time is cancelled while it waits. */
	@Test
	public void unlocksOverWifiAndCancelsAWaitingUnlock() throws Exception {
		w = new WifiLockInRange();
		w.setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		w.list();
		w.wifiIcon();
		// The send button is found in Wifi_UnlockFragment's own view, by the fragment's tag.
		w.app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.wifi_send_unlock).performClick();
		// The success dialog shows when the request is accepted, before the lock has acted, so the
		// lock's count is awaited on the next line.
		assertNotNull(LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), w.app.main.getString(R.string.success)));
		w.range.waitFor("the unlock", () -> w.lock.unlockCount() == 1);
		w.poll(); // the lock's log of it comes back: the unlock is done

		// one for a year from now waits at the lock; the Wi-Fi icon then offers to cancel it
		w.wifiIcon();
		w.app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.begin_header).performClick();
		// addYear moves the start time one year ahead, and confirm closes the time picker, so the
		// next send queues the unlock instead of running it.
		ShadowDialog.getLatestDialog().findViewById(R.id.addYear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		w.app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.wifi_send_unlock).performClick();
		w.range.waitFor("the unlock waiting at the lock", () -> w.lock.wifi().waitingUnlocks() == 1);
		w.wifiIcon();
		// With one unlock waiting, the same send button brings up a cancel question instead of
		// sending.
		w.app.fragment("Wifi_UnlockFragment").getView().findViewById(R.id.wifi_send_unlock).performClick();
		// Runs pending UI work first so that the question dialog exists before its positive button
		// is tapped.
		w.range.idle();
		w.app.tapDialog(R.id.positiveBtn);
		w.range.waitFor("the waiting unlock cancelled", () -> w.lock.wifi().waitingUnlocks() == 0);
		// Still 1: the unlock a year ahead was removed without ever running.
		assertEquals(1, w.lock.unlockCount());
	}
}
