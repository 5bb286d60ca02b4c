package com.melrato.quaretor.alarmTimer;

import android.app.IntentService;
import android.content.Intent;

/**
 * onHandleIntent runs no work: it releases the wake lock that WakeAlarmWake took, and the service finishes.
 */
public class WakeScan_Service extends IntentService {

    public WakeScan_Service() {
        super("WakeScan_Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WakeAlarmWake.completeWakefulIntent(intent);
    }

}
