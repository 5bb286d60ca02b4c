/*
 * Reads one column from the first row whose given column equals a value. The table and column
 * names are joined into the SQL text, and only the value is bound through the placeholder.
 */
package nfc.ndk.fun;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nfc.api.API_DBHelper;

public class NDKCallDabase {


    public static String CallCursor(String TableNM, int indexCount, String Condition1, String ValueCondition1, Context mContext)
    {
        API_DBHelper mDBHelper = API_DBHelper.getInstance(mContext);
        SQLiteDatabase W_db = mDBHelper.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TableNM + " where " + Condition1 + "= ?";

        Cursor cursor = W_db.rawQuery(selectQuery, new String[] {ValueCondition1});
        // With no matching row, moveToFirst returns false and the getString call that follows
        // throws.
        cursor.moveToFirst();

        String value = cursor.getString(indexCount);
        cursor.close();
        return value;
    }
}
