/*
 * Taps a keypad client's suspend icon twice, syncing after each tap, and checks that the lock's
 * suspended flag goes true and then false.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Suspend and restore a client. */
@RunWith(KeyButlerTestRunner.class)
public class ClientSuspendJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/** The client's icon 1 suspends it in the lock on the next sync; icon 1 again restores it there. */
	@Test
	public void suspendAndRestoreReachTheLock() throws Exception {
		tab.open();
		tab.addCode("Dan", "1234");
		// The client's number in the lock is read once and reused, so both checks look at the same
		// slot.
		int dan = tab.lock.number("Dan");
		LockInRange.icon(tab.row("Dan"), R.id.img_suspend_clients).performClick();
		tab.sync();
		assertTrue(tab.lock.suspended(dan));
		LockInRange.icon(tab.row("Dan"), R.id.img_suspend_clients).performClick();
		tab.sync();
		assertFalse(tab.lock.suspended(dan));
	}
}
