/*
 * Runs the client side of a registration exchange with a tag. PreRegisterData builds and
 * transceives the first request, and Register_TempData reads its reply. RegisterFinish_In then
 * sends the finishing request, and RegisterFinish_Result applies the earlier reply once the finish
 * reply is accepted. UpdateAccessDataIn with Update_Finish, and Suspend_IN, follow the same build,
 * wrap and transceive pattern. Replies are read at fixed offsets past GlobalVar.MimeType: a status
 * byte at length+3 and a byte pair at length+4 and length+5. A status of 0x0E deletes the DID's
 * rows from tbPRC_TID, tbClientList and tbDeviceList and shows a notification.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class Client_Register {

	// Escapes single quotes so the value can be embedded in a quoted SQL literal
	private static String sqlQuote(String value)
	{
		// A null value returns null, and string concatenation then puts the text null into the
		// query; for example a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	public static byte[] PreRegisterData(byte[] GetAuthData, String DID_Str, Context mContext) throws IOException
	{
        String selectQuery="SELECT * FROM tbDeviceList" ;
    	Cursor Device_cursor=Infos.singleton().W_db_Open("Run", selectQuery, null, mContext, true, null, "");

		byte[] ResponseDID= String_Byte.HextoByteArray(DID_Str);
        byte[] Response1 = null;

		// More than ten stored devices selects AuthRespose2, which is given the DID bytes;
		// otherwise AuthRespose is used. If either call throws, the error is only printed, and
		// Response1 goes on as null into IsoDep_PRC_ClientTap.
		if (Device_cursor.getCount() > 10) {
			try {
				Response1 = IdoDep_Interface.AuthRespose2(GetAuthData, ResponseDID, true, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Response1 = IdoDep_Interface.AuthRespose(GetAuthData, "Response", true, mContext, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // The cursor is only needed for its row count, so it is closed before any further work.
        Device_cursor.close();

		Infos mInfos = Infos.singleton(mContext);
		String UserNM=mInfos.getUserName();

		byte[] top_record= IdoDep_Interface.IsoDep_PRC_ClientTap(Response1, UserNM, DID_Str, mContext, false);

		byte[] combine= IdoDep_Access.Wrap_NDEF(top_record);
		byte[] Result= IdoDep_Access.TransceiveTag(combine);
		return Result;
	}



	public static String Register_TempData(byte[] GetData, String DID_Str, Context mContext)
	{
		String return_str = null;

		// GetData must hold at least MimeType.length()+6 bytes. With a MimeType of length 5, the
		// pair 0x04 0x04 is checked at indexes 9 and 10 and the status at index 8. A pair that
		// does not match returns null.
		if(GetData[GlobalVar.MimeType.length()+4]==0x04 &&GetData[GlobalVar.MimeType.length()+5]==0x04 )
		{
			if (GetData[GlobalVar.MimeType.length()+3]==(new byte[]{0x0C})[0])
		    {
				return_str="Register_Fail";
		    }
			else if (GetData[GlobalVar.MimeType.length()+3]==(new byte[]{0x0E})[0])
		    {
		    	String selectQuery="Delete FROM tbPRC_TID where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

				selectQuery="Delete FROM tbClientList where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

				selectQuery="Delete FROM tbDeviceList where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

                file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response " + "\n", true);
				String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
				NotificationMM.NotificationShow("Denounce", DID_Str, LockNM, "", mContext);
		    	return_str= "Delete_Client";
		    }
			else if (GetData!=null)
			{
				try {			
					IdoDep_Interface.PRC_Client_Response(GetData, true, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return return_str;
	}

	public static byte[] RegisterFinish_In()
	{
		// The record carries only the two bytes 0x04 0x05, which are the same pair
		// RegisterFinish_Result expects back in the finish reply.
		byte[] top_record= IdoDep_Interface.NoData_Combine(new byte[]{0x04, 0x05});
		byte[] combine = null;
		try {
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] Result = IdoDep_Access.TransceiveTag(combine);
		return Result;
	}
	
	public static String RegisterFinish_Result(byte[] GetData_finish,byte[] tempRegisterData, String DID_Str, Context mContext)
	{
		// The finish reply must carry the pair 0x04 0x05; any other pair, or a status other than
		// 0x00, 0x06 or 0x0E, returns null.
		if (GetData_finish[GlobalVar.MimeType.length()+4]==0x04 &&GetData_finish[GlobalVar.MimeType.length()+5]==0x05 )
		{
			if (GetData_finish[GlobalVar.MimeType.length()+3]==0x00 || GetData_finish[GlobalVar.MimeType.length()+3]==0x06)
			{
                file_stream.writeText_continue("Info", "Input.txt", "Before PRC_Client_Response " + "\n", true);
				try {		
					// The first reply saved from the earlier step is applied only here, with the
					// flag false. A failure is logged to Input.txt and does not stop the method.
					IdoDep_Interface.PRC_Client_Response(tempRegisterData, false, mContext);
				}
				catch (Exception e) {
                    file_stream.writeText_continue("Info", "Input.txt", "Exception, After PRC_Client_Response " + "\n", true);
				}
                file_stream.writeText_continue("Info", "Input.txt", "After PRC_Client_Response " + "\n", true);
                // Status 0x06 returns after the saved reply is applied, so GetAdminLockNM and the
                // Admin_Client reset run only for status 0x00.
                if (GetData_finish[GlobalVar.MimeType.length()+3]==0x06) return "NoPermission";
                
                API_General_Fun.GetAdminLockNM(GetData_finish, DID_Str,mContext, false, true, "");

                ContentValues data_Device = new ContentValues();
	    		data_Device.put("Admin_Client", "");
				Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_Device, "tbPRC_TID");
				
                return "Unlock_OK";
			}
			else if (GetData_finish[GlobalVar.MimeType.length()+3]==(new byte[]{0x0E})[0])
		    {
		    	String selectQuery="Delete FROM tbPRC_TID where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

				selectQuery="Delete FROM tbClientList where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

				selectQuery="Delete FROM tbDeviceList where DID_Str= '"+sqlQuote(DID_Str)+"'" ;
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");

				String LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str);
				NotificationMM.NotificationShow("Denounce", DID_Str, LockNM, "", mContext);
		    	return "Delete_Client";
		    }
		}
		return null;
	}

	
	public static byte[] UpdateAccessDataIn(byte[] GetAuthData,byte[] Response1 ,String DID_Str,Context mContext) throws IOException
	{
	    byte[] top_record= IdoDep_Interface.IsoDep_PRC_UpdateTap_CodeLock(Response1, DID_Str, mContext);
	    byte[] combine= IdoDep_Access.Wrap_NDEF(top_record);
	    byte[] tempUpdateData= IdoDep_Access.TransceiveTag(combine);
		return tempUpdateData;
	}
	
	public static String Update_Finish(byte[] GetData,String DID_Str,Context mContext)
	{
		ContentValues data_Device = new ContentValues();
		data_Device.clear();
		data_Device.put("UpdateFlag", "");
		// UpdateFlag is cleared before the reply is checked, so it is cleared even when the method
		// returns the empty string.
		Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, mContext, false, data_Device, "tbPRC_TID");
		if (GetData[GlobalVar.MimeType.length()+4]==0x04 &&GetData[GlobalVar.MimeType.length()+5]==0x06 )
	    {
			if (GetData[GlobalVar.MimeType.length()+3]==0x00 || GetData[GlobalVar.MimeType.length()+3]==0x06)
		    {
		    	API_General_Fun.GetAdminLockNM(GetData, DID_Str, mContext,false, true, ""); 
		    	// Status 0x06 still runs GetAdminLockNM but reports NoPermission. Status 0x00
		    	// reports Unlock_OK.
		    	return (GetData[GlobalVar.MimeType.length()+3]==0x06) ? "NoPermission" : "Unlock_OK";
		    }	
	    }
	
		// Any other reply is no success.
		return "";

	}
	
	
	public static byte[] Suspend_IN(byte[] Response1 ,String DID_Str,byte[] Cre_Data)
	{

		byte[] top_record= IdoDep_Interface.Suspend_Client(Response1, DID_Str, Cre_Data);			
		byte[] combine=null;
		try {
			// If wrapping throws, combine stays null and is still handed to TransceiveTag.
			combine = IdoDep_Access.Wrap_NDEF(top_record);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return IdoDep_Access.TransceiveTag(combine);		
	}
}
