/*
 * Small string checks used for input validation.
 */
package com.melrato.keybutler.util;

public class Checker {

	/**
	 * True when Integer.parseInt accepts the string; false for null.
	 */
	public static boolean isInt(String s) {
		// Uses parseInt itself, so signs and the int range follow its rules; for example,
		// "2147483648" gives false.
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNotNullOrEmpty(String s) {
		// Whitespace counts as content, so " " gives true.
		return s != null && s.length() > 0;
	}
}
