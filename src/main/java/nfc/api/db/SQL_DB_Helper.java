package nfc.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nfc.api.API_DBHelper;

public class SQL_DB_Helper {
	//This class manage all writable data base API. User don't need to open and close himself.

	public SQL_DB_Helper(Context  mCxt){

	}

	/**
	 * Every call gets a writable database from the shared helper. Only "Run" returns a cursor, and
	 * only when ReturnCursor is true.
	 */
	public synchronized Cursor W_db_Open(String Type, String SQL_Str, String[] Param, Context mContext, boolean ReturnCursor, ContentValues data_cont, String TableNM){
		Cursor get_Cursor = null ;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db;

		W_db= helper.getWritableDatabase();

		if(Type.equals("Delete") || Type.equals("Create")){
			if(Param==null)
				W_db.execSQL(SQL_Str);
			else
				W_db.execSQL(SQL_Str,Param);
		}else if(Type.equals("Run")){
			get_Cursor = W_db.rawQuery(SQL_Str, Param);
			// The cursor is closed here because the caller asked for no result.
			if(ReturnCursor==false){
				get_Cursor.close();
				get_Cursor=null;
			}
			// "Run" returns before the close check below, so a query never closes the database.
			return get_Cursor;
		}else{ //update
			W_db.update(TableNM, data_cont, SQL_Str, Param);
		}

		if(helper.mOpenCounter==1){ //close the database when only one open is counted
			W_db.close();
			helper.mOpenCounter=0;
		}

		return null;
	}
}
