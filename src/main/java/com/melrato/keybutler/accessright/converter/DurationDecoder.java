/*
 * Turns a stored AccessData record back into the duration-mode parameter map that DurationEncoder
 * reads. canHandle accepts marks that describe no repeat, every day, one weekday or one day of the
 * month, and decodeTo then picks the matching branch. Each branch rebuilds begin from StartDate
 * (days since the epoch) and StartTime (minutes). It derives end from EndDate/EndTime or from
 * Duration, computes the until calendar, and writes everything into the caller's map through
 * putParams. An EndDate equal to getMaxEndDate stands for a repeat with no end.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@Deprecated
public class DurationDecoder extends Base {

	private AccessData mData;

	private Map<String, Object> mParams;

	DurationDecoder(AccessData data) {
		mData = data;
	}

	/**
	 * The week count is tested first. Any set weekday means only 7 (daily) or 1 (weekly) is
	 * accepted, with no weekday exactly one month day is required, and no bits at all means a
	 * one-off range.
	 */
	boolean canHandle() {
		boolean result = true;

		int weekdays = getSelectedWeekdayCount(mData.WeekMark);
		int monthdays = getSelectedMonthdayCount(mData.MonthMark);
		if (weekdays != 0 || monthdays != 0) {
			if (weekdays > 0) {
				if (weekdays != 7 && weekdays != 1)
					result = false;
			} else if (monthdays > 0) {
				if (monthdays != 1)
					result = false;
			} else {
				throw new RuntimeException("Should not be here.");
			}
		}

		return result;
	}

	void decodeTo(Map<String, Object> params) {
		mParams = params;
		mParams.put("MODE", Mode.BY_DURATION);

		int weekdays = getSelectedWeekdayCount(mData.WeekMark);
		int monthdays = getSelectedMonthdayCount(mData.MonthMark);
		// This uses the same order as canHandle, so with 7 or 1 weekdays the month mark is not
		// looked at.
		if (weekdays == 0 && monthdays == 0) {
			decodeNeverRepeat();
		} else if (weekdays == 7) {
			decodeDailyRepeat();
		} else if (weekdays == 1) {
			decodeWeeklyRepeat();
		} else if (monthdays == 1) {
			decodeMonthlyRepeat();
		} else {
			throw new RuntimeException("Should not be here.");
		}
	}

	private void decodeNeverRepeat() {
		Calendar begin = getBegin();

		// A one-off range takes its end from EndDate and EndTime, not from Duration, and has no
		// until.
		Calendar end = new GregorianCalendar();
		clearRedundantValues(end);
		end.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
		end.add(Calendar.MINUTE, mData.EndTime);

		putParams(begin, end, Repeat.NEVER, null);
	}

	private void decodeDailyRepeat() {
		Calendar begin = getBegin();
		Calendar end = getEnd(begin);

		boolean isOverNight = isOverNightInLocalTimeZone(begin, end);
		Calendar until = getDailyUntil(isOverNight);

		putParams(begin, end, Repeat.DAILY, until);
	}

	private void decodeWeeklyRepeat() {
		Calendar begin = getBegin();
		Calendar end = getEnd(begin);

		Calendar until = getWeeklyUntil();

		putParams(begin, end, Repeat.WEEKLY, until);
	}

	private void decodeMonthlyRepeat() {
		// For example, PatternNO 8 gives 120 minutes, so begin, end and until all move two hours
		// earlier.
		int offsetInMins = mData.PatternNO * QUARTER_IN_MINS;

		Calendar begin = getBegin();
		Calendar end = getEnd(begin);

		begin.add(Calendar.MINUTE, offsetInMins * -1);
		end.add(Calendar.MINUTE, offsetInMins * -1);

		Calendar until = getMonthlyUntil(offsetInMins);

		putParams(begin, end, Repeat.MONTHLY, until);
	}

	private Calendar getBegin() {
		Calendar begin = new GregorianCalendar();
		clearRedundantValues(begin);
		// StartDate 2 and StartTime 90 give the epoch plus 2 days and 90 minutes, i.e. 01:30 UTC
		// on the third day; its fields are then read in the default time zone.
		begin.setTimeInMillis(mData.StartDate * Base.DAY_IN_MILLIS);
		begin.add(Calendar.MINUTE, mData.StartTime);
		return begin;
	}

	private Calendar getEnd(Calendar begin) {
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.MINUTE, mData.Duration);
		return end;
	}

	private Calendar getDailyUntil(boolean isOverNight) {
		Calendar until = null;
		if (mData.EndDate == getMaxEndDate()) {
			until = null; // For repeat without end time
		} else {
			until = new GregorianCalendar();
			clearRedundantValues(until);
			until.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
			until.add(Calendar.MINUTE, mData.EndTime);
			// This undoes DurationEncoder.getDailyUntil, which adds a day when the end is 00:00 or
			// the range crosses midnight.
			if (isZeroHourZeroMinute(until)) {
				until.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				if (isOverNight) {
					until.add(Calendar.DAY_OF_MONTH, -1);
				}
			}
		}
		return until;
	}

	private Calendar getWeeklyUntil() {
		Calendar until = null;
		if (mData.EndDate == getMaxEndDate()) {
			until = null; // For repeat without end time
		} else {
			until = new GregorianCalendar();
			clearRedundantValues(until);
			until.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
			until.add(Calendar.MINUTE, mData.EndTime);
			// Only the 00:00 case is undone, matching the 24:00 that
			// DurationEncoder.getWeeklyUntil sets when mEnd falls on another weekday than the
			// until date.
			if (isZeroHourZeroMinute(until)) {
				until.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		return until;
	}

	private Calendar getMonthlyUntil(int offsetInMins) {
		Calendar until = null;
		if (mData.EndDate == getMaxEndDate()) {
			until = null; // For monthly repeat without end time
		} else {
			until = new GregorianCalendar();
			clearRedundantValues(until);
			until.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
			until.add(Calendar.MINUTE, mData.EndTime);
			until.add(Calendar.MINUTE, offsetInMins * -1);
			if (isZeroHourZeroMinute(until)) {
				until.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		return until;
	}
	
	private void putParams(Calendar begin, Calendar end, Repeat repeat, Calendar until) {
		mParams.put("BEGIN_DATE_TIME", begin);
		mParams.put("END_DATE_TIME", end);
		mParams.put("REPEAT", repeat);
		mParams.put("UNTIL", until);
	}

	private boolean isOverNightInLocalTimeZone(Calendar begin, Calendar end) {
		return begin.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
	}
	
	private boolean isZeroHourZeroMinute(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0;
	}

	private void clearRedundantValues(Calendar... cals) {
		for (Calendar c : cals) {
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MILLISECOND);
		}
	}
}
