/*
 * On any broadcast it receives, it starts WakeScan_Service through startWakefulService, which
 * holds a wake lock until that service completes the intent.
 */
package com.melrato.quaretor.alarmTimer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakeAlarmWake extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, WakeScan_Service.class);
        startWakefulService(context, service);
    }

}
