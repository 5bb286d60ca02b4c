package com.melrato.quaretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.stub.lock.DoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import nfc.api.FreshDatabase;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.String_Byte;
import ralroRio.nfc.AppSetupActivity;

/** B1 and B2: pair a lock over BLE from the Locks tab, then unlock it by tapping its row. */
@RunWith(KeyButlerTestRunner.class)
public class BlePairAndUnlockTest {

	private DoorLock lock;
	private volatile Throwable crash;
	private final Set<ShadowBluetoothLeScanner.ScanParams> reached = Collections.newSetFromMap(new IdentityHashMap<>());

	@Test
	public void pairsTheLockThenUnlocksItFromItsRow() throws Exception {
		Application app = (Application) FreshDatabase.open();
		// the phone: BLE, Bluetooth on
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3c0a7d91b2f486");
		// the app's first start, then a signed-in account (what sign-in and the account update store)
		Activity launcher = Robolectric.buildActivity(AppSetupActivity.class).setup().get();
		Intent main = shadowOf(launcher).getNextStartedActivity();
		PrivateAccount account = new PrivateAccount();
		account.email = "ann@example.com";
		account.uuid = "00112233445566778899aabbccddeeff";
		account.app_username = "Ann";
		account.token = "token-of-ann";
		Infos.singleton().signInOrSignUp(account, "", false, false);
		ContentValues login = new ContentValues();
		login.put("IsLogin", "1");
		login.put("LoginSimpleHash", "5f2b9c0e41d8a7763b1e9f04c2a85d6e0b7f3a19d4c62e85a1f07b3c9d2e4a16");
		login.put("LoginNO", 1);
		login.put("LoginTime", 1700000000);
		Infos.singleton().W_db_Open("Update", "", null, app, false, login, "tbParam");
		// the background service MyApp started, and the BLE service that PureControl binds
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (started.getComponent().getClassName().equals(Log_Service.class.getName()))
				Robolectric.buildService(Log_Service.class, started).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
		// the lock in range, in pairing mode; the links the app opens to it reach it
		lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		shadowOf(lock.device()).setGattConnectionInterceptor(gatt -> {
			ShadowBluetoothGatt g = shadowOf(gatt);
			g.addDiscoverableService(lock.service());
			g.allowCharacteristicNotification(lock.characteristic());
			g.setGattCallback(lock.link(gatt, g.getGattCallback()));
			g.notifyConnection(lock.device().getAddress());
		});
		QuaretorMain_1 screen = Robolectric.buildActivity(QuaretorMain_1.class, main).setup().get();
		idle();

		// 1. Locks tab, "+", a name and the DIN, Save
		screen.findViewById(R.id.rightMenuBtn).performClick();
		idle();
		((EditText) screen.findViewById(R.id.inputDeviceName)).setText("Front door");
		((EditText) screen.findViewById(R.id.inputDIN)).setText("135790");
		screen.findViewById(R.id.rightMenuBtn).performClick();
		waitFor("the lock in the list", () -> row(screen, "Front door") != null);
		assertArrayEquals("the lock's admin", String_Byte.HextoByteArray(Infos.singleton().getFid()), lock.adminFID());
		Cursor device = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DID_Str=?",
				new String[] {String_Byte.bytArrayToHex(lock.did())}, app, true, null, "");
		assertEquals(1, device.getCount());
		device.moveToFirst();
		assertEquals("Front door", device.getString(0));
		device.close();
		// the sync that the pairing starts
		waitFor("the sync after the pairing", () -> GlobalVar.ble_Comm.equals("Sync_Only") && !MyApp.BLE_Block
				&& !PureControl.StartMonitor);

		// 2. its row
		row(screen, "Front door").performClick();
		waitFor("the unlock", () -> lock.unlockCount() == 1 && !MyApp.BLE_Block);
		// the session's end refreshes the list
		waitFor("", () -> false, 1500);
		View item = row(screen, "Front door");
		while (item.findViewById(R.id.img_logs) == null)
			item = (View) item.getParent();
		item.findViewById(R.id.img_logs).performClick();
		waitFor("the lock's log", () -> find(screen.getWindow().getDecorView(), "Door unlocked") != null);
		assertEquals(1, lock.unlockCount());
	}

	/** The list row whose name is text. */
	private static View row(Activity screen, String text) {
		View name = find(screen.getWindow().getDecorView(), text);
		if (name == null || name.getId() != R.id.CentralBtn)
			return null;
		while (name.getId() != R.id.listItemBG)
			name = (View) name.getParent();
		return name;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// a_ALDeviceSetup's handler ends the process on a crash of any thread: report it instead
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		if (crash != null)
			throw new AssertionError("a thread of the app crashed", crash);
		// the lock advertises: each running scan reports it once, if the scan has no filter or one
		// matches (Android reports every advertisement to a scan without filters)
		ScanResult ad = lock.advertisement();
		for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())
			if ((p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(ad))) && reached.add(p))
				p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
	}

	private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		waitFor(what, done, 60000);
		if (!done.getAsBoolean())
			fail("timed out waiting for " + what);
	}

	/** Runs the main looper in step with the clock (the lock and the app's BLE threads run in real time) for up to ms. */
	private void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
	}
}
