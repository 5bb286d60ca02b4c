/*
 * Keeps one shared SQLiteOpenHelper for the app's lock database and wraps it with helpers that
 * copy their arguments into ContentValues and insert rows into the table the caller names. Every
 * append method fetches the singleton through getInstance with MyApp.mContext and writes through
 * getWritableDatabase. Several of them store byte arrays both as blobs and as hex text made by
 * String_Byte.bytArrayToHex, so rows can be matched by string. Schema setup does not happen in
 * onCreate or onUpgrade: tableCreate drives it through TransferDB, TransferDB_Trigger and
 * API_DB_Check_Write, guarded by a marker kept in tbParam. The static mOpenCounter is shared by
 * getInstance and appendClientList and decides whether that method closes the database after its
 * insert.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Opens the file DB_FILE at version DB_VERSION; callers are expected to go through getInstance so
 * they share one helper and the database it caches.
 */
public class API_DBHelper extends SQLiteOpenHelper {
	/**dataDB 下的檔案名稱**/
	public static final String DB_FILE = "db_Odin.db";
	private final static String DB_FILE_1="gtest.db";
	public final static String DB_Path="/data/data/com.melrato.keybutler/databases/";
	/**資料庫版本**/
	private final static int DB_VERSION = 1;
	/**
	 * Log tag used by onCreate and onUpgrade.
	 */
	private static final String TAG = "ActionLog";
	/**
	 * Lazily created in getInstance and only assigned there.
	 */
	private static API_DBHelper mInstance = null;
	private Context mCxt;
	/**
	 * Set to 1 by the getInstance call that creates the helper and to 0 by every later call;
	 * appendClientList closes the database only while it reads 1.
	 */
	public static int mOpenCounter;
	/**
	 * Calling this constructor directly bypasses the singleton and leaves mOpenCounter untouched;
	 * through getInstance mCxt holds the application context.
	 */
	public API_DBHelper(Context mContext) {
		super(mContext, DB_FILE, null, DB_VERSION);
		mCxt = mContext;
	}

	/**
	 * Synchronized so two threads cannot both see null and build two helpers; the application
	 * context is stored so the singleton does not hold on to a short-lived caller context.
	 */
	public static synchronized API_DBHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new API_DBHelper(ctx.getApplicationContext());
			mOpenCounter=1;
		}else{
			mOpenCounter=0;	  
		}
		return mInstance;
	}

	/**
	 * Only logs, so a new database file has no tables until tableCreate runs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogShow.Log_Show(TAG,"onCreate");
	}
	/** Renew trigger and initial write prevent DB version fault */
	public static void tableCreate(Context mContext) {
		/* 建立新加入的資料庫檔案或資料表(如不存在) */
		TransferDB getTransferDB = new TransferDB(mContext);
		// Runs first so that missing tables, including tbParam, exist before the UpdateDB marker
		// is queried.
		getTransferDB.CreateNewTable("");
		/* 若日後有資料庫modify則需重新apply要送給Lock的資料,並更新目前資料庫版號,
		   才不會因為資料庫版本與韌體版本不一致而造成更新問題 */		
		Cursor DB_cursor = null;
		try{
		// Reads the stored UpdateDB marker through Infos; the query result drives the whole
		// migration decision below.
		DB_cursor = Infos.singleton().W_db_Open("Run","SELECT UpdateDB FROM tbParam ",null,mContext,true,null,"");
		}
		catch(Exception e){
			
		}
		// Needed before getString(0); on an empty result it returns false and the getCount check
		// below handles that case.
		DB_cursor.moveToFirst();

		// Runs the migration when tbParam has no row or the marker is set but differs from "121".
		// Example: marker "120" runs it, "121" skips it, and a null marker also skips it because
		// of the null check.
		if(DB_cursor.getCount() == 0 || (DB_cursor.getString(0)!= null && !DB_cursor.getString(0).equals("121"))){
			
			/**Transfer file **/
			getTransferDB.TransferPro();
			
			/** renew trigger **/
			TransferDB_Trigger getTrigger = new TransferDB_Trigger(mContext);
			getTrigger.Renew_Trigger();	

			/**initial write **/
			try {
				// Exceptions here are caught and printed, so a failed initial write still lets the
				// marker below be stored.
				API_DB_Check_Write.DBInitialWrite(null, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			/**Store UpdateDB index**/ 
			ContentValues data=new ContentValues();
			// The marker is written last, so if TransferPro or Renew_Trigger throws, it stays
			// unchanged and the migration runs again on the next call; IsPassword and IsBackup are
			// set to "1" in the same update.
			data.put("UpdateDB","121");
			data.put("IsPassword","1");
			data.put("IsBackup","1");
			
			Infos.singleton().W_db_Open("Update", "", null, mContext, false, data, "tbParam");   
		}
		// Closed after both branches, once the cursor is no longer read.
		DB_cursor.close();
	}
	
	/**
	 * Only logs; with DB_VERSION at 1, schema changes are handled by the tableCreate marker
	 * instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogShow.Log_Show(TAG,"onUpgrade");
	}

	/**
	 * Sets column "value" on the row of "table_name" whose _ID equals rowId and returns the
	 * affected row count from SQLiteDatabase.update.
	 */
	public static int update(long rowId, String value, SQLiteDatabase db) {
		ContentValues args = new ContentValues();
		args.put("value", value);
		return db.update("table_name", args, "_ID=" + rowId, null);
	}
	
	// ---insert a row into the database; appendParam---
	public long appendParam(String UserNM,String UserPhone,String Email,String EnableUAP,String UAP,String AskUAPTime,String EnableAutoHide,
			String AutoHideTime,String WarnBar,String EnableBeep,String EnableLED,String EnableVibrate,String CheckVersion,int MaxLogQty,
			String AutoCount,int CountQty,String UpdateDB,byte[] PubKey,byte[] PriKey,byte[] EnSessionKey,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		// The database is left open after the insert, so the helper's cached connection is reused
		// by the next call.
		SQLiteDatabase W_db = helper.getWritableDatabase();		
		String PubKey_Str="";
		String PriKey_Str="";
		// A null key leaves the hex text as "" while the matching blob column receives null.
		if(PubKey!=null)
		   PubKey_Str = String_Byte.bytArrayToHex(PubKey);

		if(PriKey!=null)
		   PriKey_Str = String_Byte.bytArrayToHex(PriKey);
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("UseNM", UserNM);
		initialValues.put("UserPhone", UserPhone);
		initialValues.put("Email", Email);		
		initialValues.put("EnableUAP", EnableUAP);
		initialValues.put("UAP", UAP);
		initialValues.put("AskUAPTime", AskUAPTime);
		initialValues.put("EnableAutoHide", EnableAutoHide);
		initialValues.put("AutoHideTime", AutoHideTime);
		initialValues.put("WarnBar", WarnBar);
		initialValues.put("EnableBeep", EnableBeep);
		initialValues.put("EnableLED", EnableLED);
		initialValues.put("EnableVibrate", EnableVibrate);		
		initialValues.put("CheckVersion", CheckVersion);
		initialValues.put("MaxLogQty", MaxLogQty);
		initialValues.put("AutoCount", AutoCount);
		initialValues.put("CountQty", CountQty);		
		initialValues.put("UpdateDB", UpdateDB);
		initialValues.put("PubKey", PubKey);
		initialValues.put("PubKey_Str", PubKey_Str);
		initialValues.put("PriKey", PriKey);
		initialValues.put("PriKey_Str", PriKey_Str);
		initialValues.put("EnSessionKey", EnSessionKey);				
		// insertOrThrow returns the new row id and throws SQLException on a constraint failure
		// instead of returning -1.
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; appendClientList---
	public void appendClientList(byte[] DID,String DN,byte[] UserID,String UserNM,String Administrator,String PIN,long JoinTime,String NickNM,
			String PhoneNM,String ForceEnablePIN,String DeleteCheck,String FPIN_Sync,byte[] FID,String FID_Str,String IsCard,byte[] PatternNO,
			byte[] WeekMark,byte[] MonthMark,long StartTime,long EndTime,String AccessSync,String DeleteNow,String Email,String ClientStatus,
			int CommSeq_SN,String NotifyFlag,String UnRead,String AR_Type,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// The hex DID is stored as DID_Str and also used as the key for the tbDeviceList lookup
		// below.
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String SN_Str="";
		if(UserID!=null)
			SN_Str = String_Byte.bytArrayToHex(UserID);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("DID", DID);
		initialValues.put("DN", DN);
		initialValues.put("UserID", UserID);
		initialValues.put("UserName", UserNM);
		initialValues.put("Administrator", Administrator);
		initialValues.put("PIN", PIN);
		initialValues.put("JoinTime", JoinTime);
		initialValues.put("NickNM", NickNM);
		initialValues.put("PhoneNM", PhoneNM);
		initialValues.put("ForceEnablePIN", ForceEnablePIN);
		initialValues.put("DeleteCheck", DeleteCheck);
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("SN_Str", SN_Str);
		initialValues.put("FPIN_Sync", FPIN_Sync);
		initialValues.put("FID", FID);
		initialValues.put("FID_Str", FID_Str);
		initialValues.put("IsCard", IsCard);
		initialValues.put("PatternNO", PatternNO);
		initialValues.put("WeekMark", WeekMark);
		initialValues.put("MonthMark", MonthMark);
		initialValues.put("StartTime", StartTime);
		initialValues.put("EndTime", EndTime);
		initialValues.put("AccessSync", AccessSync);
		initialValues.put("DeleteNow", DeleteNow);
		initialValues.put("Email", Email);
		initialValues.put("ClientStatus", ClientStatus);
		initialValues.put("CommSeq_SN", CommSeq_SN);		
		initialValues.put("UnRead", UnRead);
		initialValues.put("AR_Type", AR_Type);		
		
		// The lock's NewClientEvent decides SetEvent and NotifyFlag: "0" sets both to "0", any
		// other value or null sets both to "1". When the lock has no row, neither column is put
		// and the table defaults apply.
		String selectQuery="select NewClientEvent from tbDeviceList where DID_Str= ?";		
		Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});		
		if(cursor.getCount()>0){
	        cursor.moveToFirst();
		   if(cursor.getString(0)!=null && cursor.getString(0).equals("0")){
			   initialValues.put("SetEvent", "0");
			   initialValues.put("NotifyFlag", "0");
		   }else {
			   initialValues.put("SetEvent", "1");
			   initialValues.put("NotifyFlag", "1");
		   }				
		}
		// Closed before the insert. Nick_UserNM then gets the lowercased NickNM, or the lowercased
		// UserNM when NickNM is "", so neither argument may be null.
		cursor.close();
		/**Add Nick_UserNM**/
		if(NickNM.equals("")) 
			initialValues.put("Nick_UserNM", UserNM.toLowerCase());
		else
			initialValues.put("Nick_UserNM", NickNM.toLowerCase());
		
		W_db.insertOrThrow(TableNM, null, initialValues);
	    // Because this method's own getInstance call resets the counter to 0 when the helper
	    // already exists, the close happens only when that call created the helper. The counter is
	    // then cleared so the close happens once.
	    if(mOpenCounter==1){	    
	        W_db.close();
	        mOpenCounter = 0;	
	    }			
	}	
	
	// ---insert a row into the database; appendSecurity---
	public long appendSecurity(byte[] FID,byte[] AID,String UserName,byte[] SID,byte[] SFID,byte[] SAID,byte[] SSID,byte[] DIN,String GIN,String SIMID,String TableNM) {		
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		// Copies every argument unchanged; unlike most other append methods, no hex text columns
		// are derived here.
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("FID", FID);
		initialValues.put("AID", AID);
		initialValues.put("UserName", UserName);
		initialValues.put("SID", SID);
		initialValues.put("SFID", SFID);
		initialValues.put("SAID", SAID);
		initialValues.put("SSID", SSID);
		initialValues.put("DIN", DIN);
		initialValues.put("GIN", GIN);
		initialValues.put("SIMID", SIMID);
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}

	// ---insert a row into the database; appendDeviceList---
	public long appendDeviceList(String DeviceNM,String DeviceNO,String Administrator,String SIMNO,byte[] DID,byte[] DID_FID_SN,byte[] DID_Key_RandomSimNO,
			byte[] SDID_FID_Key,String Notes,String NeedDel_Sync,String NeedPIN_Sync,String NeedGIN_Sync,String EnablePIN,String EnableGIN,String HideLock,
			String EnableBLT,String NeedBLT_Sync,String GIN,String FPIN,String LowBattery,String UR_NM_Sync,String NeedFPIN_Sync,
			String OriginalPIN,String OriginalGIN,String FW_Ver,int LogSN,String FID_Str,String LockNM_Sync,String Lock_NickNM,String Otp1,String Otp2,String Otp3,
			String Otp4,String Otp5,int RollingNO,String MimeType,String SimKeyFlag,int CommSeq_SN,String Admin_FID_Str,byte[] SeqHashKey,String PhoneClient,String OTA_Lock,
			String UnRead,String MACID,String OriginalMACID,String AutoUnlock,String WifiEnable,int Wifi_Time,String NetCodeMode,String TableNM) {		
		/** Get instance of DB**/	
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// Both the DID and the DID_FID_SN arrays get hex twins, DID_Str and SN_Str, for string
		// matching.
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN);
		ContentValues initialValues = new ContentValues();

		initialValues.put("DeviceNM", DeviceNM);	
		initialValues.put("DeviceNO", DeviceNO);		
		initialValues.put("Administrator", Administrator);
		initialValues.put("SIMNO", SIMNO);		
		initialValues.put("DID", DID);
		initialValues.put("DID_FID_SN", DID_FID_SN);
		initialValues.put("DID_Key_RandomSimNO", DID_Key_RandomSimNO);
		initialValues.put("SDID_FID_Key", SDID_FID_Key);
		initialValues.put("Notes", Notes);
		initialValues.put("EnablePIN", EnablePIN);
		initialValues.put("EnableGIN", EnableGIN);		
		initialValues.put("NeedDel_Sync", NeedDel_Sync);
		initialValues.put("NeedPIN_Sync", NeedPIN_Sync);
		initialValues.put("NeedGIN_Sync", NeedGIN_Sync);
		initialValues.put("HideLock", HideLock);
		initialValues.put("EnableBLT", EnableBLT);		
		initialValues.put("NeedBLT_Sync", NeedBLT_Sync);
		initialValues.put("GIN", GIN);
		initialValues.put("FPIN", FPIN);
		initialValues.put("LowBattery", LowBattery);
		initialValues.put("UR_NM_Sync", UR_NM_Sync);		
		initialValues.put("NeedFPIN_Sync", NeedFPIN_Sync);
		initialValues.put("DID_Str", DID_Str);	
		initialValues.put("SN_Str", SN_Str);	
		
		initialValues.put("OriginalPIN", OriginalPIN);
		initialValues.put("OriginalGIN", OriginalGIN);
		initialValues.put("FW_Ver", FW_Ver);
		initialValues.put("LogSN", LogSN);		
		initialValues.put("FID_Str", FID_Str);
		initialValues.put("LockNM_Sync", LockNM_Sync);
		initialValues.put("Lock_NickNM", Lock_NickNM);
		initialValues.put("Otp1", Otp1);
		initialValues.put("Otp2", Otp2);		
		initialValues.put("Otp3", Otp3);
		initialValues.put("Otp4", Otp4);
		initialValues.put("Otp5", Otp5);
		initialValues.put("RollingNO", RollingNO);
		initialValues.put("MimeType", MimeType);
		// SimKeyFlag is always stored as "1", whatever the SimKeyFlag argument holds.
		initialValues.put("SimKeyFlag", "1");
		initialValues.put("CommSeq_SN", CommSeq_SN);		
		initialValues.put("Admin_FID_Str", Admin_FID_Str);
		initialValues.put("SeqHashKey", SeqHashKey);
		initialValues.put("PhoneClient", PhoneClient);
		initialValues.put("OTA_Lock", OTA_Lock);
		// A new lock starts with SetEvent "1". Lock_TwoNM below takes Lock_NickNM, or DeviceNM
		// when the nickname is "". For example, nickname "" and DeviceNM "Front" give "Front", so
		// Lock_NickNM must not be null.
		initialValues.put("SetEvent", "1");
		/**TwoNM**/
		if(Lock_NickNM.equals("")) 
		    initialValues.put("Lock_TwoNM", DeviceNM);								
		else
			initialValues.put("Lock_TwoNM", Lock_NickNM);

		initialValues.put("MACID", MACID);
		initialValues.put("OriginalMACID", OriginalMACID);
		initialValues.put("AutoUnlock", AutoUnlock);
		initialValues.put("WifiEnable", WifiEnable);
		initialValues.put("Wifi_Time", Wifi_Time);
		initialValues.put("NetCodeMode", NetCodeMode);
		
		
		/* 記錄藍芽Lock的DID與MAC */
		int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
		// The three LockMac lists are parallel, so all three are appended together to keep one
		// index per lock. A DID already present is neither added again nor given a new MAC.
		if (LockIndex < 0) {
			MyApp.LockMac.DID_Str.add(DID_Str);
			MyApp.LockMac.MAC_Addr.add(MACID);
			MyApp.LockMac.TYPE.add("0");
		}
		/**For Test **/
		String path="Info1";
		String FileNM="LockNM.txt";
		// The timestamped line is appended to the text file before the insert, so it is written
		// even if the insert then throws.
		String Info="SaveLockNM()API: "+DeviceNM+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n" ;
		file_stream.writeText_continue(path,FileNM,Info,true);   

		// Returns the id of the new device row.
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; appendLog---
	public long appendLog(long EventTime,String UserNM,int Event,byte[] DID,String FID_Str,int LogSN,String NickNM,String OTA_log,String Adjust_Flag,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String DID_Str = String_Byte.bytArrayToHex(DID);

		ContentValues initialValues = new ContentValues();

		initialValues.put("EventTime", EventTime);
		initialValues.put("UserNM", UserNM);
		initialValues.put("Event", Event);
		initialValues.put("DID", DID);
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("FID_Str", FID_Str);
		initialValues.put("LogSN", LogSN);			
		initialValues.put("NickNM", NickNM);
		initialValues.put("OTA_log", OTA_log);
		initialValues.put("Adjust_Flag", Adjust_Flag);
		initialValues.put("DB_Trigger", "I");
		
		/**Mark Otp2 of this lock **/
		ContentValues Device_value = new ContentValues();
		// Every tbDeviceList row with this DID_Str gets Otp2 "1"; if no row matches, nothing
		// changes.
		Device_value.put("Otp2","1");
		W_db.update("tbDeviceList", Device_value, "DID_Str= ?", new String[]{DID_Str});
				
		// OTA_log must not be null. The delete always targets tbLog and keys on DID_Str, whatever
		// TableNM is.
		if(!OTA_log.equals("1")){ //非OTA_log
			/** keep only the latest log of this lock in tbLog **/
			W_db.execSQL("Delete from tbLog where DID_Str='"+DID_Str+"'");
			// Non-OTA entries go to the main table only after the old rows for this lock are
			// removed.
			W_db.insertOrThrow(TableNM, null, initialValues);			
		}

		// Every entry, OTA or not, also goes to the trigger table. For example, TableNM "tbLog"
		// gives "tbLog_Trigger" here.
		String Trigger_Table_NM=TableNM+"_Trigger";
		W_db.insertOrThrow(Trigger_Table_NM, null, initialValues);

		// The per-lock table name joins TableNM and the hex DID. For example, a DID_Str of "ABCD"
		// gives "tbLog_ABCD".
		Trigger_Table_NM=TableNM+"_"+DID_Str;

		// Returns the row id from the per-lock table; the insert throws if that table does not
		// exist.
		return W_db.insertOrThrow(Trigger_Table_NM, null, initialValues);
	}
	
	// ---insert a row into the database; appendPRC_TID---
	public long appendPRC_TID(byte[] DID,byte[] SDID_TID_Key,byte[] RandomKey,byte[] TID_SN,String Admin_Client,byte[] FID,int RollingNO,String UpdateFlag,String TableNM) {		
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();		
		// DID, FID and TID_SN each get a hex twin column (DID_Str, FID_Str, SN_Str).
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String FID_Str = String_Byte.bytArrayToHex(FID);		
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);

		ContentValues initialValues = new ContentValues();
		
		initialValues.put("DID", DID);
		initialValues.put("SDID_TID_Key", SDID_TID_Key);		
		initialValues.put("RandomKey", RandomKey);
		initialValues.put("TID_SN", TID_SN);		
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("SN_Str", SN_Str);
		initialValues.put("Admin_Client", Admin_Client);
		initialValues.put("FID", FID);
		initialValues.put("FID_Str", FID_Str);		
		initialValues.put("RollingNO", RollingNO);
		initialValues.put("UpdateFlag", UpdateFlag);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; append_PowerCount--
	public long appendPowerCount(long EventTime,int CountQty,int PowerValue,int Event,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		// Plain copy of four values; the return value is the new row id.
		SQLiteDatabase W_db = helper.getWritableDatabase();	

		ContentValues initialValues = new ContentValues();
		initialValues.put("EventTime", EventTime);	
		initialValues.put("CountQty", CountQty); 
		initialValues.put("PowerValue", PowerValue);
		initialValues.put("Event", Event);
		
		// ---insert a row into the database---
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; appendDeleteList---
	public long appendDeleteList(String UserName,String DID_Str,String SN_Str,String FID_Str,String OTA_Del,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		// The identifiers arrive already as strings, so no hex conversion is needed here.
		SQLiteDatabase W_db = helper.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("UserName", UserName);
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("SN_Str", SN_Str);
		initialValues.put("FID_Str", FID_Str);
		initialValues.put("OTA_Del", OTA_Del);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; appendNewSeqNO---
	public long appendNewSeqNO(String DID_Str,int SeqNO,int RollingNO,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		// Stores a sequence and rolling number for one lock as given.
		SQLiteDatabase W_db = helper.getWritableDatabase();		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("SeqNO", SeqNO);
		initialValues.put("RollingNO", RollingNO);
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; appendModalParam---
	public long appendModalParam(String DID_Str,byte[] ParamID,String ParamName,byte[] Value,String ParamSync,String Value_Str,String TableNM) {
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// The first two and next two characters of DID_Str become CustomerID_Str and ModalID_Str.
		// For example, "A1B2C3" gives "A1" and "B2". DID_Str must have at least 4 characters or
		// substring throws StringIndexOutOfBoundsException.
		String CustomerID_Str=DID_Str.substring(0, 2);
		String ModalID_Str=DID_Str.substring(2, 4);
		String ParamID_Str=String_Byte.bytArrayToHex(ParamID);
		// A non-empty Value_Str given by the caller wins; only "" is replaced by the hex of Value,
		// and a null Value leaves it "". Value_Str itself must not be null.
		if(Value_Str.equals("") && Value!=null)
			Value_Str=String_Byte.bytArrayToHex(Value);
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("CustomerID_Str", CustomerID_Str);
		initialValues.put("ModalID_Str", ModalID_Str);
		initialValues.put("ParamID", ParamID);
		initialValues.put("ParamID_Str", ParamID_Str);
		initialValues.put("ParamName", ParamName);
		initialValues.put("Value", Value);
		initialValues.put("Value_Str", Value_Str);		
		initialValues.put("ParamSync", ParamSync);
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}	
	
	// ---insert a row into the database; appendAccessRight---
	public long appendAccessRight(String DID_Str,String FID_Str,byte[] SN_Access,int PatternNO,byte[] WeekMark,String G_D,
			byte[] MonthMark,int StartTime,int Duration,int StartDate,int EndDate,int EndTime,
			String Access_Sync,String ValidTemp,String SettingStr,byte[] TempAccessCode,String TableNM) {				
		
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();			
		// SN_Access, WeekMark and MonthMark each get a hex twin column for string matching.
		String SN_Str=String_Byte.bytArrayToHex(SN_Access);
		String Week_Str=String_Byte.bytArrayToHex(WeekMark);
		String Month_Str=String_Byte.bytArrayToHex(MonthMark);
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("FID_Str", FID_Str);		
		initialValues.put("SN_Access", SN_Access);
		initialValues.put("SN_Str", SN_Str);
		initialValues.put("PatternNO", PatternNO);
		initialValues.put("WeekMark", WeekMark);		
		initialValues.put("Week_Str", Week_Str);		
		initialValues.put("G_D", G_D);
		initialValues.put("MonthMark", MonthMark);
		initialValues.put("Month_Str", Month_Str);
		initialValues.put("StartTime", StartTime);		
		initialValues.put("Duration", Duration);
		initialValues.put("StartDate", StartDate);
		initialValues.put("EndDate", EndDate);
		initialValues.put("EndTime", EndTime);
		initialValues.put("Access_Sync", Access_Sync);
		initialValues.put("ValidTemp", ValidTemp);
		initialValues.put("SettingStr", SettingStr);
		initialValues.put("TempAccessCode", TempAccessCode);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// append___4byte_AccessRight
	public long appendAccessRight_4byte(String DID_Str,String FID_Str,byte[] SN_Access,String WeekMark,int StartTime,int EndTime,
			String Access_Sync,String ValidTemp,String SuspendFlag,String SettingStr,byte[] TempAccessCode,
			int OrderSN,String TableNM) {					
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();			
		// Here WeekMark is already a String and is stored as given; only SN_Access is converted to
		// hex.
		String SN_Str=String_Byte.bytArrayToHex(SN_Access);
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("FID_Str", FID_Str);		
		initialValues.put("SN_Access", SN_Access);
		initialValues.put("SN_Str", SN_Str);		
		initialValues.put("WeekMark", WeekMark);				
		initialValues.put("StartTime", StartTime);		
		initialValues.put("EndTime", EndTime);
		initialValues.put("Access_Sync", Access_Sync);
		initialValues.put("ValidTemp", ValidTemp);
		initialValues.put("SuspendFlag", SuspendFlag);
		initialValues.put("SettingStr", SettingStr);
		initialValues.put("TempAccessCode", TempAccessCode);		
		initialValues.put("OrderSN", OrderSN);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---insert a row into the database; append_temp_DeviceList---
	public long append_temp_DeviceList(String DID_Str,byte[] SDID_TID_Key,byte[] TID_SN,byte[] RandomKey,String TableNM) {
		ContentValues initialValues = new ContentValues();
		
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		// TID_SN gets a hex twin, TID_SN_Str, next to the blob.
		String TID_SN_Str = String_Byte.bytArrayToHex(TID_SN);
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("SDID_TID_Key", SDID_TID_Key);
		initialValues.put("TID_SN", TID_SN);
		initialValues.put("RandomKey", RandomKey);		
		initialValues.put("TID_SN_Str", TID_SN_Str);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}

	// ---insert a row into the database; append_tbWifi_Request---
	public long append_tbWifi_Request(String DID_Str,String FID_Str,int CommSEQ,String CommCode,int RollingNO,int LockSEQ,long CommTime,
									  byte[] CredentialData,String Flag,String Password,String ClientNM,byte[] AccessRight,long StartTime,long EndTime,String TableNM) {
		/** Get instance of DB**/ 		
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();		

		ContentValues initialValues = new ContentValues();

		/**Clear previous request of this lock and sequence**/
		String selectQuery ="Delete FROM tbWifi_Request where DID_Str= ? and LockSEQ= ?";
        // Removes any earlier tbWifi_Request row with the same DID_Str and LockSEQ through Infos
        // before the insert. When TableNM is tbWifi_Request, this keeps one request per lock and
        // sequence.
        Infos.singleton().W_db_Open("Delete", selectQuery, new String[]{DID_Str,Integer.toString(LockSEQ)}, MyApp.mContext, false,null, "");				
				
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("FID_Str", FID_Str);
		initialValues.put("CommSEQ", CommSEQ);
		initialValues.put("CommCode", CommCode);
		initialValues.put("RollingNO", RollingNO);
		initialValues.put("LockSEQ", LockSEQ);
		initialValues.put("CommTime", CommTime);		
		initialValues.put("CredentialData",CredentialData);
		initialValues.put("Flag", Flag);
		initialValues.put("Password", Password);
		initialValues.put("ClientNM", ClientNM);
		initialValues.put("AccessRight", AccessRight);
		initialValues.put("StartTime",StartTime);
		initialValues.put("EndTime",EndTime);

		return W_db.insertOrThrow(TableNM, null, initialValues);
	}

	// ---insert a row into the database; append_tbWifi_Response---
	public long append_tbWifi_Response(String DID_Str,String FID_Str,String LockNM,int CommSEQ,String CommCode,
			String ActionStatus,int RollingNO,int LockSEQ,long ResponseTime,byte[] ResponseData, String Flag,String TableNM) {
		/** Get instance of DB**/ 		
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// Responses are appended without clearing earlier rows, unlike requests.
		ContentValues initialValues = new ContentValues();
		initialValues.put("DID_Str", DID_Str);
		initialValues.put("FID_Str", FID_Str);		
		initialValues.put("LockNM", LockNM);
		initialValues.put("CommSEQ", CommSEQ);
		initialValues.put("CommCode", CommCode);
		initialValues.put("ActionStatus", ActionStatus);
		initialValues.put("RollingNO", RollingNO);		
		initialValues.put("LockSEQ", LockSEQ);
		initialValues.put("ResponseTime", ResponseTime);		
		initialValues.put("ResponseData", ResponseData);
		initialValues.put("Flag", Flag);
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	/** append GatewayList **/	
	public long appendGatewayList(String GatewayID,String GatewayModel,String GatewayNM,String MACID,String DID_Str,String TableNM){
		// Copies the gateway fields as given; the return value is the new row id.
		ContentValues initialValues = new ContentValues();
		
		/** Get instance of DB**/
		API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		initialValues.put("GatewayID", GatewayID);
		initialValues.put("GatewayModel", GatewayModel);
		initialValues.put("GatewayNM", GatewayNM);
		initialValues.put("MACID", MACID);
		initialValues.put("DID_Str", DID_Str);
		
		return W_db.insertOrThrow(TableNM, null, initialValues);
	}
	
	// ---deletes a particular row---
	public int delete(long rowId, SQLiteDatabase db) {
		// Deletes the "table_name" row whose _ID equals rowId and returns the number of rows
		// removed.
		return db.delete("table_name", "_ID=" + rowId, null);
	}

	// ---reads all the rows---
	public static void getAll(SQLiteDatabase db,String tableNM,String FileNM[]) {
		// FileNM names the columns to read; every row is returned because no selection, grouping
		// or order is passed.
		Cursor cursor = db.query(tableNM, FileNM, null, null, null, null,
				null);
		StringBuilder data = new StringBuilder();

		while (cursor.moveToNext()) {
			// The bound stops one before getColumnCount(), so for three requested columns only
			// columns 0 and 1 are appended per row.
			for (int i = 0; i < cursor.getColumnCount() - 1; i++) {
				data.append(cursor.getString(i));
				data.append(" , ");
			}
			data.append("\n");
		}
		cursor.close();
	}
	
	// getByte
	public static void getByte(SQLiteDatabase db,String tableNM,String FileNM[]) {
		Cursor cursor = db.query(tableNM, FileNM, null, null, null, null,
				null);
		StringBuilder data = new StringBuilder();
		while (cursor.moveToNext()) {
			// Only the first requested column is read as a blob. Appending a byte[] to a
			// StringBuilder adds the array's identity string, not its bytes.
			for (int i = 0; i < 1; i++) {
				data.append(cursor.getBlob(i));
				data.append(" , ");
			}
			data.append("\n");			
		}
		cursor.close();
	}

	/**getColumnStr: returns the value of the last column as a string and closes the cursor**/
	@SuppressLint("NewApi")
	public static String getColumnStr(Cursor cursor){
		// The cursor must already be positioned on a row, because every getType and get call reads
		// the current row.
		ContentValues data = new ContentValues();
		// The key stays "" for every column, so each column overwrites the same entry and
		// FieldData ends up with the value of the last column.
		String key = "";			
		String FieldData="";
		cursor.getColumnName(0);
		for(int i=0;i<cursor.getColumnCount();i++){
			// Cursor.getType needs API level 11, which is why NewApi lint is suppressed on this
			// method.
			switch(cursor.getType(i)){
			/* null */
			case Cursor.FIELD_TYPE_NULL: {				
				// A NULL column is turned into "" rather than null.
				data.put(key, "");
				break;
			}

			/* integer */
			case Cursor.FIELD_TYPE_INTEGER: {				
				data.put(key, cursor.getInt(i));
				break;
			}
			/* float */
			case Cursor.FIELD_TYPE_FLOAT: {				
				data.put(key, cursor.getFloat(i));
				break;
			}
			/* string */
			case Cursor.FIELD_TYPE_STRING: {				
				data.put(key, cursor.getString(i));
				break;
			}

			/* byte, HEX */
			case Cursor.FIELD_TYPE_BLOB: {
				String TempStr="";
				for (byte b : cursor.getBlob(i)){		        	 		        	 
					// Each byte becomes two lowercase hex digits. For example, 0x0A gives 0x10A,
					// whose hex "10a" loses its first character to become "0a".
					TempStr+=Integer.toHexString((b & 0xff) | 0x100).substring(1);
				}
				data.put(key,TempStr);
				break;
			}
			}
			// Read back as a String, so integer and float values come out as their text form.
			FieldData=data.getAsString(key);
		}
		// The cursor is closed here, so callers must not read from it afterwards.
		cursor.close();
		return FieldData;
	}	
}
