/*
 * Handles the lock's reply to a client suspend command. The sequence number and command code in
 * the reply find the FID of the sent command, and on status "00" that FID's SuspendSync flag is
 * cleared in both the client and device tables.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_ClientSuspend {

	/**
	 * response_data must hold at least 17 bytes: rolling 0–3, sequence 4–7, command code 8,
	 * current time 9–12 and command time 13–16; shorter data throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void Response_Pasrse(String status, String DID_Str, byte[] response_data, Context mContext){
		/* Parameter */
		byte[] seq_encrypt = new byte[4], CommandCode = new byte[1], now_time = new byte[4], comm_time = new byte[4], Rolling_byte = new byte[4];
		/* Parameter */
		
		/* Get Rolling, Seq.No, Method Code, Command Time from Response Data. */
		for (int i = 0; i < 4; i++)
			Rolling_byte[i] = response_data[i];
		
		for (int i = 0; i < 4; i++)
			seq_encrypt[i] = response_data[i+4];
		// The sequence number and the command code as a hex string form the key
		// getFID_fromWifiComm uses to match the pending command.
		int seq_no_int = (int) String_Byte.BytesToInt(seq_encrypt);
		
		CommandCode[0] = response_data[8];
		
		for (int i = 0; i < 4; i++)
	   		now_time[i] =response_data[i + 9];
		
		for (int i = 0; i < 4; i++)
	   		comm_time[i] =response_data[i + 13];
		int commTime = (int) String_Byte.BytesToInt(comm_time);
		/* Get END */

		/* find FID. */
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str, seq_no_int,String_Byte.bytArrayToHex(CommandCode));
		/* find FID. END */
		
		if (!FID_Str.equals("") && status.equals("00")) { //FID is not empty.
			
			/*	tbClientList */
			ContentValues data_db = new ContentValues();
    		// "0" marks the suspend as synced; both tables are updated with the same DID and FID
    		// pair.
    		data_db.put("SuspendSync", "0");
    		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { DID_Str, FID_Str }, mContext, false, data_db, "tbClientList");
    		/*	tbClientList */
    		
    		/*	tbDeviceList */
    		ContentValues data_db1 = new ContentValues();
    		data_db1.put("SuspendSync", "0");
    		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { DID_Str, FID_Str }, mContext, false, data_db1, "tbDeviceList");
    		/*	tbDeviceList */
			
		}
	}

}
