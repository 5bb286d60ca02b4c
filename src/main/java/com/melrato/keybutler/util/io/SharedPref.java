/*
 * Thin static wrappers over the app's default SharedPreferences for string, boolean and int
 * values. Every write or remove uses commit(), so it saves synchronously and returns whether the
 * save succeeded.
 */
package com.melrato.keybutler.util.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPref {

	public static boolean write(Context context, String key, String value) {
		return getPref(context).edit().putString(key, value).commit();
	}

	public static boolean write(Context context, String key, boolean value) {
		return getPref(context).edit().putBoolean(key, value).commit();
	}

	public static boolean write(Context context, String key, int value) {
		return getPref(context).edit().putInt(key, value).commit();
	}

	/**
	 * A missing key reads as null here, false in readBoolean and 0 in readInt; use exists() to
	 * tell an absent key from a stored default.
	 */
	public static String readString(Context context, String key) {
		return getPref(context).getString(key, null);
	}

	public static boolean readBoolean(Context context, String key) {
		return getPref(context).getBoolean(key, false);
	}

	public static int readInt(Context context, String key) {
		return getPref(context).getInt(key, 0);
	}

	public static boolean exists(Context context, String key) {
		return getPref(context).contains(key);
	}

	/**
	 * Clears every key in the default preferences file, not only the keys written through this
	 * class.
	 */
	public static boolean remove(Context context) {
		return getPref(context).edit().clear().commit();
	}

	public static boolean remove(Context context, String key) {
		return getPref(context).edit().remove(key).commit();
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private SharedPref() {

	}
}
