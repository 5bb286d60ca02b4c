/*
 * Runs pending-request handling on the IntentService worker thread. start queues an intent for the
 * YOUNG generation. onHandleIntent reads the generation and hands it to PendingRequestHandler only
 * when a network is present and the account is registered. Otherwise the intent is dropped without
 * retry.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.NetworkInfos;

/**
 * Sends the pending requests of the generation given in the "GENERATION" extra (YOUNG if none),
 * then the Wi-Fi downlinks and the backup, through PendingRequestHandler.
 */
public class PendingRequestService extends IntentService {

	public static final String TAG = PendingRequestService.class.getSimpleName();

	public static void start(Context context) {
		Intent i = new Intent(context, PendingRequestService.class);
		i.putExtra("GENERATION", Generation.YOUNG);
		context.startService(i);
	}

	public PendingRequestService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Throwable is caught so one failed run cannot crash the app process.
		try {
			// A missing extra gives null and falls back to YOUNG. An extra of another type throws
			// ClassCastException, which the catch below logs.
			Generation gen = (Generation) intent.getSerializableExtra("GENERATION");
			if (gen == null) {
				gen = Generation.YOUNG;
			}
			if (NetworkInfos.hasNetwork(context) && Infos.singleton(context).isRegistered()) {
				PendingRequestHandler.singleton(context).handle(gen);
			}
		} catch (Throwable t) {
			// The error is only printed; this service does not retry the request.
			t.printStackTrace();
		}
	}
}
