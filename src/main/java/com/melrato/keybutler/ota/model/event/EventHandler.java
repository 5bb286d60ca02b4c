/*
 * Dispatches incoming events at most once through a lazily created singleton. handle reports ids
 * already in EventKeeper, and events flagged invalid, to the server as read, and runs execute for
 * the rest. handle is synchronized, so one call's contains check and execute never interleave with
 * another's.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

public class EventHandler {
	
    private static EventHandler mInstance = null;
    private Infos mInfos;
    private EventKeeper mEventKeeper;
    private EventHandler(Context context) {
        mInfos = Infos.singleton(context);
        mEventKeeper = EventKeeper.singleton(context);
    }
    public static final String TAG = EventHandler.class.getSimpleName();

    public static synchronized EventHandler singleton(Context context) {
        // The first caller's context builds the instance; contexts passed on later calls are
        // ignored.
        if(mInstance == null) mInstance = new EventHandler(context);
        return mInstance;
    }

    public synchronized void handle(Event event) {
    	if (mEventKeeper.contains(event.id)) {
    		MyLog.i(TAG, "Event " + event.id + " has already been handled, tell server it's read.");
    		trySetEventAsRead(event.id);
    	} else if (!event.valid) {
    		MyLog.i(TAG, "Event " + event.id + " is not valid, tell server it's read.");
    		trySetEventAsRead(event.id);
    	} else {
    		MyLog.i(TAG, "Handle event " + event.id + ", Operation = " + event.getOperation());
    		event.execute();
    	}
    }
    
    private void trySetEventAsRead(String id) {
		EventApi.setEventAsRead(
				mInfos.getToken(),
				Integer.parseInt(id));
    }
}
