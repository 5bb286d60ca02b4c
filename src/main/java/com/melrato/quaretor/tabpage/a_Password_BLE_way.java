package com.melrato.quaretor.tabpage;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

/**
 @function About NFC Communication Identity functions
 **/
public class a_Password_BLE_way {
	public static password_class temp_Password;


	/**
	 * Builds the lock-assign-password record, wraps it as an NDEF message and sends it to the tag
	 * in one exchange.
	 */
	public static byte[] Password_BLE_In(password_class newPassword ,String DID_Str,  Context mContext){
		// LOCK ASSIGN PASSWORD Data Structure
		// SEQ_COMM +FINGER ID + Access Control + [pwdLen][pwd][useNmLen][useNm]
		// 4 byte +   16 byte +       16 byte + 1 byte
		byte[] useTempArray = null;
		byte[] useNm = null;

		//get Parameter
		byte[] PWD		=	newPassword.PWD;
		// PWD_Len is later stored in a single byte, so it is only carried intact up to 255.
		int		PWD_Len	=	PWD.length;

		// user name is zero-padded to 16 bytes
		useTempArray	=	new byte[16];
		// getBytes() uses the platform default charset, so the 16-byte limit below counts encoded
		// bytes, not characters.
		useNm	=	newPassword.UserNM.getBytes();

		// A name longer than 16 encoded bytes is cut at 16, the size ALDeviceSetup trims input to.
		for (int i=0 ; i<useNm.length && i<useTempArray.length ; i++)
		{
			useTempArray[i]= useNm[i];
		}

		// From here on useNm.length is always 16, whatever the name's real length.
		useNm = useTempArray;

		String	FID_Str	= newPassword.FID_Str;
		// FID and access_data must each hold at least 16 bytes, or the copies below throw.
		byte[]	FID		= String_Byte.HextoByteArray(FID_Str);
		byte[]	access_data = newPassword.Access_Data;

		// Each call takes the next per-device sequence number, so every record sent to a lock
		// carries a new SEQ.
		int    	current_LockSeq = Infos.singleton(mContext).getAddCommSN(DID_Str, 1);
		byte[] 	SEQ_LOCK_byte = String_Byte.IntToBytes(current_LockSeq);

		// The 38 is 4 SEQ + 16 FID + 16 access + 1 pwd length + 1 name length; the 3 is the
		// combineCode header. Example: a 6-byte PWD gives 6+38+16+3 = 63, and DataByte gets 60.
		int	data_Len	=	PWD_Len+38+useNm.length+3;
		//包含 MIME +SeQ+FID+Access Data+(PW Lenth+PWD+UseNm LengthUseNm )+三個檢查碼
		byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,data_Len);

		// 準備buffer
		byte[] DataByte=new byte[data_Len-3];

		for (int i=0;i<4 ;i++ ) {
			DataByte[i]=	SEQ_LOCK_byte[i];
		}
		for (int i=0;i<16 ;i++ ) {
			DataByte[i+4]=	FID[i];
		}
		for (int i=0 ;i<16 ;i++ ) {
			DataByte[i+20]=	access_data[i];
		}
		DataByte[36]=(byte) PWD_Len;
		for (int i=0 ;i<PWD.length ;i++ ) {//密碼Bytes
			DataByte[i+37]=	PWD[i];
		}
		DataByte[PWD.length+37]=(byte) useNm.length;
		for (int i = 0; i<useNm.length; i++)
		{
			DataByte[i+38+PWD.length]=useNm[i];
		}

		// Length without the 3 header bytes, written into the header itself.
		data_Len = 	PWD_Len+38+useNm.length;
		// Only the first byte of the minimal two's-complement form is used, so the length is exact
		// only up to 127.
		byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
		byte[] combineCode = {0x05,0x0d, data_lenCode[0]};

		byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode,DataByte);
		byte[] top_record = IdoDep_Access.NDEF_data(NDEF_precode,ndef_data);
		byte[] combine = null;
		try
		{
			// If wrapping throws, combine stays null and is still passed on.
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		}
		catch(UnsupportedEncodingException uae)
		{
			uae.printStackTrace();
		}

		return IdoDep_Access.TransceiveTag(combine);
	}

}
