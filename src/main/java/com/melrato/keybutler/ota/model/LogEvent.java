/*
 * Maps lock log codes to notification events and builds the localized notification title for each.
 * getByNumber scans values() for an exact code match. title picks a format string by event and
 * fills in the lock and client names.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.ble.lime.R;

/**
 * Lock log events that raise a Wi-Fi log notification, by their log code. Other codes have no
 * constant, so getByNumber gives null for them.
 */
public enum LogEvent {
	Unlock(1),
	Unlock2(9),
	ClientAuthFail(18),
	ClientAuthFail2(22),
	AccessDenial(27),
	RemoteUnlocking(97);

	private final int number;

	private LogEvent(int number) {
		this.number = number;
	}

	public int number() {
		return number;
	}

	public boolean needNotification() {
		return true;
	}

	public static LogEvent getByNumber(int code) {
		// For example, 9 gives Unlock2 and 2 gives null.
		for (LogEvent item : LogEvent.values()) {
			if (item.number == code)
				return item;
		}
		return null;
	}

	public String title(Context context, String lockName, String clientName) {
		String title = "";
		switch (this) {
		case Unlock:
		case Unlock2:
			// The client name comes first, then the lock name; the denial cases below put the lock
			// name first.
			title = String.format(context.getString(R.string.xxx_unlocking_xxx), clientName, lockName);
			break;
		case ClientAuthFail:
		case ClientAuthFail2:
			title = String.format(context.getString(R.string.xxx_has_denied_xxx), lockName, clientName);
			break;
		case AccessDenial:
			title = String.format(context.getString(R.string.xxx_has_access_denied_event), lockName);
			break;
		case RemoteUnlocking:
			title = String.format(context.getString(R.string.remote_unlocking_on_xxx), lockName);
			break;
		// No constant reaches this branch, so title would stay empty.
		default:
			break;
		}
		return title;
	}
}
