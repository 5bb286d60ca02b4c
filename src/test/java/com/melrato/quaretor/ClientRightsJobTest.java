/*
 * For each of three modes, opens the client's access-right editor, picks the mode in its dialog by
 * label, saves, goes back and syncs. It then decodes the right stored in the lock and compares its
 * MODE with the one chosen.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import nfc.api.AccessRight;

/** Edit a client's access right. */
@RunWith(KeyButlerTestRunner.class)
public class ClientRightsJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/**
	 * The client's icon 0, access right, a pattern (the editor offers all time, one time and by
	 * period), save: the lock has the client's new right, in that pattern, after the next sync.
	 */
	@Test
	public void anEditedRightReachesTheLockInEachPattern() throws Exception {
		tab.open();
		tab.addCode("Dan", "1234");
		// After the first pass, each pass sets a mode different from the one the previous pass
		// left in the lock.
		for (Mode mode : new Mode[] {Mode.ONE_TIME, Mode.BY_DURATION, Mode.ALL_TIME}) {
			LockInRange.icon(tab.row("Dan"), R.id.img_info).performClick();
			tab.shown("EditUserLockInfoFragment").findViewById(R.id.rl_AccessRight).performClick();
			View editor = tab.shown("AccessRightActivityFragment");
			editor.findViewById(R.id.modes_header).performClick();
			tab.range.idle();
			// Maps the mode to its label: ALL_TIME to all_time, ONE_TIME to one_time, and anything
			// else to by_period.
			String pattern = tab.app.main.getString(mode == Mode.ALL_TIME ? R.string.all_time : mode == Mode.ONE_TIME ? R.string.one_time : R.string.by_period);
			((View) LockInRange.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pattern).getParent()).performClick();
			tab.range.idle();
			editor.findViewById(R.id.rightMenuBtn).performClick();
			tab.range.idle();
			tab.app.main.onBackPressed();
			tab.sync();
			// Only bytes 2 to 17 of the stored right are decoded; the end index of copyOfRange is
			// exclusive, giving 16 bytes.
			byte[] right = Arrays.copyOfRange(tab.lock.rights(tab.lock.number("Dan")), 2, 18);
			assertEquals(mode, new NDK_Convert2AccessData().AccessData2Param(AccessRight.ToAccessData(right)).get("MODE"));
		}
	}
}
