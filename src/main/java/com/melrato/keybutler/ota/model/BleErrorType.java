/*
 * Enumerates BLE error kinds. title builds a localized message for a kind by formatting the lock
 * name into its string resource.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.ble.lime.R;

public enum BleErrorType {
	InvalidRSSI;

	public String title(Context context, String lockName) {
		String title = "";
		switch (this) {
		case InvalidRSSI:
			title = String.format(context
					.getString(R.string.AutoUnlock_InvalidRSSI), lockName);
			break;
		default:
			break;
		}
		return title;
	}
}
