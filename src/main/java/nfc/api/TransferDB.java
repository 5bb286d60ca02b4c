/*
 * Maintains the app's SQLite schema and its per-lock action logs, plus text log files on external
 * storage. TransferPro migrates the schema by renaming each table to a _Temp copy, rebuilding the
 * current tables through CreateNewTable and CreateLogTable, copying rows back by matching column
 * names, then dropping the copies. Log rows sit in tbLog or, after SplitLog, in tbLog_<DID_Str>
 * tables that all share the CreateLog_sql columns; the remaining database methods wipe rows, set
 * flags or gather logs into tbLog_Trigger. The TransferLog_DB overloads append lines to per-device
 * files named from the device name and join time. The migration uses API_DBHelper's database
 * directly, other methods go through Infos.singleton().W_db_Open, and all of them share the static
 * context set by the constructor.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nfc.api.general_fun.file_stream;

/**
 * Holds no per-instance state; every method works through the static context, so any instance
 * behaves the same once one has been built.
 */
public class TransferDB{
	/**
	 * Static, so each construction replaces the context for every instance, and methods called
	 * before any construction get a null context.
	 */
	private static Context mContext;	// Global Activity context	
	/**
	 * Column list for every log table, beginning at the opening parenthesis so it is appended
	 * straight after a table name, as in "tbLog_" + id + CreateLog_sql. CreateNewTable, SplitLog
	 * and CreateLogTable all use it, so tbLog and the per-lock tables share one column order and
	 * INSERT ... SELECT copies between them match by name.
	 */
	public static String CreateLog_sql = "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
			"EventTime long , UserNM varchar(16) , Event Integer, DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer, NickNM varchar(16),  " +
			"OTA_log varchar(1), Adjust_Flag varchar(1), DB_trigger varchar(1), LastUpdateNO varchar(1));";
	
	public TransferDB(Context context){
		mContext=context;
	}
	
	/**
	 * Order matters: leftover _Temp tables are dropped first so the renames can succeed, tables
	 * are renamed before CreateNewTable so its IF NOT EXISTS statements build fresh tables with
	 * the current columns, and the renamed copies are dropped only after their rows are copied
	 * back. A table that did not exist before has its rename skipped and is simply created new.
	 */
	public void TransferPro(){		
		// Renames and log-table scans run on this handle directly, while drops and row copies go
		// through Infos.singleton().W_db_Open.
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
	    SQLiteDatabase W_db = helper.getWritableDatabase();		
		// Removes any existing _Temp tables; if one remained, the rename below to that name would
		// fail and the old table would keep its schema.
		DropNowTables("_Temp");
		AlterTable("tbParam" , W_db);
		AlterTable("tbClientList" , W_db);
		AlterTable("tbSecurity" , W_db);
		AlterTable("tbDeviceList" , W_db);
		// Alter table for Action log		
		String[] selectionArgs = {"tbLog%"};

		// Matches any name starting with tbLog, in either ASCII case, so tbLog and split tables
		// such as tbLog_0A1B are all renamed to their _Temp names.
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		Cursor table_cursor=W_db.rawQuery(selectQuery, null);		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				AlterTable(TableNM, W_db);
				table_cursor.moveToNext();
			}	
		}
		table_cursor.close();		
		
		AlterTable("tbBlackList" , W_db);			
		AlterTable("tbServerList" , W_db);		
		AlterTable("tbPRC_TID" , W_db);	
		AlterTable("tbPowerCount" , W_db);
		AlterTable("tbDeleteList" , W_db);
		AlterTable("tbModalParam" , W_db);
		AlterTable("tbAccessRight" , W_db);
		AlterTable("tbAccessRight_4byte" , W_db);
		AlterTable("tbNewSeqNO" , W_db);
		AlterTable("tbtemp_DeviceList" , W_db);
		AlterTable("tbWifi_Request" , W_db);
		AlterTable("tbWifi_Response" , W_db);
		AlterTable("tbNetCode" , W_db);
		AlterTable("tbGatewayList" , W_db);
		// Rebuild db
		CreateNewTable("");
		// CreateNewTable closes the handle it opened, so a writable handle is fetched again before
		// the log tables are rebuilt and the rows copied.
		W_db = helper.getWritableDatabase();
		CreateLogTable(W_db);
		// Insert data to new table
		InsertTable("tbParam_Temp", "tbParam" , 0);
		InsertTable("tbClientList_Temp", "tbClientList" , 0);
		InsertTable("tbSecurity_Temp", "tbSecurity" , 0);
		InsertTable("tbDeviceList_Temp", "tbDeviceList" , 0);
		// Insert log table
		String targetNM="";
		// The underscore here is a LIKE wildcard for one character, so the pattern matches names
		// that start with tbLog and end in any character followed by Temp.
		String[] temp_selectionArgs = {"tbLog%_Temp"};
		selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ temp_selectionArgs[0]+ "' and type='table' ";
		table_cursor=W_db.rawQuery(selectQuery, null);		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				// Removes the five characters of "_Temp" to name the live table, e.g.
				// tbLog_0A1B_Temp gives tbLog_0A1B, which CreateLogTable has just recreated.
				targetNM=TableNM.substring(0, TableNM.length()-5);
				InsertTable(TableNM, targetNM , 0);
				table_cursor.moveToNext();
			}				
		}
		table_cursor.close();
		
		InsertTable("tbBlackList_Temp", "tbBlackList" , 0);
		InsertTable("tbServerList_Temp", "tbServerList" , 0);
		InsertTable("tbPRC_TID_Temp", "tbPRC_TID" , 0);
		InsertTable("tbPowerCount_Temp", "tbPowerCount" , 0);
		InsertTable("tbDeleteList_Temp", "tbDeleteList" , 0);
		InsertTable("tbModalParam_Temp", "tbModalParam" , 0);
		InsertTable("tbAccessRight_Temp", "tbAccessRight" , 0);
		InsertTable("tbAccessRight_4byte_Temp", "tbAccessRight_4byte" , 0);
		InsertTable("tbNewSeqNO_Temp", "tbNewSeqNO" , 0);		
		InsertTable("tbtemp_DeviceList_Temp", "tbtemp_DeviceList" , 0);
		InsertTable("tbWifi_Request_Temp", "tbWifi_Request" , 0);
		InsertTable("tbWifi_Response_Temp", "tbWifi_Response" , 0);
		InsertTable("tbNetCode_Temp", "tbNetCode" , 0);
		InsertTable("tbGatewayList_Temp", "tbGatewayList" , 0);
		
		// Drops the renamed originals only now, after their rows have been copied across.
		DropNowTables("_Temp");
		W_db.close();				
	}

	/**
	 * Renames a table to its _Temp name. Any exception, such as for a table that does not exist,
	 * is swallowed so the migration goes on with the remaining tables.
	 */
	private  void AlterTable(String TableNM, SQLiteDatabase W_db){
		try{
			W_db.execSQL("ALTER TABLE " + TableNM + " RENAME TO " + TableNM +"_Temp;");
		}
		catch(Exception e){			
		}
	}
	
	/**
	 * Copies every row from one table to another inside the database with a single INSERT ...
	 * SELECT. The cursor is read only for its column names, listed from startColumn on; for
	 * columns SN, EventTime, UserNM, startColumn 1 gives "EventTime, UserNM", so SN is left for
	 * the target to assign. The target must contain each listed column.
	 */
	public void InsertTable(String fromTableNM, String toTableNM , int startColumn){	
		Cursor cursor= Infos.singleton().W_db_Open("Run", "SELECT  * FROM " + fromTableNM, null, mContext, true, null , "");
		int col_qty=cursor.getColumnCount();
		String columnNM="";
		for (int i=startColumn; i<col_qty; i++){
			// The last column gets no trailing comma, keeping the list valid SQL.
			if (i==col_qty-1){
				columnNM+=cursor.getColumnName(i);
			}
			else{
				columnNM+=cursor.getColumnName(i)+", ";
			}
								
		}
			
		String SQL_Str = "INSERT INTO "+ toTableNM + "(" + columnNM +  ")  SELECT " + columnNM + " from " + fromTableNM + ";";
		cursor.close();
		Infos.singleton().W_db_Open("Create", SQL_Str, null, mContext, false, null, "");
	
	}
	
		
	/**
	 * Creates every application table with AddTemp appended to its name: "" gives tbParam, "_Temp"
	 * gives tbParam_Temp. Each statement uses IF NOT EXISTS, so a table already present keeps its
	 * old columns and rows; the current columns take effect only after TransferPro has renamed the
	 * old table away.
	 */
	public void  CreateNewTable(String AddTemp){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
	    SQLiteDatabase W_db = helper.getWritableDatabase();		
	    StringBuilder sql = new StringBuilder();
		// Create database		
		String paramSql = 
				"Create table IF not EXISTS tbParam" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"UseNM varchar(16) , UserPhone varchar(15) , Email varchar(50), EnableUAP varchar(1) , UAP varchar(16) , " +
				"AskUAPTime varchar(3) , EnableAutoHide varchar(1) , AutoHideTime varchar(3) , WarnBar varchar(1) , " +
				"EnableBeep varchar(1) , EnableLED varchar(1) , EnableVibrate varchar(1) , CheckVersion varchar(1), " +
				"MaxLogQty Integer, AutoCount varchar(1), CountQty Integer, UpdateDB varchar(1),  " +	
				"PubKey BLOB, PubKey_Str varhcar(32), PriKey BLOB, PriKey_Str varchar(32), EnSessionKey varchar(32) , " +
				"BackupNO Integer, XmlVersion Integer, IsPassword varchar(1), IsBackup vachar(1), " +
				"IsLogin varchar(1), BackupTime Integer, DB_Trigger varchar(1), LoginPass varchar(20), LastUpdateNO Integer, " +
				"UploadNO Integer, JPUSH varchar(1), gcmID varchar(20), LoginSimpleHash varchar(32), LoginTime Integer, "+ 
				" LoginNO Integer); ";		
		W_db.execSQL(paramSql);
		sql.append(
				"Create table IF not EXISTS tbClientList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID BLOB , DN varchar(16) , UserID BLOB , UserName varchar(16) , Administrator varchar(1) , " +
				"PIN varchar(16), JoinTime Integer, NickNM varchar(16), PhoneNM varchar(15), " +
				"ForceEnablePIN varchar(1),  DeleteCheck varchar(1), DID_Str varchar(32), SN_Str varchar(8), " +
				"FPIN_Sync varchar(1),  FID BLOB, FID_Str varchar(16), IsCard varchar(1), PatternNO BLOB, " +
				"WeekMark BLOB, MonthMark BLOB, StartTime Integer, EndTime Integer, AccessSync varchar(1), " +
				"DeleteNow varchar(1), Email varchar(50), ClientStatus varchar(1), " +
				"CommSeq_SN Integer, NotifyFlag varchar(1), UnRead varchar(1), DuplicateNM varchar(1), " +
				"SetEvent varchar(1), Nick_UserNM varchar(16), temp_Credential BLOB, DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1), SuspendFlag varchar(1), SuspendSync varchar(1), AR_Type varchar(1), SuspendCredential BLOB);");		
		W_db.execSQL(sql.toString());	
		
	    W_db.execSQL(sql.toString());
		
		String securitySql = 
				"Create table IF not EXISTS tbSecurity" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"FID BLOB , AID BLOB , UserName varchar(16) , SID BLOB , SFID BLOB , SAID BLOB , SSID BLOB , " +
				"DIN varchar(16) , GIN varchar(16), SIMID varchar(20), DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1));";		
		W_db.execSQL(securitySql);
		
		sql = new StringBuilder();
		sql.append(
				"Create table IF not EXISTS tbDeviceList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DeviceNM varchar(16) , DeviceNO varchar(16) , Administrator varchar(16) , " +
				"SIMNO varchar(20) , DID BLOB , DID_FID_SN BLOB , DID_Key_RandomSimNO BLOB , " +
				"SDID_FID_Key BLOB , Notes varchar(16), EnablePIN varchar(1), EnableGIN varchar(1), " +
				"NeedDel_Sync varchar(1), NeedPIN_Sync varchar(1), NeedGIN_Sync varchar(1) , " +
				"HideLock varchar(1), EnableBLT varchar(1), " +
				"NeedBLT_Sync varchar(1), GIN varchar(16), FPIN varchar(1), " +
				"LowBattery varchar(1), UR_NM_Sync varchar(1), NeedFPIN_Sync varchar(1), " +
				"DID_Str varchar(32), SN_Str varchar(8),  " +
				"OriginalPIN varchar(1), OriginalGIN varchar(1), FW_Ver varchar(16), LogSN Integer, " +
				"FID_Str varchar(32),  " +
				"LockNM_Sync varchar(1), Lock_NickNM varchar(16),  " +
				"Otp1 varchar(1), Otp2 varchar(1), Otp3 varchar(1), Otp4 varchar(1), Otp5 varchar(1),  " +
				"RollingNO Integer, MimeType varchar(32), SimKeyFlag varchar(1), CommSeq_SN Integer, Admin_FID_Str varchar(32), " +
				"SeqHashKey Blob, PhoneClient varchar(1), OTA_Lock varchar(1), UnRead varchar(1), DuplicateNM varchar(1), SetEvent varchar(1), " +
				"NewClientEvent varchar(1), Lock_TwoNM varchar(16), MACID varchar(17), OriginalMACID varchar(17), " +
				" AutoUnlock varchar(1), WifiEnable varchar(1), Wifi_Time Integer, DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1),  NetCodeMode varchar(1), IsPairing Integer, SuspendSync varchar(1), DID_LoginHash varchar(32), DST_Enable varchar(1));");
		W_db.execSQL(sql.toString());
		sql.append("CREATE UNIQUE INDEX IndexKey ON tbDeviceList" + AddTemp + "(DID_Str, FID_Str, SN_Str, DeviceNM, LogSN)");
		W_db.execSQL(sql.toString());
	
		sql = new StringBuilder();
		// The log table takes its columns from CreateLog_sql, the same list the per-lock log
		// tables use.
		sql.append(
				"Create table IF not EXISTS tbLog"+AddTemp+CreateLog_sql);
		W_db.execSQL(sql.toString());
		sql.append("CREATE UNIQUE INDEX IndexKey ON tbLog" + AddTemp + "(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");
		W_db.execSQL(sql.toString());
		
		sql = new StringBuilder();
		sql.append(
				"Create table IF not EXISTS tbNewSeqNO" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(32) ,  SeqNO Integer, RollingNO Integer, DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1));");
		W_db.execSQL(sql.toString());
		sql.append("CREATE UNIQUE INDEX IndexKey ON tbLog"+AddTemp+ "(DID_Str, SeqNO)");
		W_db.execSQL(sql.toString());        
		
		String blackSql = 
				"Create table IF not EXISTS tbBlackList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"EventTime long , DID BLOB , DID_Str varchar(32), FID BLOB, FID_Str varchar(32), " +
				"DB_Trigger varchar(1), LastUpdateNO varchar(1) );";			
		W_db.execSQL(blackSql);
		
		String serverSql = 
				"Create table IF not EXISTS tbServerList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(32), SN_Str varchar(8), Flag varchar(1), " +
				"DB_Trigger varchar(1), LastUpdateNO varchar(1) );";			
		W_db.execSQL(serverSql);
		
		String prcSql = 
				"Create table IF not EXISTS tbPRC_TID" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID BLOB, SDID_TID_Key BLOB, RandomKey BLOB, TID_SN BLOB, DID_Str varchar(32), " +
				"SN_Str varchar(8), Admin_Client varchar(1), FID BLOB, FID_Str varchar(32), " +
				" RollingNO Integer, UpdateFlag varchar(1), Credential BLOB, DB_Trigger varchar(1), LastUpdateNO varchar(1));";			
		W_db.execSQL(prcSql);
		
		String powerSql = 
				"Create table IF not EXISTS tbPowerCount" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"EventTime long, CountQty integer, PowerValue integer, Event integer, " +
				"DB_Trigger varchar(1), LastUpdateNO varchar(1) );";			
		W_db.execSQL(powerSql);
		
		
		String deleteSql = 
				"Create table IF not EXISTS tbDeleteList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"UserName varchar(16), DID_Str varchar(16), SN_Str varchar(8), FID_Str varchar(32), " +
				"OTA_Del varchar(1), DB_Trigger varchar(1), LastUpdateNO varchar(1), TID_Key varchar(32));";			
		W_db.execSQL(deleteSql);
					
		String modalSql = 
				"Create table IF not EXISTS tbModalParam" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"DID_Str varchar(32), CustomerID_Str varchar(4),  ModalID_Str varchar(4), ParamID BLOB, " +
				"ParamID_Str varchar(2), ParamName varchar(10), Value BLOB, Value_Str varchar(10), ParamSync varchar(1), " +
				"DB_Trigger varchar(1), LastUpdateNO varchar(1), ParamStampTime Integer);";	  
		W_db.execSQL(modalSql);
		
		String accessSql = 
				"Create table IF not EXISTS tbAccessRight" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"DID_Str varchar(32), FID_Str varchar(32),  SN_Access BLOB, SN_Str varchar(2), PatternNO Integer, " +
				"WeekMark BLOB, Week_Str varchar(16), G_D varchar(1), MonthMark BLOB, Month_Str varchar(32), " +
				"StartTime Integer, Duration Integer, StartDate Integer, EndDate Integer, EndTime Integer, " +
				"Access_Sync varchar(1), ValidTemp varchar(1),  SettingStr varchar(100), " +
				"TempAccessCode BLOB, AccessStatus varchar(1), DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1));";	
		W_db.execSQL(accessSql);		
		
		String tempDeviceSql = 
				"Create table IF not EXISTS tbtemp_DeviceList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(32), SDID_TID_Key BLOB ,  TID_SN BLOB, RandomKey BLOB, " +
				"TID_SN_Str varchar(3), DB_Trigger varchar(1), LastUpdateNO varchar(1));";			
		W_db.execSQL(tempDeviceSql);
		
		String wifiRequestSql = 
				"Create table IF not EXISTS tbWifi_Request" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(32), FID_Str varchar(32), CommSEQ integer, CommCode varchar(2), " +
				" RollingNO integer, LockSEQ integer, CommTime time, " +
				" CredentialData blob, Flag varchar(1), Password varchar(16), ClientNM varchar(16), " +
				"AccessRight blob, StartTime time, EndTime time, " + 
				"DB_Trigger varchar(1), LastUpdateNO varchar(1), AR_Type varchar(1), AssignDID varchar(1));";
		W_db.execSQL(wifiRequestSql);
		
		String wifiResponseSql = 
				"Create table IF not EXISTS tbWifi_Response" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(132), FID_Str varchar(32), LockNM varchar(16), CommSEQ integer, CommCode varchar(2), " +
                "ActionStatus varchar(2), RollingNO integer, LockSEQ integer, " +
                "ResponseTime time, ResponseData blob, Flag varchar(1), " +
                "DB_Trigger varchar(1), LastUpdateNO varchar(1));";				

		W_db.execSQL(wifiResponseSql);
		
		String netCodeSql = 
				"Create table IF not EXISTS tbNetCode" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT , " +
				"DID_Str varchar(32), FID_Str varchar(32), Mode varchar(1), TimeZone varchar(2), " +
				"StartDate Integer, DurationDay varchar(2), DurationHour varchar(2), " +
				"StartHour varchar(2), DB_Trigger varchar(1), LastUpdateNO varchar(1));";	  
		W_db.execSQL(netCodeSql);		
		
		String access4Sql = 
				"Create table IF not EXISTS tbAccessRight_4byte" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"DID_Str varchar(32), FID_Str varchar(32),  SN_Access BLOB, SN_Str varchar(2), WeekMark varchar(7), " +
				"StartTime Integer, EndTime Integer,  Access_Sync varchar(1), " +
				"ValidTemp varchar(1), SuspendFlag varchar(1),  SettingStr varchar(100), " +
				"TempAccessCode BLOB, AccessStatus varchar(1), DB_Trigger varchar(1), " +
				"LastUpdateNO varchar(1), OrderSN Integer, AR_Type varchar(1));";
		W_db.execSQL(access4Sql);	
		
		
		// Unlike the other tables, this one has no DB_Trigger or LastUpdateNO column.
		String gatewaySql=
				"Create table IF not EXISTS tbGatewayList" + AddTemp + "(SN INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"GatewayID varchar(16), GatewayModel varchar(16),  GatewayNM varchar(16), " +
				"MACID varchar(16), DID_Str varchar(32));";
		W_db.execSQL(gatewaySql);
		
		// Closes the shared handle; TransferPro fetches a new one right after calling this method.
		W_db.close();
	}
	
	/**
	 * Drops each named table carrying the AddTemp suffix, then every other table whose name ends
	 * with it. The suffix goes into a LIKE pattern, so an underscore in it matches any one
	 * character and an empty suffix gives "%", which matches every table. IF EXISTS makes a
	 * missing table no error in SQL.
	 */
	public void DropNowTables(String AddTemp){

		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbParam" + AddTemp, null, mContext, false, null, "");			
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbClientList" + AddTemp, null, mContext, false, null, "");		
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbSecurity" + AddTemp, null, mContext, false, null, "");		
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbDeviceList" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbLog" + AddTemp, null, mContext, false, null, "");		
		// Drop every table whose name ends with the suffix
		String[] selectionArgs = {"%"+AddTemp};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		// The cursor is read through to the end before being closed, with one drop issued per
		// matching name.
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + TableNM, null, mContext, false, null, "");
				table_cursor.moveToNext();
			}	
		}
		table_cursor.close();		
		
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbBlackList" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbServerList" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbPRC_TID" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbPowerCount" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbDeleteList" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbModalParam" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbAccessRight" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbAccessRight_4byte" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbNewSeqNO" + AddTemp, null, mContext, false, null, "");		
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbtemp_DeviceList" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbWifi_Reuest" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbWifi_Response" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbNetCode" + AddTemp, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + "tbGatewayList" + AddTemp, null, mContext, false, null, "");
	}
	
	
	public void  TransferLog_DB(Cursor Log_cursor, String DeviceNM, String JoinTime, String formalNM, String NickNM) throws IOException{
		// LogData formats only the first row and closes the cursor itself.
		String data=LogData(Log_cursor);		
		String line=formalNM + ", " + NickNM + ", " +data;				
		
		// The file name is the device name with spaces removed, then the join time with spaces and
		// colons turned into underscores: "A B" and "x y:z" give AB_x_y_z.txt.
		String File_Str=DeviceNM.replace(" ", "")+"_"+JoinTime.replace(" ", "_")+".txt";
		File_Str=File_Str.replace(":", "_");		
		Log_cursor.close();
	}
	
	/**
	 * Appends data, formal name and nickname as one line to the device's log file and returns
	 * false. With Log_Value true it first compares DateValue, in epoch milliseconds, with the
	 * stamp that starts the file's last line and returns true without writing when DateValue is
	 * earlier. A missing or empty file, or a last line that does not parse, leaves dateObj null,
	 * so the line is written.
	 */
	public boolean  TransferLog_DB(String data, String DeviceNM, String JoinTime, String formalNM, String NickNM, long DateValue, boolean Log_Value) throws IOException{
		String line=data + ", " + formalNM + ", " + NickNM + 	"\n";			
		
		// Same naming as the other overloads, so they all address the same per-device file.
		String File_Str=DeviceNM.replace(" ", "")+"_"+JoinTime.replace(" ", "_")+".txt";
		File_Str=File_Str.replace(":", "_");		
		if (Log_Value==true){
			// This pattern must fit the first 19 characters that GetLastLine returns; parsing uses
			// the default time zone.
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date dateObj = null;
			// Get last line of the log file on sdcard
			File sdCard = Environment.getExternalStorageDirectory();
			try {
				dateObj = curFormater.parse(GetLastLine(sdCard.getAbsolutePath() +"/" + GlobalVar.imagePhth
						+ "Logs/" +File_Str, "")); // Not get LogSN   
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (dateObj != null){
				long  LastDate = dateObj.getTime();
				// If the last stamp parses to T, a DateValue of T minus one millisecond is
				// rejected while T itself is written, so an event older than the file's last entry
				// is not appended after it.
				if (DateValue < LastDate){
					return true;
				}
			}
		}
		
		file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", File_Str, line, true);
		return false;
	}
	
	// Write a nickname change to the lock's log file, or to all log files
	public void  TransferLog_DB(String DeviceNM, String JoinTime, String fromNM, String toNM) throws IOException{
		String data="";
		// "All_Locks" is a sentinel name: the text goes to the whole Logs folder through
		// handle_all_file instead of to one device file.
		if (!DeviceNM.equals("All_Locks")){	
			// An empty toNM records a nickname removal instead of a new name.
			if (!toNM.equals("")){
				data= MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", Set nickname " + toNM + "\n";
			}
			else{
				data= MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", Remove nickname "  + "\n";
			}
			// Built exactly as in the other overloads, so the entry lands in the same file as that
			// device's log lines.
			String File_Str=DeviceNM.replace(" ", "")+"_"+JoinTime.replace(" ", "_")+".txt";			
			File_Str=File_Str.replace(":", "_");
			file_stream.writeText_log(GlobalVar.imagePhth + "Logs/", File_Str, data, true);
		}
		else{
			data= MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", Set name " + toNM + "\n";
			file_stream.handle_all_file(GlobalVar.imagePhth + "Logs/", data);
		}		
	}
	
	public void  TransferLog_LockNM(String DeviceNM, String JoinTime, String LockNM) throws IOException{
		String data="";
		String File_Str=DeviceNM.replace(" ", "")+"_"+JoinTime.replace(" ", "_")+".txt";
		data= MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", Set Lock name " + LockNM + "\n";
	}
	
	
	
	
	/**
	 * Counts lines by reading the file to its end. Any IOException, including a missing file, is
	 * caught and gives 0, the same result as an empty file.
	 */
	public int GetLineQty(String FileNM) throws IOException{
		int Qty=0;
		try{			
			BufferedReader br = new BufferedReader(new FileReader(FileNM));
			String sCurrentLine;			
			while ((sCurrentLine = br.readLine()) != null) {		
				Qty=Qty+1;
			}
			br.close();
		}
		catch(IOException e){
			e.printStackTrace();
			Qty=0;
		}		
		return Qty;
	}
	
	/**
	 * Returns part of the file's last line. With "LogSN" it is the text after the last comma.
	 * Otherwise it is the first 19 characters, the length of a "yyyy-MM-dd HH:mm:ss" stamp. An
	 * empty or unreadable file gives "", and so does a last line shorter than 19 characters.
	 */
	public String GetLastLine(String FileNM, String GetLogSN) throws IOException{
		String line="";
		String sCurrentLine; 
		try{		
			BufferedReader br = new BufferedReader(new FileReader(FileNM));			
			String lastLine = "";
			// The cut is applied to every line in this branch, so only the last line's value
			// remains; a line with no comma gives the whole line, since lastIndexOf returns -1.
			if (GetLogSN.equals("LogSN")){				
				while ((sCurrentLine = br.readLine()) != null) {
					lastLine = sCurrentLine;									
					int StartNO = lastLine.lastIndexOf(",");
					line = lastLine.substring(StartNO+1, lastLine.length());
				}
			}
			else{
				while ((sCurrentLine = br.readLine()) != null) {
					lastLine = sCurrentLine;		
				}
				// Only the last line is cut to its timestamp.
				if (lastLine.length() >= 19){
					line = lastLine.substring(0,19);
				}
			}					
			br.close();
		}
		catch(IOException e){
			e.printStackTrace();			
			line="";
		}
		return line;
	}
		
	/**
	 * Formats only the first row: column 1 as a time through MyApp.mSDF and column 3 as event text
	 * through NewShowUI.PrintEvent, each followed by a comma, then a newline. In the CreateLog_sql
	 * layout these are EventTime and Event; every other column is ignored, and so are these two
	 * when they hold null or a blob. The cursor is closed here, so callers must not use it
	 * afterwards.
	 */
	public String LogData(Cursor Log_cursor) throws IOException{
		String line=""; 
		int col_qty=Log_cursor.getColumnCount();
		StringBuilder dataCode=new StringBuilder();	
		Log_cursor.moveToFirst();
		for(int i=0; i<col_qty; i++){
			switch(Log_cursor.getType(i)){
				case Cursor.FIELD_TYPE_INTEGER:
				case Cursor.FIELD_TYPE_STRING:				
					if (i==1){
						dataCode.append(MyApp.mSDF.format(new Date(Log_cursor.getLong(1))) + ",");
					}
					else if (i==3){
						dataCode.append(NewShowUI.PrintEvent(Log_cursor.getInt(i), mContext)+ ",");
					}
					break;
			}
		}
		dataCode.append("\n");
		Log_cursor.close();
		line=dataCode.toString();
		return line;
	}
	
	
	
	/**
	 * Function of Split table for Action log
	 */
	public void SplitLog(){		
		String[] selectionArgs = new String[1];
		selectionArgs[0] = "tbLog";
		Cursor table_cursor=Infos.singleton().W_db_Open(
				"Run","SELECT name FROM sqlite_master WHERE name = '"+ selectionArgs[0]+ "' and type='table' ", null, mContext, true, null ,"");
		// Runs only when a table named exactly tbLog exists; tbLog itself stays in place after its
		// rows are copied out.
		if (table_cursor.getCount()==1){			
			String SQL_Str = "SELECT distinct DID_Str FROM tbLog";
			Cursor log_cursor=Infos.singleton().W_db_Open("Run", SQL_Str, null, mContext, true, null , "");
			int getCount = log_cursor.getCount();
			String[] Logtable=new String[getCount];
			if (Logtable!=null){
				StringBuilder sql = new StringBuilder();	
				log_cursor.moveToFirst();
				// Create each log table
				for(int i=0; i<Logtable.length; i++){
					sql = new StringBuilder();	
					// One table per distinct lock id, e.g. DID_Str 0A1B gives tbLog_0A1B, created
					// with the shared log columns.
					Logtable[i]="tbLog_"+ log_cursor.getString(0);					
					sql.append("Create table IF not EXISTS " + Logtable[i]+CreateLog_sql);
					Infos.singleton().W_db_Open("Create", sql.toString(), null, mContext, false, null , "");
					log_cursor.moveToNext();	
				}	
			}
			log_cursor.close();
			
			// Insert data to each log table
			for(int k=0; k<Logtable.length; k++){
				// This cursor supplies only column names; the rows themselves are copied by the
				// INSERT below.
				Cursor cursor= Infos.singleton().W_db_Open("Run", "SELECT  * FROM tbLog" + " where DID_Str= ?", new String[]{Logtable[k]}, mContext, true, null, "");
				int col_qty=cursor.getColumnCount();
				String columnNM="";
				// Starting at column 1 leaves out SN, so each new table numbers its rows afresh.
				for (int i=1; i<col_qty; i++){
					if (i==col_qty-1){
						columnNM+=cursor.getColumnName(i);
					}
					else{
						columnNM+=cursor.getColumnName(i)+", ";
					}										
				}
							
				// Cuts off the six characters of "tbLog_" to recover the id, e.g. tbLog_0A1B gives
				// 0A1B, which selects that lock's rows from tbLog.
				String DID_Str=(String) Logtable[k].subSequence(6, Logtable[k].length());				
				String SQL_insert = "INSERT INTO "+ Logtable[k] + "(" + columnNM +  ")  SELECT " + columnNM + " from " + "tbLog" +
						" where DID_Str='" +DID_Str+ "';";			
				Infos.singleton().W_db_Open("Create", SQL_insert, null, mContext, false, null , "");
				cursor.close();
			}			
		}
		table_cursor.close();
	}
	
	/**
	 * The pattern needs at least one character after tbLog, so the table tbLog itself is never
	 * matched, while tbLog_Trigger is kept by the check below.
	 */
	public void DropLogTables(){		
		// Drop the per-lock log tables
		String[] selectionArgs = {"tbLog_%"};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				if (!TableNM.equals("tbLog_Trigger")){	// Not delete tbLog_Trigger
					Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS " + TableNM, null, mContext, false, null, "");
				}				
				table_cursor.moveToNext();
			}	
		}
		table_cursor.close();			
	}
	
	/**
	 * @param withCondition If true : Delete database with condition "LastUpdateNO='1'", else delete all database
	 */
	public void DeleteTriggerTables(boolean withCondition){
		// The underscore is a LIKE wildcard, so this matches any name ending in Trigger with at
		// least one character before it. Only rows are deleted; the tables remain.
		String[] selectionArgs = {"%_Trigger"};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				// An exception from one table is swallowed, so the remaining tables are still
				// cleared.
				try{
					if (withCondition){
						Infos.singleton().W_db_Open("Delete", "Delete from " + TableNM +" where LastUpdateNO='1'", null , mContext, false, null, "");
					}
					else{
						Infos.singleton().W_db_Open("Delete", "Delete from " + TableNM, null , mContext, false, null, "");
					}					
				}
				catch(Exception e){			  	
				}
				table_cursor.moveToNext();
			}	
		}		
	}	
	
	/**
	 * Recreates a live log table for each renamed one by cutting five characters from every
	 * matching name: tbLog_0A1B_Temp gives tbLog_0A1B and tbLog_Temp gives tbLog. %tbLog%
	 * guarantees at least five characters, so the cut cannot go negative. Names left shorter than
	 * five, such as tbLog itself, are skipped, and IF NOT EXISTS leaves tables that CreateNewTable
	 * already built untouched.
	 */
	private void CreateLogTable(SQLiteDatabase W_db){
		String[] selectionArgs = {"%tbLog%"};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		StringBuilder sql = new StringBuilder();	
				
		Cursor table_cursor=W_db.rawQuery(selectQuery, null);		
		if(table_cursor.moveToFirst()){
			sql = new StringBuilder();	
			while(!table_cursor.isAfterLast()) {	
				sql = new StringBuilder();	
				TableNM=table_cursor.getString(0);
				// Strips the length of "_Temp" from the end of the name.
				TableNM=TableNM.substring(0, TableNM.length()-5);
				if (TableNM.length()>=5){ // Skip names too short once the suffix is cut
					sql.append("Create table IF not EXISTS " + TableNM+CreateLog_sql);
					W_db.execSQL(sql.toString());
					sql.append("CREATE UNIQUE INDEX IndexKey ON " + TableNM + "(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");
					W_db.execSQL(sql.toString());
				}					
				table_cursor.moveToNext();
			}	
		}
		table_cursor.close();			
	}
	
	/**
	 * Delete all database tables except Param and Security
	 */
	public void DeleteAllTables(){
		// Matches every table whose name contains tb, in either ASCII case. Rows are deleted but
		// the tables and their columns stay, and an exception on one table is swallowed so the
		// loop continues.
		String[] selectionArgs = {"%tb%"};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {
				TableNM=table_cursor.getString(0);
				if (!TableNM.equals("tbParam") && !TableNM.equals("tbSecurity")){ //Not delete tbParam and tbSecurtiy
					try{
						Infos.singleton().W_db_Open("Delete", "Delete from " + TableNM, null , mContext, false, null, "");
					}
					catch(Exception e){			  	
					}
				}				
				table_cursor.moveToNext();
			}	
		}		
	}
	
	// Set DB_Trigger to the given flag in all tables except tbParam and tbSecurity
	public void UpdateTables_withFlag(String Flag){
		// Uses the same tb pattern and the same two exclusions as DeleteAllTables, so both methods
		// act on the same tables.
		String[] selectionArgs = {"%tb%"};
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";
		String TableNM="";
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {				
				ContentValues data_db = new ContentValues();
				TableNM=table_cursor.getString(0);
				data_db.put("DB_Trigger", Flag);
				if (!TableNM.equals("tbParam") && !TableNM.equals("tbSecurity")){ // not update param and security table
					try{
						// The table name is passed as the last argument with an empty SQL string;
						// an exception from one table is swallowed so the other tables are still
						// updated.
						Infos.singleton().W_db_Open("Update", "", null , mContext, false, data_db, TableNM);
					}
					catch(Exception e){			  	
					}
				}				
				table_cursor.moveToNext();
			}	
		}
	}
	
	
	// Copy all per-lock log tables into tbLog_Trigger
	public void  CopyLogTo_TriggerLog(){
		String[] selectionArgs = new String[1];
		selectionArgs[0] = "tbLog_%";
		String selectQuery="SELECT name FROM sqlite_master WHERE name like '"+ selectionArgs[0]+ "' and type='table' ";		
		Cursor table_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");		
		if(table_cursor.moveToFirst()){
			while(!table_cursor.isAfterLast()) {				
				String TableNM=table_cursor.getString(0);
				if (!TableNM.equals("tbLog_Trigger")){ // Not to copy log to tbLog_Trigger
					// This cursor is read only for its column names; the copy is done by the
					// INSERT below.
					Cursor cursor= Infos.singleton().W_db_Open("Run", "SELECT * FROM "+TableNM, null, mContext, true, null, "");
					int col_qty=cursor.getColumnCount();
					String columnNM="";
					// Starting at column 1 leaves out the first column, SN in the CreateLog_sql
					// layout, so the source keys are not copied.
					for (int i=1; i<col_qty; i++){
						if (i==col_qty-1){
							columnNM+=cursor.getColumnName(i);
						}
						else{
							columnNM+=cursor.getColumnName(i)+", ";
						}										
					}
					// Appends to whatever rows tbLog_Trigger already holds.
					String SQL_insert = "INSERT INTO tbLog_Trigger (" + columnNM +  ")  SELECT " + columnNM + " from " + TableNM + ";";			
					Infos.singleton().W_db_Open("Create", SQL_insert, null, mContext, false, null , "");
				}				
				table_cursor.moveToNext();
			}	
		}
		// Mark all rows of tbLog_Trigger with DB_Trigger I
		ContentValues data_client = new ContentValues();
		data_client.put("DB_Trigger", "I");
		// Runs after the loop, so the rows copied in just now are flagged as well.
		Infos.singleton().W_db_Open("Update", "", null , mContext, false, data_client, "tbLog_Trigger");
	}
}
