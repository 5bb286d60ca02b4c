/*
 * Reacts to connectivity broadcasts by starting event polling and YOUNG-generation request sending
 * once a network is connected or connecting. Any other state is only logged.
 */
package com.melrato.keybutler.ota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.util.debug.MyLog;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = NetworkStateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "onReceive");
		Bundle extras = intent.getExtras();
		// A broadcast without extras is ignored entirely, so no service starts even if a network
		// is up.
		if (extras != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			// Connecting also counts, so services may start before the link is usable;
			// EventPollingService checks NetworkInfos again before it polls.
			if (ni != null && ni.isConnectedOrConnecting()) {
				MyLog.i(TAG, "Network connected (" + ni.getTypeName() + ")");
				startEventPollingService(context);
				startPendingRequestService(context);
			} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
					Boolean.FALSE)) {
				MyLog.i(TAG, "No network");
			} else {
				MyLog.i(TAG, "Unknown state.");
			}
		}
	}

	private void startEventPollingService(Context context) {
		Intent i = new Intent(context, EventPollingService.class);
		context.startService(i);
	}

	/**
	 * Only the YOUNG generation is sent on reconnect; MIDDLE and OLD are left to their own alarms.
	 */
	private void startPendingRequestService(Context context) {
		Intent i = new Intent(context, PendingRequestService.class);
		i.putExtra("GENERATION", Generation.YOUNG);
		context.startService(i);
	}

}
