/*
 * Turns a block of lock log records into stored log rows and notifications. Each record is read at
 * a moving byte offset and given a time, even when it carries none. Its client name and FID are
 * then looked up in tbClientList and tbDeleteList, and it is skipped if its LogSN is already in
 * the lock's own log table. Records for events 58 and 59 are stored with the marker FID "5859" and
 * completed later, when a following record's bytes are taken as their eight-byte FID. The offsets
 * MFID_byte and Extra_len_5859 and the fallback times long_cardTime and KeepTime carry over from
 * one record to the next, so records must be handled in order.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class Log_Response {
	
	/**
	 * Builds the per-lock table name as a double-quoted SQL identifier and doubles any quote
	 * inside DID_Str so it cannot close the identifier early; DID_Str AB12 gives "tbLog_AB12"
	 * inside quotes.
	 */
	private static String logTableName(String DID_Str) {
		return "\"tbLog_" + DID_Str.replace("\"", "\"\"") + "\"";
	}
	

	/**
	 * Is08 selects 7-byte records with a two-byte SN, otherwise 6-byte records with a one-byte SN;
	 * InputLog must hold every record plus any extra bytes, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void ParsingLog(boolean Is08,String DID_Str, int LogQty, byte[] StartLogSN,byte[] InputLog, Uplink uplink, Context mContext) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder EventCode = new StringBuilder();
		byte[] DID_FID_SN_Log = new byte[1];
		long[] LogTime = new long[1];
		byte[] temp_time = new byte[4];
		long long_cardTime = 0, KeepTime = 0;
		byte[] Zero =new byte[1], TagTime;
		TagTime = new byte[1]; // zero time tag
		byte[][] temp_LogAll = new byte[LogQty][16];
		int nowStartLogSN = 0;
		
		// StartLogSN is read only when there are records; record i is stored under LogSN
		// nowStartLogSN+i.
		if(LogQty!=0)
			nowStartLogSN = (int) String_Byte.BytesToInt(StartLogSN);
		
		Cursor Log_cursor, Client_cursor, Delete_cursor;
		/**
		 * Latest log time stored for this lock, used for logs that carry no time.
		 */
		Log_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ", new String[] { DID_Str }, mContext, true, null, "");
		Log_cursor.moveToFirst();
		// With no stored rows, or a stored time of "0", long_cardTime stays 0 and zero-time
		// records fall back to KeepTime alone.
		if(Log_cursor.getCount() > 0){
			if(!Log_cursor.getString(1).equals("0") && !Log_cursor.getString(1).substring(0, 3).equals("1970")){
				long_cardTime=Long.valueOf(Log_cursor.getString(1));
			}
		}
		Log_cursor.close();
		boolean UnknownClient = false;
		int MFID_byte = 0;
		int Extra_len_5859 = 0;
		
		// LogQty is re-read on every pass because an event 26 record can change it inside the
		// loop.
		for (int i = 0; i < LogQty; i++) {
			String UserNM = "", SN_Str, Now_FID_Str = "";
			byte[] LogEvent;
			
			// Two SN bytes, one event byte and four time bytes; for i=2 with no extra offsets the
			// SN is at 14–15, the event at 16 and the time at 17–20.
			if (Is08) {
				DID_FID_SN_Log = new byte[2];
				DID_FID_SN_Log[0] = InputLog[(i*7)+MFID_byte+Extra_len_5859];
				DID_FID_SN_Log[1] = InputLog[(1+(i*7))+MFID_byte+Extra_len_5859];
				LogEvent = new byte[4];
				LogEvent[3] = InputLog[(2+(i*7))+MFID_byte+Extra_len_5859];
				for (int j = 0; j < temp_time.length; j++) {
					temp_time[j] = InputLog[(3+(i*7))+j+MFID_byte+Extra_len_5859];
				}
			}
			else {
				// One SN byte, one event byte and four time bytes, so record i starts at i*6 plus
				// MFID_byte; Extra_len_5859 is not added in this layout.
				DID_FID_SN_Log[0] = InputLog[(i*6)+MFID_byte];
				
				LogEvent = new byte[4];
				LogEvent[3] = InputLog[(1+(i*6))+MFID_byte];
				for (int j = 0; j < temp_time.length; j++) {
					temp_time[j] = InputLog[(2+(i*6))+j+MFID_byte];
				}
			}
			
			if(LogEvent[3] == 12 ) {//ByPass log -> Unlock log
				LogEvent = new byte[4]; LogEvent[3] = 1;
			}
			
			int LogState = (int) String_Byte.BytesToInt(LogEvent);
			// The record's time is in seconds and becomes milliseconds for Date and appendLog; the
			// notification divides it back.
			LogTime[0] = String_Byte.BytesToInt(temp_time); LogTime[0] *= 1000;
			
			// Example: a zero time with long_cardTime 5000 and KeepTime 8000 takes 8000; with
			// KeepTime 3000 it takes 5000.
			if (LogTime[0] == TagTime[0]) {
				if (long_cardTime > KeepTime) {
					LogTime[0] = long_cardTime; //time0 -> time by Card
				} else{
					LogTime[0] = KeepTime; //time0 -> time of the previous log
				}
			}
			else {
				EventCode.append(df.format(new Date(LogTime[0])) + " ");
			}
			// Each record's final time becomes KeepTime, so a run of zero-time records inherits
			// the last known time.
			KeepTime = LogTime[0];
			
			// An event 26 record is followed by 16 more bytes, so every later offset moves by 16
			// and LogQty is recounted from the bytes; Is08 input of 44 bytes with no other offset
			// gives (44-16)/7 = 4.
			if(LogEvent[3] == 26){
				MFID_byte=MFID_byte+16 ;
				LogQty = (InputLog.length-MFID_byte-(Is08 ? Extra_len_5859 : 0)) / (Is08 ? 7 : 6);
			}
			
			/**
			 * Search tbClientList table to get UserID and LogFID.
			 * When event is Delete PIN code or Delete Device Key, check deleteList and tbClientList. 
			 */
			
			SN_Str = String_Byte.bytArrayToHex(DID_FID_SN_Log);
			// The SN hex string keys both tbClientList and tbDeleteList; the column numbers below
			// are positions in those tables' SELECT * rows.
			Client_cursor = Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and SN_Str=?", new String[] { DID_Str, SN_Str },  mContext, true, null, ""); 
			Client_cursor.moveToFirst();
			if (Client_cursor.getCount() > 0) {
				if (LogEvent[3] == 14 || LogEvent[3] == 22 || LogEvent[3] == 66 || LogEvent[3] == 67) {
					// Only the first SN byte is tested, so a record whose first SN byte is 0 keeps
					// an empty name and falls back to its SN as FID.
					if (DID_FID_SN_Log[0] != Zero[0]) {
						// For delete events the name and FID come from tbDeleteList columns 1 and
						// 4 when an entry exists, otherwise from tbClientList columns 4 and 16.
						Delete_cursor = Infos.singleton().W_db_Open("Run", "select * from tbDeleteList where DID_Str=? and SN_Str=?", new String[] { DID_Str, SN_Str },  mContext, true, null, ""); 
						if(Delete_cursor.getCount() > 0){
							file_stream.writeText_continue("Info", "LogSN.txt", "1st delete_cursor : " + Integer.toString(Delete_cursor.getCount())+ "\n", true);
							Delete_cursor.moveToFirst();
							UserNM = (Delete_cursor.getString(1));
							Now_FID_Str = (Delete_cursor.getString(4));
							Delete_cursor.close();
						}
						else{
							Delete_cursor = Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and SN_Str=?", new String[] { DID_Str, SN_Str },  mContext, true, null, ""); 
							Delete_cursor.moveToFirst();
							if(Delete_cursor.getCount() > 0){
								file_stream.writeText_continue("Info", "LogSN.txt", "2nd delete_cursor : " + Integer.toString(Delete_cursor.getCount())+ "\n", true);
								UserNM = (Delete_cursor.getString(4));
								Now_FID_Str = (Delete_cursor.getString(16));
							}
							Delete_cursor.close();
						}
					}
				}
				else {
					// The column 8 name is preferred, an empty one falls back to column 4, and
					// column 16 gives the FID.
					UserNM = Client_cursor.getString(8); Now_FID_Str = Client_cursor.getString(16);
					if (UserNM.equals(""))
						UserNM = Client_cursor.getString(4);
				}
			} else {
				if(DID_FID_SN_Log[0] != Zero[0]) {
					Delete_cursor = Infos.singleton().W_db_Open("Run", "select * from tbDeleteList where DID_Str=? and SN_Str=?", new String[] { DID_Str, SN_Str },  mContext, true, null, ""); 
					// An SN missing from tbClientList is flagged so the notification shows
					// "Unknown"; the last matching tbDeleteList row supplies the FID, and the name
					// too except for event 22.
					UnknownClient = true;
					if(Delete_cursor.getCount() > 0){
						Delete_cursor.moveToLast();
						file_stream.writeText_continue("Info", "LogSN.txt", "3rd delete_cursor : " + Integer.toString(Delete_cursor.getCount())+ "\n", true);
						if (LogEvent[3] != 22) //unknown delete key
							UserNM = (Delete_cursor.getString(1));
						Now_FID_Str = (Delete_cursor.getString(4));
						Delete_cursor.close();
					}
				}
			}
			Client_cursor.close();
			
			// An FID still empty here is replaced by the SN hex string, so every stored row has an
			// FID.
			if ((Now_FID_Str).equals("")) {
				Now_FID_Str = SN_Str;
			}
			
			// Events 0x81 and 0x0D are never stored or notified.
			if (LogEvent[3] != (byte)0x81 && LogEvent[3] != (byte)0x0D) {
					// The LogSN check reads the lock's own table from logTableName, while
					// appendLog is given "tbLog".
					Log_cursor = Infos.singleton().W_db_Open("Run", "select LogSN from " + logTableName(DID_Str) + " where LogSN='" + Integer.toString(nowStartLogSN+i) + "'", null, mContext, true, null, "");
						
					if(Log_cursor.getCount() == 0){ //only logs whose LogSN is not stored yet
						Log_cursor.close();
    			
					// These events are stored without a user name; event 0x20 gets the localized
					// all-clients text instead.
					if(LogEvent[3]==(byte)0x52 || LogEvent[3]==(byte)0x53 || LogEvent[3]==(byte)0x54){//Remote switch
						UserNM="";
					}else if(LogEvent[3]==(byte)0x44){ //Add ePIN
						UserNM="";
					}else if(LogEvent[3]==(byte)0x45){ //Delete ePIN One
						UserNM="";
					}else if(LogEvent[3]==(byte)0x46){ //Reset ePIN
						UserNM="";
					}else if(LogEvent[3]==(byte)0x48){ //SmartKey lock
						UserNM="";
					}else if(LogEvent[3]==(byte)0x49){ //SmartKey unlock
						UserNM="";
					}else if(LogEvent[3]==(byte)0x20){ //Vacation All Key
						UserNM=mContext.getString(R.string.Tran_log_all_client);
					}
    				
					if(LogEvent[3] == 12) //ByPass log -> Unlock log
						LogEvent[3] = 1;
					
					String NickNM = "";
					byte[] DID_byte = String_Byte.HextoByteArray(DID_Str);
					
					boolean ByPass = false;
					// Rows with FID_Str '5859' are 58/59 records waiting for their FID; only the
					// last returned row is examined.
					Cursor cursor_log = Infos.singleton().W_db_Open("Run", "SELECT Event, LogSN, FID_Str, UserNM FROM " + logTableName(DID_Str) + " where FID_Str='5859'", null, MyApp.mContext, true, null, "");
					cursor_log.moveToLast();
					if(cursor_log.getCount() > 0 && LogState != 58 && LogState != 59){
						
						// The eight bytes at the current record's offset, always taken with the
						// 7-byte stride, become the pending row's FID, so that row no longer
						// matches '5859'.
						if((cursor_log.getInt(0) == 58) || (cursor_log.getInt(0) == 59)){
							byte[] FID_8byte = new byte[8];
							for (int k = 0; k < 8; k++)
								FID_8byte[k] = InputLog[(i*7)+MFID_byte+Extra_len_5859+k];
							String getFID_Str = String_Byte.bytArrayToHex(FID_8byte);
							String getLogSN_Str = cursor_log.getString(1);
							
							ContentValues data = new ContentValues();
							data.put("FID_Str", getFID_Str);
							Infos.singleton().W_db_Open("Update", "DID_Str= ? and LogSN= ?", new String[] { DID_Str, getLogSN_Str }, MyApp.mContext, false, data, logTableName(DID_Str));
							
							if(cursor_log.getInt(0) == 59){
								
								// For rows written by the 58/59 branch below, the UserNM column
								// holds the record's SN string.
								String get_SN_Str = cursor_log.getString(3);
								
								Cursor cursor_log_1 = Infos.singleton().W_db_Open("Run", "SELECT FID_Str FROM " + logTableName(DID_Str) + " where Event=58 or Event= 59 order by SN DESC limit 2", null, MyApp.mContext, true, null, "");
								cursor_log_1.moveToLast();
								String newFID_Str = "";
								// The first pass reads the last row and then moves to the first,
								// so two rows give the older FID followed by the newer; one row
								// gives just that FID.
								for(int p = 0; p < cursor_log_1.getCount(); p++){
									newFID_Str += cursor_log_1.getString(0);
									cursor_log_1.moveToFirst();
								}
								cursor_log_1.close();
								
								ContentValues data1 = new ContentValues();
								byte[] SN_byte = String_Byte.HextoByteArray(get_SN_Str);
								data1.put("SN_Str", get_SN_Str);
								data1.put("UserID", SN_byte);
								// tbClientList rows whose FID_Str equals the joined FID get the
								// pending SN as SN_Str and as the UserID bytes.
								Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] { DID_Str, newFID_Str }, MyApp.mContext, false, data1, "tbClientList");
							}
						}
						else{
							// A pending row whose event is not 58/59 leaves this record to be
							// stored normally.
							ByPass = true;
						}
							
					}
					
					// Unless bypassed, a record seen while a '5859' row exists is not logged; its
					// 7-byte slot plus one byte held eight FID bytes, so later offsets shift by
					// one, and the decrement lets the next record take this slot's LogSN.
					if(cursor_log.getCount() != 0 && !ByPass){ //pending 5859 log: skip this record
						Extra_len_5859++;
						nowStartLogSN--; // it's + i
					}
					else if(LogState != 58 && LogState != 59){ //write to data base and show notification
						Infos.singleton().appendLog(LogTime[0], UserNM, LogState, DID_byte, Now_FID_Str, nowStartLogSN+i, NickNM, "", "0", "tbLog");
				    	
						//Push Notifications
						if(UnknownClient){ 
							// These names affect only the notification; the row was already stored
							// with UserNM as set above.
							UserNM = "Unknown";
						}
						if(UserNM.equals("")){ 
							UserNM = "     ";
						}
						
						String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
						String timestamp = String.valueOf(LogTime[0]/1000);
						
						//No unlock notification without client SN
				        if(!(SN_Str.equals("00") || SN_Str.equals("0000")) || LogState != 0x01){
				        	NotificationMM.NotificationLog(DID_Str, LockNM, UserNM, LogState, timestamp, uplink, mContext);
				        }
					}
					else{
						// A 58/59 record is stored with its SN in the user-name slot and FID
						// "5859", marking it pending until a later record supplies the FID.
						Infos.singleton().appendLog(LogTime[0], SN_Str, LogState, DID_byte, "5859", nowStartLogSN+i, NickNM, "", "0", "tbLog");
			        }

	    			cursor_log.close();
	    				
	    			// After a delete ePIN or delete device event is logged, its tbDeleteList entry
	    			// is removed so later lookups of that SN no longer find it.
	    			if((LogEvent[3] == 14) || (LogEvent[3] == 99)) { //delete ePIN OR delete Device 
	    				String deleteQuery = "Delete from tbDeleteList where DID_Str=? and SN_Str=?";
	    				Infos.singleton().W_db_Open("Delete", deleteQuery, new String[] { DID_Str, SN_Str }, mContext, false, null, "");
	    			}
				}
    		} 
		}
	}
		
}
