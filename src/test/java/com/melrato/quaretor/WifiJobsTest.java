package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import nfc.api.general_fun.String_Byte;
import quaretor.param.GetParam;

/** The Wi-Fi and gateway jobs (B10 to B12) and the Wi-Fi logs, through the cloud relay to the lock's Wi-Fi side. */
@RunWith(KeyButlerTestRunner.class)
public class WifiJobsTest {
	private final AppFixture app = new AppFixture();
	private DoorLock lock;
	private LockInRange range;
	private String did;

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** B11: the details' Wi-Fi setup sends SSID, password and a BlinkUp token to the lock over BLE; the lock joins. */
	@Test
	public void setsUpTheLocksWifi() throws Exception {
		pairedWifiLock();
		setUp(R.id.ll_wifi_setup, "Home", "pass1234");
		assertArrayEquals("Home".getBytes(), lock.property(0x20));
		assertArrayEquals("pass1234".getBytes(), lock.property(0x21));
		assertArrayEquals(new byte[] {1}, lock.property(0x07));
		assertEquals(new GetParam().GetValue(did, "27"), String_Byte.bytArrayToHex(lock.property(0x27)));
		assertTrue(Infos.singleton().IsWifiSetup(did));
	}

	/** Starts the app, signs up, serves a Wi-Fi and gateway model and pairs the lock stand-in. */
	private void pairedWifiLock() throws Exception {
		app.start();
		StringBuilder list = new StringBuilder("[");
		for (int patch = 0; patch <= 20; patch++)
			list.append(patch == 0 ? "" : ",").append("{\"id\":").append(patch + 1)
					.append(",\"model_name\":\"Door lock\",\"model_code_name\":\"0102\",\"manufacturer_code_name\":\"mk\",")
					.append("\"version_major\":7,\"version_minor\":0,\"version_patch\":").append(patch)
					.append(",\"start_version\":\"7\",\"end_version\":\"7\",\"ble\":true,\"wifi\":true,\"gateway\":true}");
		app.call("POST", "/stub/firmware", com.google.gson.JsonParser.parseString(list.append("]").toString()), null);
		app.registerAccount("ann@example.com", "Secret123");
		lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		did = String_Byte.bytArrayToHex(lock.did());
		range = new LockInRange(app, lock);
		range.pair("Front door", "135790");
		range.paired("Front door");
		lock.wifi().connect(app.backend);
	}

	/** Locks, icon 0, the Wi-Fi (or gateway) setup, a new link: SSID and password, sync; until the lock joined. */
	private void setUp(int setup, String ssid, String password) throws Exception {
		details();
		app.fragment("a_DeleteableListInfoFragment").getView().findViewById(setup).performClick();
		range.waitFor("the setup", () -> resumed("Gateway_ActivityFragment"));
		app.fragment("Gateway_ActivityFragment").getView().findViewById(R.id.ll_set_new_gateway).performClick();
		range.waitFor("the link's form", () -> resumed("ParamActivity_1Fragment"));
		android.view.View form = app.fragment("ParamActivity_1Fragment").getView();
		((TextView) form.findViewById(R.id.ssid_cont)).setText(ssid);
		((TextView) form.findViewById(R.id.pass_cont)).setText(password);
		form.findViewById(R.id.sync_wifi).performClick();
		range.waitFor("the lock on line", () -> Infos.singleton().IsWifiAvailable(did, true));
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
	}

	private void details() throws InterruptedException {
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_info).performClick();
		range.waitFor("the details", () -> resumed("a_DeleteableListInfoFragment"));
	}

	private boolean resumed(String tag) {
		return app.fragment(tag) != null && app.fragment(tag).isResumed();
	}
}
