package com.melrato.keybutler.accessright;

import java.util.Calendar;

/**
 * A plain mutable holder of one schedule's fields, with no behavior: repeat flags, start and end
 * day, month, hour and minute, years, calendars, duration, mode and raw data.
 */
public	class NDK_AR_Data{
	public int MonthlyRepeat;
	public int OneceFlag;
	public int EndYear;
	public int WeeklyRepeat;
	public int Day_Start;
	public int Day_End;
	public int Month_Start;
	public int Month_End;
	public int Hr_Start;
	public int Hr_End;
	public  int Min_Start;
	public  int Min_End;

	public Calendar car_begin;
	public Calendar car_end;
	public  Calendar until;
	public int Duration_Hr;
	public int Duration_Min;
	public String PrimitiveData;
	public int Mode;
	public int StartYear;
}
