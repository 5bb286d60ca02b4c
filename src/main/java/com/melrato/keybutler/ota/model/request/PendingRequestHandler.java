/*
 * Drains the queue of stored OTA requests and the pending WiFi downlinks, then asks CoreDB to back
 * up uploads, all from one shared instance built on MyApp.mContext. handle runs these steps in a
 * fixed order. Stored requests, oldest first, are executed and then deleted or stored back by
 * their result. Downlinks are sent and each result is written back to CoreDB. The synchronized
 * methods serialize these passes on the instance, and exceptions are caught per item so one
 * failure does not stop the rest.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.debug.MyLog;

import java.util.Arrays;

public class PendingRequestHandler {

	public static final String TAG = PendingRequestHandler.class.getSimpleName();
	private static PendingRequestHandler mInstance;
	private PendingRequestKeeper mKeeper;
	private CoreDB mCoreDB;
	private Infos mInfos;

	private PendingRequestHandler(Context context) {
		this.mKeeper = PendingRequestKeeper.singleton(context);
		this.mCoreDB = CoreDB.singleton(context);
		this.mInfos = Infos.singleton(context);
	}

	public synchronized static PendingRequestHandler singleton() {
		if (mInstance == null) {
			mInstance = new PendingRequestHandler(MyApp.mContext);
		}
		return mInstance;
	}

	/**
	 * The context argument is not used; the instance is always built from MyApp.mContext.
	 */
	public synchronized static PendingRequestHandler singleton(Context context) {
		return singleton();
	}

	/**
	 * handle both pending request and WiFi request
	 */
	public synchronized void handle(Generation gen) {
		sendOTARequests(gen);
		sendWifiRequests();
		backup();
	}

	/**
	 * Counts every stored request, including those past a generation's limit that sendOTARequests
	 * would skip.
	 */
	public synchronized int getRequestsCount() {
		Request[] requests = mKeeper.getAll();
		return requests.length;
	}

	/**
	 * Send all pending request.
	 * <p>If the request's send-count exceed the generation's limit, dont send it.
	 * 
	 * @param gen the generation whose count limit applies
	 */
	private void sendOTARequests(Generation gen) {
		Request[] requests = mKeeper.getAll();
		// Request.compareTo orders by createDate, so the oldest request is sent first.
		Arrays.sort(requests);
		log(requests, gen);
		for (Request rq : requests) {
			try {
				// A request is skipped only once its pending count exceeds the limit: with
				// countLimit 3, counts 0 to 3 still send and count 4 is skipped.
				if (rq.executeCountWhilePending > gen.countLimit) {
					continue;
				}
				MyLog.i(TAG, "Send request: " + rq.id //
						+ ", Action = " + rq.operation //
						+ ", count = " + rq.executeCountWhilePending);

				Result result = rq.execute();
				MyLog.i(TAG, "Result = " + result);
				// SUCCESS and ABORT_ACTION remove the request for good; any other result stores it
				// back with the count that execute just raised, so it is tried again on a later
				// pass.
				if (result == Result.SUCCESS || result == Result.ABORT_ACTION) {
					mKeeper.delete(rq.id);
				} else {
					mKeeper.update(rq);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendWifiRequests() {
		Downlink[] downlinks = mCoreDB.downlinkDataToSend();
		if (downlinks == null || downlinks.length == 0) {
			return;
		}
		for (Downlink down : downlinks) {
			Result result;
			try {
				if (isValid(down)) {
					MyLog.i(TAG, "Send downlink, DID = " + down.DID + "data = "
							+ down.data);
					result = WifiApi.sendDownlinkData(mInfos.getToken(), down);
				} else {
					result = Result.REQUEST_DATA_INVALID;
				}
				mCoreDB.downlinkDataResult(down, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void backup() {
		mCoreDB.backupUploading();
	}

	private void log(Request[] requests, Generation gen) {
		if(requests == null) {
			return;
		}
		String message = "Total requests (" + gen + "):";
		for (Request rq : requests) {
			// Uses the same limit test as sendOTARequests, so only the ids that will be sent are
			// listed.
			if (rq.executeCountWhilePending > gen.countLimit) {
				continue;
			}
			message += rq.id + ",";
		}
		MyLog.i(TAG, message);
	}
	
	private boolean isValid(Downlink down) {
		return down != null && down.data != null && down.data.length() != 0;
	}
}
