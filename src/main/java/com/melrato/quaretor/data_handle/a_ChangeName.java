/*
 * Builds two admin write commands, one for a user name and one for a lock name. Each command is a
 * three-byte header plus its payload, nested inside the MIME-typed prefix from MimeTypePrecode and
 * wrapped by Wrap_NDEF. It is then sent through TransceiveTag, and the reply is returned, or null
 * if any step throws.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import java.math.BigInteger;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;

public class a_ChangeName {

	public static byte[] Admin_ChangeNM(byte[] AdminUserNM,String DID_Str,Context mContext){

		byte[] result_Data=null;
		try {
			// The payload is one length byte plus the name, and the extra 3 covers the three-byte
			// combineCode2 header, so a 5-byte name gives 9.
			int data_Len = AdminUserNM.length + 1 + 3;// mime type with 3 byte
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
			byte[] DataByte2 = new byte[1 + AdminUserNM.length];
			// toByteArray()[0] equals the length only while it is at most 127, because larger
			// values gain a leading zero byte.
			DataByte2[0] = BigInteger.valueOf(AdminUserNM.length).toByteArray()[0];
			for (int j = 0; j < AdminUserNM.length; j++) {
				DataByte2[j + 1] =  AdminUserNM[j];
			}
			byte[] data_lenCode3 = BigInteger.valueOf(AdminUserNM.length+1).toByteArray();
			// For a 5-byte name the header is {5, 5, 6}, the last byte counting the length prefix
			// plus the name.
			byte[] combineCode2 = { 5, 5, data_lenCode3[0] };
			byte[] ndef_data2 = IdoDep_Access.NDEF_data(combineCode2, DataByte2);
			byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ndef_data2);
			byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
			result_Data = IdoDep_Access.TransceiveTag(combine2);
		} catch (Exception e) {}
		
		return result_Data;
	}

	public static byte[] Admin_ChangeLockNM(byte[] LockNM,String DID_Str,Context mContext){

		byte[] result_Data=null;
		try {
			// That is 16 fixed name bytes plus the three header bytes.
			int data_Len = 19;// mime type with 3 byte
			byte[] DataByte2 = new byte[16];
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
			// Names longer than 16 bytes are cut, and shorter ones leave zero padding in the fixed
			// buffer.
			for (int j = 0; j < LockNM.length; j++) {
				if(j<16)
					DataByte2[j] = LockNM[j];
			}
			data_Len = 16;
			byte[] data_lenCode3 = BigInteger.valueOf(data_Len).toByteArray();
			byte[] combineCode2 = { 5, 12, data_lenCode3[0] };
			byte[] ndef_data2 = IdoDep_Access.NDEF_data(combineCode2, DataByte2);
			byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ndef_data2);
			byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
			result_Data = IdoDep_Access.TransceiveTag(combine2);
		} catch (Exception e) {
			// ComError is recorded only when no status is set yet, so an earlier error is kept.
			if(GlobalVar.ErrorStatus.equals("")){
				GlobalVar.ErrorStatus = "ComError";
				GlobalVar.ErrorCode = "";
			}
		}
		
		return result_Data;
	}				
}
