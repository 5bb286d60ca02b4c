/*
 * Stateless static conversions between bytes, hex text, big-endian integers and fixed-width name
 * fields for the NFC and storage code.
 */
package nfc.api.general_fun;

import java.nio.charset.Charset;

import nfc.api.IdoDep_Access;

public class String_Byte {

	/**
	 * Lower-case hex, two digits a byte, no separator ("" for an empty array).
	 */
	public static String bytArrayToHex(byte[] b){
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	/**
	 * Hex of a log or debug dump, a space between bytes; null gives "null".
	 */
	public static String bytArrayToHex_Split(byte[] b){
		if (b == null)
			return "null";
		return bytArrayToHex_Spliter(b, " ", false);
	}

	/**
	 * Two hex digits a byte joined by sep; upper-case when upper is true.
	 */
	public static String bytArrayToHex_Spliter(byte[] b, String sep, boolean upper){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(String.format(upper ? "%02X" : "%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Pairs of hex digits, either case; an odd length is read with a leading "0".
	 */
	public static byte[] HextoByteArray(String hex){
		// An odd length gets a leading zero, so "abc" becomes "0abc" and then {0x0a, 0xbc}; a
		// non-hex digit throws NumberFormatException.
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/**
	 * Four bytes, big-endian.
	 */
	public static byte[] IntToBytes(int v){
		return IdoDep_Access.intToByteArray(v);
	}

	/**
	 * Big-endian, unsigned.
	 */
	public static long BytesToInt(byte[] b){
		long v = 0;
		for (byte x : b)
			v = (v << 8) | (x & 0xFF);
		return v;
	}

	/**
	 * Two bytes, big-endian, unsigned (0..65535).
	 */
	public static int convertByteToInt(byte[] b){
		// Reads only b[0] and b[1], so the array needs at least two bytes.
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/**
	 * Name field of n bytes: cut to n UTF-8 bytes without splitting a character, then padded
	 * with spaces.
	 */
	public static String GetByte(String s, int n){
		Charset utf8 = Charset.forName("UTF-8");
		StringBuilder sb = new StringBuilder();
		int len = 0;
		// The width is counted in UTF-8 bytes, not chars. With "Zoë" and n = 3, Z and o use 2
		// bytes, ë needs 2 more and is dropped, and one space pads the result to 3 bytes.
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			String c = new String(Character.toChars(cp));
			int cl = c.getBytes(utf8).length;
			if (len + cl > n)
				break;
			sb.append(c);
			len += cl;
			i += Character.charCount(cp);
		}
		for (; len < n; len++)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Same as GetByte.
	 */
	public static String GetString(String s, int n){
		return GetByte(s, n);
	}

	/**
	 * Display column: s cut to n characters, then padded with pad up to n characters.
	 */
	public static String GetLimitSting(String s, String pad, int n){
		if (s.length() > n)
			s = s.substring(0, n);
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n)
			sb.append(pad);
		// The final cut is needed because a pad longer than one char can overshoot; "x" padded
		// with "ab" to 4 gives "xabab" and then "xaba".
		return sb.substring(0, n);
	}
}
