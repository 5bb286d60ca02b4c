/*
 * Fetches unread events from the server when a network is up and the device is registered, then
 * applies them locally. OTA events are sorted and passed one by one to EventHandler. Uplink data
 * is stored in CoreDB, and each item is marked read on the server only after it was stored. A
 * BECOME_GHOST result from either fetch asks CoreDB to make this device a ghost and, if that
 * succeeds, clears Infos. As an IntentService it handles start requests in turn on one worker
 * thread.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.network.NetworkInfos;

import java.util.Arrays;

public class EventPollingService extends IntentService {

	public static final String TAG = EventPollingService.class.getSimpleName();

	public static void start(Context context) {
		Intent i = new Intent(context, EventPollingService.class);
		context.startService(i);
	}

	public EventPollingService() {
		super(TAG);
	}

	private Context mContext;
	private Infos mInfos;
	private CoreDB mCoreDB;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The fields are refreshed for every intent and shared by the helpers below, so they must
		// be set before isGoodToGo and handle run.
		mContext = getApplicationContext();
		mInfos = Infos.singleton(mContext);
		mCoreDB = CoreDB.singleton(mContext);
		try {
			if (isGoodToGo()) {
				handle();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void handle() {
		handleOTAEvents();
		handleWifiEvents();
	}

	private void handleOTAEvents() {
		ResultWithData<Event[]> rd = EventApi.getAllUnreadEvents(mInfos.getToken(), mContext);
		if (rd.result == Result.SUCCESS) {
			Event[] events = rd.data;
			// Sorting uses Event's natural ordering, so events are handled in that order rather
			// than as received.
			Arrays.sort(events);
			log(events);
			EventHandler handler = EventHandler.singleton(this);
			// Each event gets its own try, so one failing handler does not stop the rest.
			for (Event event : events) {
				try {
					handler.handle(event);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else if (rd.result == Result.BECOME_GHOST) {
			becomeGhost();
		}
	}

	private void handleWifiEvents() {
		ResultWithData<Uplink[]> rd = WifiApi.getUplinkData(mInfos.getToken());
		if (rd.result == Result.SUCCESS) {
			Uplink[] events = rd.data;
			log(events);
			for (Uplink event : events) {
				try {
					Result r = mCoreDB.gotUplinkData(event);
					// An uplink whose store does not return SUCCESS is not marked read on the
					// server.
					if (r == Result.SUCCESS) {
						trySetEventAsRead(event);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (rd.result == Result.BECOME_GHOST) {
			becomeGhost();
		}
	}

	/**
	 * Builds a comma-terminated id list; for example, ids 3 and 7 give "Got events:3,7,". A null
	 * array logs nothing.
	 */
	private void log(Event[] events) {
		if (events != null) {
			String message = "Got events:";
			for (Event e : events) {
				message += e.id + ",";
			}
			MyLog.i(TAG, message);
		}
	}

	private void log(Uplink[] events) {
		if (events != null) {
			String message = "Got Wifi events:";
			for (Uplink e : events) {
				message += e.id + ",";
			}
			MyLog.i(TAG, message);
		}
	}

	private boolean isGoodToGo() {
		return NetworkInfos.hasNetwork(mContext) && mInfos.isRegistered();
	}

	/**
	 * Infos are cleared only when CoreDB confirms the switch, so a failed switch leaves the
	 * registration in place for the next run.
	 */
	private void becomeGhost() {
		Result core = mCoreDB.selfBecomeGhost();
		if (core == Result.SUCCESS) {
			mInfos.clear();
		}
	}

	private void trySetEventAsRead(Uplink up) {
		WifiApi.setEventAsRead(mInfos.getToken(), up.id);
	}

}
