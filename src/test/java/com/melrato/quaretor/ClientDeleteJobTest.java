/*
 * Deletes keypad-code clients from the Clients tab and checks that the deletion reaches the lock
 * only at the next sync, first for one client and then for two deleted together. It ends with a
 * direct query on the app's database.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Delete a client. */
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
		// Confirming the delete alone leaves the code in the lock; only the sync below removes it.
		assertNotNull(tab.lock.code("Dan"));
		tab.sync();
		assertNull(tab.lock.code("Dan"));
		tab.range.waitFor("the list without the client", () -> LockInRange.row(tab.app.main, "Dan") == null);

		// two clients deleted before one sync: the lock drops both, and no access-right row of either stays
		tab.addCode("Eve", "5678");
		tab.addCode("Fay", "2468");
		for (String name : new String[] {"Eve", "Fay"}) {
			LockInRange.icon(tab.row(name), R.id.img_delete).performClick();
			tab.range.idle();
			tab.app.tapDialog(R.id.positiveBtn);
		}
		tab.sync();
		assertNull(tab.lock.code("Eve"));
		assertNull(tab.lock.code("Fay"));
		// Matches on both SN_Str and DID_Str. A tbAccessRight row counts as left over when no
		// client of the same lock has its SN_Str, and zero such rows are allowed.
		Cursor left = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight WHERE SN_Str NOT IN "
				+ "(SELECT SN_Str FROM tbClientList WHERE DID_Str=tbAccessRight.DID_Str)", null, tab.app.main, true, null, "");
		int rows = left.getCount();
		left.close();
		assertEquals(0, rows);
	}
}
