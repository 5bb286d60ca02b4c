/*
 * Static helpers that convert between Calendar, Date and text with SimpleDateFormat, measure spans
 * in minutes, count weeks in a year and express the device's time-zone offset. Every formatter is
 * created per call, so no formatter state is shared between calls. The parse helpers print the
 * error and return null instead of throwing. All offset helpers build on getGmtOffsetInMillis,
 * which reads the raw offset of a calendar's zone.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Dates
{
    private Dates()
    {
        // DO NOTHING
    }
    
    
    /**
     * Change a Calendar object to specific format of String
     * 
     * @param cal
     * @param format
     * @return the formatted String
     */
    public static String toString(Calendar cal, String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // Only the instant is taken from the calendar. The text is rendered in the formatter's
        // default time zone, not in the calendar's own zone.
        return sdf.format(cal.getTimeInMillis());
    }

    /**
     * Change a Date object to specific format of String
     * 
     * @param date
     * @param format
     * @param tz TimeZone
     * @return the formatted String
     */
    public static String toString(Date date, String format, TimeZone tz)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(tz);
        return sdf.format(date.getTime());
    }

    /**
     * Change a Date object to specific format of String
     * 
     * @param date
     * @param format
     * @return the formatted String
     */
    public static String toString(Date date, String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // With no zone given, the date is rendered in the default time zone.
        return sdf.format(date.getTime());
    }
    
    /**
     * Change a String to the Calendar object
     * 
     * @param source
     * @param format
     * @return a Calendar object, or null if parsing fails
     */
    public static Calendar toCalendar(String source, String format)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        try
        {
            cal.setTime(formatter.parse(source));
        }
        catch (ParseException e)
        {
            // A failed parse yields null rather than a calendar still holding the current time.
            cal = null;
            e.printStackTrace();
        }
        return cal;
    }

    /**
     * Change a String to the Date object
     * 
     * @param source
     * @param format
     * @return a Date object, or null if parsing fails
     */
    public static Date toDate(String source, String format)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Date date = null;
        try
        {
            cal.setTime(formatter.parse(source));
            date = cal.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }
    
    @SuppressLint("SimpleDateFormat")
    public static Date toDate(String source, String sourceFormat, TimeZone sourceTimeZone)
    {
        // Unlike the other parsers, this one takes the default formatting locale from the
        // no-locale constructor. It reads the text as wall time in sourceTimeZone.
        SimpleDateFormat format = new SimpleDateFormat(sourceFormat);
        format.setTimeZone(sourceTimeZone);
        try
        {
            return format.parse(source);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Get the different between begin and end in the unit of minute
     * 
     * @param begin
     * @param end
     * @return minutes
     */
    public static int diffInMinutes(Calendar begin, Calendar end)
    {
        return diffInMinutes(begin.getTime(), end.getTime());
    }
    
    public static int diffInMinutes(Date begin, Date end)
    {
        long endUnix = end.getTime();
        long beginUnix = begin.getTime();
        long diff = endUnix - beginUnix;
        // Integer division truncates toward zero: 90 seconds gives 1 and -90 seconds gives -1. A
        // negative result means end is before begin.
        return (int) (diff / (60 * 1000));
    }

    /**
     * Get the weeks of a year
     */
    public static int getWeekCountByYear(int year)
    {
        Calendar c = Calendar.getInstance();
        // Setting 1 January of year + 1 and stepping back one day lands on the last day of year.
        // getActualMaximum then gives that year's highest week number, which follows the default
        // locale's first-day-of-week and minimal-days rules.
        c.set(Calendar.YEAR, year + 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_YEAR, -1);
        return c.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }
    
    
    /**
     *  Get current GMT offset
     */
    public static int getGmtOffsetInMillis()
    {
        Calendar calendar = new GregorianCalendar();
        return getGmtOffsetInMillis(calendar);
    }

    public static int getGmtOffsetInMillis(Calendar calendar)
    {
        TimeZone timeZone = calendar.getTimeZone();
        // The raw offset excludes daylight saving, so the value stays the same all year.
        int offsetInMillis = timeZone.getRawOffset();
        return offsetInMillis;
    }

    public static int getGmtOffsetInQuarter()
    {
        Calendar calendar = new GregorianCalendar();
        // The offset is counted in 15-minute steps: +5:30 is 19,800,000 ms, which is 330 minutes
        // or 22 quarters.
        return (getGmtOffsetInMillis(calendar) / 1000 / 60 / 15);
    }

    public static int getGmtOffsetInQuarter(Calendar calendar)
    {
        return (getGmtOffsetInMillis(calendar) / 1000 / 60 / 15);
    }

    public static int getGmtOffsetInHours()
    {
        Calendar calendar = new GregorianCalendar();
        return getGmtOffsetInHours(calendar);
    }

    public static int getGmtOffsetInHours(Calendar calendar)
    {
        int offsetInMillis = getGmtOffsetInMillis(calendar);
        // TimeUnit conversion truncates, so +5:30 gives 5 and -3:30 gives -3, and half-hour zones
        // lose their minutes.
        long hours = TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS);
        return (int) hours;
    }

    public static String getGmtString()
    {
        int offset = getGmtOffsetInHours();
        // A zero offset prints "GMT+0". Negative offsets need no added sign because the number
        // already carries its minus, for example "GMT-3".
        if(offset >= 0) return "GMT+"+offset;
        else return "GMT"+offset;
    }
}
