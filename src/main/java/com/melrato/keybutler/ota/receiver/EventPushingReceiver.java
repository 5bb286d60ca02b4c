/*
 * Hands each received push broadcast to EventPushingService. It redirects the same Intent so all
 * its extras arrive intact, and holds a wake lock until the service releases it with
 * completeWakefulIntent.
 */
package com.melrato.keybutler.ota.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melrato.keybutler.ota.service.EventPushingService;
import com.melrato.keybutler.util.debug.MyLog;

public class EventPushingReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d("PushReceiver", "onReceive");
		// The component is resolved within this app's package, so the Intent reaches only this
		// service.
		ComponentName comp = new ComponentName(context.getPackageName(),
				EventPushingService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports the broadcast as handled to any later receivers of an ordered delivery.
		setResultCode(Activity.RESULT_OK);
	}
	
}
