/*
 * Builds and stores the downlink replies sent to locks over Wi-Fi. Uplink_Response stores at most
 * one log response per device and uplink sequence number in tbWifi_Response, with Flag '0'. Its
 * payload is built through DataCredential and comm_request.CombineWifiComm. SendResponse1 later
 * reads the Flag '0' rows, turns each into a Downlink carrying the data as hex, and marks them
 * '1'. SendResponse wraps one given payload and does not touch the database.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class comm_response {
	/**
	 * One-byte command codes. LogResponse selects the credential layout in DataCredential and is
	 * also stored, as hex, in the CommCode of each response row.
	 */
	private static byte[] LogResponse = {0x01};
	private static byte[] NotifyResponse = {0x02};
	
	private static String UP_CMD_PREFIX = "melrato/quaretor";

	//Wi-Fi
	public static Downlink[] SendResponse(String DID_Str, byte[] ResponseData, Context mContext){
		Downlink[] pending_comm_request;
		pending_comm_request = new Downlink[1];
		
		// Always returns a one-element array; the payload bytes are sent as their hex string.
		String data_str = String_Byte.bytArrayToHex(ResponseData);
		pending_comm_request[0] = new Downlink(DID_Str, data_str,true);

		return pending_comm_request;
		
	}
	
	//Wi-Fi
	public static Downlink[] SendResponse1(Context mContext){

		//read all unsent responses from the database and mark them as sent
		Cursor pendingCursor = Infos.singleton().W_db_Open("Run", "select DID_Str,"
				+ " ResponseData, SN from tbWifi_Response"
				+ " where Flag= '0'",
				null, mContext, true, null, "");

		
		Downlink[] pending_comm_response;
		// The array has one slot per row. A row whose ResponseData is null leaves that slot null.
		// With no rows the array is empty and lastSN stays 0.
		pending_comm_response = new Downlink[pendingCursor.getCount()];
		int lastSN = 0;
		if (pendingCursor.getCount() > 0) {
			pendingCursor.moveToFirst();
			for (int i = 0; i < pendingCursor.getCount(); i++) {
				if (pendingCursor.getBlob(1)!= null) {
					String  data_str = String_Byte.bytArrayToHex(pendingCursor.getBlob(1));
					pending_comm_response[i] = new Downlink(pendingCursor.getString(0), 
							data_str,true);
				}
				// The highest SN read here becomes the cut-off for the Flag update below.
				lastSN = Math.max(lastSN, pendingCursor.getInt(2));
				pendingCursor.moveToNext();
			}
		}
		pendingCursor.close();
		
        ContentValues data_db = new ContentValues();
        data_db.put("Flag", "1");
        // Only the rows read above are marked; a row added since stays for the next call.
        Infos.singleton().W_db_Open("Update", "Flag= '0' and SN<= ?", new String[] {Integer.toString(lastSN)}, mContext, false, data_db, "tbWifi_Response");	
        return pending_comm_response;
		
	}
	
	
	public static void Uplink_Response(String DID_Str, int SequNO,int get_time, Context mContext){
		//Store a log response for this sequence number unless one is already stored
		Cursor Seq_Cursor = Infos.singleton().W_db_Open("Run",
				"select CommSEQ from tbWifi_Response where CommSEQ= ? and DID_Str= ?"
				, new String[] { Integer.toString(SequNO), DID_Str},
						 mContext, true, null, "");
		
		// A response already stored for this device and sequence number is not stored again, so
		// repeated uplinks from one DID with one SequNO add one row.
		if (Seq_Cursor.getCount() > 0) {
			Seq_Cursor.close();
		}else
		{
			Seq_Cursor.close();
	        byte[] current_Seq_byte = String_Byte.IntToBytes(SequNO);
	        String CommCode_str=String_Byte.bytArrayToHex(LogResponse);
	        
	        int current_RollingNO = Infos.singleton(mContext).getAdminRollingNO(DID_Str);
	        int current_LockSeq = Infos.singleton(mContext).getCommSN(DID_Str);

			// The next log number is one past the last one stored for this DID.
			int NextLogSN = Infos.singleton(mContext).getLastLogSN(DID_Str)+1;
			byte[] NextLogSN_byte = String_Byte.IntToBytes(NextLogSN);
			
			//Create Credential Data
			
	        byte[] cre_data = DataCredential(current_RollingNO, current_LockSeq, LogResponse, NextLogSN_byte, DID_Str, mContext);
	        
			// The length bytes {0x00, 20} match cre_data, which is 4 plain rolling-number bytes
			// followed by a 16-byte encrypted block.
			byte[] store_data=comm_request.CombineWifiComm( UP_CMD_PREFIX, new byte[]{0x01}, current_Seq_byte, new byte[1], LogResponse, new byte[]{0x00, 20}, cre_data);
	
			String LockNM=Infos.singleton(mContext).getLockNameByDID(DID_Str);
			
			// The row is stored with Flag "0", the state SendResponse1 selects and then marks as
			// sent.
			Infos.singleton().append_tbWifi_Response(DID_Str,
					"", LockNM, SequNO,
					CommCode_str, "0",current_RollingNO,current_LockSeq,get_time, store_data, "0","tbWifi_Response");
		}
	}
	
	
	public static byte[] DataCredential(
			int RollingNO, int SEQ_LOCK, byte[] CommCode,
			byte[] NextLogSN, String DID_Str, Context mContext){

//		1. 4 Bytes: Rolling NO
//		2. 4 Bytes: Sequence
//		3. 1 Byte: CommCode
//		4. 4 Bytes: Next Log SN
//		5. 1 Byte: zero
//		6. 2 Bytes: CRC
//		The result is encrypted and prefixed with the plain Rolling NO


		byte[] TMP_Data = null;
		byte[] CMD_Data = null;

		byte[] Rolling_byte = String_Byte.IntToBytes(RollingNO);
		byte[] SEQ_LOCK_byte = String_Byte.IntToBytes(SEQ_LOCK);
		byte[] CommCode_byte = CommCode;

		if(Arrays.equals(CommCode, LogResponse)){
			TMP_Data = new byte[14];

			byte[] DID_FID_Key = null;
			try {
				DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(DID_Str);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i = 0; i < 4; i++)
				TMP_Data[i] = Rolling_byte[i];

			for (int i = 0; i < 4; i++)
				TMP_Data[i + 4] = SEQ_LOCK_byte[i];

			for (int i = 0; i < 1; i++)
				TMP_Data[i + 8] = CommCode_byte[i];

			for (int i = 0; i < 4; i++)
				TMP_Data[i + 9] = NextLogSN[i];

			// The CRC covers all 14 bytes. Adding its 2 bytes gives 16 bytes, the length of one
			// AES block.
			byte[] CRC_Code = NDKactivity.CallCRC(TMP_Data);

			byte[] final_data = new byte[TMP_Data.length + 2];

			for (int i = 0; i < TMP_Data.length; i++)
				final_data[i] = TMP_Data[i];

			for (int i = 0; i < 2; i++)
				final_data[i + TMP_Data.length] = CRC_Code[i];

			byte[] encod_byte = NDKactivity.CallAesEncrypt(final_data, DID_FID_Key);

			// Only the first 16 bytes of the encrypted output are kept.
			CMD_Data = Arrays.copyOf(encod_byte, 16);
		} else if (Arrays.equals(CommCode, new byte[]{0x04})) {
		}
		
		
		// For a log response this is 4 + 16 = 20 bytes, the length Uplink_Response declares in its
		// header.
		byte[] Cre_Data = new byte[CMD_Data.length + 4];
		
		for (int i = 0; i < 4; i++)
			Cre_Data[i] = Rolling_byte[i];
		
		for (int i = 0; i < CMD_Data.length; i++)
			Cre_Data[i + 4] = CMD_Data[i];
		
		return Cre_Data;
		
	}

}
