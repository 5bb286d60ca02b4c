/*
 * Drives the final write of an NFC authorization exchange with a lock and keeps the local SQLite
 * tables in step with the lock's answer. AuthFinishCode moves pending key material out of
 * tbtemp_DeviceList and writes the response and action code to the tag in two transceive steps. It
 * then reads the reply back and turns its status byte into the shared GlobalVar.ErrorStatus
 * string, and GetAdminLockNM parses the reply's typed entries into names, access rights and queued
 * log uploads. AuthAbort and DeleteClientLock remove a lock's local data and send the abort
 * record, while DeletePureClient removes a single client of a lock. The methods share
 * GlobalVar.myCard, GlobalVar.ErrorStatus and MyApp state, so callers read the outcome from that
 * status string.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddLog;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class API_General_Fun {

	/**
	 * Optionally wipes the lock's local data, then sends the abort record built from {2,5} in two
	 * writes. MyApp.NowState is cleared only when the second write answers 0x90 0x00. Any
	 * exception is swallowed, and GlobalVar.ErrorStatus is returned as it stood, because this
	 * method never sets it.
	 */
	@SuppressLint("NewApi")
	public static String AuthAbort(boolean DeleteDB, byte[] DID_byte, int DeleteSN, Context mContext) throws Exception{
		try{	
	        //Key Butler: Delete Client & Data
			if(DeleteDB){
				// DeleteAll is false here, so the tbNewSeqNO row is kept with DeleteSN and the
				// saved rolling number, and notifications are left alone.
				DeleteClientLock(DID_byte,false,DeleteSN,mContext, false);	
			}
		        byte[] top_record2=IdoDep_Interface.NoData_Combine(new byte[]{2,5});
				byte[] combine=IdoDep_Access.Wrap_NDEF(top_record2);
				// This is the expected status word 0x90 0x00; the second byte stays zero from
				// array creation.
				byte[] ResultOK = new byte[2]; ResultOK[0]=(byte)0x90;
				IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "AuthAbort_Write","write");
				// The record goes out in two steps, Wrap_NDEF then Wrap_NDEF_2nd, and only the
				// reply to the second step is checked.
				combine=IdoDep_Access.Wrap_NDEF_2nd(top_record2);
				byte[] test_For_Result = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "AuthAbort_Write","");
				if(Arrays.equals(test_For_Result,ResultOK)){
	    			MyApp.NowState="";
				}
				GlobalVar.myCard.close();
			}catch(Exception e){
			
			}	
		return GlobalVar.ErrorStatus;
	}
	
	
	
	
	/**
	 * Returns the outcome as GlobalVar.ErrorStatus, which also stays set for other code. Response1
	 * supplies the 16 response bytes sent to the lock, unless a pending temp row exists; in that
	 * case it is recomputed from AuthData. A non-empty ChangeNM_Str is appended as a
	 * length-prefixed name.
	 */
	@SuppressLint("NewApi")
	public static String AuthFinishCode
					(byte[] ActionCode, byte[] Response1, String ChangeNM_Str, byte[] DID_byte, int DeleteSN, byte[] AuthData, Context mContext, boolean AdjustProtocol)
			throws Exception{
				
			// With AdjustProtocol set, the auth data is converted before AuthRespose uses it
			// below.
			if(AdjustProtocol){
				AuthData = adjust_protocol.NFCtoBLE(AuthData);
			}
				 
			API_DBHelper helper = API_DBHelper.getInstance(mContext);
			SQLiteDatabase W_db = helper.getWritableDatabase();	
	        String DID_Str = String_Byte.bytArrayToHex(DID_byte);
	        String selectQuery = "Select * FROM tbtemp_DeviceList where DID_Str= '" + DID_Str+ "'";	
	        Cursor temp_Device_cursor = W_db.rawQuery(selectQuery,null);
	         // Key material from the last matching temp row replaces the stored values in
	         // tbDeviceList, and the response is recomputed from it. The temp rows are then
	         // deleted so they are promoted only once.
	         if(temp_Device_cursor.getCount()>0){
	        	 temp_Device_cursor.moveToLast();
	        	 ContentValues data_Device = new ContentValues();
	        	 data_Device.put("SDID_FID_Key", temp_Device_cursor.getBlob(2));
	        	 data_Device.put("DID_FID_SN", temp_Device_cursor.getBlob(3));   //DID+FID+SN
	        	 data_Device.put("DID_Key_RandomSimNO", temp_Device_cursor.getBlob(4));
	        	 data_Device.put("EnablePIN", "");
	       		 W_db.update("tbDeviceList", data_Device, "DID_Str=?", new String[] {DID_Str});
	        	 Response1 = IdoDep_Interface.AuthRespose(AuthData,  "Response", false, mContext, false, true);
	        	 selectQuery = "Delete FROM tbtemp_DeviceList where DID_Str= '" + DID_Str+ "'";
	        	 W_db.execSQL(selectQuery);	        	 
	        	 temp_Device_cursor.close();
	         }	
	     
		
		try{
					
					
				// With no name, data_Len is 20; with an n-byte name it is 21+n. Example: a 2-byte
				// name gives 23, so DataByte below has 20 bytes: 16 response bytes, the action
				// code, the length 2, and the two name bytes.
				int data_Len=20;if (ChangeNM_Str.equals(""))data_Len=20;else data_Len=18+ChangeNM_Str.getBytes().length+3;
	
				byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
		

				// The 3 bytes left out here match the 3-byte data_lenCode header built below.
				byte[] DataByte = new byte[data_Len-3];
				int i,j;
				// Response1 needs at least 16 bytes; an exception anywhere in this block goes to
				// the catch at the end.
				for(j=0;j<16;j++)DataByte[j]=Response1[j];
				DataByte[16] = ActionCode[0];
					if (!ChangeNM_Str.equals("")){
						// The name length is stored as one byte, the first byte of its BigInteger
						// encoding.
						DataByte[17] = (BigInteger.valueOf(ChangeNM_Str.getBytes().length).toByteArray())[0];
						for(i=0;i<ChangeNM_Str.getBytes().length;i++)DataByte[i+18]=ChangeNM_Str.getBytes()[i];				
					}
					
				byte[] data_lenCode = new  byte[3];

        		      // This length uses the name's byte count, the same count DataByte uses.
        		      int data_CodeLen=18+ChangeNM_Str.getBytes().length;if (ChangeNM_Str.equals(""))data_CodeLen=17;
					byte[] data_lenCode3 = BigInteger.valueOf(data_CodeLen).toByteArray();

					// The header is 0x02 0x02 followed by the payload length: 17 without a name,
					// or 18+n with one, which equals DataByte's length.
					data_lenCode[0]=0x02;data_lenCode[1]=0x02;data_lenCode[2]=data_lenCode3[0];	
					byte[] ndef_data = IdoDep_Access.NDEF_data(data_lenCode, DataByte); 
				    byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		
	
				    byte[] combine=IdoDep_Access.Wrap_NDEF(top_record);
				    byte[] ResultOK = new byte[2]; ResultOK[0]=(byte)0x90;
					IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "AuthFinishCode_Write","write");
					combine=IdoDep_Access.Wrap_NDEF_2nd(top_record);
					IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "AuthFinishCode_Write","");
						byte[] IPA_code = new byte[1]; IPA_code[0]=1;
						byte[] Unlock_code = new byte[1];
						byte[] RemoveGIN = new byte[1]; RemoveGIN[0]=3;
				        byte[] ChangeNM = new byte[1]; ChangeNM[0]=5;
				    	// GetLen[1] is used as the length of the lock's reply, which is then
				    	// fetched with a second read command.
				    	byte[] GetLen= IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(),"AuthFinishCode_Finish_Read","");
						byte[] input_Len = new byte[1]; input_Len[0]=GetLen[1];
						byte[] IPA_ReAdd = new byte[1]; IPA_ReAdd[0]=4;
						byte[] GetData= IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len),"AuthFinishCode_Finish_Read","");
						// Both values come from the same reply byte right after the MIME type: the
						// low six bits are the status and the top two bits are the battery level.
						// Example: 0x46 gives RealStatus 6 and BatteryStatus 0x40.
						byte RealStatus = (byte) (GetData[GlobalVar.MimeType.length()+3] & 63);	//  & 0x3F					
						byte BatteryStatus = (byte) (GetData[GlobalVar.MimeType.length()+4-1] & 192); //0xC0								
						String battery="";
						// When Delete_Client is already set, this status handling is skipped and
						// only the re-add and battery steps below run.
						if(!GlobalVar.ErrorStatus.equals("Delete_Client")){
							// Status 0 is success: HideLock is set to 1. Unless a Bypass, DND_Mode
							// or Channel_Mode status is pending, the action code then picks the
							// result; Unlock_code is 0, and the other codes are 1, 3 and 5.
							if(RealStatus==0){
								ContentValues data_cur = new ContentValues();
								data_cur.put("HideLock", "1"); 
								W_db.update("tbDeviceList", data_cur, "DID_Str=?", new String[] {DID_Str});
								if (GlobalVar.ErrorStatus.equals("Bypass") || GlobalVar.ErrorStatus.equals("DND_Mode") || GlobalVar.ErrorStatus.equals("Channel_Mode") ){
									
								}else{
									if(ActionCode[0]==IPA_code[0]){	GlobalVar.ErrorStatus = "StatIPA_OK";	
									}else if(ActionCode[0]==Unlock_code[0]){GlobalVar.ErrorStatus = "Unlock_OK";
									}else if(ActionCode[0]==RemoveGIN[0]){ GlobalVar.ErrorStatus = "RemoveGIN_OK";
									}else if(ActionCode[0]==ChangeNM[0]){ GlobalVar.ErrorStatus = "ChangeNM_OK";
									}
								}
								// A confirmed rename clears UR_NM_Sync and MyApp.NowState.
								if(GlobalVar.ErrorStatus.equals("ChangeNM_OK")){
									API_DB_Check_Write.SetDB_Mark("tbDeviceList","UR_NM_Sync", "0",  DID_Str,mContext);
									MyApp.NowState="";
								}	      
							}else if(  (RealStatus==6)){
								GlobalVar.ErrorStatus = "NoPermission";
								GetAdminLockNM(GetData,DID_Str,mContext,true, true, "");
								return GlobalVar.ErrorStatus;
							}else if(  (RealStatus==8)){
							   GlobalVar.ErrorStatus = "Unlock_OK";
							   return GlobalVar.ErrorStatus;
							}else if(GetData[GlobalVar.MimeType.length()+4]==2 &&  GetData[GlobalVar.MimeType.length()+5]==2 && RealStatus == 1){
								//Delete Client
							    GlobalVar.ErrorStatus = "Delete_Client";
						        selectQuery = "Delete from tbClientList where DID_Str='" + DID_Str + "'";									
							    W_db.execSQL(selectQuery);
							    selectQuery = "Delete from tbDeviceList where DID_Str='" + DID_Str + "'";									
							    W_db.execSQL(selectQuery);								
							    selectQuery = "Delete from tbPRC_TID where DID_Str='" + DID_Str + "'";									
							    W_db.execSQL(selectQuery);
							    selectQuery = "Delete from tbAccessRight where DID_Str='" + DID_Str + "'";									
							    W_db.execSQL(selectQuery);
							    AuthAbort(true,DID_byte,DeleteSN,mContext);
							    return GlobalVar.ErrorStatus;
							}else{
								return GlobalVar.ErrorStatus;
							}	
						}
						
						// This point is reached with RealStatus 0, or with any status when
						// Delete_Client was already set, so the value 4 can match only in the
						// second case.
						if(RealStatus==IPA_ReAdd[0])	{
							GlobalVar.ErrorStatus = "IPA_ReAdd";
						}		
														
				              // The battery bits map to a level string: 00 gives 4, 01 gives 3, 10
				              // gives 2 and 11 gives 1. The (byte) casts are needed because 0x80
				              // and 0xC0 are negative as bytes.
				              if(BatteryStatus==0x00){battery="4";}
				              else if(BatteryStatus==0x40)battery="3";
				              else if(BatteryStatus==(byte)0x80)battery="2";
				              else if(BatteryStatus==(byte)0xC0)battery="1";
				              // This is a full parse: names are stored and logs are queued with
				              // this battery level.
				              GetAdminLockNM(GetData,DID_Str,mContext,false, true, battery);

								// Schedules the sync runnable five seconds later on the main tab's
								// handler, then starts another read.
								QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
								nfc_communication.GoRead();
								file_stream.writeText_continue("Info", "flow.txt", "run GoRead()\n", true);


               if(GlobalVar.CloseTimer==true)file_stream.writeText_continue("Info", "Timer.txt", "CloseTimer: true out\n",true);
                  else file_stream.writeText_continue("Info", "Timer.txt", "CloseTimer: false out\n",true);
     // CloseTimer is logged and then reset for the next exchange.
     GlobalVar.CloseTimer=false;


				             // An outcome that reaches this point with no status set is reported
				             // as "Unlock_OK"; a status set above is kept.
				             if (GlobalVar.ErrorStatus.equals(""))GlobalVar.ErrorStatus="Unlock_OK";
				             

				             // Tells list screens to refresh through the list_filter broadcast.
				             UpdateUI("",mContext);
					

					
		}catch(Exception e){
			// A failure anywhere in the tag exchange reports ComError, unless an outcome was
			// already set.
			if (GlobalVar.ErrorStatus.equals(""))GlobalVar.ErrorStatus ="ComError";
		}
	
	
	return GlobalVar.ErrorStatus;
	}
	
	
	
	
	/**
	 * Parses the typed entries in a lock reply. The count byte sits at OffSet+18, and each entry
	 * is a type byte, a length byte and that many content bytes, starting at OffSet+19. only_log
	 * skips the name types 0 and 1, only_oneTime lets type 4 mark one-time access as used, and
	 * Battery is passed on to queued log uploads.
	 */
	public static void GetAdminLockNM(byte[] GetData, String DID_Str, Context mContext, boolean only_log, boolean only_oneTime, String Battery){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		// Replies of 20 bytes or fewer carry no entries and change nothing.
		if (GetData.length >20){ 
			ContentValues data = new ContentValues();
			int nextSpan =0; 

			String_Byte.bytArrayToHex_Split(GetData);
			// The count is a signed byte, so values above 127 read as negative and no entries are
			// parsed.
			if(GetData.length > GlobalVar.OffSet+18 && GetData[GlobalVar.OffSet+18] >0){	 //0: AdminName 1: LockName  2:AccessRight_code  3: LogContent  4: AccessStatus
                     String selectQuery;
                     for(int i=0;i<GetData[GlobalVar.OffSet+18];i++){
				// Parsing stops at the first entry whose length byte or content would run past the
				// reply; entries already handled are kept.
				if(nextSpan+20+ GlobalVar.OffSet >= GetData.length) break;
				int Data_len = GetData[nextSpan+20+ GlobalVar.OffSet];
				if(Data_len < 0 || nextSpan+21+ GlobalVar.OffSet+Data_len > GetData.length) break;
				byte [] Data_cont = new byte[Data_len];
				int j;
				for (j=0;j<Data_len;j++){
					Data_cont[j] = GetData[j+21+nextSpan+ GlobalVar.OffSet];
				}
				switch(GetData[nextSpan+19+ GlobalVar.OffSet]){
				case 0:{
					if(!only_log)data.put("Administrator", new String(Data_cont)); //Administrator
				break;}
				case 1:{
					if(!only_log){
					data.put("DeviceNM", new String(Data_cont)); //AdminLockNM
					GlobalVar.SelectDeviceNM = new String(Data_cont);
					file_stream.writeText_continue("Info1", "LockNM.txt", "GetAdminLockNM: "+ new String(Data_cont) +  MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n", true);}
				break;}
				case 2:{   
					byte[] AccessRight_code = Data_cont;	
					String FID_Str="";
					byte[] SN= new byte[0];
					// The FID and SN of the first existing access-right row are kept, all rows for
					// the lock are deleted, and the new code is stored with those values. With no
					// prior row, FID is empty and SN has no bytes.
					Cursor cursor = W_db.rawQuery("select * from tbAccessRight where DID_Str= ?", new String[] {DID_Str});
					cursor.moveToFirst();
					if(cursor.getCount()>0){
						SN = cursor.getBlob(3);
						FID_Str=cursor.getString(2);	
					}
					selectQuery = "Delete from tbAccessRight where DID_Str= ?";									
					W_db.execSQL(selectQuery,new String[] {DID_Str});								  
					AccessRight.ByteToDBAccess(AccessRight_code, new byte[0], DID_Str, FID_Str,SN, "");
					cursor.close();
					
				break;}
				case 3:{
					// Log entries need 10 bytes (4 SN, 1 state, 1 event, 4 time). When the lock's
					// stored SN string has length 4, a second state byte is added, so 11 bytes are
					// needed.
					if(Data_cont.length < 10) break;
					byte[] LogSN = new byte[4]; 
					LogSN[0] = Data_cont[0];
					LogSN[1] = Data_cont[1];
					LogSN[2] = Data_cont[2];
					LogSN[3] = Data_cont[3];
					String LogSN_Str = Integer.toString((int)(long)String_Byte.BytesToInt(LogSN));
					boolean Is08byte = false;
					String event_code;
					byte[]temp_time = new byte[4];
					if(Infos.singleton().getSN_Str(DID_Str).length()==4){Is08byte=true;}else{Is08byte=false;}
					if(Is08byte && Data_cont.length < 11) break;
					if(Is08byte){	
						byte[] LogState = new byte[2];
						LogState[0] = Data_cont[4];
						LogState[1] = Data_cont[5];
						byte[] LogEvent = new byte[4];
						// The event byte is placed last in four otherwise zero bytes before
						// conversion.
						LogEvent[3] = Data_cont[6];
						int LogEvent_ck = (int)(long)String_Byte.BytesToInt(LogEvent);
						event_code = Integer.toString(LogEvent_ck);
						for(int k=0;k<4;k++) temp_time[k] = Data_cont[k+7]; 
					}else{
						byte[] LogState=new byte[1];
						LogState[0] = (byte) Data_cont[4];
						byte[] LogEvent = new byte[4];
						LogEvent[3] = Data_cont[5];
						int LogEvent_ck = (int)(long)String_Byte.BytesToInt(LogEvent);
						event_code = Integer.toString(LogEvent_ck);
						for(int k=0;k<4;k++) temp_time[k] = Data_cont[k+6]; 
					}
				
					// The 4-byte time is in seconds and is scaled to milliseconds for the upload
					// request.
					long LogTime = (long)String_Byte.BytesToInt(temp_time)*1000;
							    
					Infos mInfos = Infos.singleton(mContext);
					String MyDID_FID_SN = mInfos.getSN_Str(DID_Str);
					String AdminFID = mInfos.getAdminFID(DID_Str);
					int ClientRolling = mInfos.getClientRolling(DID_Str);
					String rollNumberNO = Integer.toString(ClientRolling);
					
					// Each log entry becomes a queued upload request carrying the client's FID,
					// rolling number and SN from Infos.
					Request_AddLog request = new Request_AddLog(mContext, DID_Str, "1", event_code, Long.toString(LogTime), LogSN_Str, "1", Battery, AdminFID, rollNumberNO, MyDID_FID_SN);
					PendingRequestMaker.singleton(mContext).put(request);
					
					// Show Notification
					if(!GlobalVar.ManualLock && GlobalVar.myCard == null){
						String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
						NotificationMM.NotificationShow("autoLock", DID_Str, LockNM, "", mContext);
					}
					break;
				}
				case 4:{
					// Mark the access right as used when the lock reports a one-time access
					if(only_oneTime && Data_cont.length == 1 && Data_cont[0] == 1){
						String FID_Str="";
						Cursor cursor = W_db.rawQuery("select * from tbAccessRight where DID_Str= ?", new String[] {DID_Str});
						cursor.moveToFirst();
						if(cursor.getCount()>0){
							FID_Str=cursor.getString(2);
						}
						ContentValues data_device = new ContentValues();
						data_device.put("AccessStatus", "1");
						W_db.update("tbAccessRight", data_device, "DID_Str=? and FID_Str= ?", new String[] {DID_Str, FID_Str});
						cursor.close();
					}
				break;}
				
				default: break;
				
				}
				// Each entry takes 2 header bytes plus its content. Example with OffSet 0 and a
				// first length of 3: the type is at 19, the length at 20 and the content at 21 to
				// 23; nextSpan then becomes 5, so the next type is read at 24.
				nextSpan=2+nextSpan+Data_len;
                     	}
			}
			
			// Names collected from types 0 and 1 are written in one update after the loop.
			if(data.size()>0)	W_db.update("tbDeviceList", data, "DID_Str=?", new String[] {DID_Str});//name field		
		}
			
	}
	
	
	/**
	 * Removes a lock's rows from the local tables, drops its per-lock log table and removes its
	 * MyApp.LockMac entry. With DeleteAll false, a tbNewSeqNO row is kept holding DeleteSN and the
	 * previous rolling number; with true, that row is deleted. Any exception stops the work
	 * silently, and deletions already made stay in place.
	 */
	public static void DeleteClientLock(byte[] DID,boolean DeleteAll,int DeleteSN,Context mContext, boolean DeleteNotify){	//Delete Client+ Device+Log+PRC_TID+AccessRight	
		try{	

			String DID_Str = String_Byte.bytArrayToHex(DID);	
			 Cursor Device_cursor;		
				int RollingNO= 0;
				// The rolling number is read before anything is deleted so it can be written back
				// below; it stays 0 when no row exists.
				Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT RollingNO FROM tbNewSeqNO where DID_Str=? ", new String[] {DID_Str}, mContext, true, null, "");   
				if(Device_cursor.getCount()>0){	
					Device_cursor.moveToFirst();
					RollingNO = Device_cursor.getInt(0);
				}
			String selectQuery ="";
			selectQuery = "Delete FROM tbLog where DID_Str= '" + DID_Str+ "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
	        			  
			selectQuery = "Delete FROM tbLog_Trigger where DID_Str= '" + DID_Str+ "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
	        
			selectQuery = "DROP TABLE IF EXISTS tbLog_"+DID_Str;
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
	        // This tbNewSeqNO query is replaced before it runs; that row is handled by the
	        // DeleteAll branch below.
	        selectQuery = "Delete FROM tbNewSeqNO where DID_Str= '" + DID_Str+ "'";
			selectQuery = "Delete FROM tbDeviceList where DID_Str= '" + DID_Str+ "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
	 									  
			selectQuery = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbModalParam where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
											
			selectQuery = "Delete FROM tbDeleteList where DID_Str= '" + DID_Str + "'";															
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbAccessRight where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbAccessRight_4byte where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbtemp_DeviceList where DID_Str= '" + DID_Str + "'";									
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

			selectQuery = "Delete FROM tbWifi_Response where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			selectQuery = "Delete FROM tbGatewayList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

			// The three LockMac lists are parallel, so the same index is removed from each.
			int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);	
			if(LockIndex >=0){
				MyApp.LockMac.DID_Str.remove(LockIndex);
				MyApp.LockMac.MAC_Addr.remove(LockIndex);
				MyApp.LockMac.TYPE.remove(LockIndex);
			}
			
			if(DeleteNotify){
				// This runs on a separate thread, so the method does not wait for the
				// notifications to be removed.
				DeleteNotification(DID_Str, mContext);
			}
			
			if(!DeleteAll){
				Cursor NewSeq_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbNewSeqNO where DID_Str= ? ", new String[] {DID_Str}, mContext, true, null, "");       		      
			 	if(NewSeq_cursor.getCount() > 0){ //update
			 		ContentValues data_client = new ContentValues();
		 			data_client.put("SeqNO", DeleteSN);  
		 			data_client.put("RollingNO", RollingNO);  
		 			Infos.singleton().W_db_Open("Update","DID_Str= ?", new String[] {DID_Str}, mContext, false,data_client, "tbNewSeqNO");
		 		}else{	
		 			Infos.singleton().appendNewSeqNO(DID_Str, DeleteSN, RollingNO, "tbNewSeqNO");	
		 		}	
			 	NewSeq_cursor.close();
			}else{
				String selectQuery1 = "Delete FROM tbNewSeqNO where DID_Str= '" + DID_Str+ "'";	
				Infos.singleton().W_db_Open("Delete", selectQuery1, null, mContext, false, null, "");
			}
			
			Cursor	 PRC_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID ", null, mContext, true, null, "");
			PRC_cursor.close();

		}catch(Exception e){
	
		}
	}
	
	
	/**
	 * Removes one client (DID plus FID) of a lock and records it in tbDeleteList. The display name
	 * is NickNM when it is non-empty, otherwise UserName. The cursor is read without checking its
	 * count, so a matching client row is expected.
	 */
	public static void DeletePureClient(String DID_Str, String FID_Str, Context mContext){
		
    	String getName =""; String SN_Str ="";

    	Cursor client_cursor = Infos.singleton().W_db_Open("Run", "SELECT UserName, SN_Str, NickNM FROM tbClientList where DID_Str= ? and FID= ?", new String[] {DID_Str, FID_Str}, mContext, true, null, "");	
    	client_cursor.moveToFirst();
    	if(client_cursor.getString(2) != null && !client_cursor.getString(2).isEmpty()){
    		getName = client_cursor.getString(2);
    	}else{
    		getName = client_cursor.getString(0);
    	}
    	if(client_cursor.getString(1)!=null){ SN_Str  = client_cursor.getString(1); }
    	client_cursor.close();

		// The name and SN are read before any rows are deleted so that the delete-list entry can
		// include them.
		String selectQuery ="";	
		selectQuery = "Delete from tbDeviceList where DID_Str= ? and FID_Str= ?";	
		Infos.singleton().W_db_Open("Delete", selectQuery, new String[] {DID_Str, FID_Str}, mContext, false, null, "");
		Infos.singleton().appendDeleteList(getName, DID_Str, SN_Str, FID_Str, "", "tbDeleteList");

		selectQuery = "Delete from tbClientList where DID_Str= ? and FID_Str= ?";									
		Infos.singleton().W_db_Open("Delete", selectQuery, new String[] {DID_Str, FID_Str}, mContext, false, null, "");
 		
		selectQuery = "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?";									
		Infos.singleton().W_db_Open("Delete", selectQuery, new String[] {DID_Str, FID_Str}, mContext, false, null, "");

		selectQuery = "Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?";									
		Infos.singleton().W_db_Open("Delete", selectQuery, new String[] {DID_Str, FID_Str}, mContext, false, null, "");
		
	}
	
	
	
	/**
	 * Finds the first device row whose column-5 blob equals DID_byte, sets HideLock to 0 for the
	 * row keyed by its SN, and sets State_ReStart. Setting i to DeviceQty ends the loop after the
	 * match.
	 */
	private static void ShowLock(byte [] DID_byte ,Context mContext){ 
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();	
		int DeviceQty = 0;int Device_Id_NO=0;int i = 0;
		String DeviceQuery = "SELECT * FROM tbDeviceList";
		Cursor Device_cursor = W_db.rawQuery(DeviceQuery, null);  
		Device_cursor.moveToFirst();
		byte[] Device_DID_Array;
		DeviceQty = Device_cursor.getCount();  
		for( i = 0;i<DeviceQty;i++){
			Device_DID_Array = Device_cursor.getBlob(5);
			if(Arrays.equals(DID_byte, Device_DID_Array)){
				Device_Id_NO = Device_cursor.getInt(0);
				String Id_NO = Integer.toString(Device_Id_NO);
				String[] Device_Id_NO_arr = { Id_NO };
				i = DeviceQty;
				ContentValues data_device = new ContentValues();
				data_device.put("HideLock", "0"); 					
				W_db.update("tbDeviceList", data_device, "SN=?", Device_Id_NO_arr);
				MyApp.State_ReStart="true";
			}else{
				Device_cursor.moveToNext(); 	
			}
		}
		Device_cursor.close();
	}
	
	
	/**
	 * Moves the last pending temp row into tbDeviceList in the same way as the start of
	 * AuthFinishCode, but without recomputing a response; AuthData is not read.
	 */
	public static void Check_PRC_TempData(String DID_Str, byte[] AuthData, Context mContext){
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();	
	
		
		String selectQuery = "Select * FROM tbtemp_DeviceList where DID_Str= ?";	
        Cursor temp_Device_cursor = W_db.rawQuery(selectQuery, new String[] {DID_Str});
         if(temp_Device_cursor.getCount()>0){
        	 temp_Device_cursor.moveToLast();
        	 ContentValues data_Device = new ContentValues();
        	 data_Device.put("SDID_FID_Key", temp_Device_cursor.getBlob(2));
        	 data_Device.put("DID_FID_SN", temp_Device_cursor.getBlob(3));   //DID+FID+SN
        	 data_Device.put("DID_Key_RandomSimNO", temp_Device_cursor.getBlob(4));
        	 data_Device.put("EnablePIN", "");
       		 W_db.update("tbDeviceList", data_Device, "DID_Str=?", new String[] {DID_Str});
        	 selectQuery = "Delete FROM tbtemp_DeviceList where DID_Str= ?";
        	 W_db.execSQL(selectQuery, new String[] {DID_Str});	        	 
        	 
         }	
         temp_Device_cursor.close();
	}
	
	
	
	
	/**
	 * Broadcasts the list_filter action with the given text under sender_pass.
	 */
	private static void UpdateUI(String InputStr, Context mContext){
		Intent intent = new Intent("com.android.list_filter");
		intent.putExtra("sender_pass", InputStr);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Clears the lock's visible events on a new thread; the final parameters let the runnable
	 * capture them.
	 */
	private static void DeleteNotification(final String DID_Str, final Context mContext){
		new Thread(new Runnable(){
			public void run(){
				VisibleEventKeeper.singleton(mContext).deleteForDenouncing(DID_Str);
			}
		}).start();
	}	
}
