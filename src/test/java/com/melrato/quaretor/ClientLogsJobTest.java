/*
 * Checks that a client's personal log, opened from its info icon, lists only its own unlocks. The
 * lock records one unlock for number 0 and one for Dan's number, and after a sync exactly one
 * "Door unlocked" text may show.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** One client's logs. */
@RunWith(KeyButlerTestRunner.class)
public class ClientLogsJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/** The admin and the client each open the door at the lock; after a sync the client's icon 0, Log lists only the client's. */
	@Test
	public void theClientsLogListsOnlyItsOwnEvents() throws Exception {
		tab.open();
		tab.addCode("Dan", "1234");
		tab.lock.logUnlock(0);
		tab.lock.logUnlock(tab.lock.number("Dan"));
		tab.sync();
		LockInRange.icon(tab.row("Dan"), R.id.img_info).performClick();
		tab.shown("EditUserLockInfoFragment").findViewById(R.id.rl_PersonalLog).performClick();
		tab.range.waitFor("the client's log", () -> count(tab.app.main.getWindow().getDecorView(), "Door unlocked") > 0);
		// The condition is never true, so this is a fixed 500 ms wait that gives a second entry
		// time to appear before the count.
		tab.range.waitFor(() -> false, 500);
		assertEquals(1, count(tab.app.main.getWindow().getDecorView(), "Door unlocked"));
	}

	/**
	 * Counts, depth first over the whole view tree, the TextViews whose trimmed text equals the
	 * given text exactly.
	 */
	private static int count(View v, String text) {
		int n = v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += count(((ViewGroup) v).getChildAt(i), text);
		return n;
	}
}
