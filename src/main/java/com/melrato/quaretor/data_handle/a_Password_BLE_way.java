/*
 * Packs a password entry into one payload: lock sequence number, FID, mask and control bytes,
 * access data, length-prefixed password and a 16-byte name. The payload gets a {5, 13, len} header
 * and the MIME-typed prefix, is wrapped by Wrap_NDEF, and goes out through TransceiveTag, whose
 * reply is returned.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

public class a_Password_BLE_way {

	public static password_class temp_Password;
	public static byte[] Password_BLE_In(password_class newPassword,String DID_Str,Context mContext)
	{
		int data_Len;
		byte[] data_lenCode;
		byte[] NDEF_precode;
		byte[] combineCode;
		byte[] DataByte;
		byte[] ndef_data;
		byte[] top_record;
		byte[] combine;
		byte[] respone_byte;

		byte Controlbyte_0,Controlbyte_1;
		byte Mask_0,Mask_1;

		// Control byte 0 defaults to 0xC8. AR_Type "1" changes it to 0xCA, while "2" sets control
		// byte 1 to 0x04, and each mask copies its control byte.
		Controlbyte_0 = (byte) 0xC8;
		Controlbyte_1 = 0;
		Mask_0 = (byte) 0xC8;
		Mask_1 = 0;;

		if(newPassword.AR_Type != null &&  newPassword.AR_Type.equals("1")){
			Controlbyte_0 =(byte) 0xCA;
			Mask_0 =(byte) 0xCA;
		}
		else if(newPassword.AR_Type != null &&  newPassword.AR_Type.equals("2")){
			Controlbyte_1 = 0x04;
			Mask_1 = 0x04;
		}

		byte[] PWD = newPassword.PWD;
		int  PWD_Len = PWD.length;
		// The name is always 16 bytes, so longer UserNM bytes are cut and shorter ones are
		// zero-padded.
		byte[] Name = new byte[16];
		byte[] Name_temp = (newPassword.UserNM).getBytes();
		for (int i = 0; i < Name_temp.length && i < Name.length; i++) {
			Name[i] = Name_temp[i];
		}

		String FID_Str  = newPassword.FID_Str;
		// FID_Str must decode to at least 16 bytes, because exactly 16 are copied below.
		byte[] FID = String_Byte.HextoByteArray(FID_Str);
		byte[] access_data = newPassword.Access_Data; 

		// The sequence number comes from Infos for this DID and fills the first four payload
		// bytes.
		int current_LockSeq= Infos.singleton(mContext).getAddCommSN(DID_Str,1);
		byte[] SEQ_LOCK_byte =String_Byte.IntToBytes(current_LockSeq);

		// With 4 access bytes and a 6-byte password, this is 4+16+4+4+1+6+1+16 = 52 payload bytes
		// plus 3 header bytes, so 55.
		data_Len = 4 + 16 /*FID*/ + 4 + access_data.length  + 1 + PWD.length  + 1 + Name.length + 3 ;
		NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
		DataByte = new byte[data_Len-3];

		for (int j = 0; j < 4; j++) {
			DataByte[j] =  SEQ_LOCK_byte[j];
		}
		for (int j = 0; j < 16; j++) {
			DataByte[4+j] =  FID[j];
		}

		DataByte[4+16] = Mask_0;
		DataByte[4+16+1] = Controlbyte_0;
		DataByte[4+16+2] = Mask_1;
		DataByte[4+16+3] = Controlbyte_1;

		for (int j = 0; j < access_data.length; j++) {
			DataByte[j + 4+16+4] =access_data[j]; 
		}

		DataByte[4+16+4+access_data.length] = (byte) (PWD_Len);

		for (int j = 0; j < PWD.length; j++) {
			DataByte[4+16+4+ 1+access_data.length  + j] = PWD[j];
		}

		DataByte[4+16+4+1+access_data.length+PWD.length] = (byte) ( Name.length); //name size

		for (int j = 0; j < Name.length; j++) {
			DataByte[4+16+4+1+access_data.length  + PWD.length + 1 + j ] = Name[j];
		}

		// The length is recomputed without the header. data_lenCode[0] holds it only while it is
		// at most 127, meaning access data plus password of at most 85 bytes.
		data_Len = 4 + 16 + 4 + access_data.length  + 1 + PWD.length  + 1 + Name.length ;

		data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		combineCode = new byte[] { 5, 13, data_lenCode[0] };  

		ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
		top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
		combine = null;
		try {
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If Wrap_NDEF threw, combine is still null here.
		respone_byte = IdoDep_Access.TransceiveTag(combine);

		return respone_byte;
	}

}
