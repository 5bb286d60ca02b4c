/*
 * Builds the outgoing sync record for one device and then applies its results to the local
 * database. Sync_DataIN reads three pending lists for the device: clients marked for deletion,
 * access rights to assign, and clients whose suspend state changed. It fits them into a 173-byte
 * entry budget, packs them after a 27-byte header, and marks each sent row as in flight
 * (DeleteNow='1', Access_Sync='2', SuspendSync='2'). Sync_2nd reads the static ChangeQty and
 * mask_type left by Sync_DataIN, so it reports correctly only after Sync_DataIN has run for the
 * same device; it then removes the DeleteNow clients with their related rows and resets the
 * in-flight flags.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class SyncData_Normal {
	/**
	 * Total entry slots in the last record built by Sync_DataIN; Sync_2nd reads it to decide
	 * whether to report DeleteOK.
	 */
	public static int ChangeQty=0;
	/**
	 * Set to "Delete" when the last Sync_DataIN call wrote at least one delete entry, otherwise
	 * left empty; Sync_2nd checks it.
	 */
	public static String mask_type="";
	/**
	 * Number of assign entries in the last record: the pending tbAccessRight_4byte row count
	 * divided by 10 (e.g. 25 rows give 2), then cut to fit the byte budget.
	 */
	public static int AssignQty=0;
	
	
	/**
	 * Returns the record bytes for SyncType "Normal" or "Normal_IPA", the device's reply to them
	 * when BLE_Path is true, or an empty array for any other SyncType. Response1 must hold at
	 * least 16 bytes, and ActionCode and MaxLogQty at least one each.
	 */
	public static byte[] Sync_DataIN(byte[] Response1, byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data, byte[] ActionCode,
			byte[] MaxLogQty, int DB_LogSN, Context mContext, Boolean IsIPA, boolean BLE_Path) throws Exception {
		// The Flow of Normal Sync
		AccessRight_4byte AR_Obj=new AccessRight_4byte();
		mask_type="";
		
		
		// Delete entries use mask 1; this 255 control value is replaced by a fresh zero byte
		// before any delete entry is written.
		byte[] entry_ctrl_byte = new byte[1];
		entry_ctrl_byte[0]=(byte) 255;
		byte[] Mask=new byte[1];
		Mask[0]=00000001;
		
		// Mask_2 and entry_ctrl_2 are never assigned, so bytes 3 and 4 of every entry are zero.
		byte[] entry_ctrl_2=new byte[1];
		byte[] Mask_2=new byte[1];
		
		ContentValues data_client=new ContentValues();
		
		String DID_Str=String_Byte.bytArrayToHex(NowDID);
		String selectQuery="SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'";
		
		// One communication serial number is shared by every entry in this record as its last four
		// bytes.
		int CommSN=Infos.singleton().getAddCommSN(DID_Str, 1);
		byte[] CommSN_byte=String_Byte.IntToBytes(CommSN);
		
		
		Cursor cursor_client = Infos.singleton().W_db_Open("Run",  selectQuery, new String[] {DID_Str}, mContext, true, null, "");
		
		// Each pending delete costs 9 bytes; counting at most 12 leaves 173-12*9 = 65 bytes for
		// the other lists.
		int DeleteQty=cursor_client.getCount();;
		
		if(DeleteQty>12){
			DeleteQty=12;
		}
		
		int AccessQty=0;
		
		// Check if there is an IPA in Sync
		byte[] IPA_Act = new byte[2];
		// AccessQty becomes 1 only when ComCode is exactly 05 04, which adds one global access
		// entry.
		IPA_Act[0]=(byte) 0x05;
		IPA_Act[1]=(byte) 0x04;

		if (Arrays.equals(ComCode, IPA_Act)) {
			AccessQty=1;
		}
		
		selectQuery="SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1'";
		Cursor cursor_access=Infos.singleton().W_db_Open("Run",  selectQuery, new String[] {DID_Str}, mContext, true, null, "");
		
		AssignQty=cursor_access.getCount()/10;

		selectQuery="SELECT * FROM tbClientList where DID_Str=? and SuspendSync='1'";
		Cursor cursor_suspend=Infos.singleton().W_db_Open("Run",  selectQuery, new String[] {DID_Str}, mContext, true, null, "");
		int SuspendQty=cursor_suspend.getCount();
		
		// number of client can Sync
		int LimitQty=(173-DeleteQty*9)/57;
		
		if(LimitQty==0){
			AccessQty=0;
		}
		
		// Entries share 173 bytes: deletes and suspends take 9 each, access and assign entries
		// take 57 each. Each limit divides what is left after the earlier lists; for example,
		// DeleteQty 2 and AccessQty 1 allow (173-18-57)/57 = 1 assign entry, and with that entry
		// the suspend limit is (173-18-57-57)/9 = 4.
		LimitQty=(173-DeleteQty*9-AccessQty*57)/57;
		
		if(AssignQty > LimitQty){
			AssignQty=LimitQty;
		}
		
		LimitQty=(173-DeleteQty*9-AccessQty*57-AssignQty*57)/9;
		
		if(SuspendQty > LimitQty){
			SuspendQty=LimitQty;
		}
		
		byte[] top_record=new byte[0];
		
		// ChangeQty goes into header byte 26 and equals the number of 9- or 57-byte slots reserved
		// after the header.
		ChangeQty=AssignQty+DeleteQty+AccessQty+SuspendQty;

		// Decide mimetype length
		if(SyncType.equals("Normal") || SyncType.equals("Normal_IPA")){
			// Header 16
			// ActionCode 1
			// LogSN 4
			// MaxQty 1
			// LogSN 4
			// ChangeQty 1
			// Data DeleteQty*9 + AssignQty*57 + AccessQty*57 + SuspendQty*9

			int data_Len=(27+DeleteQty*9+AssignQty*57+AccessQty*57+SuspendQty*9)+3;
			
			// data_Len adds 3 for the 05 03 length code placed before DataByte later; for example,
			// 2 deletes and 1 access entry give 27+18+57+3 = 105.
			byte[] NDEF_precode=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);
			
			
			// Header layout: bytes 0-15 are copied from Response1, 16 is ActionCode, 17-20 hold
			// DB_LogSN+1, 21 is MaxLogQty, 22-25 hold DB_LogSN and 26 is ChangeQty; entries start
			// at 27.
			byte[] DataByte=new byte[data_Len-3];
			
			int j=0;
			
			// H2 + Ver + UIID
			for(j=0;j<16;j++){
				DataByte[j]=Response1[j];
			}
			
			DataByte[16]=ActionCode[0];
			
			byte[] GetIntByte=String_Byte.IntToBytes(DB_LogSN+1);
			for(j=0;j<4;j++){
				DataByte[j+17]=GetIntByte[j];
			}
			
			DataByte[21]=MaxLogQty[0];
			
			// A DB_LogSN of -1 is sent as 0 here, while the earlier field already carries -1+1 =
			// 0.
			if(DB_LogSN==-1){
				GetIntByte=String_Byte.IntToBytes(0);
			}else{
				GetIntByte=String_Byte.IntToBytes(DB_LogSN);
			}

			for(j=0;j<4;j++){
				DataByte[j+22]=GetIntByte[j];
			}
			

			//Qty
			DataByte[26]=(byte)ChangeQty;

			int i=0;
			
			
			cursor_client.moveToFirst();
			
			// j counts written delete entries, so they are packed without gaps even when rows are
			// skipped.
			j=0;
			boolean update=false;
			
			cursor_client.moveToFirst();
			// Deleted List
			for(i=0;i<DeleteQty;i++){

				// Only rows whose column 11 is "1" are written; other rows still use a loop turn
				// and a counted slot.
				if(cursor_client.getString(11)!=null){
					// Mask Update
					if(cursor_client.getString(11).equals("1")){
						entry_ctrl_byte=new byte[1];
						Mask=new byte[1];
						Mask[0]=00000001;
						mask_type="Delete";
						update=true;
					}
				}
				
				if(update==true){
					String SN_Str=String_Byte.bytArrayToHex(cursor_client.getBlob(3));
					file_stream.writeText_continue("Info", "log.txt", "IPA Delete SN: "+SN_Str+"\n", true);
					// Delete entry: first byte of the client's SN blob (column 3), mask 1, control
					// 0, two zero bytes, then CommSN.
					DataByte[27+j*9]=	cursor_client.getBlob(3)[0];
					DataByte[28+j*9]=	Mask[0] ;
					DataByte[29+j*9]=	entry_ctrl_byte[0];
					
					DataByte[30+j*9]=	Mask_2[0];
					DataByte[31+j*9]=	entry_ctrl_2[0];
					
					for(int k=0;k<4;k++){
						DataByte[32+j*9+k]=	CommSN_byte[k];
					}
					
//					Insert Now => If OK , change flag
					data_client.put("DeleteNow", "1");
					// Marks the row DeleteNow='1' by its SN_Str (column 13) so Sync_2nd can remove
					// it later.
					Infos.singleton().W_db_Open("Update",  "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[] {DID_Str,cursor_client.getString(13)}, mContext, false, data_client, "tbClientList");
					
					j=j+1;
					update=false;
				}
				cursor_client.moveToNext();
			}
			
			cursor_client.close();
			
			// Assign List
			if( AssignQty > 0){
				// Assign entries carry mask and control 128 and the 9-byte entry head, followed by
				// 48 bytes from AR_Portion for the row's FID_Str (column 2).
				entry_ctrl_byte=new byte[1];
				entry_ctrl_byte[0]=(byte) 128;
				Mask=new byte[1];
				Mask[0]=(byte) 128;
				cursor_access.moveToFirst();
				
				for(i=0;i<AssignQty;i++){
					
					DataByte[27+DeleteQty*9+i*57]=cursor_access.getBlob(3)[0];
					DataByte[28+DeleteQty*9+i*57]=Mask[0] ;
					DataByte[29+DeleteQty*9+i*57]=	entry_ctrl_byte[0];
					
					DataByte[30+DeleteQty*9+i*57]=	Mask_2[0];
					DataByte[31+DeleteQty*9+i*57]=	entry_ctrl_2[0];

					// CommSN
					for(int k=0;k<4;k++){
						DataByte[32+DeleteQty*9+i*57+k]=	CommSN_byte[k];
					}
					
					String FID_Str=cursor_access.getString(2);
				
					byte[] GetAccess = AR_Obj.AR_Portion(DID_Str , FID_Str , null );
					
					for(int k=0; k< 48; k++){
						DataByte[36+DeleteQty*9+i*57+k]=GetAccess[k];
					}
					
//					Insert Now => If OK , change flag
					data_client.clear();
					// Access_Sync='2' marks the right as sent; Sync_2nd resets it to empty.
					data_client.put("Access_Sync", "2");
					Infos.singleton().W_db_Open("Update",  "DID_Str= ? and FID_Str= ?", new String[] {DID_Str,FID_Str}, mContext, false, data_client, "tbAccessRight_4byte");

					cursor_access.moveToNext();
				}
			}
			
			
			// Access Sync
			if(AccessQty > 0){
				entry_ctrl_byte=new byte[1];
				entry_ctrl_byte[0]=(byte) 128;
				Mask=new byte[1];
				Mask[0]=(byte) 128;

				// When the AccessRight_4byte object's temp_AccessData has AR_Type "1", mask and
				// control both become 130.
				if(AR_Obj.temp_AccessData.AR_Type!=null && AR_Obj.temp_AccessData.AR_Type.equals("1")){
					entry_ctrl_byte[0]=(byte) (entry_ctrl_byte[0]+2);
					Mask[0]=(byte) (Mask[0]+2);
				}
				
				// The access entry uses SN 0xFF in place of a client SN and carries 48 bytes from
				// AR_Portion_Assign.
				byte[] SN_global={(byte) 0xff};
				
				DataByte[27+DeleteQty*9+AssignQty*57]=SN_global[0];
				DataByte[28+DeleteQty*9+AssignQty*57]=Mask[0] ;
				DataByte[29+DeleteQty*9+AssignQty*57]=	entry_ctrl_byte[0];
				
				DataByte[30+DeleteQty*9+AssignQty*57]=	Mask_2[0];
				DataByte[31+DeleteQty*9+AssignQty*57]=	entry_ctrl_2[0];
				
				// CommSN
				for(int k=0;k<4;k++){
					DataByte[32+DeleteQty*9+AssignQty*57+k]=	CommSN_byte[k];
				}

				byte[] GetAccess = AR_Obj.AR_Portion_Assign(DID_Str);
				
				for(int k=0; k< 48; k++){
					DataByte[36+DeleteQty*9+AssignQty*57+k]=GetAccess[k];
				}
				
			}

			cursor_suspend.moveToFirst();
			// Suspend List
			if( SuspendQty > 0){
				entry_ctrl_byte=new byte[1];
				entry_ctrl_byte[0]=(byte) 4;
				Mask=new byte[1];
				Mask[0]=(byte) 4;
				
				for(i=0;i<SuspendQty;i++){
					String FID_Str=cursor_suspend.getString(16);
					
					// Suspend entries are 9 bytes with mask 4; control is 4 when getClientSuspend
					// reports "1" for the client's FID_Str (column 16), else 0.
					DataByte[27+DeleteQty*9+AssignQty*57+AccessQty*57+i*9]=cursor_suspend.getBlob(3)[0];
					DataByte[28+DeleteQty*9+AssignQty*57+AccessQty*57+i*9]=Mask[0] ;
					
					if(Infos.singleton().getClientSuspend(DID_Str, FID_Str).equals("1")){
						entry_ctrl_byte[0]=(byte) 4;
					}else{
						entry_ctrl_byte[0]=(byte) 0;
					}
					
					DataByte[29+DeleteQty*9+AssignQty*57+AccessQty*57+i*9]=	entry_ctrl_byte[0];
					
					DataByte[30+DeleteQty*9+AssignQty*57+AccessQty*57+i*9]=	Mask_2[0];
					DataByte[31+DeleteQty*9+AssignQty*57+AccessQty*57+i*9]=	entry_ctrl_2[0];
					
					for(int k=0;k<4;k++){
						DataByte[32+DeleteQty*9+AssignQty*57+AccessQty*57+i*9+k]=	CommSN_byte[k];
					}
					
					
//					Insert Now => If OK , change flag
					data_client.clear();
					// SuspendSync='2' marks the client as sent; Sync_2nd resets it to empty.
					data_client.put("SuspendSync", "2");
					Infos.singleton().W_db_Open("Update",  "DID_Str= ? and FID_Str= ?", new String[] {DID_Str,FID_Str}, mContext, false, data_client, "tbClientList");

					cursor_suspend.moveToNext();
				}
			}

			int data_Len_BLE=(DeleteQty*9+AssignQty*57+AccessQty*57+SuspendQty*9+27);
			// BigInteger adds a sign byte for values of 128 and up (200 becomes 00 C8), so the
			// last byte is taken; the length is at most 27+173 = 200 and fits in one byte.
			byte[] data_lenCode=BigInteger.valueOf(data_Len_BLE).toByteArray();

			byte[] combineCode=new byte[3];
			combineCode[0]=(byte)0x05;
			combineCode[1]=(byte)0x03;
			// low byte of the length (toByteArray may add a leading sign byte)
			combineCode[2]=data_lenCode[data_lenCode.length-1];
			
			// The 05 03 code with the length is joined to DataByte through NDEF_data, and that
			// result is joined again with the MIME precode built from data_Len.
			byte[] ndef_data=IdoDep_Access.NDEF_data(combineCode, DataByte);

			top_record=IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
			

			cursor_access.close();
			cursor_suspend.close();
			
			// On the BLE path the record is wrapped and sent at once, and the device's reply
			// becomes the return value.
			if(BLE_Path){
				byte[] combine=IdoDep_Access.Wrap_NDEF(top_record);
				top_record=IdoDep_Access.TransceiveTag(combine);
			}
			


		}
		
		return top_record;
	}
	
	public static byte[] BLE_Read() {
		return null;
	}

	/**
	 * Quotes a value for the SQL strings built in Sync_2nd; String.valueOf turns null into the
	 * text null before escaping.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public static byte[] Sync_Parse(byte[] GetData, String DID_Str) {
		return null;
	}

	public static void Sync_2nd(String DID_Str, Context mContext){
		
		
		// The statuses DeleteOK, AddNewClient, Bypass and Keep_Sync are left as they are; any
		// other status is cleared and becomes DeleteOK only if the last Sync_DataIN wrote a delete
		// entry.
		if(!GlobalVar.ErrorStatus.equals("DeleteOK") && !GlobalVar.ErrorStatus.equals("AddNewClient") && !GlobalVar.ErrorStatus.equals("Bypass") && !GlobalVar.ErrorStatus.equals("Keep_Sync")){
			GlobalVar.ErrorStatus="";

			// ChangeQty => if > 0 and a client was deleted, report the deletion
			if(ChangeQty>0){
				if(mask_type.equals("Delete")){
					GlobalVar.ErrorStatus="DeleteOK";
				}
			}
		}

		//  client delete
		
		Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?", new String[] {DID_Str,"1"}, mContext, true, null, "");

		// The do-while below needs the cursor on its first row and runs only when the count is
		// above zero.
		cursor.moveToFirst();
		
		// The related-table deletes cover the SN of every DeleteNow row. The rows are then
		// added to the delete list and removed from tbClientList.
		if (cursor.getCount() > 0) {
			String selectQuery;
			// First pass: deletes each client's rows in the device, access and PRC tables by
			// SN_Str (column 13).
			do {
			// Delete device table
			selectQuery="Delete from tbDeviceList where DID_Str="+sqlText(DID_Str)+" and SN_Str="+sqlText(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");


			// Access_DB
			selectQuery="Delete from tbAccessRight where DID_Str="+sqlText(DID_Str)+" and SN_Str="+sqlText(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			selectQuery="Delete from tbAccessRight_4byte where DID_Str="+sqlText(DID_Str)+" and SN_Str="+sqlText(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			
			// tbPRC_TID
			selectQuery="Delete from tbPRC_TID where DID_Str="+sqlText(DID_Str)+" and SN_Str="+sqlText(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			} while (cursor.moveToNext());
			// Rewinds the cursor for the second pass, which records each client in tbDeleteList.
			cursor.moveToFirst();
			
			
			for (int i = 0; i < cursor.getCount(); i++) {
				// Write in the delete list table
				
				try {
					String InputNM="";
					// The name comes from column 8, or from column 4 when column 8 is empty; rows
					// named TestUser*** are not recorded.
					if(!cursor.getString(8).equals("")){
						InputNM=cursor.getString(8);
					}else{
						InputNM=cursor.getString(4);
					}
					
					String ClientStatus=cursor.getString(26);

					if(!InputNM.equals("TestUser***")){
						// A ClientStatus of D is passed on as D; any other value is passed on as
						// empty.
						if(ClientStatus.equals("D")){
							Infos.singleton().appendDeleteList(InputNM, DID_Str,
									cursor.getString(13),
									cursor.getString(16), "D", "tbDeleteList");
						}else{
							Infos.singleton().appendDeleteList(InputNM, DID_Str,
									cursor.getString(13),
									cursor.getString(16), "", "tbDeleteList");
						}
					}
					cursor.moveToNext();
				} catch (Exception e) {
					// A failing row, such as one with a null name or status, only moves the
					// cursor, so the remaining rows are still recorded.
					cursor.moveToNext();
				}
			}
			// Delete Client table
			selectQuery = "Delete FROM tbClientList where DID_Str="+sqlText(DID_Str)+" and DeleteNow='1'";
			// The client rows are removed last, after both passes have used their SN and names.
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
		}
		ContentValues values=new ContentValues();
		// Access_DB =>
		values.put("Access_Sync", "");

		// Rights sent in the last record are reset to empty in both access tables, whether or not
		// any delete happened.
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[] {DID_Str}, mContext, false, values, "tbAccessRight");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[] {DID_Str}, mContext, false, values, "tbAccessRight_4byte");

		values.clear();
		
		values.put("SuspendSync", "");
		// Suspend changes sent in the last record are reset to empty in the same way.
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and SuspendSync= '2'", new String[] {DID_Str}, mContext, false, values, "tbClientList");
		
		
	}
}
