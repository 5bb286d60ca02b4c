/*
 * Derives identifiers by hashing byte strings with Cryptor.hashBySHA256. The order of the parts
 * matters, because hashing a then b differs from hashing b then a.
 */
package general.ssl.nfc;

import java.nio.charset.Charset;

import com.melrato.keybutler.util.Cryptor;

/**
 * Key derivations of this build, all SHA-256 (32 bytes); callers cut 16 or 32 bytes.
 */
public class Call_SSL {

	/** SHA-256(randomKey || UTF-8 bytes of simNum). */
	public static byte[] GetSID(String simNum, byte[] randomKey) throws Exception {
		return Cryptor.hashBySHA256(concat(randomKey, simNum.getBytes(Charset.forName("UTF-8"))));
	}

	/** SHA-256(FID || AID). */
	public static byte[] GetSFID(byte[] FID, byte[] AID) {
		return Cryptor.hashBySHA256(concat(FID, AID));
	}

	/** SHA-256(SID || AID). */
	public static byte[] GetSAID(byte[] SID, byte[] AID) {
		return Cryptor.hashBySHA256(concat(SID, AID));
	}

	/** SHA-256(SID). */
	public static byte[] SSID_256(byte[] SID) {
		return Cryptor.hashBySHA256(SID);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// For a 2-byte a and a 3-byte b, the result is 5 bytes with b starting at index 2; a null
		// argument throws.
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
