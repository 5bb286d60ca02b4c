package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class DurationEncoder extends Base {

	private AccessData mResult;
	/**
	 * The constructor clears fields on the caller's Calendar objects themselves, because they come
	 * from params without being copied.
	 */
	private Calendar mBegin;
	private Calendar mEnd;
	private Repeat mRepeat;
	private Calendar mUntil;

	DurationEncoder(AccessData data, Map<String, Object> params) {
		mResult = data;
		mBegin = (Calendar) params.get("BEGIN_DATE_TIME");
		mEnd = (Calendar) params.get("END_DATE_TIME");
		mRepeat = (Repeat) params.get("REPEAT");
		mUntil = (Calendar) params.get("UNTIL");
		clearCalendarsRedundantValues();
	}

	AccessData encode() {
		encodeInitialPart();
		encodeRepeatPart();
		return mResult;
	}
	
	private void encodeInitialPart() {
		long begin = mBegin.getTimeInMillis();
		long end = mEnd.getTimeInMillis();
		if (mRepeat == Repeat.MONTHLY) {
			// Only monthly ranges are shifted by the GMT offset, so their day and minute fields
			// follow local wall-clock time rather than UTC.
			long offset = Dates.getGmtOffsetInMillis(mBegin);
			begin += offset;
			end += offset;
		}

		// For a non-monthly repeat this is a UTC day count. StartTime is the minute within that
		// UTC day, e.g. 90 minutes after midnight UTC gives 90.
		mResult.StartDate = toDays(begin);
		mResult.StartTime = toMins(begin) % Base.DAY_IN_MINS;
		
		if (mRepeat == Repeat.NEVER)
			mResult.Duration = 0;
		else
			mResult.Duration = toMins(end - begin);
	}

	private void encodeRepeatPart() {
		switch (mRepeat) {
			case NEVER: 
				encodeNeverRepeat(); break;
			case DAILY: 
				encodeDailyRepeat(); break;
			case WEEKLY: 
				encodeWeeklyRepeat(); break;
			case MONTHLY: 
				encodeMonthlyRepeat(); break;
			default: 
				break;
		}
	}
	
	private void encodeNeverRepeat() {
		mResult.EndDate = toDays(mEnd.getTimeInMillis());
		mResult.EndTime = toMins(mEnd.getTimeInMillis()) % Base.DAY_IN_MINS;
		mResult.WeekMark = 0x00;
		mResult.MonthMark = new byte[4];
	}
	
	private void encodeDailyRepeat() {
		if (mUntil == null) {
			mResult.EndDate = getMaxEndDate();
			mResult.EndTime = 0;
		} else {
			Calendar u = getDailyUntil();
			mResult.EndDate = toDays(u.getTimeInMillis());
			mResult.EndTime = toMins(u.getTimeInMillis()) % Base.DAY_IN_MINS;
		}
		// 0xFF marks all seven days plus the unused bit 0, which still counts as 7 weekdays.
		mResult.WeekMark = (byte) 0xFF;
		mResult.MonthMark = new byte[4];
	}

	private void encodeWeeklyRepeat() {
		if (mUntil == null) {
			mResult.EndDate = getMaxEndDate();
			mResult.EndTime = 0;
		} else {
			Calendar u = getWeeklyUntil();
			mResult.EndDate = toDays(u.getTimeInMillis());
			mResult.EndTime = toMins(u.getTimeInMillis()) % Base.DAY_IN_MINS;
		}

		Calendar begin = (Calendar) mBegin.clone();
		// The weekday is taken in UTC so that it matches StartDate, which is stored as a UTC day.
		begin.setTimeZone(Base.UTC_TIME_ZONE);
		int day = begin.get(Calendar.DAY_OF_WEEK);
		day = toDeviceWeekday(day);
		byte mark = 0;
		mResult.WeekMark = setBit(mark, day);
		
		mResult.MonthMark = new byte[4];
	}
	
	private void encodeMonthlyRepeat() {
		if (mUntil == null) {
			mResult.EndDate = getMaxEndDate();
			mResult.EndTime = 0;
		} else {
			Calendar u = getMonthlyUntil();
			mResult.EndDate = toDays(u.getTimeInMillis());
			mResult.EndTime = toMins(u.getTimeInMillis()) % Base.DAY_IN_MINS;
		}

		mResult.WeekMark = 0x00;
		int day = mBegin.get(Calendar.DAY_OF_MONTH);
		mResult.MonthMark = getMonthMark(day);
	}

	private void clearCalendarsRedundantValues() {
		mBegin.clear(Calendar.SECOND);
		mBegin.clear(Calendar.MILLISECOND);
		
		mEnd.clear(Calendar.SECOND);
		mEnd.clear(Calendar.MILLISECOND);

		if (mUntil != null) {
			// UNTIL keeps only its date. The time of day is filled in later from mEnd in
			// getDailyUntil, getWeeklyUntil and getMonthlyUntil.
			mUntil.clear(Calendar.HOUR_OF_DAY);
			mUntil.clear(Calendar.MINUTE);
			mUntil.clear(Calendar.SECOND);
			mUntil.clear(Calendar.MILLISECOND);
		}
	}
	
	private boolean isOverNightInLocalTimeZone() {
		return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);
	}
	
	/*
	 * Based on start date of the until calendar, adjust the end time(HH:mm) with the time from mEnd, 
	 * and then if the end time is exact the whole day then add one more day, else if component of local timezone
	 * is over night, add one more day.
	 */
	private Calendar getDailyUntil() {
		Calendar until = (Calendar) mUntil.clone();
		int h = mEnd.get(Calendar.HOUR_OF_DAY);
		int m = mEnd.get(Calendar.MINUTE);
		until.set(Calendar.HOUR_OF_DAY, h);
		until.set(Calendar.MINUTE, m);
		// An end at 00:00 means the range ends at midnight, which is the start of the next day, so
		// one day is added. The decoder takes that day off again.
		if (h == 0 && m == 0) {
			until.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			if (isOverNightInLocalTimeZone()) {
				until.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return until;
	}

	/*
	 * Based on start date of the until calendar, adjust the end time(HH:mm) with the time from mEnd. If the weekday
	 * of mEnd are not the same with until's, force to set end time to 24:00.
	 */
	private Calendar getWeeklyUntil() {
		Calendar until = (Calendar) mUntil.clone();
		if (mEnd.get(Calendar.DAY_OF_WEEK) == until.get(Calendar.DAY_OF_WEEK)) {
			until.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			until.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
		} else {
			// HOUR_OF_DAY 24 is accepted by the lenient Calendar and rolls over to 00:00 of the
			// next day.
			until.set(Calendar.HOUR_OF_DAY, 24);
			until.set(Calendar.MINUTE, 0);
		}
		return until;
	}
	
	/*
	 * Based on start date of the until calendar, adjust the end time(HH:mm) with the time from mEnd. 
	 * If the day of month of mEnd are not the same with until's, force to set end time to 24:00.
	 * The last step is try to adjust the until calendar with GMT offset.
	 */
	private Calendar getMonthlyUntil() {
		Calendar until = (Calendar) mUntil.clone();
		if (mEnd.get(Calendar.DAY_OF_MONTH) == until.get(Calendar.DAY_OF_MONTH)) {
			until.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			until.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
		} else {
			until.set(Calendar.HOUR_OF_DAY, 24);
			until.set(Calendar.MINUTE, 0);
		}
		int offset = Dates.getGmtOffsetInMillis(mBegin);
		// Applies the same local-offset shift that encodeInitialPart uses for monthly begin and
		// end.
		until.add(Calendar.MILLISECOND, offset);
		return until;
	}
}
