/*
 * Queues a request for later sending. put marks it pending and stores it through
 * PendingRequestKeeper. Only if storing succeeds does it start PendingRequestService with the
 * YOUNG generation, so PendingRequestHandler can pick the request up. The shared instance keeps
 * the context passed when it was first created.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

public class PendingRequestMaker {

	public static final String TAG = PendingRequestMaker.class.getSimpleName();
	private static PendingRequestMaker mInstance;
	private PendingRequestKeeper mKeeper;
	private Context mContext;

	private PendingRequestMaker(Context context) {
		this.mContext = context;
		this.mKeeper = PendingRequestKeeper.singleton(context);
	}

	public synchronized static PendingRequestMaker singleton(Context context) {
		if (mInstance == null) {
			mInstance = new PendingRequestMaker(context);
		}
		return mInstance;
	}

	public synchronized boolean put(Request request) {
		// Marking it pending first makes later execute calls raise the pending count, which is the
		// one checked against the generation limit.
		request.setPending();
		boolean success = mKeeper.add(request);
		if (success) {
			startService();
		}
		return success;
	}

	private void startService() {
		Intent i = new Intent(mContext, PendingRequestService.class);
		i.putExtra("GENERATION", Generation.YOUNG);
		mContext.startService(i);
	}
}
