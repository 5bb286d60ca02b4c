/*
 * Receives a broadcast and only logs that it arrived; it schedules no alarm and starts no service.
 */
package com.melrato.keybutler.ota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.util.debug.MyLog;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d("BootReceiver", "onReceive");
	}
}
