package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class API_DB_Select {

	/**
	 * @Title : Select_tbList
	 * @Description: Select the 1st data from particular table with DID
	 */
	public Cursor Select_tbList(String TableNM, String DID_Str, Context mContext) {
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		Cursor Cursor1 = W_db.rawQuery("SELECT * FROM " + TableNM + " where DID_Str=?", new String[] { DID_Str });
		Cursor1.moveToFirst();
		return Cursor1;
	}

	/**
	 * @Title : Select_tbSingleData
	 * @Description: Select the 1st data from particular table with DID, SN
	 */
	public Cursor Select_tbSingleData(String TableNM, String DID_Str, String SN_Str, Context mContext) {
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// Only the first row is positioned; with no match the cursor is empty and getters throw.
		Cursor Cursor1 = W_db.rawQuery("SELECT * FROM " + TableNM + " where DID_Str=? and SN_Str=?",
				new String[] { DID_Str, SN_Str });
		Cursor1.moveToFirst();
		return Cursor1;
	}

}
