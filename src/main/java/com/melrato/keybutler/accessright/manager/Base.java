/*
 * Supplies the upper bound for dates picked in the access-right editors. Each call builds a fresh
 * calendar, so a caller may change the one it gets.
 */
package com.melrato.keybutler.accessright.manager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Limits shared by the access-right editors.
 */
public class Base {

	/**
	 * The latest date a user may pick, 2070-12-31, the day of the converters' "no end" date
	 * (day 36889). A new Calendar on each call.
	 */
	public static Calendar getMaxCalendar() {
		return new GregorianCalendar(2070, Calendar.DECEMBER, 31, 23, 59, 0);
	}
}
