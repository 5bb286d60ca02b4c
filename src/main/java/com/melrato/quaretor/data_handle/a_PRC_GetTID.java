/*
 * Runs a TID exchange. GetTID_DataIN sends the record built from an earlier response,
 * GetTID_FinishDataIn sends a closing no-data record unless the reply's flag is 1, and
 * GetTID_Result passes the final bytes to PRC_Response.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;

public class a_PRC_GetTID {
	public static byte[] GetTID_DataIN(byte[] Response1){

		byte[] result_Data=null;
		try{
			byte[] top_record  = IdoDep_Interface.IsoDep_PRC_TID(Response1);
			byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
			result_Data = IdoDep_Access.TransceiveTag(combine);
		}catch(Exception ex){}
		return result_Data;
	}

	public static byte[] GetTID_FinishDataIn(byte[] GetData) {

		byte[] result_Data;
		byte[] respone_byte=null;

		// The flag sits just after the MIME type text and three header bytes, and a value of 1
		// sends nothing and returns null.
		byte TID_Flag = GetData[GlobalVar.MimeType.length() + 3];
		if (TID_Flag != 1) {
			
			byte[] top_record = IdoDep_Interface.NoData_Combine(new byte[] {0x04, 0x02});
			byte[]  combine = null;
			try{
				combine = IdoDep_Access.Wrap_NDEF(top_record);
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			// If Wrap_NDEF throws, combine stays null and is still passed to TransceiveTag.
			result_Data = IdoDep_Access.TransceiveTag(combine);
		} else {
			result_Data = respone_byte;
		}
		return result_Data;
	}

	public static String GetTID_Result(byte[] result_Data,byte[] byte_DID,Context mContext){

		String str1="";
		try{
			IdoDep_Interface.PRC_Response(result_Data, true, byte_DID,mContext);

		}catch (Exception ex){
		}
		// This always returns an empty string, since the work is done by PRC_Response and its
		// exceptions are ignored.
		return str1;
	}
}
