/*
 * Turns a stored AccessData record with a month-day mark back into the monthly parameter map.
 * canHandle accepts a mark with several days, or with one day whose Duration is at most a full
 * day. decodeTo writes mode and repeat, then the start date, start time and end time. The times
 * are rebuilt from StartDate, StartTime and Duration and shifted back by the PatternNO offset.
 * They are then split into one calendar kept for its date and two kept for their time of day.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@Deprecated
public class MonthDecoder extends Base {

	private AccessData mData;
	
	private Map<String, Object> mParams;

	MonthDecoder(AccessData data) {
		mData = data;
	}

	boolean canHandle() {
		boolean result = true;
		
		int days = getSelectedMonthdayCount(mData.MonthMark);
		// One day with Duration 1440 is accepted, but 1441 is not; a mark with no day is rejected.
		if (days == 1) {
			if (mData.Duration > DAY_IN_MINS)
				result = false;
		} else if (days <= 1) {
			result = false;
		}
		
		return result;
	}
	
	void decodeTo(Map<String, Object> params) {
		mParams = params;
		mParams.put("MODE", Mode.BY_MONTH);
		mParams.put("REPEAT", Repeat.MONTHLY);
		decodeInitialPart();
		decodeRepeatPart();
	}

	private void decodeInitialPart() {

		// PatternNO is an offset in quarters of an hour
		int offsetInMins = mData.PatternNO * QUARTER_IN_MINS;

		Calendar begin = getBegin();
		Calendar end = getEnd(begin);

		// For example, PatternNO 4 moves both calendars 60 minutes earlier, which can move begin
		// onto the previous day.
		begin.add(Calendar.MINUTE, offsetInMins * -1);
		end.add(Calendar.MINUTE, offsetInMins * -1);

		isOverNightInLocalTimeZone(begin, end);

		// These are separate clones because clearInitialCalendars unsets different fields on each
		// and both go into the map.
		Calendar beginDate = (Calendar) begin.clone();
		Calendar beginTime = (Calendar) begin.clone();
		clearInitialCalendars(beginDate, beginTime, end);
		
		mParams.put("BEGIN_DATE", beginDate);
		mParams.put("BEGIN_TIME", beginTime);
		mParams.put("END_TIME", end);
	}
	
	private void decodeRepeatPart() {
		
	}
	
	private Calendar getBegin() {
		Calendar begin = new GregorianCalendar();
		clearRedundantValues(begin);
		begin.setTimeInMillis(mData.StartDate * Base.DAY_IN_MILLIS);
		begin.add(Calendar.MINUTE, mData.StartTime);
		return begin;
	}
	
	private Calendar getEnd(Calendar begin) {
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.MINUTE, mData.Duration);
		return end;
	}
	
	private boolean isOverNightInLocalTimeZone(Calendar begin, Calendar end) {
		return begin.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
	}

	private void clearRedundantValues(Calendar... cals) {
		for (Calendar c : cals) {
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MILLISECOND);
		}
	}
	
	private void clearInitialCalendars(Calendar beginDate, Calendar beginTime, Calendar endTime) {
		beginDate.clear(Calendar.HOUR_OF_DAY);
		beginDate.clear(Calendar.MINUTE);
		beginDate.clear(Calendar.SECOND);
		beginDate.clear(Calendar.MILLISECOND);
		
		beginTime.clear(Calendar.YEAR);
		beginTime.clear(Calendar.MONTH);
		beginTime.clear(Calendar.DAY_OF_MONTH);
		beginTime.clear(Calendar.SECOND);
		beginTime.clear(Calendar.MILLISECOND);
		
		endTime.clear(Calendar.YEAR);
		endTime.clear(Calendar.MONTH);
		endTime.clear(Calendar.DAY_OF_MONTH);
		endTime.clear(Calendar.SECOND);
		endTime.clear(Calendar.MILLISECOND);
	}
}
