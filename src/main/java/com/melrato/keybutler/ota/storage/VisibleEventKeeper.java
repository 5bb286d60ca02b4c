/*
 * Stores the events shown to the user in the VisibleEvents table, with each row holding the
 * event's JSON plus columns for filtering, counting and sorting. When Infos reports backup as
 * enabled, writes tag BACKUP_OP with createOrUpdate and deletions only set it to delete, leaving
 * the row in place so the changes can be read back through getAllCreateOrUpdatable and
 * getAllDeletable. With backup off, rows are removed at once. The listing and counting queries
 * skip rows marked delete, so marked rows vanish from view before they are removed. Public methods
 * are synchronized on the single instance, which is built with MyApp.mContext.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

public class VisibleEventKeeper {

    private static VisibleEventKeeper mInstance = null;
    private VisibleEventKeeper(Context c) {
        mContext = c;
        mInfos = Infos.singleton(c);
    };
    /**
     * The instance is built from MyApp.mContext on first use; the Context overload below ignores
     * its argument and returns this same instance.
     */
    public static synchronized VisibleEventKeeper singleton() {
        if(mInstance == null) {
            mInstance = new VisibleEventKeeper(MyApp.mContext);
        }
        return mInstance;
    }
    public static synchronized VisibleEventKeeper singleton(Context context) {
        return singleton();
    }

    public enum Column {
        /**
         * ID comes from Event.idForDB, and SORTING_DATE stores getSortingDate as milliseconds, so
         * ordering by that column is chronological.
         */
        ID, OPERATION, IS_READ_ON_APP, SORTING_DATE, DATA, BACKUP_OP;
    };
    static final String TABLE_NAME = "VisibleEvents";
    static String getTableCreationCommand() {
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
                + Column.ID+" PRIMARY KEY, "
                + Column.OPERATION+", "
                + Column.IS_READ_ON_APP+", "
                + Column.SORTING_DATE+", "
                + Column.DATA+", "
                + Column.BACKUP_OP
                + ");";
    }
    static String migrateForBackup() {
        // The default '' gives rows that existed before the migration an empty BACKUP_OP, which
        // passes the != 'delete' filters.
        return "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Column.BACKUP_OP+" DEFAULT '';";
    }
    static final String TAG = VisibleEventKeeper.class.getSimpleName();


    private Context mContext;
    private Infos mInfos;


    private static final String CREATE_OR_UPDATE = "createOrUpdate";
    private static final String DELETE = "delete";

    /**
     * With backup off, the event keeps whatever backupOp it already holds, and that value is
     * written as is.
     */
    public synchronized void add(Event e) {
        if(hasBackup()) {
            e.backupOp = CREATE_OR_UPDATE;
        }
        ContentValues cv = toContentValues(e);
        getDB().insert(TABLE_NAME, cv);
    }
    public synchronized void update(Event e) {
        if(hasBackup()) {
            e.backupOp = CREATE_OR_UPDATE;
        }
        ContentValues cv = toContentValues(e);
        getDB().insertOrReplace(TABLE_NAME, cv);
    }
    /**
     * Clearing backupOp keeps the stored row out of both getAllCreateOrUpdatable and
     * getAllDeletable.
     */
    public synchronized void updateWithoutBackup(Event e) {
        e.backupOp = "";
        ContentValues cv = toContentValues(e);
        getDB().insertOrReplace(TABLE_NAME, cv);
    }
    public synchronized void delete(Event e) {
        if(hasBackup()) {
            // With backup enabled the row is only marked, so the deletion can be synced later
            e.backupOp = DELETE;
            ContentValues cv = toContentValues(e);
            getDB().insertOrReplace(TABLE_NAME, cv);
        }
        else {
            getDB().delete(TABLE_NAME, Column.ID+"='"+String.valueOf(e.idForDB()).replace("'", "''")+"'");
        }
    }
    public synchronized void deleteWithoutBackup(Event e) {
        getDB().delete(TABLE_NAME, Column.ID+"='"+String.valueOf(e.idForDB()).replace("'", "''")+"'");
    }
    /**
     * Removes each event of the given DID except LOCAL_DENOUNCE_LOCK ones, going through delete so
     * backup marking applies, and returns the removed events; a null DID removes nothing. getAll
     * skips rows already marked delete, so those are neither returned nor marked again.
     */
    public synchronized Event[] deleteForDenouncing(String DID) {
        if(DID==null) return new Event[0];
        Event[] intervals = getAll();
        List<Event> list = new ArrayList<Event>();
        for(Event i : intervals) {
            if(DID.equals(i.DID)) {
                if(i.getOperation() != Operation.LOCAL_DENOUNCE_LOCK) {
                    list.add(i);
                    delete(i);
                }
            }
        }
        return list.toArray(new Event[0]);
    }
    public synchronized void deleteAll() {
        // In backup mode every row, hidden ones included, is only marked delete; otherwise the
        // marking is followed by removing the marked rows, which empties the table.
        if(hasBackup()) {
            setAllBackupOpAsDelete();
        }
        else {
            setAllBackupOpAsDelete();
            deleteAllBackupOpAsDeleted();
        }
    }

    public synchronized void setAllAsRead() {
        String SQL =
                "UPDATE "+TABLE_NAME+" "
                        +"SET "+Column.IS_READ_ON_APP+" = 1 "
                        +"WHERE "+Column.IS_READ_ON_APP+" = 0"
                        +";";
        executeSQL(SQL);

        if(hasBackup()) {
            // After the read flags change, every row not marked delete is tagged createOrUpdate,
            // not only the rows that were just set read.
            setAllBackupOpAsCreateOrUpdate();
        }
    }

    /**
     * Tags every row not marked delete as createOrUpdate, so all of them are returned by
     * getAllCreateOrUpdatable.
     */
    public synchronized void enableBackup() {
        setAllBackupOpAsCreateOrUpdate();
    }
    public synchronized void disableBackup() {
        // Rows marked delete are removed first because setAllBackupOpAsEmpty leaves them
        // untouched, and they would otherwise stay hidden by the != 'delete' filters.
        deleteAllBackupOpAsDeleted();
        setAllBackupOpAsEmpty();
    }


    /**
     * The caller owns the returned cursor and must close it, and it is null if the query throws.
     * Aliasing ID as _id supplies the column name that Android's CursorAdapter requires.
     */
    public synchronized Cursor getAllToCursor(boolean ascending) {
        Cursor cursor = null;
        String order = ascending ? "ASC" : "DESC";
        try {
            String SQL =
                    "SELECT "+Column.ID+" as _id, * "
                    +"FROM "+TABLE_NAME+" "
                    +"WHERE "+Column.BACKUP_OP+" != 'delete' "
                    +"ORDER BY "+Column.SORTING_DATE+" "+order
                    +";";
            cursor = getDB().query(SQL);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
    public synchronized String[] getAllUnreadIDs() {
        String SQL =
                "SELECT "+Column.ID+" "
                        +"FROM "+TABLE_NAME+" "
                        +"WHERE "+Column.IS_READ_ON_APP+" = 0 AND "+Column.BACKUP_OP+" != 'delete'"
                        +";";
        return getEventIDsWithSQL(SQL);
    }
    public synchronized Event[] getAll() {
        // In SQL, a NULL BACKUP_OP makes != 'delete' not true, so such rows are left out as well.
        String SQL = "SELECT * FROM "+TABLE_NAME+" WHERE "+Column.BACKUP_OP+" != 'delete'"+";";
        return getEventsWithSQL(SQL);
    }
    public synchronized Event[] getAllWithDeleted() {
        String SQL = "SELECT * FROM "+TABLE_NAME+";";
        return getEventsWithSQL(SQL);
    }
    public synchronized Event[] getEventsByOperation(Operation op) {
        // op is inserted by its enum name, which matches the OPERATION value written by
        // toContentValues.
        String SQL = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.OPERATION + " ='" + op + "' AND "+Column.BACKUP_OP+" != 'delete'" + ";";
        return getEventsWithSQL(SQL);
    }

    public synchronized int getCountForAll() {
        String SQL = "SELECT COUNT(*) FROM "+TABLE_NAME+" WHERE "+Column.BACKUP_OP+" != 'delete'"+";";
        return getCountWithSQL(SQL);
    }
    public synchronized int getCountForUnread() {
        String SQL =
                "SELECT COUNT(*) "
                +"FROM "+TABLE_NAME+" "
                +"WHERE "+Column.IS_READ_ON_APP+" = 0 AND "+Column.BACKUP_OP+" != 'delete'"
                +";";
        return getCountWithSQL(SQL);
    }

    public synchronized Event[] getAllCreateOrUpdatable() {
        String SQL =
                "SELECT * FROM "+TABLE_NAME+" "
                        +"WHERE "+Column.BACKUP_OP+" = '"+CREATE_OR_UPDATE+"'"
                        +";";
        return getEventsWithSQL(SQL);
    }
    public synchronized Event[] getAllDeletable() {
        String SQL =
                "SELECT * FROM "+TABLE_NAME+" "
                        +"WHERE "+Column.BACKUP_OP+" = '"+DELETE+"'"
                        +";";
        return getEventsWithSQL(SQL);
    }


    private void setAllBackupOpAsCreateOrUpdate() {
        String SQL =
                "UPDATE "+TABLE_NAME+" "
                        +"SET "+Column.BACKUP_OP+" = '"+CREATE_OR_UPDATE+"' "
                        +"WHERE "+Column.BACKUP_OP+" != 'delete'"
                        +";";
        executeSQL(SQL);
    }
    private void setAllBackupOpAsEmpty() {
        String SQL =
                "UPDATE "+TABLE_NAME+" "
                        +"SET "+Column.BACKUP_OP+" = '' "
                        +"WHERE "+Column.BACKUP_OP+" != 'delete'"
                        +";";
        executeSQL(SQL);
    }
    private void setAllBackupOpAsDelete() {
        String SQL =
                "UPDATE "+TABLE_NAME+" "
                        +"SET "+Column.BACKUP_OP+" = '"+DELETE+"'"
                        +";";
        executeSQL(SQL);
    }
    private void deleteAllBackupOpAsDeleted() {
        String SQL =
                "DELETE FROM "+TABLE_NAME+" "
                        +"WHERE "+Column.BACKUP_OP+" = '"+DELETE+"'"
                        +";";
        executeSQL(SQL);
    }

    private void executeSQL(String SQL) {
        try {
            // Uses the executor's mDatabase field directly; errors are printed and swallowed, so
            // callers cannot tell whether the statement ran.
            getDB().mDatabase.execSQL(SQL);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    private int getCountWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            // COUNT(*) always returns one row; a null cursor or a failed query lands in the catch
            // and yields 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            tryClose(cursor);
        }
        return 0;
    }
    private Event[] getEventsWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            // If any row fails to inflate, the exception reaches the catch below and the whole
            // call returns an empty array, not the rows read so far.
            return getEventsWithCursor(cursor);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            tryClose(cursor);
        }
        return new Event[0];
    }
    private Event[] getEventsWithCursor(Cursor cursor) {
        if(cursor != null) {
            List<Event> list = new ArrayList<Event>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Event e = EventInflater.inflateFromDB(mContext, cursor);
                list.add(e);
                cursor.moveToNext();
            }
            return list.toArray(new Event[0]);
        }
        return new Event[0];
    }
    private String[] getEventIDsWithSQL(String SQL) {
        Cursor cursor = null;
        try {
            cursor = getDB().query(SQL);
            return getEventIDsWithCursor(cursor);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            tryClose(cursor);
        }
        return new String[0];
    }
    private String[] getEventIDsWithCursor(Cursor cursor) {
        if(cursor != null) {
            List<String> list = new ArrayList<String>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex(Column.ID.name()));
                list.add(id);
                cursor.moveToNext();
            }
            return list.toArray(new String[0]);
        }
        return new String[0];
    }

    private DatabaseExecutor getDB() {
        return DatabaseExecutor.singleton(mContext);
    }
    private ContentValues toContentValues(Event e) {
        final String json = Json.toString(e);
        ContentValues cv = new ContentValues();
        cv.put(Column.ID.name(), e.idForDB());
        cv.put(Column.OPERATION.name(), e.getOperation().name());
        // isReadOnApp is stored as given; the unread queries compare it with 0, and setAllAsRead
        // writes 1.
        cv.put(Column.IS_READ_ON_APP.name(), e.isReadOnApp);
        cv.put(Column.SORTING_DATE.name(), e.getSortingDate().getTime());
        cv.put(Column.DATA.name(), json);
        cv.put(Column.BACKUP_OP.name(), e.backupOp);
        return cv;
    }


    private void tryClose(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private boolean hasBackup() {
        // The backup flag is read from Infos on each call, so a change there takes effect on the
        // next write.
        return mInfos.getIsBackup();
    }

}
