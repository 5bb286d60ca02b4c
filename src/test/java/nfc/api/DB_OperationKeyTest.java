/*
 * Rebuilds a lock key row as it is wrapped under a key derived from the scrambled SIM number and a
 * random key, inserts it into tbDeviceList, and reads it back with DB_Operation.GetDID_FID_Key.
 * The test passes only if the lookup derives the same wrap key from the stored random key and
 * GlobalVar.simNum. A DID that has no row gives null.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.KeyButlerTestRunner;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.Scramble_Fun;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** A lock key wrapped under the SIM-derived key, as a backup restore stores it, and read back by DB_Operation. */
@RunWith(KeyButlerTestRunner.class)
public class DB_OperationKeyTest {

	@Test
	public void storedLockKeyUnwrapsWithTheSimDerivedKey() throws Exception {
		Context ctx = FreshDatabase.open();
		// as AppSetupActivity makes it from the Android ID
		GlobalVar.simNum = Scramble_Fun.Scramble_SIM("9774d56d682e549c");
		// Scramble_SIM must give the same 20 characters on every call, or a key wrapped earlier
		// could not be unwrapped later.
		assertEquals(GlobalVar.simNum, Scramble_Fun.Scramble_SIM("9774d56d682e549c"));
		assertEquals(20, GlobalVar.simNum.length());

		byte[] lockKey = new byte[16];
		byte[] randomKey = new byte[16];
		for (int i = 0; i < 16; i++) {
			lockKey[i] = (byte) (0xA0 + i);
			randomKey[i] = (byte) (i * 13);
		}
		// Download_Convert's wrapping: AES(lock key, GetSID(simNum, random) cut to 16), cut to 16
		byte[] wrapKey = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, randomKey), 16);
		// Only the first 16 bytes of the cipher are stored, one block for the 16-byte lock key.
		byte[] sdidFidKey = Arrays.copyOf(AESencrypt.AES_encrypt(lockKey, wrapKey), 16);
		ContentValues row = new ContentValues();
		row.put("DID_Str", "0102a0b0c0d0e0f00112233445566778");
		row.put("SN_Str", "00");
		row.put("DID_Key_RandomSimNO", randomKey);
		row.put("SDID_FID_Key", sdidFidKey);
		// Written straight into the table, bypassing DB_Operation, so only the read path is under
		// test.
		API_DBHelper.getInstance(ctx).getWritableDatabase().insert("tbDeviceList", null, row);

		assertArrayEquals(lockKey, new DB_Operation(ctx).GetDID_FID_Key("0102a0b0c0d0e0f00112233445566778"));
		// a lock that is not stored has no key
		assertNull(new DB_Operation(ctx).GetDID_FID_Key("0102ffffffffffffffffffffffffffff"));
	}
}
