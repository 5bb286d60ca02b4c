/*
 * Stand-in for cn.jpush.android.api.JPushInterface (the JPush Android SDK), which no package registry
 * serves. The push server is an outside service, so the registration id is made here: one random id per
 * install, kept in the app's preferences.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        // The id is a random UUID made on the device and kept in preferences, whereas the JPush
        // SDK gets its registration id from the JPush server.
        String id = getRegistrationID(context);
        if (debugMode) {
            Log.d(TAG, "registered, id " + id);
        }
    }

    /**
     * The same id on every call for this install.
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
