/*
 * Parses a lock's Wi-Fi reply to an update command and clears the sync flags it settles. It reads
 * a 17-byte header at fixed offsets: rolling bytes, sequence, command code and two times, and
 * shorter input throws. The pending request is found by DID, sequence and command code through
 * Infos. Only a found request combined with status "00" changes anything: the client row's
 * AccessSync and the matching access-right row's Access_Sync are set to "0".
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;

import quaretor.server.xml.ParamConvert;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_Update2 {
	public static void Response_Pasrse(String status,String DID_Str,byte[] response_data,Context mContext){
		byte[]  seq_encrypt=new byte[4];
		byte[] CommandCode=new byte[1];
		byte[]  now_time=new byte[4];
		byte[]  comm_time=new byte[4];
		byte[]  Rolling_byte=new byte[4];
		int nowIndex =0;//Pointer to the location
		
		for(int i=0;i<4;i++){
			Rolling_byte[i]=response_data[nowIndex+i];
		}
		nowIndex +=4;
		
		//4byte Seq_Encrypt
		for(int i=0;i<4;i++){
			seq_encrypt[i]=response_data[nowIndex+i];
		}
		nowIndex +=4;
		int seq_no_int=0;
		// The sequence number links the reply to the pending request it answers.
		seq_no_int=(int)String_Byte.BytesToInt(new byte[]{seq_encrypt[0],seq_encrypt[1],seq_encrypt[2],seq_encrypt[3]});
		//1byte Command Code
		CommandCode[0]=response_data[nowIndex+0];
		nowIndex +=1;
			
		//Send time
		for(int i=0;i<4;i++){
			now_time[i]=response_data[nowIndex+i];
		}
		nowIndex +=4;
		//Lock time
		for(int i=0;i<4;i++){
			comm_time[i]=response_data[nowIndex+i];
		}
		nowIndex +=4;
		int commTimeInt=0;
		commTimeInt=(int)String_Byte.BytesToInt(new byte[]{comm_time[0],comm_time[1],comm_time[2],comm_time[3]});
			
		String getFID_Str=Infos.singleton().getFID_fromWifiComm(
				DID_Str, seq_no_int,String_Byte.bytArrayToHex(CommandCode));
		// The FID from the request lookup selects the rows below; the reply itself carries no FID.
		if(!getFID_Str.equals("")){  
			if(status.equals("00")){//OK
			ContentValues data_db=new ContentValues();
				data_db.put("AccessSync", "0");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",
						new String[]{DID_Str,getFID_Str}, mContext, false, data_db, "tbClientList");
				
				ContentValues data_db1=new ContentValues();				
				ParamConvert Xml_Obj=new ParamConvert(mContext);
				// Code locks keep their access rights in tbAccessRight_4byte, other locks in
				// tbAccessRight, so only the table name differs between the branches.
				if(Xml_Obj.IsCodeLock(DID_Str)){
					//Update AccessSync
					data_db1.put("Access_Sync", "0");
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",
							new String[]{DID_Str,getFID_Str}, mContext, false, data_db1, "tbAccessRight_4byte");
				}else{
					data_db1.put("Access_Sync", "0");
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",
							new String[]{DID_Str,getFID_Str}, mContext, false, data_db1, "tbAccessRight");

				}
			}
		}
	}
}
