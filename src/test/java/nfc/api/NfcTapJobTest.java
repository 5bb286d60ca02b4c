/*
 * Pairs the app with a simulated door lock over NFC and then delivers an NDEF discovery of its tag
 * to AppSetupActivity, the way Android does when a phone is held to a tag. The second test does
 * the same after a lock is paired over BLE, so that the earlier sync's state is present when the
 * tap comes. tapUnlocks holds the checks both tests share, and the AppFixture field is stopped
 * after each test.
 */
package nfc.api;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.widget.TextView;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ShadowNfcField;
import com.melrato.quaretor.LockInRange;
import com.melrato.stub.lock.DoorLock;
import com.melrato.stub.nfc.NfcTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ralroRio.nfc.AppSetupActivity;

/** The phone, paired with a lock, is held to it: the lock unlocks and the app shows its name. */
@RunWith(KeyButlerTestRunner.class)
public class NfcTapJobTest {
	private final AppFixture app = new AppFixture();

	@After
	public void stop() throws Exception {
		app.stop();
	}

	@Test
	public void tapUnlocksTheLockAndShowsItsName() throws Exception {
		// The app must be running, served the model list with "0102" and signed in before any lock
		// is paired.
		app.start();
		app.serveModels("0102");
		app.registerAccount("ann@example.com", "pass1234");
		app.await(() -> MyApp.getParam.ModelID.contains("0102"));

		// The second argument, "135790", is the same code that PairingProcedure is given below.
		DoorLock lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		NfcTag nfc = new NfcTag(lock);
		Tag tag = ShadowNfcField.hold(nfc);
		NdefMessage found = nfc.ndefMessage();
		// paired with it before, by the app's NFC pairing
		API_MimeTypeParse.ParseMimeType(new String(found.getRecords()[0].getType()), "", app.main);
		API_Pairing.PairingProcedure("135790", "Front door", IsoDep.get(tag), app.main);
		// The pairing reports through the global GlobalVar.ErrorStatus, not a return value.
		assertEquals("Pairing_OK", GlobalVar.ErrorStatus);

		Dialog shown = tapUnlocks(lock, tag, found);
		assertEquals("Front door", ((TextView) shown.findViewById(R.id.titleText)).getText().toString());
	}

	/** A tap after a BLE job (the sync that follows pairing over BLE): the tap shows the unlock's result, not the sync's. */
	@Test
	public void tapAfterABleSyncShowsTheUnlock() throws Exception {
		// LockInRange.frontDoor gives a lock already paired over BLE, with its sync run, so the
		// tap follows a BLE job.
		LockInRange range = LockInRange.frontDoor(app, LockInRange.CAPABILITIES);
		NfcTag nfc = new NfcTag(range.lock);
		tapUnlocks(range.lock, ShadowNfcField.hold(nfc), nfc.ndefMessage());
	}

	/** The phone finds the lock's tag: the lock unlocks once and the app's dialog says access was granted; returns it. */
	private Dialog tapUnlocks(DoorLock lock, Tag tag, NdefMessage found) {
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {found});
		// setup() runs the activity through create, start and resume, so it handles the discovery
		// intent as a cold launch.
		Robolectric.buildActivity(AppSetupActivity.class, discovered).setup();
		// Runs the queued work so that the NFC exchange and the result dialog finish before the
		// checks.
		app.idle();

		// Exactly one unlock, so a tap that runs twice fails.
		assertEquals(1, lock.unlockCount());
		// The newest dialog must be the unlock's; in the second test an earlier dialog from the
		// sync would otherwise match.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals(app.main.getString(R.string.Tran_access_granted_content_1),
				((TextView) shown.findViewById(R.id.messageText)).getText().toString().trim());
		return shown;
	}
}
