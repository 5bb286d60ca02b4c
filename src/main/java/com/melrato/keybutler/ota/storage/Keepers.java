/*
 * Clears stored data by having the shared DatabaseExecutor delete its database.
 */
package com.melrato.keybutler.ota.storage;

import android.content.Context;

public class Keepers {
	public static void clearAll(Context context) {
		DatabaseExecutor.singleton(context).deleteDB();
	}
}
