package nfc.api;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.KeyButlerTestRunner;

import general.ssl.nfc.RSA_Encrypt;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The phone-to-phone hand-over of API_PRCProcess: start, stat2 and stat3, each message cut at the
 * offsets that norviRix/ServerSocket and ClientSocket read.
 */
@RunWith(KeyButlerTestRunner.class)
public class P2PKeyExchangeTest {

	@Test
	public void sessionKeyCrossesBothRsaKeyPairs() throws Exception {
		Context ctx = FreshDatabase.open();
		new API_PRCProcess(ctx);
		byte[] fid = new byte[16];
		Arrays.fill(fid, (byte) 0x5a);
		ContentValues security = new ContentValues();
		security.put("FID", fid);
		API_DBHelper.getInstance(ctx).getWritableDatabase().insert("tbSecurity", null, security);
		GlobalVar.DID_Get_Str = "0102a0b0c0d0e0f00112233445566778";

		// client -> admin: "start" + the client's public key, read as bytes 5..98
		byte[] start = API_PRCProcess.P2P_ClientRandom();
		assertEquals(5 + 94, start.length);
		API_PRCProcess.ClientPubKey = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(start, 5, 99));

		// admin -> client: "stat2" + admin public key (94) + RSA(client key, session key) (64) + protocol
		byte[] stat2 = API_PRCProcess.P2P_AdminSendSession();
		byte[] adminSessionKey = API_PRCProcess.AdminSessionKey.clone();
		assertEquals("stat2", new String(stat2, 0, 5));
		assertEquals(Integer.toString(GlobalVar.nowProtocol), new String(stat2, 5 + 94 + 64, stat2.length - 163));
		API_PRCProcess.AdminPubKey = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(stat2, 5, 99));
		byte[] clientSessionKey = RSA_Encrypt.decrypt(Arrays.copyOfRange(stat2, 99, 163), API_PRCProcess.ClientPriKey);
		assertEquals(new BigInteger(1, adminSessionKey), new BigInteger(1, clientSessionKey));

		// client -> admin: "stat3" + RSA(admin key, session key) (64) + FID (16) + user (16) + "Go"
		byte[] stat3 = API_PRCProcess.P2P_ClientSendAddminSession(clientSessionKey, "Go");
		assertEquals(103, stat3.length);
		assertEquals("Go", new String(stat3, 101, 2));
		API_PRCProcess.AdminSessionKey = adminSessionKey;
		assertEquals("valid", API_PRCProcess.P2P_Admin_CheckSessionKey(Arrays.copyOfRange(stat3, 5, 69),
				Arrays.copyOfRange(stat3, 69, 85)));
	}
}
