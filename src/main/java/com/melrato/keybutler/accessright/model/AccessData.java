/*
 * Serializable record of one access right's dates, times, duration, pattern number, raw data, and
 * month and week marks.
 */
package com.melrato.keybutler.accessright.model;

import java.io.Serializable;

public class AccessData implements Serializable {
    private static final long serialVersionUID = -8023422607714107020L;
    public int StartDate, EndDate, StartTime, EndTime, Duration, PatternNO;
    public String PrimitiveData;
    public byte[] MonthMark;
    public byte WeekMark;

}
