/*
 * Thin wrappers over String_Byte for converting between byte arrays and hex strings.
 */
package com.melrato.keybutler.util;

import nfc.api.general_fun.String_Byte;

/**
 * Hex conversions, with the same convention as String_Byte: lower-case, two digits a byte.
 */
public class Bytes {

	public static String toHexString(byte[] b) {
		return String_Byte.bytArrayToHex(b);
	}

	/**
	 * Either case is read; null gives null.
	 */
	public static byte[] toByteArray(String hex) {
		// Only toByteArray guards against null; toHexString passes null to String_Byte unchanged.
		if (hex == null)
			return null;
		return String_Byte.HextoByteArray(hex);
	}
}
