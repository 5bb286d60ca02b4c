/*
 * Converts a 21-byte access-right description to and from NDK_AR_Data fields, and turns that data
 * into a summary text. Byte2Desc and Desc2Byte pass the byte conversion itself to NDKactivity's
 * native routines and only place fields by fixed index. Desc_Str looks for the same 1970-to-2071
 * year pair that Byte2Desc writes for the standard access data and reports it as all-time.
 */
package com.melrato.keybutler.accessright;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class NDK_Convert16 {

	public NDK_AR_Data Byte2Desc(byte [] InputByte)
	{
		NDK_AR_Data get_NDK_DataObj = new NDK_AR_Data();
		// The standard access bytes skip the native decoder and become a fixed all-time record.
		// Desc_Str and NDK_Convert2AccessData both read the year pair 1970 and 2071 as all-time.
		// Fields not set here keep NDK_AR_Data's initial values.
		if (Arrays.equals(InputByte, AccessRight.Std_AccessData))
		{
			get_NDK_DataObj.Mode = 0;
			get_NDK_DataObj.StartYear = 1970;
			get_NDK_DataObj.EndYear = 2071;
			get_NDK_DataObj.WeeklyRepeat = 0;
			get_NDK_DataObj.MonthlyRepeat = 0;
			get_NDK_DataObj.OneceFlag = 0;
		}
		else
		{
			// The decoded description is read by fixed index up to 20, so it must hold at least 21
			// bytes, the same size Desc2Byte builds.
			byte [] getDesc = NDKactivity.Byte2Desc(InputByte);
			get_NDK_DataObj.Mode = getDesc[0];
			//year is 4bytes, just 2 bytes quivalent
			byte [] StartYear = new byte[4];
			// Only positions 2 and 3 are filled and the upper two stay zero, which mirrors
			// Desc2Byte keeping positions 2 and 3 of IntToBytes.
			StartYear[2] = getDesc[1];
			StartYear[3] = getDesc[2];
			get_NDK_DataObj.StartYear = (int)String_Byte.BytesToInt(StartYear);
			get_NDK_DataObj.Month_Start = getDesc[3];
			get_NDK_DataObj.Day_Start = getDesc[4];
			get_NDK_DataObj.Hr_Start = getDesc[5];
			get_NDK_DataObj.Min_Start = getDesc[6];
			//year is 4bytes, just 2 bytes quivalent
			byte [] EndYear = new byte[4];
			EndYear[2] = getDesc[7];
			EndYear[3] = getDesc[8];
			get_NDK_DataObj.EndYear = (int)String_Byte.BytesToInt(EndYear);
			get_NDK_DataObj.Month_End = getDesc[9];
			get_NDK_DataObj.Day_End = getDesc[10];
			get_NDK_DataObj.Hr_End = getDesc[11];
			get_NDK_DataObj.Min_End = getDesc[12];
			get_NDK_DataObj.Duration_Hr = getDesc[13];
			get_NDK_DataObj.Duration_Min = getDesc[14];
			// The native decoder writes the weekly mask as an int in bytes 15 to 18 and the month's
			// day bits in byte 19; Desc2Byte's layout differs and the native side maps between them.
			byte []WeeklyRepeat = new byte [4];
			WeeklyRepeat[0] = getDesc[15];
			WeeklyRepeat[1] = getDesc[16];
			WeeklyRepeat[2] = getDesc[17];
			WeeklyRepeat[3] = getDesc[18];
			get_NDK_DataObj.WeeklyRepeat = (int) String_Byte.BytesToInt(WeeklyRepeat);
			// Masking with 0xFF keeps the day bits unsigned, so a stored byte 0x80 gives 128
			// rather than -128.
			get_NDK_DataObj.MonthlyRepeat = getDesc[19] & 0xFF;
			get_NDK_DataObj.OneceFlag = getDesc[20];
		}

		return get_NDK_DataObj;
	}
	
	public byte [] Desc2Byte(NDK_AR_Data input_NDK_Data)
	{
		 
		byte [] Desc_Byte = new byte[21];
		// Each scalar is narrowed with a (byte) cast, which keeps only its low eight bits.
		Desc_Byte[0] = (byte) input_NDK_Data.Mode;
		
		byte[] StartYear = String_Byte.IntToBytes(input_NDK_Data.StartYear);
		Desc_Byte[1] = StartYear[2];
		Desc_Byte[2] = StartYear[3];
		
		Desc_Byte[3] = (byte) input_NDK_Data.Month_Start;
		Desc_Byte[4] = (byte) input_NDK_Data.Day_Start;
		Desc_Byte[5] = (byte) input_NDK_Data.Hr_Start;
		Desc_Byte[6] = (byte) input_NDK_Data.Min_Start;
		
		byte[] EndYear = String_Byte.IntToBytes(input_NDK_Data.EndYear);
		Desc_Byte[7] = EndYear[2];
		Desc_Byte[8] = EndYear[3];
		
		Desc_Byte[9] = (byte) input_NDK_Data.Month_End;
		Desc_Byte[10] = (byte) input_NDK_Data.Day_End;
		Desc_Byte[11] = (byte) input_NDK_Data.Hr_End;
		Desc_Byte[12] = (byte) input_NDK_Data.Min_End;
		Desc_Byte[13] = (byte) input_NDK_Data.Duration_Hr;
		Desc_Byte[14] = (byte) input_NDK_Data.Duration_Min;
		Desc_Byte[15] = (byte) input_NDK_Data.WeeklyRepeat;
		// The monthly int fills bytes 16 to 19 in the order IntToBytes returns them, while the
		// weekly value at 15 keeps only its low eight bits.
		byte[] MonthlyRepeat = String_Byte.IntToBytes(input_NDK_Data.MonthlyRepeat);
		Desc_Byte[16] = MonthlyRepeat[0];
		Desc_Byte[17] = MonthlyRepeat[1];
		Desc_Byte[18] = MonthlyRepeat[2];
		Desc_Byte[19] = MonthlyRepeat[3];
		Desc_Byte[20] = (byte) input_NDK_Data.OneceFlag;
		
		// The caller receives the native encoder's output, not this 21-byte buffer.
		byte [] getByte = NDKactivity.Desc2Byte(Desc_Byte);;


		return getByte;
	}

	public String Desc_Str(NDK_AR_Data Input_Desc)
	{
		String result="";
		String Start_Hr_Str, Start_Min_Str; 
		String End_Hr_Str, End_Min_Str;

		Start_Hr_Str = Integer.toString(Input_Desc.Hr_Start);
		Start_Min_Str = Integer.toString(Input_Desc.Min_Start);
		End_Hr_Str = Integer.toString(Input_Desc.Hr_End);
		End_Min_Str = Integer.toString(Input_Desc.Min_End);

		// Hours and minutes get a leading zero, so 9 and 5 become "09:05". Month and day stay
		// unpadded, as in 2024/3/7.
		if (Input_Desc.Hr_Start<10) Start_Hr_Str = "0"+Start_Hr_Str;
		if (Input_Desc.Min_Start<10) Start_Min_Str = "0"+Start_Min_Str;
		if (Input_Desc.Hr_End<10) End_Hr_Str = "0"+End_Hr_Str;
		if (Input_Desc.Min_End<10) End_Min_Str = "0"+End_Min_Str;
		
		String Start_Str = Integer.toString(Input_Desc.StartYear) +"/" + Integer.toString(Input_Desc.Month_Start)+"/" + Integer.toString(Input_Desc.Day_Start) + " " + 
								 Start_Hr_Str+":" + Start_Min_Str;
		
		
		String End_Str = Integer.toString(Input_Desc.EndYear) +"/" + Integer.toString(Input_Desc.Month_End)+"/" + Integer.toString(Input_Desc.Day_End) + " " + 
				 End_Hr_Str+":" + End_Min_Str;
		
		// The one-time flag takes priority over any dates. Otherwise the 1970-to-2071 pair from
		// Byte2Desc marks all-time, and any other range fills the summary_never format with the
		// start string first and the end string second.
		if (Input_Desc.OneceFlag == 1)
		{
			result = MyApp.mContext.getString(R.string.summary_one_time);
		}
		else
		{
			if (Input_Desc.StartYear==1970 && Input_Desc.EndYear==2071)
				result = MyApp.mContext.getString(R.string.summary_all_time);
			else
				result += String.format(MyApp.mContext.getString(R.string.summary_never), Start_Str, End_Str);
		}
		
		
	  return result;
	}
	
	
	
}
