/*
 * Carries the sync exchange with a lock over the NFC card in GlobalVar.myCard and keeps client
 * rows in the local database. Sync_Device builds a request from the device's stored log number and
 * writes it in two frames. It then reads the reply length and the reply. Sync_Ack writes an
 * acknowledgement carrying the last received log number and turns the card's reply into a status
 * string in GlobalVar.ErrorStatus. DeleteOneClient marks one client row of the device for
 * deletion.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class API_SyncData_fromBLE {

	/**
	 * Any failure while writing or reading returns null instead of throwing; the request always
	 * uses action code 0 and timeout byte 118.
	 */
	public static byte[] Sync_Device(byte[] Response1,byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data, 
			byte[] ActionCode, byte[] MaxLogQty, int DB_LogSN, Context mContext, Boolean IsIPA ,boolean AdjustProtocol) throws Exception {

		String DID_Str = String_Byte.bytArrayToHex(NowDID);
		int now_DB_SN = getDB_LogSN(DID_Str, mContext);


		byte[] mimeTypeByteIn = { 0x05, 0x03 };

		byte[] TimeOut_byte = { 118 };
		byte[] ActionCode2 = { 0 };
		byte[] top_record = SyncData_007.Sync_DataIN(Response1,mimeTypeByteIn, NowDID, "Normal", "", ActionCode2, TimeOut_byte, now_DB_SN, mContext, false,false);

		byte[] GetData;
		try {
			byte[] GetLen;
			byte[] EndCode = { (byte) 0x90, 0x00 };

			byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Write", "");

			// These statuses survive the write; any other is reset to the empty string.
			if (GlobalVar.ErrorStatus.equals("DeleteOK")||GlobalVar.ErrorStatus.equals("AddNewClient")||GlobalVar.ErrorStatus.equals("Bypass")||GlobalVar.ErrorStatus.equals("Keep_Sync")) {			
			} else {
				GlobalVar.ErrorStatus = "";
				String DID_RasberryPI_Str = String_Byte.bytArrayToHex(GetData);
			}

			// read len
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Sync_Read", "");
			byte[] input_Len = { GetLen[1] };
			// read data
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Sync_Read", "");

		} catch (Exception e) {
			GetData = null;
		}

		return GetData;
	}

	
	/**
	 * Returns column 28 of the tbDeviceList row for this device whose SN_Str is "00" or "0000", or
	 * 0 when there is none.
	 */
	private static int getDB_LogSN(String DID_Str, Context mContext)
	{
		// get DB sync SN
		Cursor Device_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str=?)", new String[] { DID_Str, "00", "0000" },mContext,true, null,"");
		Device_cursor.moveToFirst();
		int now_DB_SN = 0;
		if (Device_cursor.getCount() > 0) {
			now_DB_SN = Device_cursor.getInt(28);
		}
		Device_cursor.close();
		return now_DB_SN;

	}
	
	public static boolean Sync_Ack(byte[] Response1, byte[] ActionCode, int LAST_SYNC) throws Exception {
		boolean Retuen_TF = false;
		try{
		// 24 is the 21-byte payload plus the three bytes of the inner header array built below.
		int data_Len = 24;
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
		// Bytes 0 to 15 copy the DID from Response1, byte 16 is the action code, and bytes 17 to
		// 20 hold LAST_SYNC from IntToBytes.
		byte[] DataByte = new byte[21];

		for (int j = 0; j < 16; j++) { // front 16 byte for DID
			DataByte[j] = Response1[j];
		}
		// add Action Code
		DataByte[16] = ActionCode[0];

		// last rece log number
		byte[] GetIntByte = String_Byte.IntToBytes(LAST_SYNC);
		for (int j = 0; j < 4; j++) {
			DataByte[j + 17] = GetIntByte[j];
		}
		data_Len = 21;

		// NDEF combine total
		byte[] data_lenCode2 = BigInteger.valueOf(data_Len).toByteArray();

		// For a length of 21, toByteArray yields the single byte 0x15, used as the third header
		// byte.
		byte[] mimeType = { 0x05, 0x0A, data_lenCode2[0] };
		byte[] ndef_data2 = IdoDep_Access.NDEF_data(mimeType, DataByte); // NDEF for
																			// data
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data2);

		byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
		byte[] ResultOK = new byte[2];
		ResultOK[0] = (byte) 0x90;

		// write data
		byte[] GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Ack_Write", "write");
		combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);

		GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Sync_Ack_Write", "");

		byte[] IPA_code = new byte[1];
		IPA_code[0] = 1;
		// Unlock_code stays 0, so action code 0 maps to Unlock_OK; 1, 3 and 5 map to the others,
		// and any other code returns true with the status unchanged.
		byte[] Unlock_code = new byte[1];
		byte[] RemoveGIN = new byte[1];
		RemoveGIN[0] = 3;
		byte[] ChangeNM = new byte[1];
		ChangeNM[0] = 5;

		if (GlobalVar.ErrorStatus.equals("DeleteOK")||GlobalVar.ErrorStatus.equals("AddNewClient")||GlobalVar.ErrorStatus.equals("Bypass")) {
			Retuen_TF = true;
		} else {
			if (Arrays.equals(GetData, ResultOK)) {
				Retuen_TF = true;
				if (ActionCode[0] == IPA_code[0]) {
					GlobalVar.ErrorStatus = "StatIPA_OK";
				} else if (ActionCode[0] == Unlock_code[0]) {
					GlobalVar.ErrorStatus = "Unlock_OK";
				} else if (ActionCode[0] == RemoveGIN[0]) {
					GlobalVar.ErrorStatus = "RemoveGIN_OK";
				} else if (ActionCode[0] == ChangeNM[0]) {
					GlobalVar.ErrorStatus = "ChangeNM_OK";
				}
			} else {
				Retuen_TF = false;
			}
			// The card is closed only on this branch; with a kept status it stays open.
			GlobalVar.myCard.close();
		}
		// A reply other than the success code returns false, as does an exception; the three
		// kept statuses return true.
		} catch (Exception e) {
		}
		
		return Retuen_TF;
	}
	
	/**
	 * Returns true only when tbPRC_TID holds a row for the device; that first row supplies the DID
	 * and TID_SN used below.
	 */
	public static boolean DeleteOneClient(String DID_Str, Context mContext) {
		boolean Retuen_TF=false;
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		
		// 找到第一個TID
		String DeviceQuery = "SELECT DID, TID_SN FROM tbPRC_TID where DID_Str= ?";
		Cursor PRC_cursor = W_db.rawQuery(DeviceQuery, new String[] { DID_Str });
		PRC_cursor.moveToFirst();
		int Qty = PRC_cursor.getCount();
		file_stream.writeText_continue("Info", "log.txt", "Left TID Qty: "+Integer.toString(Qty)+"\n", true);
		if (Qty > 0) {
     	byte[] TID_SN = PRC_cursor.getBlob(1);
			byte[] DID = PRC_cursor.getBlob(0);
			String SN_Str = String_Byte.bytArrayToHex(TID_SN);
			
			// Delet all tbClientList with IsCard = D
			String selectQuery = "delete FROM tbClientList where IsCard='D'";
			// This delete covers rows of every device, and it runs before the new entry is
			// appended.
			W_db.execSQL(selectQuery);

			//Test
			String RemoveNM = "TestUser***";
			long LastLogTime = System.currentTimeMillis();
			
			Infos mInfos = Infos.singleton(mContext);
			int CommSN=mInfos.getCommSN(DID_Str);
			Infos.singleton().appendClientList(DID,"TestLock", TID_SN, RemoveNM, "Y","" ,  LastLogTime,"","","","","",new byte[0],"","D",null,null,null,0,0,"","","","1",CommSN,"0","0","0","tbClientList");
			
			// Mark the client for deletion
			ContentValues data = new ContentValues();
			data.put("DeleteCheck", "1");
			selectQuery = "DID_Str= ? and SN_Str= ?";

			// SN_Str is the hex form of the TID_SN blob, so only this device's rows with that
			// serial get DeleteCheck set to 1.
			W_db.update("tbClientList", data, selectQuery, new String[] { DID_Str, SN_Str });
			file_stream.writeText_continue("Info", "log.txt", "Delete SN: "+SN_Str+"\n", true);

			Retuen_TF = true;

		}

		return Retuen_TF;
		
	}

}
