/*
 * Pairs "Front door", opens its details and waits until the firmware version shows red, then puts
 * the lock in setup mode and taps the firmware row. It checks that the bytes the lock received
 * equal the file at the backend's latest-firmware URL for model 0102, and that property 0x80 holds
 * the version string. Last, it waits for a dialog with the done message and for the session flags
 * to clear.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.stub.lock.DoorLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import nfc.api.GlobalVar;

/** The firmware update of a paired lock from its details. */
@RunWith(KeyButlerTestRunner.class)
public class FirmwareUpdateTest {
	private final AppFixture app = new AppFixture();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** The backend's newer firmware shows red in the lock's details; tapped, it is downloaded and sent to the lock in blocks. */
	@Test
	public void sendsTheNewerFirmwareToTheLock() throws Exception {
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		DoorLock lock = range.lock;

		// icon 0: the firmware row is red (the backend's 7.0.20 is newer than the lock's 7.0.10); tap it
		range.details("Front door");
		View details = app.fragment("a_DeleteableListInfoFragment").getView();
		range.waitFor("the newer firmware", () -> ((TextView) details.findViewById(R.id.edt_FW_version)).getCurrentTextColor() == Color.RED);
		// the lock's set button, then the firmware row
		lock.setupMode();
		details.findViewById(R.id.ll_FW).performClick();
		range.waitFor("the firmware in the lock", () -> lock.firmware() != null);

		String url = JsonParser.parseString(app.call("GET", "/api/firmware/latest/0102/", null, null))
				.getAsJsonObject().get("file_url").getAsString();
		// The expected bytes are fetched directly from file_url, so the comparison does not depend
		// on the app's own download.
		assertArrayEquals(new URL(url).openStream().readAllBytes(), lock.firmware());
		assertArrayEquals("7.0.20".getBytes(), lock.property(0x80));
		String done = app.main.getString(R.string.FW_Update_OK_cont);
		// shown in the progress dialog, which the session's end may already have closed
		range.waitFor("the message that the update is done", () -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> LockInRange.find(d.getWindow().getDecorView(), done) != null));
		// Waiting on BLE_Block and GlobalVar.ManualLock lets the session finish before @After
		// stops the app.
		range.waitFor("the end of the session", () -> !MyApp.BLE_Block && !GlobalVar.ManualLock);
	}
}
