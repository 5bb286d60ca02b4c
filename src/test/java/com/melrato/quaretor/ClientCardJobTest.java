/*
 * Drives the Clients tab through ClientsTab to add a card client. It checks that the lock enters
 * card-learning mode and that the form's sync control is clickable once the BLE session is over.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Add a card or fob. */
@RunWith(KeyButlerTestRunner.class)
public class ClientCardJobTest {
	private final ClientsTab tab = new ClientsTab();

	@After
	public void stop() throws Exception {
		tab.app.stop();
	}

	/** Clients, "+", type Card, Next, the lock, "set lock": the lock waits for the card; the form's sync opens. */
	@Test
	public void aCardCommandReachesTheLock() throws Exception {
		tab.open();
		View form = tab.addClient(R.id.ll_card_choose);
		form.findViewById(R.id.ipa_command).performClick();
		tab.range.waitFor("the lock in card mode", () -> tab.lock.learningCard());
		// The clickable check runs only after MyApp.BLE_Block and PureControl.StartMonitor are
		// both false, so it sees the form after the session rather than during it.
		tab.range.waitFor("the end of the session", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		assertTrue(form.findViewById(R.id.ipa_sync).isClickable());
	}
}
