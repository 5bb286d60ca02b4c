package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Keypad codes the lock refuses (its own class: one job test per class, see ClientsTab). */
@RunWith(KeyButlerTestRunner.class)
public class ClientCodeRefusedJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/**
	 * Codes for Amy, Ben and Cat, Cat's the same as Ben's, then a sync: the lock takes Cat's and refuses Ben's,
	 * and Amy's waits; Dan's code, the same as Cat's, refused on the next sync; Amy's reaches the lock on the one after.
	 */
	@Test
	public void aRefusedCodeRemovesOnlyThatClient() throws Exception {
		tab.open();
		tab.enterCode("Amy", "5678");
		tab.enterCode("Ben", "1234");
		tab.enterCode("Cat", "1234");
		tab.sync();
		tab.enterCode("Dan", "1234");
		tab.sync();
		tab.sync();
		assertArrayEquals(new byte[] {5, 6, 7, 8}, tab.lock.code("Amy"));
	}
}
