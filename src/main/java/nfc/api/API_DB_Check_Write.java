/*
 * Reads and updates the local SQLite tables to decide what sync work a connected device needs, and
 * passes results on through return values and static fields in GlobalVar, MyApp and
 * a_Password_BLE_way. Check_Status returns one action string chosen in a fixed priority order. The
 * other Check methods each answer a single question about pending rows. SetDB_Mark and
 * RemmoveClient_Mark write flags back after a sync. DBInitialWrite creates this phone's identity
 * values or loads them into the public static arrays, which stay null until it has run.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.password_class;

import com.melrato.quaretor.data_handle.a_Password_BLE_way;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_RSA_Handle;

public class API_DB_Check_Write {

	/**
	 * The six arrays are filled by DBInitialWrite from tbSecurity columns 1, 2, 4, 5, 6 and 7 in
	 * that order.
	 */
	public static byte[] FID;
	public static byte[] AID;
	public static byte[] SID;
	public static byte[] SFID;
	public static byte[] SAID;
	public static byte[] SSID;

	/**
	 * @Title : Check_Status
	 * @Description: Check devices tbDevicesList status(new content) is need to
	 *               be do something ex:client suspend...
	 */
	public static String Check_Status(byte[] Select_DID, Context mContext) {
		// Becomes "Y" when a PIN sync is pending, which then skips every later check for that row.
		String SyncFirst = "";

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		String DID_Str = String_Byte.bytArrayToHex(Select_DID);

		// check tbDeviceList
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str= ?)",
				new String[] { DID_Str, "00", "0000" });
		// This first query only sets the device name (column 1) and log serial (column 28) from a
		// row whose SN_Str is "00" or "0000"; the indexes follow the column order of SELECT *.
		Device_cursor.moveToFirst();

		if (Device_cursor.getCount() > 0) {
			if (Device_cursor.getString(1) != null)
				GlobalVar.SelectDeviceNM = Device_cursor.getString(1);

			GlobalVar.Device_DB_LogSN = Device_cursor.getInt(28);

		}
		Device_cursor.close();

		// Select particular device from tbDeviceList
		String selectQuery = "SELECT NeedDel_Sync, NeedPIN_Sync, EnablePIN, DID, NeedGIN_Sync, EnableGIN, "
				+ " UR_NM_Sync, NeedFPIN_Sync, SN_Str, LockNM_Sync FROM tbDeviceList where DID_Str=?";

		// The column indexes follow the select list: 0 NeedDel_Sync, 1 NeedPIN_Sync, 2 EnablePIN,
		// 3 DID, 6 UR_NM_Sync, 7 NeedFPIN_Sync, 9 LockNM_Sync.
		Cursor cursor = W_db.rawQuery(selectQuery, new String[] { DID_Str });

		int DeviceQty = cursor.getCount();

		// cursor point to first row
		cursor.moveToFirst();

		try {
		for (int i = 0; i < DeviceQty; i++) {

			// The DID blob is also compared byte by byte, and rows that fail the match are
			// skipped.
			if (Arrays.equals(Select_DID, cursor.getBlob(3))) {

				// check PIN sync
				if (cursor.getString(1) != null && cursor.getString(1).equals("1")) {
					SyncFirst = "Y";
					if (cursor.getString(2) != null) {
						if (!cursor.getString(2).equals("1"))
							return "RemovePIN";
						else
							return "SetPIN";
					}

				}

				// check Client Send TID
				if (!SyncFirst.equals("Y")) {
					// A tbPRC_TID row from a client (Admin_Client 'C') outranks every later check.
					Cursor cursor_PRC = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and  (Admin_Client=?)",
							new String[] { DID_Str, "C" });

					cursor_PRC.getCount();
					if (cursor_PRC.getCount() > 0) {
						cursor_PRC.close();
						return "Client_Send_TID";
					}
					cursor_PRC.close();
				}

				// check DF PRC table
				if (!SyncFirst.equals("Y")) {
					// UpdateFlag 'T' marks a pending firmware record for this device.
					Cursor cursor_PRC = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and UpdateFlag=?",
							new String[] { DID_Str, "T" });

					if (cursor_PRC.getCount() > 0) {
						cursor_PRC.close();
						return "OTA_Update";
					}
					cursor_PRC.close();
				}

				// check delete and FPIN sync
				if (!SyncFirst.equals("Y")) {
					// A pending delete (column 0) or FPIN sync (column 7) both give the same
					// result, Sync.
					if (cursor.getString(0) != null && cursor.getString(0).equals("1"))
						return "Sync";
					if (cursor.getString(7) != null && cursor.getString(7).equals("1"))
						return "Sync";
				}

				// check Change Name
				if (!SyncFirst.equals("Y")) {
					// With both name flags set, the combined Lock_User_Sync is returned; with only
					// one flag set, the matching single action is returned.
					if (cursor.getString(6) != null && cursor.getString(6).equals("1")) {
						if (cursor.getString(9) != null && cursor.getString(9).equals("1"))
							return "Lock_User_Sync";
						return "ChangeNM_Sync";
					}
					// check Lock Name
					else if (cursor.getString(9) != null && cursor.getString(9).equals("1")) {
						return "ChangeLock_Sync";
					}
				}
			}

			cursor.moveToNext();
		}
		} finally {
			// The finally block closes the cursor on the early returns as well.
			cursor.close();
		}
		// Reached only when no row gave an action: client rows with IsCard 'D' are deleted, and
		// the empty string means there is nothing to sync.
		selectQuery = "delete FROM tbClientList where IsCard='D'";

		W_db.execSQL(selectQuery);
		return "";
	}

	/**
	 * @Title : Check_AddPassword
	 * @Description: Check password add to tbClientList
	 */
	public static boolean Check_AddPassword(String DID_Str, Context mContext) {
		boolean AddThis;
		// Finds clients with status C or C1 ordered by SN; the last row, which has the highest SN,
		// is the one used.
		Cursor cursor = Infos.singleton().W_db_Open("Run",
				"SELECT DID_Str, FID_Str FROM tbClientList where DID_Str=? and  (ClientStatus= ? or ClientStatus= ?)"
						+ " order by SN",
				new String[] { DID_Str, "C", "C1" }, mContext, true, null, "");
		int client_QTY = cursor.getCount();
		if (client_QTY > 0)
			AddThis = true;
		else
			AddThis = false;
		String Get_Code;
		String FID_Str = "";
		if (AddThis) {
			cursor.moveToLast();
			FID_Str = cursor.getString(1);

			// C --> C1
			ContentValues data_db = new ContentValues();
			// Moving C to C1 happens before the password lookup, so it occurs even when no
			// password is found; C1 rows still match the query, so the client stays selectable on
			// later calls.
			data_db.put("ClientStatus", "C1");

			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { DID_Str, FID_Str }, mContext, false,
					data_db, "tbClientList");
		}
		ParamConvert Xml_Obj = new ParamConvert(MyApp.mContext);
		cursor.close();
		if (AddThis) {

			// Devices using protocol 07 store the request under CommCode '15', and all others
			// under '05'.
			if (Xml_Obj.IsProtocol_07(DID_Str)) {
				cursor = Infos.singleton().W_db_Open("Run",
						"SELECT Password, ClientNM, AccessRight FROM tbWifi_Request "
								+ "where DID_Str=? and  FID_Str= ? and CommCode='15'",
						new String[] { DID_Str, FID_Str }, mContext, true, null, "");
			} else {
				cursor = Infos.singleton().W_db_Open("Run",
						"SELECT Password, ClientNM, AccessRight FROM tbWifi_Request "
								+ "where DID_Str=? and  FID_Str= ? and CommCode='05'",
						new String[] { DID_Str, FID_Str }, mContext, true, null, "");
			}
			if (cursor.getCount() > 0) { // find client password
				cursor.moveToLast();
				Get_Code = cursor.getString(0);
				// The password is stored as hex text and turned back into bytes here.
				byte[] Code = String_Byte.HextoByteArray(Get_Code);

				String userNM_Str = cursor.getString(1);
				byte[] AccessData = cursor.getBlob(2);

				password_class newPassword = new password_class();

				newPassword.PWD = Code;
				newPassword.Access_Data = AccessData;
				newPassword.UserNM = userNM_Str;
				newPassword.FID_Str = FID_Str;
				newPassword.AR_Type = Infos.singleton().getAR_Type(DID_Str, FID_Str);

				// The result is passed through the static temp_Password; true is returned only
				// when a request row was found.
				a_Password_BLE_way.temp_Password = newPassword;

				cursor.close();
				return true;

			}
		}
		cursor.close();
		return false;

	}

	/**
	 * @Title : Check_ClientSuspend
	 * @Description: Get the suspend credential of a client waiting for suspend
	 *               sync
	 */
	public static byte[] Check_ClientSuspend(String DID_Str) {

		// Select suspend credential of client with SuspendSync 'S'

		byte[] Cre_Data = null;

		// Returns the credential of the first client marked SuspendSync 'S', or null when there is
		// none.
		Cursor cursor = Infos.singleton().W_db_Open("Run",
				"SELECT SuspendCredential FROM tbClientList where " + "SuspendSync='S' and DID_Str=?",
				new String[] { DID_Str }, MyApp.mContext, true, null, "");

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Cre_Data = cursor.getBlob(0);
		}
		cursor.close();
		return Cre_Data;
	}

	/**
	 * @Title : Check_AccessEndDay
	 * @Description: Check who is out of date
	 */
	public static void Check_AccessEndDay(SQLiteDatabase W_db) {
		long NowTime = System.currentTimeMillis();
		long NowTime_sec = NowTime / 1000;

		// The date is counted in whole UTC days since the epoch; for example, 1,700,000,000,000 ms
		// gives 1,700,000,000 s, which is 19675 days. EndDate is compared against this day number.
		long Date_time = (long) NowTime_sec / 3600 / 24;
		int NowDate = (int) Date_time;
		String NowDate_Str = Integer.toString(NowDate);

		// Check tbclient
		// Change Sync status
		String selectQuery = "UPDATE tbClientList SET DeleteCheck= '1' where DID_Str in "
				+ "(select DID_Str from tbAccessRight  where EndDate < " + NowDate_Str + " )";
		// This update must run first, because the next one selects the DeleteCheck flags it sets
		// and turns them into NeedDel_Sync on the devices.
		W_db.execSQL(selectQuery);
		selectQuery = "UPDATE tbDeviceList SET NeedDel_Sync= '1' where DID_Str in "
				+ "(select DID_Str from tbClientList  where DeleteCheck = '1')";
		W_db.execSQL(selectQuery);

	}

	/**
	 * @Title : Check_Param
	 * @Description: check the connect device(by DID) is need to update modal
	 *               param first(sync table has data)
	 */
	public static boolean Check_Param(String DID_Str, Context mContext) {

		// Starts as true; only a ParamSync sum that is not above zero sets it to false.
		boolean NeedSyncParam = true;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		String selectQuery = "select Sum(ParamSync) FROM tbModalParam where DID_Str=?";
		Cursor cursor = W_db.rawQuery(selectQuery, new String[] { DID_Str });

		cursor.moveToFirst();
		// An aggregate query returns one row, so the sum is read from the first row.
		if (cursor.getCount() > 0) {
			int SyncQty = cursor.getInt(0);
			if (SyncQty > 0) {
				cursor.close();
			} else {
				NeedSyncParam = false;
				cursor.close();
			}
		}
		return NeedSyncParam;
	}

	/**
	 * @Title : Check_ContinueSync
	 * @Description: Check the same device is need to continue sync or not
	 */
	public static boolean Check_ContinueSync(String DID_Str, Context mContext) {

		boolean Need3 = false;

		// Select Client Suspend and Delete client
		String selectQuery = "select * FROM tbClientList where " + "DID_Str=? and  (SuspendSync='1' or DeleteCheck= '1')";
		// Counts pending client suspends or deletes, then adds the 4-byte and 16-byte access
		// rights awaiting sync; any count above zero gives true.
		Cursor cursor_client = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str }, mContext, true, null, "");
		int SyncQty = cursor_client.getCount();
		cursor_client.close();

		// Check Access 4byte table sync first
		selectQuery = "select * FROM tbAccessRight_4byte where DID_Str=? and  (Access_Sync='1')";
		Cursor cursor_access = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str }, mContext, true, null, "");
		SyncQty = SyncQty + cursor_access.getCount();
		cursor_access.close();

		// Check Access 16byte table sync
		selectQuery = "select * FROM tbAccessRight where DID_Str=? and  (Access_Sync='1')";
		Cursor cursor_access_16 = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str }, mContext, true, null, "");
		SyncQty = SyncQty + cursor_access_16.getCount();
		cursor_access_16.close();

		// need send suspend
		if (SyncQty > 0) {
			Need3 = true;
		}

		return Need3;
	}

	/**
	 * @Title : Check_BlackList
	 * @Description: Check black list is in tbClientList or not
	 */
	public static void Check_BlackList(byte[] Select_DID, byte[] Select_SN, Context mContext) {
		int ClientQty;

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		String selectQuery = "SELECT EnableBLT, NeedBLT_Sync, DID, UserID FROM tbClientList";

		Cursor cursor = W_db.rawQuery(selectQuery, null);
		ClientQty = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < ClientQty; i++) {
			// A row matches when both its DID and its UserID blobs equal the given DID and SN.
			if (Arrays.equals(Select_DID, cursor.getBlob(2))) {
				if (Arrays.equals(Select_SN, cursor.getBlob(3))) {

					// if need BLT sync
					if (cursor.getString(1) != null && cursor.getString(1).equals("1")) {
						if (cursor.getString(0) != null) {
							if (!cursor.getString(0).equals("1")) {
								MyApp.NowState = "RemoveBLT";

							} else {
								MyApp.NowState = "SetBLT";
							}
						}
					}
					// Setting i to the row count ends the loop after the first match.
					i = ClientQty;
				}

			}

			cursor.moveToNext();

		}
		cursor.close();

	}

	/**
	 * @Title : SetDB_Mark
	 * @Description: Set a column value of the device rows with the given DID
	 */
	public static void SetDB_Mark(String tbNM, String FileNM, String Value, String DID_Str, Context mContext) {

		// DB select table
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// NeedDel_Sync is written only while some device, of any DID, still has it set to '1';
		// every other column is written unconditionally to all rows with this DID_Str.
		if (FileNM.equals("NeedDel_Sync")) {
			String selectQuery = "select NeedDel_Sync from tbDeviceList where NeedDel_Sync='1'";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) {
				ContentValues data = new ContentValues();
				data.put(FileNM, Value);
				W_db.update(tbNM, data, "DID_Str=?", new String[] { DID_Str });
			}
			cursor.close();
		} else {
			ContentValues data = new ContentValues();
			data.put(FileNM, Value);
			W_db.update(tbNM, data, "DID_Str=?", new String[] { DID_Str });

		}
	}

	/**
	 * @Title : RemmoveClient_Mark
	 * @Description: Mark a client in the given table when rolling and sequence
	 *               numbers are not outdated
	 */
	public static boolean RemmoveClient_Mark(String tbNM, String FileNM, String Value, String DID_Str, String FID_Str, int Rolling, int SeqNO,
			Context mContext) {
		boolean Del_OK_Mark = false;
		int now_rolling = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
		// AdminRollingNO
		int ClientSeqNO = Infos.singleton(mContext).getClientSeqNObyFID(DID_Str, FID_Str);

		// Stale requests are refused; for example, when the stored rolling number is 3 and Rolling
		// is 2, nothing is written and false is returned. Equal values pass.
		if (Rolling < now_rolling || SeqNO < ClientSeqNO) {
			Del_OK_Mark = false;
		} else {

			// set mark
			ContentValues data = new ContentValues();
			data.put(FileNM, Value);

			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str }, mContext, false, data,
					tbNM);

			Del_OK_Mark = true;
		}

		return Del_OK_Mark;
	}

	/**
	 * @Title : DBInitialWrite
	 * @Description: Initial table tbSecurity & tbParam
	 */
	public static void DBInitialWrite(String UserName, Context mContext) throws Exception {
		Cursor cursor;
		String selectQuery = "select FID from tbSecurity";
		cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");

		// On the first run there is no security row, so 16-byte random values are drawn for AID,
		// FID and a key, and SID is derived from the SIM number and that key, then cut or
		// zero-padded to 32 bytes.
		if (cursor.getCount() == 0) {
			SecureRandom sr = new SecureRandom();

			AID = new byte[16];
			FID = new byte[16];
			byte[] RandomKey = new byte[16];

			sr.nextBytes(RandomKey);
			SID = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 32);

			sr.nextBytes(AID);
			sr.nextBytes(FID);

			// SFID, SAID and SSID are all derived from the values drawn above, so they must be
			// computed after them.
			SFID = Call_SSL.GetSFID(FID, AID);

			SAID = Call_SSL.GetSAID(SID, AID);

			SSID = Call_SSL.SSID_256(SID);
			byte[] DIN = null;
			Infos.singleton().appendSecurity(FID, AID, "", SID, SFID, SAID, SSID, DIN, "", GlobalVar.simNum, "tbSecurity");
			GlobalVar.FID_Get = FID;
			GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(FID);

		} else { // data exist, update
			cursor.moveToFirst();
			cursor.getBlob(0);
			// FID_Get is taken from the database only if no FID string was set before, but
			// FID_Get_Str is always refreshed; FID_Get_Str must not be null.
			if (GlobalVar.FID_Get_Str.equals(""))
				GlobalVar.FID_Get = cursor.getBlob(0);
			GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(cursor.getBlob(0));
		}
		cursor.close();

		// if have DB table, select
		selectQuery = "SELECT * FROM tbParam";
		cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");

		// On an empty tbParam, a default row is added and the client public key step runs, only at
		// that point.
		if (cursor.getCount() == 0) {
			// not yet setting
			Infos.singleton().appendParam(UserName, "", "", "", "", "", "", "", "", "", "", "", "", 10000, "N", 0, "", null, null, null,
					"tbParam");
			OTA_RSA_Handle.OTA_ClientPubKey();
		}
		cursor.close();

		selectQuery = "SELECT * FROM tbSecurity";
		cursor = Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");

		// Reloading the first tbSecurity row makes the static arrays match the stored values in
		// both branches above.
		cursor.moveToFirst();
		FID = cursor.getBlob(1);
		AID = cursor.getBlob(2);
		SID = cursor.getBlob(4);
		SFID = cursor.getBlob(5);
		SAID = cursor.getBlob(6);
		SSID = cursor.getBlob(7);
		cursor.close();

	}

	public static void CheckDB_RecordQty(SQLiteDatabase W_db, String TableNM) {
	}

}
