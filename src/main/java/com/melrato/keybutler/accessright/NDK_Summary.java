/*
 * Builds a summary text for an access-right block, but only for devices that ParamConvert reports
 * as code locks; any other device gets an empty string. It counts the entries whose suspend flag
 * is "0" and reports that count, or the all-time text when none are active.
 */
package com.melrato.keybutler.accessright;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;

import nfc.api.AccessRight_4byte;

public class NDK_Summary {
	public String MakeSummary(byte [] AR_byte, String DID_Str)
	{
		ParamConvert obj_param = new ParamConvert(MyApp.mContext);
		boolean IsCodeLock = obj_param.IsCodeLock(DID_Str);
	
		String summary="";
		int ActiveateQty =0;
		if (IsCodeLock==true)
		{
			
			//count how many access rights are activated
			
			byte [] dummy_AR_Portion = new byte[48];
			// AR_byte is copied after a four-byte gap in a 48-byte buffer, so it can hold at most
			// 44 bytes.
			for (int i=0;i<AR_byte.length; i++)
				dummy_AR_Portion[i+4]= AR_byte[i];
			
			AccessRight_4byte.temp_AR_4byte AR_4byte;
			
			AccessRight_4byte Obj_4byte = new AccessRight_4byte();

			AR_4byte = Obj_4byte.AR_PortionToAR_4Byte(dummy_AR_Portion);
			for (int i=0;i<AR_4byte.SuspendFlag.size();i++)
			{
				if (AR_4byte.SuspendFlag.get(i).equals("0"))
				{
					ActiveateQty++;
				}
			}
			
			if (ActiveateQty>0)
			{
				summary += Integer.toString(ActiveateQty);
				summary +=MyApp.mContext.getString(R.string.Access_ActivateQty);
			}
			else summary = MyApp.mContext.getString(R.string.summary_all_time);
			
		}
	
		return summary;
	}
	

}
