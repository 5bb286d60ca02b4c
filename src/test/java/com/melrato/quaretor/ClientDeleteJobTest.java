package com.melrato.quaretor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** C8 of the jobs list: delete a client. */
@RunWith(KeyButlerTestRunner.class)
public class ClientDeleteJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/** The client's icon 4, yes: the next sync deletes it from the lock, then from the list. */
	@Test
	public void aDeletedClientLeavesTheLockOnTheNextSync() throws Exception {
		tab.open();
		tab.addCode("Dan", "1234");
		LockInRange.icon(tab.row("Dan"), R.id.img_delete).performClick();
		tab.range.idle();
		tab.app.tapDialog(R.id.positiveBtn);
		assertNotNull(tab.lock.code("Dan"));
		tab.sync();
		assertNull(tab.lock.code("Dan"));
		tab.range.waitFor("the list without the client", () -> LockInRange.row(tab.app.main, "Dan") == null);
	}
}
