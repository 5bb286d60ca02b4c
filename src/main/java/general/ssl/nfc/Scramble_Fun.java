/*
 * Turns any id into a fixed 20-character hex string through SHA-256.
 */
package general.ssl.nfc;

import java.nio.charset.Charset;

import com.melrato.keybutler.util.Cryptor;

import nfc.api.general_fun.String_Byte;

public class Scramble_Fun {

	/**
	 * The first 20 lower-case hex digits of SHA-256 of the UTF-8 bytes of the id (of "null" for
	 * none), so the stored SIMNO fits its 20 characters.
	 */
	public static String Scramble_SIM(String id) {
		byte[] hash = Cryptor.hashBySHA256(String.valueOf(id).getBytes(Charset.forName("UTF-8")));
		// The 32-byte hash gives 64 hex digits; keeping 20 keeps its first 10 bytes.
		return String_Byte.bytArrayToHex(hash).substring(0, 20);
	}
}
