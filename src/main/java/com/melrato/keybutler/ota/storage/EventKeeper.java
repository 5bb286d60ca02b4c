/*
 * Remembers server event IDs in the Events table so callers can check whether an ID was already
 * seen. add inserts one row per call and contains looks for a matching row. Both methods are
 * synchronized on the single instance, and each database access goes through
 * DatabaseExecutor.singleton with the stored Context.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class EventKeeper {

    private static EventKeeper mInstance = null;
    /**
     * Keeps the first Context it is given; the Context arguments of later calls are ignored.
     */
    public static synchronized EventKeeper singleton(Context c) {
        if(mInstance == null) {
            mInstance = new EventKeeper(c);
        }
        return mInstance;
    }

    static final String TABLE_NAME = "Events";
    public static String getTableCreationCommand() {
        // SERVER_EVENT_ID has no UNIQUE constraint, so adding the same ID twice stores two rows.
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+ Column.ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " + Column.SERVER_EVENT_ID +" INTEGER);";
    }
    private enum Column {
        ID, SERVER_EVENT_ID
    }

    private Context mContext;

    private EventKeeper(Context c) {
        mContext = c;
    }

    public synchronized boolean add(String eventID) {
        ContentValues cv = new ContentValues();
        cv.put(Column.SERVER_EVENT_ID.name(), eventID);
        return getDB().insert(TABLE_NAME, cv);
    }
    public synchronized boolean contains(String eventID) {
        Cursor cursor = null;
        try {
            // Quotes are doubled, so a'b is matched as 'a''b'; a null ID becomes the text null. An
            // empty result, a null cursor or an exception all give false.
            String sql =
                    "SELECT * FROM "+TABLE_NAME+" " +
                            "WHERE "+Column.SERVER_EVENT_ID+"='"+String.valueOf(eventID).replace("'", "''")+"' " +
                            "LIMIT 1;"
                    ;
            cursor = getDB().query(sql);
            if(cursor == null) return false;
            if(!cursor.moveToFirst()) return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            tryClose(cursor);
        }
        return true;
    }

    private DatabaseExecutor getDB() {
        return DatabaseExecutor.singleton(mContext);
    }
    private void tryClose(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
