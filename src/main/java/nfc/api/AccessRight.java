/*
 * Converts access-right schedules between three forms: a 16-byte record, the AccessData model, and
 * rows of the tbAccessRight table. It also wraps the 16 bytes into a timestamped frame, with or
 * without mask bytes. The record holds a pattern byte, a week byte and four month bytes, then five
 * two-byte fields: start time, duration, start date, end date and end time. Table writes go
 * through Infos.singleton(), which deletes the old row for a DID/FID pair and appends the new one.
 * SaveAccessRight with an empty DID parks a row under DID_Str '' that InsertAccessDB later re-keys
 * to a device, and AccessRightInfo reads UI_context, so the constructor must have run first.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.NDK_AR_Data;
import com.melrato.keybutler.accessright.NDK_Convert16;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.String_Byte;

public class AccessRight{	
	/**
	 * Set only by the constructor and shared by all instances; AccessRightInfo reads it for its
	 * fallback text, so it is null until some AccessRight has been built.
	 */
	private static Context UI_context = null;
	private static SQLiteDatabase W_db;
	private static API_DBHelper helper; 

	//中控AccessRight Data
	public static byte[] temp_AccessData = {(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00};
	//中控AccessRight Data, 一次性
	public static byte[] once_access = {(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x90,(byte)0x19,(byte)0x00,(byte)0x00};
	
	/**
	 * Read by AR_Portion_mask: "1" sets bit 0x02 in the first mask and entry-control bytes, "2"
	 * sets 0x04 in the second pair, and any other value leaves the defaults.
	 */
	public static String AR_Type = "0";

	/**
	 * Default record: TransferDB_Access returns this very array, not a copy, when a row has no
	 * week data, and ToAccessData tags an exact match as ALL_TIME, so writing into the returned
	 * array changes both.
	 */
	public static byte[] Std_AccessData = {(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00};
	/**
	 * Formats in the device's default time zone.
	 */
	private static SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	
	public AccessRight(Context context){
		UI_context = context;	
	}
	
	/**
	 * Plain holder for the fields that GetNowAccess packs.
	 */
	public static class PassAccessData{
		int PatternNO;
		byte WeekMark;
		byte[] MonthMark;
		int StartTime;
		int Duration;
		int StartDate;
		int EndDate;	
		int EndTime;
	}
	
	/**
	 * Packs GetData into 16 bytes and returns them whatever happens in the table. With an empty
	 * DID it replaces every DID_Str '' row with one new row carrying an empty SN. Otherwise it
	 * rewrites the row for DID/FID only if one exists, keeping its SN blob from column 3, and
	 * writes nothing when none is found. GetData.PrimitiveData is what gets stored as the access
	 * text.
	 */
	public static byte[] SaveAccessRight(AccessData GetData, String DID_Str, String FID_Str, String Access_Str, SQLiteDatabase W_db) throws Exception{
		byte[] CombineValue = new NDK_Convert2AccessData().AccessData2Byte(GetData);
		if(DID_Str.equals("")){
			String delete_Str = " delete from tbAccessRight where DID_Str = ''";
			Infos.singleton(). W_db_Open("Delete", delete_Str, null, MyApp.mContext, false, null, "");
			ByteToDBAccess(CombineValue, null, "", "", new byte[] {}, GetData.PrimitiveData);
		}
		else{
			// The SN must be read from this row before the delete below removes it.
			Cursor cursor = Infos.singleton(). W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str= ? and FID_Str= ?", 
					new String[] {DID_Str,FID_Str},MyApp.mContext, true, null, "");
			cursor.moveToFirst();
			
			if(cursor.getCount()>0){
				byte[] SN_byte = cursor.getBlob(3);
				String delete_Str = " delete from tbAccessRight where DID_Str = ? and FID_Str= ?";
				Infos.singleton(). W_db_Open("Delete", delete_Str, new String[] {DID_Str,FID_Str}, MyApp.mContext, false, null, "");
				ByteToDBAccess(CombineValue, null, DID_Str, FID_Str, SN_byte, GetData.PrimitiveData);
			}
			cursor.close();
		}
		return CombineValue;
	}
	
	/**
	 * Describes the last row stored for DID/FID. With no row it returns the localized all-time
	 * summary. With a row the text comes from the NDK description of the rebuilt 16-byte record,
	 * falling back to the all-time summary if that conversion throws.
	 */
	public static String AccessRightInfo(String DID_Str, String FID_Str){
		Cursor cursor = Infos.singleton(). W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
				new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
		cursor.moveToLast();
		String ReturnStr = "";
		if(cursor.getCount()>0){
			// Columns 11 and 12 are minutes and columns 13 and 14 are days since the epoch. For
			// example, StartDate 20000 and StartTime 480 give 20000*86400000 + 28800000 ms, which
			// is 08:00 on that day.
			long StartTime = cursor.getInt(11)*1000*60;//1970起始的ms
			long Duration = cursor.getInt(12)*1000*60;
			long StartDate = cursor.getInt(13)*1000L*3600L*24L;//1970起始的ms
			long EndDate = cursor.getInt(14)*1000L*3600L*24L;
			long Start_Time = StartDate+StartTime;
			long End_Time = Start_Time+Duration;
			
			// Caps the end at the midnight after EndDate. StartTime 1380 (23:00) with Duration 180
			// would end at 02:00 the next day, but if EndDate is the start day the end is cut to
			// that midnight.
			long End_2 = EndDate + (3600*24) * 1000;
			if(End_Time > End_2)
				End_Time = End_2;
			String start_str = mDate.format(new java.util.Date(Start_Time));
			String end_str = mDate.format(new java.util.Date(End_Time));
			ReturnStr = "Access right: " + start_str + " to " + end_str;
		}
		else{
			ReturnStr = UI_context.getResources().getString(R.string.summary_all_time);
		}
		
		AccessData GetData = new AccessData();
		if(cursor.getCount()>0){		
			try{
				byte[] db_byte = TransferDB_Access(cursor);
				NDK_AR_Data NDK_Desc = new NDK_Convert16().Byte2Desc(db_byte);
				
				ReturnStr = new NDK_Convert16().Desc_Str(NDK_Desc); //此方法回傳字串
			}
			catch(Exception e){
				ReturnStr = UI_context.getResources().getString(R.string.summary_all_time);
			}	
		}	
		cursor.close();
		return ReturnStr;		
	}		
	
	/**
	 * Re-keys the parked rows with DID_Str '' to DID/FID and SN, then deletes any row still keyed
	 * ''. SN_Str is left out when the SN's hex is "00" or "0000". It opens its own writable
	 * database from API_DBHelper instead of going through Infos.
	 */
	public static void InsertAccessDB(String DID_Str, String FID_Str, byte[] SN, Context mContext){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "SELECT * FROM tbAccessRight where DID_Str=''";
		Cursor temp_cursor = W_db.rawQuery(selectQuery, null);
		int temp_count = temp_cursor.getCount();
			 
			ContentValues values = new ContentValues();
			String SN_Str = String_Byte.bytArrayToHex(SN);
			values.put("DID_Str", DID_Str);
			values.put("FID_Str", FID_Str);
			values.put("SN_Access", SN);	
			if (SN_Str.equals("00")||SN_Str.equals("0000")){					
			}
			else{
				values.put("SN_Str", SN_Str);
			}											
			// The update must run before the delete below; in the other order the parked row would
			// be removed before it could be re-keyed.
			W_db.update("tbAccessRight", values, "DID_Str=?",
					new String[] { "" });
			String DeleteQuery = "Delete from tbAccessRight where DID_Str=''";
			W_db.execSQL(DeleteQuery);					
		
	}
	
	/**
	 * Rebuilds the 16-byte record from the cursor's last row, moving the cursor itself. An empty
	 * week blob in column 6 means no stored schedule and yields Std_AccessData.
	 */
	public static byte[] TransferDB_Access(Cursor access_cursor){
		access_cursor.moveToLast();
		byte[] CombineValue = new byte[16];
		if (access_cursor.getBlob(6).length>0){			
			// The stored pattern number is doubled on the wire, so 3 becomes 0x06; the byte cast
			// keeps only the low 8 bits.
			int PatternNO = access_cursor.getInt(5)*2;
			byte PatternByte = (byte)PatternNO;
			byte[] Week_byte = access_cursor.getBlob(6);
			byte[] Month_byte = access_cursor.getBlob(9);
			// IntToBytes gives four bytes, and only the last two, indexes 2 and 3, go into each
			// field, so values above 65535 lose their high bits.
			byte[] StartTime_byte = String_Byte.IntToBytes(access_cursor.getInt(11));
			byte[] Duration_byte = String_Byte.IntToBytes(access_cursor.getInt(12));
			byte[] StartDate_byte = String_Byte.IntToBytes(access_cursor.getInt(13));
			byte[] EndDate_byte = String_Byte.IntToBytes(access_cursor.getInt(14));
			byte[] EndTime_byte = String_Byte.IntToBytes(access_cursor.getInt(15));
						
			CombineValue[0] = PatternByte;
			CombineValue[1] = Week_byte[0];
			for(int i = 0; i < 4; i++){
				CombineValue[i + 2] = Month_byte[i];
			}
			for(int i = 0; i < 2; i++){
				CombineValue[i + 6] = StartTime_byte[i+2];
			}
			for(int i = 0; i < 2; i++){
				CombineValue[i + 8] = Duration_byte[i+2];
			}
			for(int i = 0; i < 2; i++){
				CombineValue[i + 10] = StartDate_byte[i+2];
			}
			for(int i = 0; i < 2; i++){
				CombineValue[i + 12] = EndDate_byte[i+2];
			}
			for(int i = 0; i < 2; i++){
				CombineValue[i + 14] = EndTime_byte[i+2];
			}			
		}
		else{
			CombineValue = Std_AccessData;
		}
		return CombineValue;
	}
	
	/**
	 * Builds the same layout from an AccessData. Its MonthMark is held in reverse order of the
	 * wire bytes, so it is flipped back here.
	 */
	public static byte[] TransferDB_Access(AccessData PassAccess){
		int PatternNO = PassAccess.PatternNO*2;
		byte PatternByte = (byte)PatternNO;
		byte[] Week_byte = new byte[] {PassAccess.WeekMark};
		byte[] Month_byte = new byte[4];
		
		for(int i = 0; i < 4; i++){
			Month_byte[i] = PassAccess.MonthMark[3-i];
		}
		
		byte[] StartTime_byte = String_Byte.IntToBytes(PassAccess.StartTime);
		byte[] Duration_byte = String_Byte.IntToBytes(PassAccess.Duration);
		byte[] StartDate_byte = String_Byte.IntToBytes(PassAccess.StartDate);
		byte[] EndDate_byte = String_Byte.IntToBytes(PassAccess.EndDate);
		byte[] EndTime_byte = String_Byte.IntToBytes(PassAccess.EndTime);
				
		byte[] CombineValue = new byte[16];
		
		CombineValue[0] = PatternByte;
		CombineValue[1] = Week_byte[0];
		for(int i = 0; i < 4; i++){
			CombineValue[i + 2] = Month_byte[i];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 6] = StartTime_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 8] = Duration_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 10] = StartDate_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 12] = EndDate_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 14] = EndTime_byte[i+2];
		}			
		
		return CombineValue;
	}	
	
	/**
	 * Decodes the five two-byte fields of byteCode and appends a row via Infos. Each field is
	 * widened by placing its two bytes at indexes 2 and 3 of a zeroed four-byte array. Byte 0 is
	 * not stored, and the pattern column is written as 0. It does not delete first, so callers
	 * must clear the old row for the pair.
	 */
	public static void ByteToDBAccess(byte[] byteCode, byte[] AesAccess, String DID_Str, String FID_Str, byte[] SN, String Access_Str){		
		ContentValues values = new ContentValues();
			
		byte[] startTimeBytes = new byte[4];
		startTimeBytes[2] = byteCode[6];
		startTimeBytes[3] = byteCode[7];
		int StartTime_int = (int) String_Byte.BytesToInt(startTimeBytes);
		byte[] DurationBytes = new byte[4];
		DurationBytes[2] = byteCode[8];
		DurationBytes[3] = byteCode[9];
		int Duration_int = (int) String_Byte.BytesToInt(DurationBytes);
		byte[] startDateBytes = new byte[4];
		startDateBytes[2] = byteCode[10];
		startDateBytes[3] = byteCode[11];
		int StartDate_int = (int) String_Byte.BytesToInt(startDateBytes);
		byte[] EndDateBytes = new byte[4];
		EndDateBytes[2] = byteCode[12];
		EndDateBytes[3] = byteCode[13];
		int EndDate_int = (int) String_Byte.BytesToInt(EndDateBytes);
		byte[] EndTimeBytes = new byte[4];
		EndTimeBytes[2] = byteCode[14];
		EndTimeBytes[3] = byteCode[15];
		int EndTime_int = (int) String_Byte.BytesToInt(EndTimeBytes);
		
		// Month bytes go in as they appear on the wire, which is the order
		// TransferDB_Access(Cursor) copies back.
		Infos.singleton().appendAccessRight(DID_Str, FID_Str, SN, 0, new byte[]{byteCode[1]}, "1", 
				new byte[]{byteCode[2],byteCode[3],byteCode[4],byteCode[5]}, StartTime_int, Duration_int, StartDate_int, EndDate_int, EndTime_int, "", "", Access_Str, AesAccess, "tbAccessRight");
	}
	
	/**
	 * Decodes the same way as ByteToDBAccess, but deletes the DID/FID row itself first and stores
	 * Access_Sync in the slot that ByteToDBAccess leaves empty.
	 */
	public static void UpdateClientAccessText(byte[] byteCode, byte[] AesAccess, String DID_Str, String FID_Str, byte[] SN, String Access_Str,String Access_Sync){		
		ContentValues values = new ContentValues();
			
		byte[] startTimeBytes = new byte[4];
		startTimeBytes[2] = byteCode[6];
		startTimeBytes[3] = byteCode[7];
		int StartTime_int = (int) String_Byte.BytesToInt(startTimeBytes);
		byte[] DurationBytes = new byte[4];
		DurationBytes[2] = byteCode[8];
		DurationBytes[3] = byteCode[9];
		int Duration_int = (int) String_Byte.BytesToInt(DurationBytes);
		byte[] startDateBytes = new byte[4];
		startDateBytes[2] = byteCode[10];
		startDateBytes[3] = byteCode[11];
		int StartDate_int = (int) String_Byte.BytesToInt(startDateBytes);
		byte[] EndDateBytes = new byte[4];
		EndDateBytes[2] = byteCode[12];
		EndDateBytes[3] = byteCode[13];
		int EndDate_int = (int) String_Byte.BytesToInt(EndDateBytes);
		byte[] EndTimeBytes = new byte[4];
		EndTimeBytes[2] = byteCode[14];
		EndTimeBytes[3] = byteCode[15];
		int EndTime_int = (int) String_Byte.BytesToInt(EndTimeBytes);
		
		String selectQuery = "Delete from tbAccessRight where DID_Str=? and FID_Str=?";
		Infos.singleton(). W_db_Open("Delete", selectQuery, new String[] {DID_Str,FID_Str}, MyApp.mContext, false, null, "");
		
		Infos.singleton().appendAccessRight(DID_Str, FID_Str, SN, 0, new byte[]{byteCode[1]}, "1", 
				new byte[]{byteCode[2],byteCode[3],byteCode[4],byteCode[5]}, StartTime_int, Duration_int, StartDate_int, EndDate_int, EndTime_int,
				Access_Sync, "", Access_Str, AesAccess, "tbAccessRight");
	}
	
	/**
	 * Builds a record starting today: week byte 1, zero month bytes, start time and duration 0,
	 * end time 120, and an end date 365*30 days on. Days are whole days since the epoch in UTC;
	 * for day 20000 the end is 30950, and both fit the two-byte fields.
	 */
	public static byte[] GetNowAccess(){
		//total AccessData 16bytes
		PassAccessData PassData = new PassAccessData();
		PassData.PatternNO = 0;
		PassData.WeekMark = 1;
		PassData.MonthMark = new byte[4];
		byte[] Month_byte = new byte[4];
		for(int i = 0; i < 4; i++){
			Month_byte[i] = PassData.MonthMark[i];
		}
		PassData.StartTime = 0;
		byte[] StartTime_byte = String_Byte.IntToBytes(PassData.StartTime);
		PassData.Duration = 0;
		byte[] Duration_byte = String_Byte.IntToBytes(PassData.Duration);
		PassData.StartDate = (int) (System.currentTimeMillis()/1000/3600/24);
		byte[] StartDate_byte = String_Byte.IntToBytes(PassData.StartDate);
		// Today's day number plus 30 years of 365 days.
		PassData.EndDate = (int) (System.currentTimeMillis()/1000/3600/24 + 365*30);
		byte[] EndDate_byte = String_Byte.IntToBytes(PassData.EndDate);
		PassData.EndTime = 120;
		byte[] EndTime_byte = String_Byte.IntToBytes(PassData.EndTime);
		
		byte[] CombineValue = new byte[16];
		CombineValue[0] = (byte)PassData.PatternNO;
		CombineValue[1] = PassData.WeekMark;
		for(int i = 0; i < 4; i++){
			CombineValue[i + 2] = Month_byte[i];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 6] = StartTime_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 8] = Duration_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 10] = StartDate_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 12] = EndDate_byte[i+2];
		}
		for(int i = 0; i < 2; i++){
			CombineValue[i + 14] = EndTime_byte[i+2];
		}
		
		String_Byte.bytArrayToHex(CombineValue);
		return CombineValue;
	}
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position it, and closes
	 * the cursor before returning. Month bytes are reversed into the AccessData order. With an
	 * empty week blob it returns a default: week 1, end date 65535 and empty PrimitiveData.
	 */
	public static AccessData DB_ToAccessData(Cursor access_cursor){
		AccessData dbAccess = new AccessData();
		if (access_cursor.getBlob(6).length>0){
			dbAccess.PatternNO = access_cursor.getInt(5);
			dbAccess.WeekMark = access_cursor.getBlob(6)[0];
			dbAccess.MonthMark = access_cursor.getBlob(9);
			byte[] passInfo_Month = new byte[4];
			for(int i = 0; i < 4; i++){
				passInfo_Month[i] = (byte) dbAccess.MonthMark[3-i];
			}
			dbAccess.MonthMark = passInfo_Month;
			dbAccess.StartTime = access_cursor.getInt(11);
			dbAccess.Duration = access_cursor.getInt(12);
			dbAccess.StartDate = access_cursor.getInt(13);
			dbAccess.EndDate = access_cursor.getInt(14);
			dbAccess.EndTime = access_cursor.getInt(15);
			dbAccess.PrimitiveData = access_cursor.getString(18);
		}
		else{	
			dbAccess.PatternNO = 0;
			dbAccess.WeekMark = (byte) 1;//0x01
			dbAccess.MonthMark = new byte[4];
			dbAccess.StartTime = 0;
			dbAccess.Duration = 0;
			dbAccess.StartDate = 0;
			dbAccess.EndDate = 65535;
			dbAccess.EndTime = 0;
			dbAccess.PrimitiveData = "";
		}
		access_cursor.close();
		return dbAccess;
	} 
	
	/**
	 * Parses a 16-byte record into AccessData; shorter input throws. The pattern byte is taken as
	 * a signed byte and is not halved. Month bytes are stored reversed, as DB_ToAccessData also
	 * does.
	 */
	public static AccessData ToAccessData(byte[] InputData){
		AccessData accessData = new AccessData();
		accessData.PatternNO = InputData[0];
		accessData.WeekMark = InputData[1];
		accessData.MonthMark = new byte[4];
		for(int i = 0; i < 4; i++){
			accessData.MonthMark[3-i] = (byte) InputData[i+2];
		}
				
		byte[] StartTimeByte = new byte[4];
		StartTimeByte[2] = InputData[6];
		StartTimeByte[3] = InputData[7];
		accessData.StartTime = (int) String_Byte.BytesToInt(StartTimeByte);
		byte[] DurationByte = new byte[4];
		DurationByte[2] = InputData[8];
		DurationByte[3] = InputData[9];
		accessData.Duration = (int) String_Byte.BytesToInt(DurationByte);
		byte[] StartDateByte = new byte[4];
		StartDateByte[2] = InputData[10];
		StartDateByte[3] = InputData[11];
		accessData.StartDate = (int) String_Byte.BytesToInt(StartDateByte);
		byte[] EndDateByte = new byte[4];
		EndDateByte[2] = InputData[12];
		EndDateByte[3] = InputData[13];
		accessData.EndDate = (int) String_Byte.BytesToInt(EndDateByte);
		byte[] EndTimeByte = new byte[4];
		EndTimeByte[2] = InputData[14];
		EndTimeByte[3] = InputData[15];
		accessData.EndTime = (int) String_Byte.BytesToInt(EndTimeByte);
		
		// Mode is chosen by exact whole-array match: equal to once_access gives ONE_TIME, equal to
		// Std_AccessData gives ALL_TIME, and anything else, even one byte different, gives
		// BY_DURATION. The mode is stored as a one-key JSON map under "MODE".
		Mode m_Mode = Mode.BY_DURATION;
		Map<String,Object> m = new HashMap<String,Object>();
		if(Arrays.equals(once_access, InputData)){
			m_Mode = Mode.ONE_TIME;
			m.put("MODE",m_Mode);
		}else{
			if(Arrays.equals(Std_AccessData, InputData)){
				m_Mode = Mode.ALL_TIME;
				m.put("MODE",m_Mode);
			}
			else
			{
				m.put("MODE",m_Mode);
			}
		}
		accessData.PrimitiveData = Json.toString(m);
		
		return accessData;
	}
	
	/**
	 * Frames the first 16 bytes of input_AR as 22 bytes: version 0x00, length 16, the record, then
	 * the current Unix time in seconds in the four-byte IntToBytes form. Input shorter than 16
	 * bytes throws.
	 */
	public byte[] AR_Portion(byte[] input_AR){
		byte AR_Version = (byte) 0x00;
		int AR_Len = 16;
		byte[] result = new byte[AR_Len+6];
		int IntTime = (int) (System.currentTimeMillis()/1000);
		byte[] newTime = String_Byte.IntToBytes(IntTime);
		result[0] = AR_Version;
		result[1] = (byte) AR_Len;
		for(int i = 0; i < AR_Len; i++)
			result[i+2] = input_AR[i];
		for(int i = 0; i < 4; i++){
			result[i+2+AR_Len] = newTime[i];
		}
		return result;
	}

	/**
	 * Prepends four bytes to the AR_Portion frame, 26 bytes in all: first mask, first entry
	 * control, second mask, second entry control. The defaults are 0x80, 0x80, 0x00, 0x00; AR_Type
	 * "1" gives 0x82, 0x82, 0x00, 0x00 and "2" gives 0x80, 0x80, 0x04, 0x04.
	 */
	public byte[] AR_Portion_mask(byte[] input_AR){
		byte[] AR_Portion = AR_Portion(input_AR);
		byte[] Combine_byte = new byte[AR_Portion.length+4];
		byte[] entry_ctrl_byte = {(byte)0x80};
		byte[] Mask = {(byte)0x80};
		byte[] entry_ctrl_byte_2 = new byte[1];
		byte[] Mask_2  = new byte[1];		
		if((AR_Type!=null)&&AR_Type.equals("1")){
			entry_ctrl_byte[0] += (byte)0x02;
			Mask[0] += (byte)0x02;
		}
		else if((AR_Type!=null)&&AR_Type.equals("2")){
			entry_ctrl_byte_2[0] += (byte)0x04;
			Mask_2[0] += (byte)0x04;
		}	
		Combine_byte[0] = Mask[0];// Mask
		Combine_byte[1] = entry_ctrl_byte[0];
		Combine_byte[2] = Mask_2[0];// Mask
		Combine_byte[3] = entry_ctrl_byte_2[0];// entry ctrl
		for(int j = 0; j < AR_Portion.length; j++){
			Combine_byte[j+4] = AR_Portion[j];				
		}    	
		return Combine_byte;
	}
	
	/**
	 * Inverse of the two framers: the record starts after the 2-byte header, or after 4 mask bytes
	 * plus the header (offset 6) when WithMask is true. Only the 16 record bytes are returned.
	 */
	public byte[] AR_PortionToAR(byte[] AR_PortionByte, boolean WithMask){
		byte[] AR_byte = new byte[16];
		int Step = 2;
		if(WithMask)
			Step = 6;
		for(int i=0;i<16;i++){
			AR_byte[i] = (byte) AR_PortionByte[Step+i];
		}
		return AR_byte;
	}
}
