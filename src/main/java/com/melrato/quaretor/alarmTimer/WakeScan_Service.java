package com.melrato.quaretor.alarmTimer;

import android.app.IntentService;
import android.content.Intent;

/**
 * onHandleIntent does nothing, so every wake runs no work and then the service finishes.
 */
public class WakeScan_Service extends IntentService {

    public WakeScan_Service() {
        super("WakeScan_Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
