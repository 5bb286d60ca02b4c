package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;

import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Add a keypad code. */
@RunWith(KeyButlerTestRunner.class)
public class ClientCodeJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/** Clients, "+", type Password, Next, the lock, a name and the code twice, Send: the code reaches the lock on the next sync. */
	@Test
	public void aKeypadCodeReachesTheLockOnTheNextSync() throws Exception {
		tab.open();
		tab.addCode("Dan", "1234");
		assertArrayEquals(new byte[] {1, 2, 3, 4}, tab.lock.code("Dan"));
		// a name longer than the lock's 16-byte name field reaches it cut at 16
		tab.addCode("Christopher Robin", "5678");
		assertArrayEquals(new byte[] {5, 6, 7, 8}, tab.lock.code("Christopher Robi"));
	}
}
