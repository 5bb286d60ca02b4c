/*
 * Parses a lock's Wi-Fi reply to a password command and applies it to the local database. The
 * reply is read at fixed offsets: 4 rolling bytes, a 4-byte sequence, a 1-byte command code, two
 * 4-byte times, a 2-byte SN and a 16-byte FID. That is 35 bytes, and a shorter array throws
 * ArrayIndexOutOfBoundsException. Nothing is written unless Infos finds a pending Wi-Fi request
 * for this DID, sequence and command code. Status "00" updates the client row; status "09" removes
 * the client and its access rights and broadcasts a duplicate-code notice.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_Password2 {
	public static void Response_Pasrse(String status,String DID_Str,byte[] response_data,Context mContext){
		byte[]  seq_encrypt=new byte[4];
		byte[] CommandCode=new byte[1];
		byte[]  now_time=new byte[4];
		byte[]  comm_time=new byte[4];
		byte[]  SN=new byte[2];
		byte[]  FID=new byte[16];
		byte[]  Rolling_byte=new byte[4];
		// Running read offset; each field block advances it by its own width.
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
		// The sequence number is used to match this reply to the request that was sent.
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
			
			//2 Byte SN 
			SN[0]=response_data[nowIndex+0];
			SN[1]=response_data[nowIndex+1];
			nowIndex +=2;
			int snInt=0;
			byte[]  SN_4byte=new byte[4];
			// SN is padded into the last two slots of a four-byte buffer whose first two bytes
			// stay zero, so BytesToInt sees a four-byte value.
			SN_4byte[2]=SN[0];
			SN_4byte[3]=SN[1];
			snInt=(int)String_Byte.BytesToInt(SN_4byte);
			String SN_Str=String_Byte.bytArrayToHex(SN);
			
			//FID
			for(int i=0;i<16;i++){
				FID[i]=response_data[nowIndex+i];
			}
			nowIndex+=16;
			String FID_Str=String_Byte.bytArrayToHex(FID);
			
			String getFID_Str=Infos.singleton().getFID_fromWifiComm(
					DID_Str, seq_no_int,String_Byte.bytArrayToHex(CommandCode));
			// An empty result means no matching pending request, and the reply is then ignored.
			if(!getFID_Str.equals("")){
				if(status.equals("00")){//OK
					ContentValues data_db=new ContentValues();
					data_db.put("UserID", SN);
					data_db.put("SN_Str", SN_Str);
					// ClientStatus is set to "1" only when the SN hex is not all zeros.
					if(!SN_Str.equals("00") && !SN_Str.equals("0000")){
						data_db.put("ClientStatus", "1");
					}
					// The row is chosen by the FID carried in the reply, not by the FID returned
					// from the request lookup.
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",
								new String[]{DID_Str,FID_Str}, mContext, false, data_db, "tbClientList");
				}else if(status.equals("09")){//Duplicate Password
					Cursor cursor_wifiRequest=Infos.singleton().W_db_Open("Run", "SELECT FID_Str, ClientNM FROM tbWifi_Request where " +
							"LockSEQ=? and DID_Str=?", new String[]{Integer.toString(seq_no_int),DID_Str},  mContext, true, null,"");
					String get_FIS_Str="";
					String ClientNM="";
					if(cursor_wifiRequest.getCount()>0){
						// When several requests share this sequence and DID, the last row is used;
						// with none, the FID stays "" and the deletes match rows with an empty
						// FID_Str.
						cursor_wifiRequest.moveToLast();
						get_FIS_Str=cursor_wifiRequest.getString(0);
						ClientNM=cursor_wifiRequest.getString(1);
					}
					
					String deleteQuery = "Delete FROM tbClientList where DID_Str= ? and FID_Str= ?";
					Infos.singleton().W_db_Open("Delete",deleteQuery,new String[]{DID_Str,get_FIS_Str},  mContext, false, null,"");
					
					deleteQuery="Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?";
					Infos.singleton().W_db_Open("Delete",deleteQuery,new String[]{DID_Str,get_FIS_Str}, mContext, false, null,"");
					
					QuaretorMain_1.UpdateBroadcast("DuplicateCode",ClientNM,mContext);
				}
			}
	}
}
