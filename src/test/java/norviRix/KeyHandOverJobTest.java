/*
 * Both phones' checks meet here. The admin phone is set up in this JVM, and a loopback server
 * socket then waits for ReceivingPhone to connect, which it does only once it is signed in. The
 * Beam's NDEF bytes are the first message on that link, and the app's ServerSocket then takes a
 * simulated RFCOMM connection whose streams Air carries over the same link. The test ends when the
 * admin screen finishes and the child process exits.
 */
package norviRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.P2P_Activity;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ShadowNfcField;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.stub.lock.DoorLock;
import com.melrato.stub.nfc.NfcTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import nfc.api.API_MimeTypeParse;
import nfc.api.API_Pairing;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import ralroRio.nfc.AppSetupActivity;

/**
 * An admin phone hands one of its lock's client keys to another phone: it Beams its
 * Bluetooth address (P2P_Activity), the other phone connects over RFCOMM (AppSetupActivity,
 * ClientSocket), and the two run start, stat2 ... stat5 (ServerSocket, ClientSocket).
 * Two phones cannot share one Robolectric sandbox: the app keeps its database, preferences and state
 * once per process, so the second phone would read the first one's FID, account and lock. The
 * receiving phone therefore runs in a second JVM (ReceivingPhone) with its own sandbox; the two
 * phones' sockets (Robolectric's Bluetooth server socket and socket shadows) are joined over a local
 * TCP connection (Air), which first carries the Beam message.
 */
@RunWith(KeyButlerTestRunner.class)
public class KeyHandOverJobTest {
	private final AppFixture app = new AppFixture();
	/**
	 * Fully qualified because ServerSocket in this package is the app's RFCOMM server class, which
	 * is read below.
	 */
	private java.net.ServerSocket air;
	private Socket link;
	/**
	 * The receiving phone's JVM; it must be killed in stop even when an assert failed before it
	 * exited.
	 */
	private Process receiver;

	@After
	public void stop() throws Exception {
		// The child goes first so that it stops using the link, then the link and the listening
		// socket close, then the app.
		if (receiver != null)
			receiver.destroyForcibly();
		if (link != null)
			link.close();
		if (air != null)
			air.close();
		app.stop();
	}

	@Test
	public void adminPhoneHandsAKeyToAnotherPhone() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The admin's own Bluetooth address, the one that goes out in the Beam.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("F0:27:65:1A:2B:3C");
		app.start();
		// the phone has NFC; it is declared after MyApp.onCreate met none, so the app's NfcManager gets the adapter now
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Replaces the adapter the NfcManager cached as null with one made by
		// NfcAdapter.getNfcAdapter.
		ReflectionHelpers.setField(context.getSystemService(NfcManager.class), "mAdapter",
				ReflectionHelpers.callStaticMethod(NfcAdapter.class, "getNfcAdapter", ClassParameter.from(Context.class, context)));
		app.serveModels("0102");
		app.registerAccount("ann@example.com", "pass1234");
		app.await(() -> MyApp.getParam.ModelID.contains("0102"));
		// the admin phone paired with the lock and tapped it, which gave it the lock's client keys
		DoorLock lock = new DoorLock(new byte[] {0x01, 0x5A, (byte) 0xC7, 0x12, 0x34, 0x56}, "135790");
		NfcTag nfc = new NfcTag(lock);
		Tag tag = ShadowNfcField.hold(nfc);
		NdefMessage found = nfc.ndefMessage();
		API_MimeTypeParse.ParseMimeType(new String(found.getRecords()[0].getType()), "", app.main);
		API_Pairing.PairingProcedure("135790", "Front door", IsoDep.get(tag), app.main);
		// The tap after pairing stores the lock's client keys, which are counted next.
		Robolectric.buildActivity(AppSetupActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {found})).setup();
		String did = String_Byte.bytArrayToHex(lock.did());
		// Five rows in tbPRC_TID for this DID, the client keys that the admin phone can hand out.
		assertEquals(5, count("SELECT * FROM tbPRC_TID WHERE DID_Str=?", did));

		// the other phone, signed in, waits in its own JVM
		air = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept waits up to 180 seconds, which must cover starting a second JVM and its
		// Robolectric sandbox.
		air.setSoTimeout(180000);
		receiver = ReceivingPhone.start(air.getLocalPort());
		link = air.accept();

		// the admin opens the hand-over of the lock (what the legacy lock list's P2P entry starts) and
		// touches the other phone: the Beam, then the RFCOMM link
		P2P_Activity handOver = Robolectric.buildActivity(P2P_Activity.class,
				new Intent(context, P2P_Activity.class).putExtra("DID", did)).setup().get();
		ShadowNfcAdapter nfcAdapter = shadowOf(NfcAdapter.getDefaultAdapter(handOver));
		// Sends the message the app's push callback would Beam, as the first message on the link,
		// before any socket data.
		Air.send(link, nfcAdapter.getNdefPushMessageCallback().createNdefMessage(null).toByteArray());
		// Reporting the push as complete starts the app's RFCOMM server, whose socket is awaited
		// next.
		nfcAdapter.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		// ServerSocket keeps its listening socket in the static field _serverSocket, read by
		// reflection.
		app.await(() -> ReflectionHelpers.getStaticField(ServerSocket.class, "_serverSocket") != null);
		BluetoothServerSocket listening = ReflectionHelpers.getStaticField(ServerSocket.class, "_serverSocket");
		// deviceConnected hands the server a socket from the receiving phone's address (the one
		// ReceivingPhone sets), and Air carries its streams over the link.
		Air.carry(shadowOf(listening).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:9A:02:5B:6D:7E")), link);

		app.await(() -> handOver.isFinishing());
		// GlobalVar.ErrorStatus holds the admin side's last result.
		assertEquals("PRC_Admin_OK", GlobalVar.ErrorStatus);
		// The child runs ReceivingPhone through JUnitCore, whose exit value is 0 only when its
		// test passed; its output is in the named log.
		assertTrue(receiver.waitFor(120, TimeUnit.SECONDS));
		assertEquals("the receiving phone (target/receiving-phone.log)", 0, receiver.exitValue());
		// the admin's lock lists the other phone as its client number 1, the first key handed out
		assertEquals(1, count("SELECT * FROM tbClientList WHERE DID_Str=? AND SN_Str='01'", did));
	}

	/**
	 * Counts the rows an SQL query finds for the given DID and closes the cursor before returning.
	 */
	private int count(String sql, String did) {
		Cursor c = Infos.singleton().W_db_Open("Run", sql, new String[] {did}, app.main, true, null, "");
		int n = c.getCount();
		c.close();
		return n;
	}
}
