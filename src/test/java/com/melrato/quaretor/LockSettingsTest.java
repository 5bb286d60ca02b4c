/*
 * Fills in each form of a code lock's settings through the app's screens, then runs one sync and
 * compares what the lock received. The model is served with extra capabilities after
 * LockInRange.CAPABILITIES, so these rows show. open() taps a settings row and waits for its
 * fragment to resume; form() looks up a fragment's view by tag on every call. Each step waits for
 * the settings list to resume before opening the next form.
 */
package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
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

/** The forms of a code lock's settings. */
@RunWith(KeyButlerTestRunner.class)
public class LockSettingsTest {
	private final AppFixture app = new AppFixture();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	/** Master code, keypad light, net code, daylight saving and day lockout: shown unsynced, then in the lock after a sync. */
	@Test
	public void eachFormsSettingReachesTheLockOnTheNextSync() throws Exception {
		// The extra fields follow CAPABILITIES with a leading comma, as serveModels requires.
		LockInRange range = LockInRange.frontDoor(app,
				LockInRange.CAPABILITIES + ",\"access_right\":\"codelocks\",\"keypad_illumination\":\"1\",\"code\":true");
		DoorLock lock = range.lock;
		range.details("Front door");
		app.fragment("a_DeleteableListInfoFragment").getView().findViewById(R.id.RL_param).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));

		// the master code, twice
		open(range, R.id.rl_ChangeMaster, "Change_FormFragment");
		((EditText) form("Change_FormFragment").findViewById(R.id.edt_original)).setText("4321");
		((EditText) form("Change_FormFragment").findViewById(R.id.edt_update)).setText("4321");
		// The same code goes in both fields; confirming returns to the settings list.
		form("Change_FormFragment").findViewById(R.id.btn_confirm).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		// the keypad lights when a key is pressed
		open(range, R.id.rl_Illuminate, "Illuminate_FormFragment");
		form("Illuminate_FormFragment").findViewById(R.id.rl_illuminate_press).performClick();
		form("Illuminate_FormFragment").findViewById(R.id.ConfirmBtn).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		// net codes for all the time, yes
		open(range, R.id.rl_varicode, "Varicode_ActivityFragmentFragment");
		form("Varicode_ActivityFragmentFragment").findViewById(R.id.rl_varicode_all).performClick();
		range.idle();
		app.tapDialog(R.id.positiveBtn);
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		// daylight saving in a period of its own, saved from the header
		open(range, R.id.rl_daylight_save, "DayLightSaveFragment");
		form("DayLightSaveFragment").findViewById(R.id.ll_DayLight_default).performClick();
		range.idle();
		// This form and the day lockout form are saved from the activity's header button, not from
		// a button inside the form.
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));
		// the day lockout on (all days), then off on Sundays in its form, saved from the header
		form("ParamActivity_1Fragment").findViewById(R.id.cbImg_day_lockout).performClick();
		open(range, R.id.rl_day_lockout, "Code_FreeModeFragmentFragment");
		form("Code_FreeModeFragmentFragment").findViewById(R.id.rl_sun).performClick();
		range.idle();
		app.main.findViewById(R.id.rightMenuBtn).performClick();
		range.waitFor("the parameters", () -> range.resumed("ParamActivity_1Fragment"));

		View settings = form("ParamActivity_1Fragment");
		// Only these two rows are checked for the unsynced red before the sync.
		assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.tv_ChangeMaster)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.tv_Illuminate)).getCurrentTextColor());
		app.main.onBackPressed();
		app.main.onBackPressed();
		range.waitFor("the list", () -> LockInRange.row(app.main, "Front door") != null);
		LockInRange.icon(LockInRange.row(app.main, "Front door"), R.id.img_sync).performClick();
		// Waits on 0x29 only, then for the end of the sync, so the other properties have been
		// written before they are read.
		range.waitFor("the settings in the lock", () -> lock.property(0x29) != null);
		range.waitFor("the end of the sync", () -> !MyApp.BLE_Block && !PureControl.StartMonitor);
		// The master code arrives as one byte per digit in typed order: "4321" gives 4, 3, 2, 1.
		assertArrayEquals(new byte[] {4, 3, 2, 1}, lock.property(0x29));
		assertArrayEquals(new byte[] {0x02, 0x00, 0x23}, lock.property(0x28));
		assertArrayEquals(new byte[] {0x02}, lock.property(0x06));
		Cursor dst = Infos.singleton().W_db_Open("Run", "SELECT Value FROM tbModalParam where DID_Str=? and ParamID_Str='33'",
				new String[] {String_Byte.bytArrayToHex(lock.did())}, app.main, true, null, "");
		dst.moveToFirst();
		// The 0x33 value is compared with the blob the app stored under ParamID_Str '33', not with
		// a literal; the stored blob is passed as the expected value.
		assertArrayEquals(dst.getBlob(0), lock.property(0x33));
		assertNotEquals(0, lock.property(0x33)[1]);
		dst.close();
		assertArrayEquals(new byte[] {0x3f}, lock.property(0x0f));
	}

	private View form(String tag) {
		return app.fragment(tag).getView();
	}

	/** Taps the settings row that opens the form under that tag. */
	private void open(LockInRange range, int row, String tag) throws InterruptedException {
		form("ParamActivity_1Fragment").findViewById(row).performClick();
		range.waitFor(tag, () -> range.resumed(tag));
	}
}
