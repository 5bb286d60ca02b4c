/*
 * Keeps outgoing requests in the PendingRequests table until they are deleted by id. Each row
 * holds the request id, its Operation name, its creation time as text and the whole request as
 * JSON. When a row is read back, the stored Operation tells RequestInflater how to rebuild the
 * request from that JSON. Public methods are synchronized on the single instance and reach the
 * database through DatabaseExecutor.singleton.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.model.request.RequestInflater;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

public class PendingRequestKeeper {

    private static PendingRequestKeeper mInstance = null;
    private PendingRequestKeeper(Context c) {
        mContext = c;
    }
    /**
     * The first Context passed in is kept for the life of the instance; later arguments are
     * ignored.
     */
    public static synchronized PendingRequestKeeper singleton(Context c) {
        if(mInstance == null) {
            mInstance = new PendingRequestKeeper(c);
        }
        return mInstance;
    }

    static final String TABLE_NAME = "PendingRequests";
    public static final String TAG = PendingRequestKeeper.class.getSimpleName();
    public static String getTableCreationCommand() {
        // Only ID has a declared type; the other columns hold the values as written, so
        // CREATE_DATE stays the text produced in add and update.
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
                + Column.ID+" TEXT PRIMARY KEY, "
                + Column.OPERATION+", "
                + Column.CREATE_DATE+","
                + Column.DATA
                + ");";
    }
    private enum Column {
        ID, OPERATION, CREATE_DATE, DATA;
    }

    private Context mContext;

    /**
     * ID is the primary key, so a second add with a stored id collides with that row; update
     * writes the same values through insertOrReplace instead.
     */
    public synchronized boolean add(Request r) {
        ContentValues cv = new ContentValues();
        cv.put(Column.ID.name(), r.id);
        cv.put(Column.OPERATION.name(), r.operation.name());
        // SQLite's datetime() can parse text in this pattern, and the ordering query depends on
        // that.
        cv.put(Column.CREATE_DATE.name(), Dates.toString(r.createDate, "yyyy-MM-dd HH:mm:ss"));
        cv.put(Column.DATA.name(), Json.toString(r));
        return getDB().insert(TABLE_NAME, cv);
    }

    public synchronized boolean update(Request r) {
        ContentValues cv = new ContentValues();
        cv.put(Column.ID.name(), r.id);
        cv.put(Column.OPERATION.name(), r.operation.name());
        cv.put(Column.CREATE_DATE.name(), Dates.toString(r.createDate, "yyyy-MM-dd HH:mm:ss"));
        cv.put(Column.DATA.name(), Json.toString(r));
        return getDB().insertOrReplace(TABLE_NAME, cv);
    }
    public synchronized Request[] getAll() {
        Cursor cursor = null;
        // Starting from an empty array means a null cursor or a failed query returns no requests
        // instead of null.
        Request[] result = new Request[0];
        try {
            String sql =
                    "SELECT * FROM "+TABLE_NAME+";"
                    ;
            cursor = getDB().query(sql);
            if(null!=cursor) {
                result = dumpRequests(cursor);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            tryClose(cursor);
        }
        return result;
    }
    public synchronized Request[] getAllRequestsOrderByCreateDate(boolean ascending) {
        Cursor cursor = null;
        String ordering = ascending?"ASC":"DESC";
        Request[] result = new Request[0];
        try {
            // Ordering by datetime() of the stored text sorts by time; ascending true gives ASC,
            // oldest first. dumpRequests handles a null cursor itself.
            String sql =
                    "SELECT * "
                            +"FROM "+TABLE_NAME+" "
                            +"ORDER BY datetime("+Column.CREATE_DATE+") "+ordering+";"
                    ;
            cursor = getDB().query(sql);
            result = dumpRequests(cursor);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            tryClose(cursor);
        }
        return result;
    }
    public synchronized void delete(String id) {
        // Single quotes in the id are doubled before it goes into the WHERE literal.
        getDB().delete(TABLE_NAME, Column.ID+"='"+String.valueOf(id).replace("'", "''")+"'");
    }


    private DatabaseExecutor getDB() {
        return DatabaseExecutor.singleton(mContext);
    }

    private Request[] dumpRequests(Cursor cursor) {
        if(cursor == null) {
            return new Request[0];
        }
        List<Request> list = new ArrayList<Request>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // A row that fails to inflate is skipped without notice, so the array can be shorter
            // than the row count.
            try {
                Request item = inflate(cursor);
                list.add(item);
            }
            catch(Exception e) {
            }
            cursor.moveToNext();
        }
        return list.toArray(new Request[0]);
    }
    private Request inflate(Cursor c) {
        // Operation.valueOf throws for an unknown or null name, and dumpRequests then drops that
        // row.
        Operation op = Operation.valueOf(c.getString(c.getColumnIndex(Column.OPERATION.name())));
        String json = c.getString(c.getColumnIndex(Column.DATA.name()));
        return RequestInflater.inflate(mContext, op, json);
    }


    private void tryClose(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
