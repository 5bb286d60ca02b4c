/*
 * Stores two lock parameters by their one-byte ids through Infos.appendModalParam, then reads them
 * back with GetParam by two-character lower-case hex ids. Values come back as lower-case hex
 * strings, and an id that was never stored gives a value with no bytes.
 */
package quaretor.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Test;
import org.junit.runner.RunWith;

import nfc.api.FreshDatabase;
import nfc.api.general_fun.String_Byte;

/** Parameters stored by their byte ids are found again by the lower-case literals the screens use. */
@RunWith(KeyButlerTestRunner.class)
public class ParamIdLookupTest {

	@Test
	public void paramIdsStoredAsBytesAreFoundAsLowerCaseHex() throws Exception {
		Context ctx = FreshDatabase.open();
		String did = "0102a0b0c0d0e0f00112233445566778";
		// The id is stored as the single byte 0x0f, while the screens look it up by the string
		// "0f".
		Infos.singleton(ctx).appendModalParam(did, new byte[] {0x0f}, "DayLockout", new byte[] {0x7f}, "", "", "tbModalParam");
		Infos.singleton(ctx).appendModalParam(did, new byte[] {0x0d}, "Illuminate", new byte[] {0x00, (byte) 0xAB}, "", "", "tbModalParam");

		GetParam param = new GetParam();
		assertEquals("7f", param.GetValue(did, "0f"));
		// Two bytes give "00ab": the leading zero byte is kept and the letters are lower case.
		assertEquals("00ab", param.GetValue(did, "0d"));
		assertArrayEquals(new byte[] {0x00, (byte) 0xAB}, String_Byte.HextoByteArray(param.GetValue(did, "0d")));
		// Parameter 28 is not stored, and its value converts to an empty array instead of failing.
		assertArrayEquals(new byte[0], String_Byte.HextoByteArray(param.GetValue(did, "28")));
	}
}
