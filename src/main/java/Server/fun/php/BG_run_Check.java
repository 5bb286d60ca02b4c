/*
 * Polls a server flag every three seconds. Each tick starts a background query that reads the
 * first device row from a local SQLite table and passes its two columns to DBConnector.QueryData.
 * It then keeps the last "Flag" value from the returned JSON array in GetData. The tick sets
 * GlobalVar.ValidateFlag from GetData, which the worker writes and the tick reads.
 */
package Server.fun.php;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;

import org.json.JSONArray;
import org.json.JSONObject;

public class BG_run_Check {

	public static Handler handlerCheck = new Handler();
	public static Handler handlerAdd = new Handler();

	private static String GetData = "";
	private static boolean StopQuery = false;

	public static Runnable timerRun_CheckServer = new Runnable() {

		@Override
		public void run() {
			new Thread(QueryThread).start();
			// The just-started thread has usually not finished yet, so the flag reflects an
			// earlier query's result; any value other than "0" counts as valid.
			if (!GetData.equals("0")) {
				GlobalVar.ValidateFlag = true;
			} else {
				GlobalVar.ValidateFlag = false;
			}
			// Setting StopQuery skips one reschedule, ending the loop, and it resets itself so a
			// later post restarts polling.
			if (!StopQuery) {
				handlerCheck.postDelayed(this, 3000);
			} else {
				StopQuery = false;
			}
		}
	};

	public static Thread QueryThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				String DeviceQuery = "select DID_Str, SN_Str from tbDeviceList";
				SQLiteDatabase W_db = SQLiteDatabase.openDatabase(
						"/data/data/com.melrato.keybutler/databases/db_Odin.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				Cursor Device_cursor = W_db.rawQuery(DeviceQuery, null);
				Device_cursor.moveToFirst();
				if (Device_cursor.getCount() > 0) {
					try {
						GetData = DBConnector.QueryData(Device_cursor
								.getString(0), Device_cursor.getString(1));

						JSONArray jsonArray = new JSONArray(GetData);
						// Each element overwrites GetData, so only the last element's Flag
						// survives; an empty array leaves the raw response in place.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject job = jsonArray.getJSONObject(i); 
							GetData = job.getString("Flag");
						}
					} catch (Exception e) {
						// A failed query or parse is treated as an invalid flag.
						GetData = "0";
						LogShow.Log_Show("log_tag", e.toString());
					} 

				}
				Device_cursor.close();
				W_db.close();
			} catch (Exception e) {
			}
		}

	});
}
