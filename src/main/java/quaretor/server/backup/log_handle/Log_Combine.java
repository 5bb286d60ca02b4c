/*
 * Rebuilds the tbLog table from its per-partition tables. CombineLog first empties tbLog, then
 * lists every table whose name matches tbLog_% in sqlite_master. It hands each name except
 * tbLog_Trigger to InsertLogTable, which passes it to TransferDB.InsertTable with tbLog as the
 * target.
 */
package quaretor.server.backup.log_handle;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.TransferDB;

public class Log_Combine {
	/**
	 * Static, so each new Log_Combine replaces the Context that every instance uses.
	 */
	private static Context mContext;
	public Log_Combine(Context context)
	{
		super();
		mContext = context;
	}
	public void CombineLog()     
	{
		// Clearing first means tbLog ends up holding only what the matching tables supply on this
		// run.
		String delete_Str = " delete from tbLog";    
		Infos.singleton().W_db_Open("Delete", delete_Str, null, mContext, false,null,"");
		// In SQL LIKE, '_' matches any single character, so the pattern catches any name that
		// starts with tbLog and has at least one more character, and plain tbLog itself is left
		// out.
		String[] selectionArgs = { "tbLog" + "_%" };
		Cursor table_cursor =
				Infos.singleton().W_db_Open("Run", "SELECT name FROM sqlite_master WHERE name like '" +selectionArgs[0] + "' and type='table' ", null , mContext, true,null,"");
		if (table_cursor.moveToFirst()) {
			while (table_cursor.isAfterLast() == false) {
				String TableNM = table_cursor.getString(0);
				// tbLog_Trigger matches the pattern too, so it is skipped here by name.
				if(TableNM.equals("tbLog_Trigger")==false)
					InsertLogTable(TableNM);
				table_cursor.moveToNext();
			}
		}	
		table_cursor.close();
	}
	public void InsertLogTable(String fromTable)
	{
		TransferDB SQitem_Combine = new TransferDB(mContext);
		SQitem_Combine.InsertTable(fromTable, "tbLog",1);
	}
}
