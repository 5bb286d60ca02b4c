/*
 * Handles a push message delivered through EventPushingReceiver. If the device is registered, it
 * classifies the message with GoogleCloudMessaging, and a normal message triggers a poll through
 * EventPollingService. Send errors, deletions and unknown types are only logged. The wake lock
 * taken by the receiver is released at the end in every case, including when the device is not
 * registered.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrato.keybutler.ota.receiver.EventPushingReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

public class EventPushingService extends IntentService {

	private static final String TAG = EventPushingService.class.getSimpleName();

	public EventPushingService() {
		super(TAG);
	}

	private Infos mInfos;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mInfos = Infos.singleton(getApplicationContext());
		// Unregistered devices skip all handling but still reach the wake-lock release below.
		if (isGoodToGo()) {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);
			// An empty bundle has nothing to classify and is skipped without logging.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				String allExtras = extras.toString();
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					MyLog.d(TAG, "Send error: " + allExtras);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					MyLog.d(TAG, "Deleted messages on server: " + allExtras);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					String message = extras.getString("message");
					MyLog.d(TAG, "Received: " + message);
					handle(message);
				} else {
					MyLog.d(TAG, "Unrecognized message type: " + allExtras);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		EventPushingReceiver.completeWakefulIntent(intent);
	}

	/**
	 * The message text is ignored; any received message just starts a full poll, which fetches the
	 * pending events itself.
	 */
	private void handle(String message) {
		EventPollingService.start(getApplicationContext());
	}

	private boolean isGoodToGo() {
		return mInfos.isRegistered();
	}

}
