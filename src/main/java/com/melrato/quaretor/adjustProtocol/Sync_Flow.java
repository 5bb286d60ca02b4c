/*
 * Handles a device's sync reply and its buffered log frames. Sync_FlowAdjust looks up the join
 * time of the device's main client row (SN_Str 00 or 0000) and passes it with the reply to
 * Sync_Response1. It stores the reported LogSN when no clients were reported and may show an
 * auto-lock notification. HandleLog feeds buffered frames in order to the new or old response
 * parser and then clears GlobalVar.BlockSync.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.Sync_Response;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class Sync_Flow {
	public static void Sync_FlowAdjust(byte[] GetSyncData,byte[] ResponseDID,int Device_response_LogSN,int ClientQty, Context mContext){
		
		String DID_Str=String_Byte.bytArrayToHex(ResponseDID);
		String JoinTime="";

		Cursor cursor = Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[] {DID_Str}, mContext, true, null, "");

		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			// JoinTime is stored as epoch milliseconds and formatted with the app's shared date
			// format; it stays empty when no main row exists.
			JoinTime=MyApp.mSDF.format(new Date(cursor.getLong(0)));
		}

		// Sync Adjust_response1
		try{
			Sync_Response.Sync_Response1(GetSyncData, ResponseDID, JoinTime, false, GlobalVar.OffSet);
			// The main device row's LogSN is updated only when ClientQty is 0 and the reported
			// LogSN is above 0.
			if(ClientQty==0){
				if(Device_response_LogSN>0){
					ContentValues data_db=new ContentValues();
					data_db.put("LogSN", Integer.toString(Device_response_LogSN));
					Infos.singleton().W_db_Open("Update", "DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[] {DID_Str}, mContext, false, data_db, "tbDeviceList");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		cursor.close();

		// Shown once per auto event, because RunAutoEvent is cleared right after; a manual lock
		// suppresses it.
		if(!GlobalVar.ManualLock && GlobalVar.RunAutoEvent){
			String LockNM= Infos.singleton(mContext).getLockNameByDID(DID_Str);
			NotificationMM.NotificationShow("autoLock",DID_Str, LockNM, "",mContext);
			GlobalVar.RunAutoEvent=false;
		}

	}
	
	/**
	 * Synchronized on the class, so two calls never process frames at once. TempSync needs 200
	 * slots or a null before its end, because the loop reads indexes 0 to 199 and stops at the
	 * first null.
	 */
	public synchronized static void HandleLog(byte[][] TempSync, String JoinTime, byte[] ResponseDID, Handler mMsg, boolean Is07, int OffSet, Context mContext){
		for(int p=0;p<200;p++){
			if(TempSync[p]!=null){
				file_stream.writeText_continue("Info", "logSN.txt", "P: "+Integer.toString(p)+"\n", true);
				
				byte[] bs=new byte[2];
				// The log count comes from the byte at GlobalVar.OffSet+19, not from the OffSet
				// argument, and is only written to the log file.
				bs[1]=TempSync[p][GlobalVar.OffSet+19];
				int LogQty=String_Byte.convertByteToInt(bs);
				file_stream.writeText_continue("Info", "logSN.txt", "LogQty: "+Integer.toString(LogQty)+"\n", true);
				
				String temp_Str=String_Byte.bytArrayToHex_Split(TempSync[p]);
				file_stream.writeText_continue("Info", "TempSync.txt", "P: "+Integer.toString(p)+", SyncData: "+temp_Str+"\n", true);
				
				try {
					if(Is07) {
						// Is07 selects Sync_Response1 with the given OffSet; all other frames go
						// to Sync_Response_Old.
						Sync_Response.Sync_Response1(TempSync[p], ResponseDID, JoinTime, false, OffSet);
					}else {
						Sync_Response.Sync_Response_Old(TempSync[p],ResponseDID);
					}

					
				}  catch (Exception e) {
					// A failing frame is logged, and the loop goes on to the next one.
					file_stream.writeText_continue("Info", "LogSN.txt", "Exception : "+e.toString()+"\n", true);
				} 
				
				
			}else{
				break;
			}
		}
		
		// Reached even when frames fail, because each failure is caught inside the loop.
		GlobalVar.BlockSync=false;
	}
}
