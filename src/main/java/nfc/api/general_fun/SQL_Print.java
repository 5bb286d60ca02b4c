/*
 * Dumps SQLite query results as text. GeneralSQL picks a query from the device and file ID
 * filters, opens it through Infos and hands the cursor to EventPrint. EventPrint formats every
 * row, logs it and writes it to LogSN.txt, and GeneralSQL closes the cursor once printing returns.
 */
package nfc.api.general_fun;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class SQL_Print {
	
	private Context mContext;
	private static SQL_Print mInstance = null;
	
	public SQL_Print(Context mContext){
		this.mContext = mContext;
	}
	
	/**
	 * The first Context given is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static SQL_Print singleton(Context mContext){
		if(mInstance == null){
			mInstance = new SQL_Print(mContext);
		}
		return mInstance;
	}
	
	public void GeneralSQL(String tableNM, String DID_Str, String FID_Str, String SQL_Comm){
		String SQL_Str = null;
		Cursor cursor = null;
		
		// "free" is checked before the other cases and ignores FID_Str, listing three columns of
		// every row.
		if(DID_Str.equals("free")){
			SQL_Str = " select DID_Str, FID_Str, DeviceNM from " + 
					tableNM;
			cursor = Infos.singleton().W_db_Open("Run", SQL_Str, null, 
							mContext, true, null, "");
		}
		else if(!DID_Str.equals("") && !FID_Str.equals("")){
			// The ID values are bound as selection arguments, while the table name is joined into
			// the SQL text.
			SQL_Str = " select * from " + tableNM +" where DID_Str= ? and "+
												  "FID_Str= ?";
			cursor = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{DID_Str, FID_Str}, 
									mContext, true, null, "");
		}
		else if(!DID_Str.equals("") && FID_Str.equals("")){
			SQL_Str = " select * from " + tableNM +" where DID_Str= ? ";
			cursor = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{DID_Str}, 
									mContext, true, null, "");

		}
		else if(DID_Str.equals("") && !FID_Str.equals("")){
			SQL_Str = " select * from " + tableNM +" where FID_Str= ? ";
			cursor = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{FID_Str}, 
									mContext, true, null, "");
		}
		else if(DID_Str.equals("") && FID_Str.equals("")){
			// SQL_Comm is used only when both IDs are empty, and it runs as given with no bound
			// arguments.
			cursor = Infos.singleton().W_db_Open("Run", SQL_Comm, null,
									mContext, true, null, "");
		}
		// EventPrint catches its own exceptions, so the close below still runs after a print
		// error.
		EventPrint(cursor, tableNM);
		cursor.close();
			
	}

	@SuppressLint("NewApi")
	public void EventPrint(Cursor cursor, String tableNM){
		try {
			StringBuilder data = new StringBuilder();
			ContentValues data_value = new ContentValues();
			String key;
			int i, j;
			// An empty result prints and writes nothing.
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				// This is the header line: for 5 rows in table T it reads "T: total qty=5".
				key = tableNM + ": total qty";
				data_value.put(key, cursor.getCount());
				data.append(data_value + "\n");
				// reset data_value
				data_value.clear();
				for(i=0; i<cursor.getCount(); i++){
					for(j=0; j<cursor.getColumnCount(); j++){
						key = cursor.getColumnName(j);
						// Each column becomes "name=value" through ContentValues. BLOBs are added
						// as hex via String_Byte without the name, and NULLs leave an empty cell.
						switch(cursor.getType(j)){
							case Cursor.FIELD_TYPE_BLOB:
								String TempStr = String_Byte.bytArrayToHex_Split(cursor.getBlob(j));
								data.append(TempStr);
							    break;
							case Cursor.FIELD_TYPE_FLOAT:
							    data_value.put(key, cursor.getFloat(j));
							    data.append(data_value);
							    break;
							case Cursor.FIELD_TYPE_INTEGER:
							    data_value.put(key, cursor.getInt(j));
							    data.append(data_value);
							    break;
							case Cursor.FIELD_TYPE_NULL:
							    data.append("");
							    break;
							case Cursor.FIELD_TYPE_STRING:
							    data_value.put(key, cursor.getString(j));
							    data.append(data_value);
							    break;													    
							}	//switch
						data.append(" | ");
						// Clearing after each column keeps every appended ContentValues to a
						// single pair.
						data_value.clear();
					}	//for j
					data.append("\n");
					cursor.moveToNext();
				}	//for i
				LogShow.Log_Show("SQL: ", data.toString());
				file_stream.writeText_continue("Info", "LogSN.txt", data.toString()+"\n", true);
			}	//if
		}	//try
		catch (Exception e) {
			LogShow.Log_Show("SQL: ", e.toString());
		}	//catch
	}	//EventPrint
}
