/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics v3), which no package
 * registry serves. Analytics is an outside service, so the screen starts and stops are only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    /**
     * The context goes unused; the real EasyTracker reads its analytics.xml settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "screen start: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "screen stop: " + activity.getClass().getName());
    }
}
