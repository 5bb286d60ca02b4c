/*
 * Owns the SQLite database "ota.db" through one shared helper and one writable connection that is
 * kept open. A fresh install creates the event, pending-request and visible-event tables directly.
 * Older versions are handed to DatabaseMigrator. The insert, replace, delete and query helpers
 * catch every exception and report failure as false or a null cursor.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrato.keybutler.util.debug.MyLog;

class DatabaseExecutor extends SQLiteOpenHelper
{
    private static final String TAG = DatabaseExecutor.class.getSimpleName();

    /**
     * Raising this number makes SQLite call onUpgrade on existing installs, and DatabaseMigrator
     * must then handle the old version.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "ota.db";

    private static DatabaseExecutor mInstance;
    private Context mContext;
    SQLiteDatabase mDatabase;

    private DatabaseExecutor(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The connection is opened lazily and reopened after deleteDB sets it to null. Only the first
     * non-null context is kept for deleteDB.
     */
    static synchronized DatabaseExecutor singleton(Context context)
    {
        if (mInstance == null) {
            mInstance = new DatabaseExecutor(context);
        }
        if (mInstance.mDatabase == null) {
            mInstance.mDatabase = mInstance.getWritableDatabase();
        }
        if (mInstance.mContext == null) {
            mInstance.mContext = context;
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        MyLog.i(TAG, "onCreate()");
        // A fresh install gets all current tables here, so the migrator only ever runs for
        // existing databases.
        db.execSQL(EventKeeper.getTableCreationCommand());
        db.execSQL(PendingRequestKeeper.getTableCreationCommand());
        db.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        MyLog.i(TAG, "onUpgrade(), oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        DatabaseMigrator migrator = new DatabaseMigrator(db, oldVersion, newVersion);
        migrator.migrate();
    }

    synchronized void deleteDB()
    {
        // The connection is closed and cleared before the file is deleted. The next singleton call
        // reopens it, and onCreate then builds an empty schema.
        mDatabase.close(); mDatabase = null;
        mContext.deleteDatabase(DB_NAME);
    }

    synchronized boolean insert(String tableName, ContentValues values)
    {
        boolean status = false;
        try {
            final long id = mDatabase.insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 when the row could not be added.
            if (id != -1) status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    synchronized boolean insertOrReplace(String tableName, ContentValues values)
    {
        boolean status = false;
        try {
            // replace removes any row that conflicts on a unique key and then inserts, so a
            // duplicate key overwrites instead of failing.
            final long id = mDatabase.replace(tableName, null, values);
            if (id != -1) status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    synchronized boolean delete(String tableName, String whereClause)
    {
        boolean status = false;
        try {
            mDatabase.delete(tableName, whereClause, null);
            // Reports true even when no rows matched. A null whereClause deletes every row, and
            // the clause is passed with no bound arguments.
            status = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    synchronized Cursor query(String query)
    {
        Cursor cursor = null;
        try {
            // Returns null if the SQL fails. The caller owns the returned cursor and must close
            // it.
            cursor = mDatabase.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }
}
