package com.melrato.quaretor;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;

import org.robolectric.shadows.ShadowDialog;

/**
 * The Clients tab of the app AppFixture started, with a paired and claimed lock stand-in in range.
 * One job test per class: a JVM's later tests send the claim to an earlier test's backend.
 */
class ClientsTab {
	final AppFixture app = new AppFixture();
	DoorLock lock;
	LockInRange range;

	/** Starts the app, registers, pairs the lock "Front door", waits for its claim; then the Clients tab. */
	void open() throws Exception {
		// the stand-in's model with a keypad and a card reader
		range = LockInRange.frontDoor(app, ",\"code\":true,\"nfc_card\":true,"
				+ "\"code_min_digit\":0,\"code_max_digit\":9,\"code_min_length\":4,\"code_max_length\":8");
		lock = range.lock;
		// the queued claim goes out when the pending requests are next sent (the alarm's job)
		PendingRequestService.start(app.main);
		range.waitFor("the claim", () -> {
			Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where Otp1='1'", null, app.main, true, null, "");
			int n = c.getCount();
			c.close();
			return n > 0;
		});
		app.main.findViewById(R.id.rl_Clients).performClick();
		range.idle();
	}

	/** "+", the client type (R.id.ll_card_choose, ll_password_choose), Next, the lock: the client's form. */
	View addClient(int type) throws Exception {
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		shown("ChooseClient_ActivityFragment").findViewById(R.id.ll_clientType).performClick();
		range.idle();
		ShadowDialog.getLatestDialog().findViewById(type).performClick();
		range.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the lock list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.row(app.main, "Front door").performClick();
		return shown("IPA_Pass_ActivityFragment");
	}

	/** A keypad code client: type Password, the name and the code twice, Send; then the code reaches the lock on a sync. */
	void addCode(String name, String code) throws Exception {
		enterCode(name, code);
		row(name);
		sync();
	}

	/** The same up to Send: the code waits for a sync. */
	void enterCode(String name, String code) throws Exception {
		View form = addClient(R.id.ll_password_choose);
		((EditText) form.findViewById(R.id.etd_userNM)).setText(name);
		((EditText) form.findViewById(R.id.edt_initPassCode)).setText(code);
		((EditText) form.findViewById(R.id.edt_finalPassCode)).setText(code);
		form.findViewById(R.id.SendBtn).performClick();
		range.idle();
		app.tapDialog(R.id.negativeBtn);
	}

	/** The Locks tab, the lock's sync icon; waits for the end of the sync; back to the Clients tab. */
	void sync() throws Exception {
		app.main.findViewById(R.id.rl_Locks).performClick();
		range.idle();
		range.waitFor("the lock list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_sync).performClick();
		range.waitFor(() -> false, 500);
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		range.waitFor(() -> false, 1500);
		app.main.findViewById(R.id.rl_Clients).performClick();
		range.idle();
	}

	/** The list row with that name, once it shows. */
	View row(String name) throws InterruptedException {
		range.waitFor(() -> false, 500);
		range.waitFor(name, () -> LockInRange.row(app.main, name) != null);
		return LockInRange.row(app.main, name);
	}

	/** The fragment shown under that tag, once resumed: its view. */
	View shown(String tag) throws InterruptedException {
		range.waitFor(tag, () -> range.resumed(tag));
		return app.fragment(tag).getView();
	}
}
