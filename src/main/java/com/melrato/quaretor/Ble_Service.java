/*
 * Android service that, once started, keeps reposting an empty runnable to its Handler every
 * second until destroyed, when the pending post is removed; binding is not supported.
 */
package com.melrato.quaretor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class Ble_Service extends Service {

	private Handler handler = new Handler();
	private Runnable CheckBackground = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handler.postDelayed(CheckBackground, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(CheckBackground);
		super.onDestroy();
	}
}
