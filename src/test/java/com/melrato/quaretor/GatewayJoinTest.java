/*
 * Sets up two Wi-Fi locks, each with its own gateway, building the second WifiLockInRange from the
 * first. From the front lock's gateway screen it opens the existing-gateway list, picks its only
 * entry and confirms, then waits for property 0x0c to be set on the lock. The lock's Wi-Fi then
 * runs again and a poll follows, and the test checks that the lock and the app's parameter store
 * both name the back lock's gateway.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import quaretor.param.GetParam;

/** A lock moved to an existing gateway. */
@RunWith(KeyButlerTestRunner.class)
public class GatewayJoinTest {
	private WifiLockInRange front;

	@After
	public void stop() throws Exception {
		front.app.stop();
	}

	/** Of two locks each on its own gateway, one is put on the other's from its gateway's existing-gateway list. */
	@Test
	public void movesALockToAnExistingGateway() throws Exception {
		front = new WifiLockInRange();
		front.setUp(R.id.ll_gateway_setup, "Home", "pass1234");
		front.list();
		WifiLockInRange back = new WifiLockInRange(front, "Back door", new byte[] {0x01, 0x5A, (byte) 0xC7, 0x65, 0x43, 0x21});
		back.setUp(R.id.ll_gateway_setup, "Home", "pass1234");
		back.list();
		front.lock.wifi().run(); // both gateways report themselves through uplinks
		back.lock.wifi().run();
		front.poll();

		front.details();
		front.app.fragment("a_DeleteableListInfoFragment").getView().findViewById(R.id.ll_gateway_setup).performClick();
		front.range.idle();
		front.app.tapDialog(R.id.positiveBtn);
		front.range.waitFor("the gateway's setup", () -> front.resumed("Gateway_ActivityFragment"));
		front.app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_exist_gateway).performClick();
		front.range.waitFor("the gateways", () -> front.resumed("Gateway_ListFragment"));
		ListView gateways = front.app.fragment("Gateway_ListFragment").getView().findViewById(R.id.dataList_gateway);
		// Robolectric lays out no list rows by itself; populateItems creates the child views, so
		// getChildAt(0) below is not null.
		shadowOf(gateways).populateItems();
		assertEquals(1, gateways.getCount());
		gateways.getChildAt(0).findViewById(R.id.listItemBG).performClick();
		front.range.idle();
		front.app.tapDialog(R.id.positiveBtn);
		front.range.waitFor("the lock told to join a gateway", () -> front.lock.property(0x0c) != null);
		// The lock's Wi-Fi is run again only after the session flags clear.
		front.range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		front.lock.wifi().run(); // it joins the gateway in range, which reports itself
		front.poll();
		assertEquals(back.lock.wifi().gateway(), front.lock.wifi().gateway());
		// The same gateway must also be stored in the app's parameters for this lock's DID, under
		// key "39".
		assertEquals(back.lock.wifi().gateway(), new GetParam().GetValue(front.did, "39"));
	}
}
