/*
 * Runs a property exchange with the NFC card held in GlobalVar.myCard. Each method asks
 * a_API_SetProperty for a request record and writes it as two frames, Wrap_NDEF first and then
 * Wrap_NDEF_2nd. It then reads the reply length and the reply itself, so the four transceives must
 * keep this order. GetProperty passes the reply to GetProperty_Result and returns that list;
 * SetProperty reads the reply but returns nothing.
 */
package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.a_API_SetProperty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class API_SetProperty {

	/**
	 * The request is always built for "TID_Left" with false as the device flag, and the same two
	 * values go to GetProperty_Result.
	 */
	public static ArrayList<byte[]> GetProperty(String DID_Str, boolean IsGetFromDevice, String GetType,Context mContext) {
		byte[] top_record = a_API_SetProperty.GetProperty(DID_Str,false, "TID_Left",mContext,true);
		byte[] combine = null;
		try {
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "GetProperty_Write", "write");
		combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
		IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "GetProperty_Write", "");

		// read len
		byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "GetProperty_Read","");

		// read data
		byte[] input_Len = { GetLen[1] };
		// Only the second byte of the length reply is passed on as the length to read.
		byte[] GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "GetProperty_Read", "");
		
		ArrayList<byte[]> TID_qty=a_API_SetProperty.GetProperty_Result(GetData, DID_Str, false,  "TID_Left",mContext);
		return TID_qty;
	}
	

	public static void SetProperty(String DID_Str,Context mContext) {
		byte[] top_record = a_API_SetProperty.SetProperty(DID_Str,mContext,true);
		byte[] combine = null;
		try {
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "SetProperty_Write", "write");
		combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
		IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "GetProperty_Write", "");

		// read len
		byte[] GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "SetProperty_Read","");
		// read data
		byte[] input_Len = { GetLen[1] };
		IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "SetProperty_Read", "");
	}
		
	
}
