/*
 * Translates access rights between three shapes: the NDK_AR_Data calendar fields, the AccessData
 * record of day counts and minutes, and a parameter map keyed by MODE, BEGIN_DATE_TIME,
 * END_DATE_TIME, REPEAT and UNTIL. The mode travels as JSON in PrimitiveData and is read back by
 * substring tests for ONE_TIME and ALL_TIME. A day number is epoch milliseconds plus the
 * getTimeZoneHr offset, divided by 86400000; the reverse path subtracts the same offset, so both
 * directions depend on the current device zone. Byte conversions go through NDK_Convert16, and
 * getAccessData(Map) keeps its inputs in the mBegin, mEnd, mRepeat and mUntil fields.
 */
package com.melrato.keybutler.accessright;

import quaretor.server.time_zone.time_zone_handle;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

public class NDK_Convert2AccessData {
	/**
	 * Shared by getNDK_fromAccessData and getAccessData(Map). Its fixed yyyy/MM/dd positions let
	 * callers cut out year, month and day by substring. SimpleDateFormat keeps parse state, so one
	 * instance must not be used by several threads at once.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	AccessData mResult;
	private Calendar mBegin, mEnd, mUntil;
	private Repeat mRepeat;
	public AccessData getAccessData(NDK_AR_Data input_NDK_Data)
	{
		
		AccessData getData = new AccessData();
		Map<String, Object> m = new HashMap<String, Object>();
		
		// Branch order matters. The one-time flag is tested before the years, so a one-time record
		// is never classed as all-time. All-time needs only StartYear 1970 and EndYear of at least
		// 2070, which the 2071 year from NDK_Convert16 meets.
		if (input_NDK_Data.OneceFlag==1)
		{
			getData.EndDate = 36889; //2070/12/31, in days since 1970/01/01
			getData.WeekMark = 1;
			getData.MonthMark = new byte[4];
			m.put("MODE", Mode.ONE_TIME);
		}
		else if (input_NDK_Data.StartYear==1970 && input_NDK_Data.EndYear>=2070)
		{
			m.put("MODE", Mode.ALL_TIME);
			getData.MonthMark = new byte[4];
		}
		else
		{
			if (input_NDK_Data.OneceFlag!=1)
			{
				long OffsetHour = getTimeZoneHr(); //TimeZone
				getData.PatternNO=0;
				// WeeklyRepeat is narrowed to its low byte here, while the monthly int becomes the
				// four bytes from IntToBytes.
				getData.WeekMark = (byte)input_NDK_Data.WeeklyRepeat;
				getData.MonthMark = String_Byte.IntToBytes(input_NDK_Data.MonthlyRepeat);
				
				//Year, Month,day
				String Start_Str = Integer.toString(input_NDK_Data.StartYear);
				Start_Str = Start_Str+"-"+Integer.toString(input_NDK_Data.Month_Start);
				Start_Str = Start_Str+"-"+Integer.toString(input_NDK_Data.Day_Start);
				
				Start_Str = Start_Str+" "+Integer.toString(input_NDK_Data.Hr_Start);
				Start_Str = Start_Str+":"+Integer.toString(input_NDK_Data.Min_Start);

				SimpleDateFormat Formater = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				try {   
		            Date Start_date = Formater.parse(Start_Str);   		            		            
		            long getTime = Start_date.getTime(); 
		            		            
		        	Calendar calendar = Calendar.getInstance();
		            calendar.setTimeInMillis(getTime);
			    			    
		            // StartTime counts minutes past local midnight, so 09:30 gives 570. StartDate
		            // divides the shifted epoch milliseconds by one day, so both come from the
		            // same parsed instant. If parsing fails, both fields stay unset and only the
		            // stack trace is printed.
		            getData.StartTime = calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE);
		            getData.StartDate = (int) ((getTime+OffsetHour)/(long)86400000);
		        } catch (ParseException e) {   
		            e.printStackTrace();   
		        } 
				
			    //Year, Month,day
				String End_Str = Integer.toString(input_NDK_Data.EndYear);
				End_Str = End_Str+"-"+Integer.toString(input_NDK_Data.Month_End);
				End_Str = End_Str+"-"+Integer.toString(input_NDK_Data.Day_End);

				End_Str = End_Str+" "+Integer.toString(input_NDK_Data.Hr_End);
				End_Str = End_Str+":"+Integer.toString(input_NDK_Data.Min_End);
		
				try {   
		            Date End_date = Formater.parse(End_Str);   		            		            
		            long getTime = End_date.getTime(); 
		            		            
		        	Calendar calendar = Calendar.getInstance();
		            calendar.setTimeInMillis(getTime);
			    			    
		            getData.EndTime = calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE);
		            getData.EndDate = (int) ((getTime+OffsetHour)/(long)86400000);
		            	           
		        } catch (ParseException e) {   
		            e.printStackTrace();   
		        } 
								
				// The duration is kept in minutes: 2 hours 15 minutes gives 135.
				getData.Duration = input_NDK_Data.Duration_Hr*60+input_NDK_Data.Duration_Min;
				m.put("MODE", Mode.BY_DURATION);
			}
		}
		
		// PrimitiveData holds only the MODE entry as JSON, and later methods search this string
		// for the mode names.
		getData.PrimitiveData = Json.toString(m);
		return getData;
	}
	
	public NDK_AR_Data getNDK_fromAccessData(AccessData input_AR)
	{
		NDK_AR_Data getData = new NDK_AR_Data();
		
		// This writes into the caller's AccessData, so an all-time record has EndDate 36889 after
		// this call.
		if (input_AR.PrimitiveData!=null && input_AR.PrimitiveData.contains("ALL_TIME"))
		{
			input_AR.EndDate = 36889; //2070/12/31, in days since 1970/01/01
		}
		
		long OffsetHour = getTimeZoneHr(); //TimeZone
		// Turns the day count and minute of day back into epoch milliseconds, subtracting the
		// offset that getAccessData added. For example, day 1, minute 60 and a zero offset give
		// 90,000,000 ms, which is 1970/01/02 01:00 in a UTC zone.
		long getStartDate = (long)input_AR.StartDate*(long)24*(long)3600*(long)1000; 
		
		long nowDate = (long)input_AR.StartTime*(long)60*(long)1000 + getStartDate-OffsetHour;

		Date date = new Date(nowDate); 
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(nowDate);
		
		String date_str = dateFormat.format(calendar.getTime());
		
		Date Start_date;
		try {
			Start_date = dateFormat.parse(date_str);
		
			// Year, month and day are cut from fixed positions of the yyyy/MM/dd HH:mm text, so
			// "2024/03/07 09:05" gives 2024, 3 and 7. Hour and minute come from the calendar
			// itself.
			getData.StartYear = Integer.parseInt(date_str.substring(0, 4));
			getData.Month_Start = Integer.parseInt(date_str.substring(5, 7));
			getData.Day_Start = Integer.parseInt(date_str.substring(8, 10));
			getData.Hr_Start = calendar.get(Calendar.HOUR_OF_DAY);
			getData.Min_Start = calendar.get(Calendar.MINUTE);
			// The calendar is kept so AccessData2Param can pass it on as BEGIN_DATE_TIME; car_end
			// below becomes END_DATE_TIME.
			getData.car_begin = calendar;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		getStartDate = (long)input_AR.EndDate*(long)24*(long)3600*(long)1000; 
		
		nowDate = (long)input_AR.EndTime*(long)60*(long)1000 + getStartDate-OffsetHour;

	     date = new Date(nowDate); 
		calendar = Calendar.getInstance();

		calendar.setTimeInMillis(nowDate);
		
		date_str = dateFormat.format(calendar.getTime());
			    
	  	try {
			Date End_date = dateFormat.parse(date_str);
			
			getData.EndYear = Integer.parseInt(date_str.substring(0, 4));
			getData.Month_End = Integer.parseInt(date_str.substring(5, 7));
			getData.Day_End = Integer.parseInt(date_str.substring(8, 10));
			getData.Hr_End = calendar.get(Calendar.HOUR_OF_DAY);
			getData.Min_End = calendar.get(Calendar.MINUTE);
			getData.car_end = calendar;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (input_AR.PrimitiveData!=null && input_AR.PrimitiveData.contains("ONE_TIME"))
		{
			getData.OneceFlag = 1;
		}
		// The minutes are split into hours and a remainder: 135 becomes 2 and 15.
		getData.Duration_Hr = input_AR.Duration/60;
		getData.Duration_Min = input_AR.Duration-getData.Duration_Hr*60;
		getData.PrimitiveData = input_AR.PrimitiveData;
		return getData;
	}
	
	public AccessData getAccessData(Map<String, Object> params) {
		AccessData getData_AR = new AccessData();
		// Each value is cast to its expected type, so a map entry of another type throws
		// ClassCastException. A missing entry comes back null, and its section below is skipped.
		Mode mode = (Mode) params.get("MODE");
		mBegin = (Calendar) params.get("BEGIN_DATE_TIME");
		mEnd = (Calendar) params.get("END_DATE_TIME");
		mRepeat = (Repeat) params.get("REPEAT");
		mUntil = (Calendar)params.get("UNTIL");

		// BEGIN
		getData_AR.PatternNO = 0;
		if (mBegin != null) {
			// Formatting and then parsing drops seconds and milliseconds, so the day and minute
			// counts come from a whole-minute time.
			String date_str = dateFormat.format(mBegin.getTime());
			try {
				Date DateValue = dateFormat.parse(date_str);
				// As in getAccessData(NDK_AR_Data), the time zone offset is added here before
				// dividing into days.
				getData_AR.StartDate = (int) ((DateValue.getTime() + getTimeZoneHr()) / (long) 86400000);
				getData_AR.StartTime = DateValue.getHours() * 60
						+ DateValue.getMinutes();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// END
		if (mEnd != null) {
			String date_str = dateFormat.format(mEnd.getTime());
			try {
				Date DateValue = dateFormat.parse(date_str);
				getData_AR.EndDate = (int) ((DateValue.getTime() + getTimeZoneHr()) / (long) 86400000);
				getData_AR.EndTime = DateValue.getHours() * 60
						+ DateValue.getMinutes();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// UNTIL
		if (mUntil != null){
			// This is in minutes, as the NDK path stores; it also needs BEGIN_DATE_TIME
			// to be present.
			getData_AR.Duration = (int) ((mUntil.getTimeInMillis() - mBegin
					.getTimeInMillis()) / 60000);
		}else{
			getData_AR.Duration =0 ;
		}
				

		// Map input always yields WeekMark 1 and four zero MonthMark bytes.
		getData_AR.WeekMark = 1;
		getData_AR.MonthMark = new byte[4];

		Map<String, Object> m = new HashMap<String, Object>();
		m.put("MODE", mode);
		getData_AR.PrimitiveData = Json.toString(m);
		// The mode check runs on the JSON text, so it must come after PrimitiveData is built.
		if (getData_AR.PrimitiveData.contains("ONE_TIME")){
			getData_AR.EndDate = 36889; //2070/12/31, in days since 1970/01/01
		}
		return getData_AR;
	}
	
	public Map<String, Object> AccessData2Param(AccessData data) {
		Map<String, Object> params = new HashMap<String, Object>();
		// getNDK_fromAccessData runs before the mode is read, so its calendars are ready for
		// BEGIN_DATE_TIME and END_DATE_TIME. For ALL_TIME data it also sets data.EndDate.
		NDK_AR_Data getNDK = getNDK_fromAccessData(data);
		// A null PrimitiveData is treated as ALL_TIME here, and ALL_TIME is tested before
		// ONE_TIME.
		if (data.PrimitiveData != null) {
			if (data.PrimitiveData.contains("ALL_TIME")) {
				params.put("MODE", Mode.ALL_TIME);
			} else if (data.PrimitiveData.contains("ONE_TIME")) {
				params.put("MODE", Mode.ONE_TIME);
			} else {
				params.put("MODE", Mode.BY_DURATION);
				// BEGIN_DATE_TIME
				params.put("BEGIN_DATE_TIME", getNDK.car_begin);

				// END_DATE_TIME
				params.put("END_DATE_TIME", getNDK.car_end);
			
				params.put("UNTIL", getNDK.until);
			}
		}
		else
		{
			params.put("MODE", Mode.ALL_TIME);
		}
		return params;
	}
	
	public byte[] AccessData2Byte(AccessData input_AR)
	{
		NDK_AR_Data getData=new NDK_AR_Data();
		byte [] getByte;
		if (input_AR.PrimitiveData!=null)
		{
			// ONE_TIME and ALL_TIME map to fixed AccessRight byte arrays with no native encoding.
			// Std_AccessData is the array that NDK_Convert16.Byte2Desc turns back into the
			// 1970-to-2071 all-time record.
			if (input_AR.PrimitiveData.contains("ONE_TIME"))
			{
				getByte = AccessRight.once_access;
			}
			else if (input_AR.PrimitiveData.contains("ALL_TIME"))
			{
				getByte = AccessRight.Std_AccessData;
			}
			else
			{
				getData = getNDK_fromAccessData(input_AR);
		
				NDK_Convert16 NDK_Obj = new NDK_Convert16();
				getByte = NDK_Obj.Desc2Byte(getData);
			}
		}
		else
		{
			// Without PrimitiveData, the record is encoded from its dates and times through the
			// native path, the same way as a by-duration right.
			getData = getNDK_fromAccessData(input_AR);
	
			NDK_Convert16 NDK_Obj = new NDK_Convert16();
			getByte = NDK_Obj.Desc2Byte(getData);
		}
	 return getByte;
	}

	public AccessData Byte2AccessData(byte[] InputByte)
	{
		NDK_Convert16 NDK_Obj = new NDK_Convert16();
		// The standard all-time bytes come back with MODE ALL_TIME, because Byte2Desc gives them
		// the years 1970 and 2071.
		NDK_AR_Data getNDK_AR = NDK_Obj.Byte2Desc(InputByte);
		AccessData getAccessData = getAccessData(getNDK_AR);
		return getAccessData;
	}

	public long getTimeZoneHr()
	{
		// The result is in milliseconds: "+0800" gives 480 minutes, or 28,800,000 ms, and "-0530"
		// gives -19,800,000. The string needs a sign followed by four digits, or parseInt or
		// substring throws.
		time_zone_handle getTimeZone = new time_zone_handle();
		String TimeZoneStr = getTimeZone.getNow_TimeZone();
		// offset in minutes from "+HHMM" / "-HHMM"
		int OffsetTime = Integer.parseInt(TimeZoneStr.substring(1,3))*60 + Integer.parseInt(TimeZoneStr.substring(3,5));
		long OffsetHour = 60L*1000*OffsetTime;
		if (TimeZoneStr.subSequence(0, 1).equals("-"))
		{
			OffsetHour = OffsetHour*(-1);
		}
		return OffsetHour;
	}
	
	
}
