/*
 * Converts between the host's time-zone offset and a one-byte code in which the low seven bits
 * count quarter hours and bit 7 marks a positive offset. It also builds a ten-byte daylight-saving
 * block from the transitions Joda-Time reports for a zone. The offset readers format the current
 * instant with the "Z" pattern, which follows the JVM default zone rather than the GMT calendar
 * they build. getDST_Period and showTimeInNewCalendar hand text lines to
 * file_stream.writeText_continue. No instance state is kept, so the methods can be called in any
 * order.
 */
package quaretor.server.time_zone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class time_zone_handle {	
	
	//--------------------------------------------------------------------
	// 傳入時區 Ex. GMT-0800 ; GMT+1030
	//--------------------------------------------------------------------	
	public void TransferTimeZone(String InputTimeZone)
	{
		TimeZone java_tz;
		
		java_tz = TimeZone.getTimeZone(InputTimeZone) ;
	}	

	//--------------------------------------------------------------------
	// 取得裝置的TimeZone
	// DST_Effect_Hr 夏令時間效應小時
	// 冬令時間   DST_Effect_Hr == 0
	// 夏令時間   DST_Effect_Hr == 1
	//--------------------------------------------------------------------
	public byte getTimeZone(int DST_Effect_Hr)     
	{
		//帶入時間為GMT的時間.
		Calendar tmCAL = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
		Date tmDate = tmCAL.getTime();
		// SimpleDateFormat takes the JVM default zone, so "Z" yields the default zone's offset,
		// such as +0800 or -0400. The GMT calendar only supplies the current instant.
		DateFormat tmFormat = new SimpleDateFormat("Z");
		
		//取得GMT時區
		String tmCalTimeZone = tmFormat.format(tmDate);
		String tagFlag  = tmCalTimeZone.substring(0, 1);
		
		//取得目前時區的時,分. 判斷是否為夏令時間,如有夏令時間需扣掉此時間
		int head_Value  = (Integer.parseInt(tmCalTimeZone.substring(1, 3)) + (tagFlag.equals("-") ? DST_Effect_Hr : -DST_Effect_Hr)) * 4;
		// Minutes become quarter hours, and any remainder is dropped. Example: "-0400" with
		// DST_Effect_Hr 1 gives (4+1)*4 = 20, plus 0, which is byte 0x14. "+0530" with 0 gives 5*4
		// = 20, plus 30/15 = 2, which is 22 and becomes 0x96 once the sign bit is set.
		int end_value  = Integer.parseInt(tmCalTimeZone.substring(3, 5)) / 15;
			
		//目前系統時間
		int NowValue  = head_Value + end_value;
		byte time_zone_byte = (byte)NowValue;    
		
		// Only a "+" offset sets bit 7. "+0000" does too, so UTC encodes as 0x80.
		if(tagFlag.equals("+"))
		{ time_zone_byte = (byte) (time_zone_byte | 0x80); }
				
		return time_zone_byte; 	
	}	
	
	//--------------------------------------------------------------------
	// 將裝置回傳回來的TimeZone資訊轉換為涵式語法
	// 目前讀卡 TimeZone存在 1 byte
	// 因底下定位機可以接受的TimeZone精度只有 15分鐘 並含負號
	// 所以 Bit0 ~ Bit6 為以 15分鐘為單位之值
	// 並 +-值，則由Bit7判斷 +-號
	//--------------------------------------------------------------------
	public String getTimeZone(byte InputByte)     
	{
		// Masking bit 7 leaves 0 to 127 quarter hours. Example: 0x96 gives 22, which is hour 5,
		// minute 30, "GMT+05:30". 0x14 gives 20, which is "GMT-05:00", with the DST hour still
		// folded in.
		byte getByte = (byte) (InputByte & 0x7F); 		 
		int getValue = getByte;
		String Result = "GMT";		
		
		// + or -
		if ((InputByte & 0x80) == 0x80)
		{ Result = Result + "+"; }
		else
		{ Result = Result + "-"; }
			
		int hour;
		int min;
			 
		hour = getValue / 4;
		min = (getValue % 4) * 15;
	
		// Pads one-digit hours with a zero. The largest value, 127, gives hour 31 and minute 45.
		if (hour < 10)
		{ Result = Result + "0" + Integer.toString(hour); } 
		else
		{ Result = Result + Integer.toString(hour); }
		
		if (min < 10)
		{ Result = Result + ":0" + Integer.toString(min); } 
		else
		{ Result = Result + ":" + Integer.toString(min); } 
			
		return Result; 	
	}
	

	// --------------------------------------------------------
	// 取得系統目前的TimeZone
	// --------------------------------------------------------
	public String getNow_TimeZone()     
	{		
		//帶入時間為GMT的時間.
		Calendar tmCAL = Calendar.getInstance(TimeZone.getTimeZone("GMT") ,Locale.getDefault());
		Date tmDate = tmCAL.getTime();
		// This reads the offset the same way as the byte encoder: the formatter's default zone
		// decides the result, e.g. "+0800".
		DateFormat tmFormat = new SimpleDateFormat("Z");
		
		//取得GMT時區
		String tmCalTimeZone = tmFormat.format(tmDate);
			
		return tmCalTimeZone; 
	}	
			
	// --------------------------------------------------------
	// Result_byte 共10 byte
	// DST start Period : 4 byte
	// DST end Period : 4 byte
	// DST start Hour : 1 byte
	// DST period整數小時值 : 1 byte
	// InputTimeZone 給定時區如：台灣" GMT+08:00"
	// 	若設定""字串，則用系統設定之TimeZone
	// --------------------------------------------------------	
	public byte[] getDST_Period(String InputTimeZone)     
	{
		TimeZone javaZone = TimeZone.getDefault(); 
		 
		// An empty string keeps the JVM default zone, and a null input would throw here.
		// TimeZone.getTimeZone returns GMT for an unknown ID.
		if (!InputTimeZone.equals(""))
		{
			javaZone = TimeZone.getTimeZone(InputTimeZone) ; 
		}
		
		DateTimeZone jodaTimezone = DateTimeZone.forTimeZone(javaZone);
 
		Calendar cal = Calendar.getInstance(javaZone);
		java.text.DateFormat df = DateFormat.getDateTimeInstance();
		df.setTimeZone(javaZone);
	 
		cal.setTimeInMillis(System.currentTimeMillis()); 
		
		//-------------------------------------------------------------
		// 取得DST 起始與終止時間
		//-------------------------------------------------------------	
		byte[] Result_byte = new byte[10];				
		// The search starts at local midnight on the first day of the current year in that zone.
		DateTime jodaNewYear = new DateTime(cal.get(Calendar.YEAR), 1, 1, 0, 0, 0, jodaTimezone);
		
		//尋找下一個 Transition
		Calendar iter[] = new Calendar[2];
		iter[0] = Calendar.getInstance(javaZone);
		// nextTransition returns its argument when no later transition exists, so a zone without
		// DST yields two equal instants here.
		iter[0].setTimeInMillis(jodaTimezone.nextTransition(jodaNewYear.getMillis()));		
		iter[1] = Calendar.getInstance(javaZone);
		iter[1].setTimeInMillis(jodaTimezone.nextTransition(iter[0].getTimeInMillis()));
		
		//取得目前TimeZone 藉由夏令時間轉變，所慢的秒數
		int Offset_sec = javaZone.getDSTSavings() / 1000;
		
		Date date = iter[0].getTime();
		int LongData;
		long lPeriod = date.getTime(); 
		// The instant is stored as whole seconds since the epoch in an int, then turned into four
		// bytes by String_Byte.IntToBytes.
		LongData = (int)(lPeriod / 1000);	
		int StartData = LongData;
		byte[] StartTime_byte = String_Byte.IntToBytes(LongData);	
		
		date = iter[1].getTime();
		lPeriod = date.getTime(); 
		LongData = (int)(lPeriod / 1000);	
		byte[] EndTime_byte = String_Byte.IntToBytes(LongData);
		//-------------------------------------------------------------
		
		Calendar tmCal = Calendar.getInstance();
		
		// 起始與終止的 Transition 相同，表示沒有夏令時間，所以需要給予0值
		tmCal.setTimeInMillis(lPeriod -86400000 );			
		// LongData still holds iter[1]'s seconds, so equality means no transition was found, and
		// both periods become four zero bytes.
		if(LongData == StartData)
		{
			StartTime_byte = new byte[4];
			EndTime_byte = new byte[4];
		}
		// 如果 end time 前 1 天不在 DST 定義時段，表示 iter[1] 才是 DST 起始，
		// 終止時間改用下一年的第一個 Transition
		else if (javaZone.inDaylightTime(tmCal.getTime()) == false)   
		{
			// This branch runs when the day before iter[1] is outside DST, as in zones where the
			// year's first transition ends DST. iter[1] becomes the start, and the first
			// transition of next year becomes the end.
			jodaNewYear = new DateTime(cal.get(Calendar.YEAR) + 1, 1, 1, 0, 0, 0, jodaTimezone);
			iter[0] = Calendar.getInstance(javaZone);
			iter[0].setTimeInMillis(jodaTimezone.nextTransition(jodaNewYear.getMillis()));
			Calendar temp;
			temp = iter[0];
			iter[0] = iter[1];
			iter[1] = temp;
			
			date = iter[0].getTime();
			lPeriod = date.getTime(); 
			LongData = (int)(lPeriod / 1000);	
			StartTime_byte = String_Byte.IntToBytes(LongData);	
			
			date = iter[1].getTime();
			lPeriod = date.getTime(); 
			LongData = (int)(lPeriod / 1000);
			EndTime_byte = String_Byte.IntToBytes(LongData);
		}
		
		//----------------------------------------------------------
		// 取得所在 TimeZone 之夏令時間起始小時
		//----------------------------------------------------------
		byte StartHour = (byte)iter[0].get(Calendar.HOUR_OF_DAY);
		//----------------------------------------------------------	
		
		int i;
		// Bytes 0-3 hold the start and bytes 4-7 the end, in IntToBytes order. Byte 8 is iter[0]'s
		// local hour read after the clock jump, so a 02:00-to-03:00 change gives 3. Without DST,
		// iter[0] is local midnight and byte 8 is 0.
		for (i = 0 ; i < 4 ; i++)
		{
			Result_byte[i] = StartTime_byte[i];		
		}	
	 
		for (i = 0 ; i < 4 ; i++)
		{
			Result_byte[i + 4] = EndTime_byte[i];
			
		}	
		
		//---------------------------------------------------------
		// 夏令時間，起始快轉時間依據當地TimeZone而定
		//---------------------------------------------------------		
		Result_byte[8] = StartHour;
		// DST savings are stored in whole hours: 3600000 ms gives 3600 s and then 1. A zone
		// without DST gives 0, and a 30-minute saving truncates to 0.
		Result_byte[9] = (byte) (Offset_sec / 3600);
		//---------------------------------------------------------
		
		//-------------------------------------------------------------
		// testing Code
		//-------------------------------------------------------------
		String getResult = javaZone.getID() + jodaNewYear.getYear() + "  " + iter[0].getTime() + "  " + iter[1].getTime();
		String NewLine = "DST: " + getResult + "\n";
		// The line names the zone, the year of the last search start and both chosen transitions.
		file_stream.writeText_continue("Info","DST.txt",NewLine,true);
	 
		return Result_byte;
	}
	
	//--------------------------------------------------------------	
	public boolean IsInDST(Date InputDateTime)
	{
		// The check uses only the JVM default zone, whatever zone getDST_Period was given.
		TimeZone javaZone = TimeZone.getDefault(); 	
		return javaZone.inDaylightTime(InputDateTime);
	}	 
		
	//--------------------------------------------------------------
	// 傳回預設之 TimeZone ID  值
	//--------------------------------------------------------------
	public String getNowTimeZoneID()     
	{
		// Calendar.getInstance() uses the default zone, so this returns the default zone's ID.
		Calendar now = Calendar.getInstance(); 
		TimeZone tz = now.getTimeZone(); 	
		return tz.getID();	
	}	
	
	//--------------------------------------------------------------
	// 印出所有 TimeZone 之 ID 值
	//--------------------------------------------------------------
	public void PrintTimeZoneID()     
	{
		String[] ids = TimeZone.getAvailableIDs();
		TimeZone tz;
		
		for (String id: ids) 
		{ 
			// Each available ID is written as its own line, in the order getAvailableIDs gives.
			tz = TimeZone.getTimeZone(id);
			String NewLine = tz.getID() + "\n";
			file_stream.writeText_continue("Info","time_zone.txt",NewLine,true);
		} 	
	}	
	
	//--------------------------------------------------------------
	// 取得裝置的TimeZone值
	//--------------------------------------------------------------
	public int getTimeZone_Offset()     
	{
		//帶入時間為GMT的時間.
		Calendar tmCAL = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
		Date tmDate = tmCAL.getTime();
		DateFormat tmFormat = new SimpleDateFormat("Z");
		
		//取得GMT時區
		String tmCalTimeZone = tmFormat.format(tmDate);
		String tagFlag  = tmCalTimeZone.substring(0, 1);
		
		
		//取得目前時區的小時值
		int head_Value  = Integer.parseInt(tmCalTimeZone.substring(1, 3)) ;
		// Minutes are dropped: "+0530" returns 5 and "-0930" returns -9.
		int NowValue  = head_Value;

		if (tagFlag.equals("-"))
		{ NowValue = NowValue * -1; }
						
		return NowValue; 	
	}	
	
	//--------------------------------------------------------------
	// 以 GMT-05:00 測試夏令時間，並傳回其 TimeZone ID
	//--------------------------------------------------------------
	public String getDST_Date()     
	{
		java.util.GregorianCalendar gcal = new java.util.GregorianCalendar(2012, java.util.Calendar.NOVEMBER, 4, 1, 59, 59);
		
		//帶入時間為GMT的時間.
		Calendar tmCAL = Calendar.getInstance(
				TimeZone.getTimeZone("GMT-05:00"),Locale.US);
		
		Date tmDate = tmCAL.getTime();  
		// A "GMT-05:00" ID names a fixed offset with no DST rules, and that ID is what the method
		// returns.
		TimeZone timeZone = tmCAL.getTimeZone();
		String StdName = timeZone.getDisplayName();
		String DS_Name = timeZone.getDisplayName(Locale.US);
		boolean isDS = timeZone.useDaylightTime();
		String id = timeZone.toString();
		
		showTimeInNewCalendar(timeZone ) ;
		return timeZone.getID();
	}
	
	 public static void showTimeInNewCalendar( TimeZone tz ) {   
			
		 // New Date instance is initialized with current time!     
		 DateFormat df = DateFormat.getDateTimeInstance( DateFormat.FULL , DateFormat.FULL);    
		 // Calendar months are zero-based, so 2 is the third month. The fields are set on the
		 // formatter's own calendar, which the loop reads and advances.
		 df.getCalendar().set(2013,2,10,1,30,0);
		 
		 // 只要改此之內的數據,就可以移動時間,其他都是用Java Library Function.
		 for(int i =0; i<3 ; i++)
		 {
			// Each pass formats the calendar's instant in tz and logs it with its inDaylightTime
			// flag to standard output and file_stream. It then moves the calendar 30 minutes on,
			// so the three passes cover an hour and a half.
			df.setTimeZone(tz);
			System.out.println("\n " + tz.getID() + " " + df.format( df.getCalendar().getTime() ) + 
			"  " + tz.inDaylightTime(df.getCalendar().getTime()));
			String getResult = tz.getID() + " " +
					df.format( df.getCalendar().getTime() ) + "  " + 
					tz.inDaylightTime(df.getCalendar().getTime());
			String NewLine = "DST: " + getResult + "\n";
			file_stream.writeText_continue("Info","DST.txt",NewLine,true);
			df.getCalendar().add(Calendar.MINUTE, 30); 		
			int eT = tz.getRawOffset();
			int sT = tz.getDSTSavings();
		
		 }
    }
}
