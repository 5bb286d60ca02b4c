/*
 * Gives the app's version name and version code.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melrato.ble.lime.MyApp;

/**
 * Version of this app.
 */
public class AppInfos {

	/**
	 * The version name, read by MyApp when the app starts.
	 */
	public static String getAppVersionName(Context context) {
		return MyApp.versionName;
	}

	public static int getAppVersionCode(Context context) {
		try {
			// Looks up the app's own package, which must exist while the app runs, so
			// NameNotFoundException is rethrown unchecked.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Should not happen.");
		}
	}
}
