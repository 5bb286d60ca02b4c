package norviRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ralroRio.nfc.AppSetupActivity;

/**
 * The receiving phone of KeyHandOverJobTest, which starts it in a JVM of its own (start); not a test by
 * itself (the name keeps it out of surefire's includes). Signed in with an account of its own, it joins
 * the air to say it is ready, gets the admin phone's Beam and ends with the key in its tbPRC_TID and the
 * result on its screen.
 */
@RunWith(KeyButlerTestRunner.class)
public class ReceivingPhone {
	private final AppFixture app = new AppFixture();

	/** This phone in a new JVM, with this one's class path and Robolectric settings; air: the TCP port. */
	static Process start(int air) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		for (String p : new String[] {"robolectric.usePreinstrumentedJars", "java.library.path", "maven.repo.local"})
			if (System.getProperty(p) != null)
				cmd.add("-D" + p + "=" + System.getProperty(p));
		cmd.add("-Dair=" + air);
		cmd.add(JUnitCore.class.getName());
		cmd.add(ReceivingPhone.class.getName());
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/receiving-phone.log")).start();
	}

	@After
	public void stop() throws Exception {
		app.stop();
	}

	@Test
	public void receivesTheKey() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("C4:9A:02:5B:6D:7E");
		app.start();
		app.registerAccount("bob@example.com", "pass5678");

		try (Socket air = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("air"))) {
			// the Beam arrives as NFC delivers it: an NDEF message on a tag of NDEF only
			NdefMessage beam = new NdefMessage(Air.receive(air));
			Tag tag = Tag.createMockTag(new byte[] {0}, new int[] {TagTechnology.NDEF}, new Bundle[] {new Bundle()}, 0);
			Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
					.putExtra(NfcAdapter.EXTRA_TAG, tag)
					.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beam});
			AppSetupActivity screen = Robolectric.buildActivity(AppSetupActivity.class, received).setup().get();
			app.await(() -> ReflectionHelpers.getStaticField(ClientSocket.class, "socket") != null);
			Air.carry(ReflectionHelpers.<BluetoothSocket>getStaticField(ClientSocket.class, "socket"), air);
			app.await(() -> ClientSocket.ClientON && ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.ProBar).getVisibility() != View.VISIBLE);

			assertFalse(screen.isFinishing());
			assertEquals(screen.getString(R.string.Tran_add_client_final_content_1),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString().trim());
			// titled with the lock's name, found by the DID the hand-over gave
			assertEquals("Front door", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString().trim());
		}
		Cursor key = Infos.singleton().W_db_Open("Run", "SELECT d.DeviceNM, t.SN_Str FROM tbPRC_TID t, tbDeviceList d "
				+ "WHERE t.DID_Str=d.DID_Str AND t.Admin_Client='C'", null, app.main, true, null, "");
		assertEquals(1, key.getCount());
		key.moveToFirst();
		assertEquals("Front door", key.getString(0).trim());
		assertEquals("01", key.getString(1));
		key.close();
	}
}
