/*
 * Stores a Context in a static field, so the latest constructor call replaces it for all
 * instances.
 */
package quaretor.gps;

import android.content.Context;

public class GPS_Locate {

    private static Context mContext = null;

    public GPS_Locate(Context inputContext) {
        mContext = inputContext;
    }

}
