/*
 * Builds an AccessData record from the monthly parameter map. The constructor pulls begin date,
 * selected days, begin and end times, repeat and until out of the map and clears their finer
 * fields in place, so the caller's calendars are changed. encode writes StartDate, StartTime and
 * Duration from the begin date combined with the two times, and afterwards EndDate, EndTime and
 * the week and month marks. Only MONTHLY repeat is accepted; any other value throws
 * IllegalArgumentException after the start fields have already been written.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class MonthEncoder extends Base {

	private AccessData mResult;
	private Calendar mBeginDate;
	private boolean[] mSelectedDays;
	private Calendar mBeginTime;
	private Calendar mEndTime;
	private Repeat mRepeat;
	private Calendar mUntil;

	MonthEncoder(AccessData data, Map<String, Object> params) {
		mResult = data;

		mBeginDate = (Calendar) params.get("BEGIN_DATE");
		mSelectedDays = (boolean[]) params.get("SELECTED_DAYS");
		mBeginTime = (Calendar) params.get("BEGIN_TIME");
		mEndTime = (Calendar) params.get("END_TIME");
		mRepeat = (Repeat) params.get("REPEAT");
		mUntil = (Calendar) params.get("UNTIL");
		cleanCalendars();
	}

	AccessData encode() {
		encodeInitialPart();
		encodeRepeatPart();
		return mResult;
	}

	private void encodeInitialPart() {

		Calendar beginInstant = (Calendar) mBeginDate.clone();	// Always keep mBeginDate at 00:00
		beginInstant.set(Calendar.HOUR_OF_DAY, mBeginTime.get(Calendar.HOUR_OF_DAY));
		beginInstant.set(Calendar.MINUTE, mBeginTime.get(Calendar.MINUTE));

		Calendar endInstant = (Calendar) mBeginDate.clone();	// Always keep mBeginDate at 00:00
		endInstant.set(Calendar.HOUR_OF_DAY, mEndTime.get(Calendar.HOUR_OF_DAY));
		endInstant.set(Calendar.MINUTE, mEndTime.get(Calendar.MINUTE));

		// For example, begin 22:00 and end 02:00 make end fall on the next day, giving Duration
		// 240; equal times give Duration 0.
		if (isOverNightInLocalTimeZone()) {
			endInstant.add(Calendar.DAY_OF_MONTH, 1);
		}

		long begin = beginInstant.getTimeInMillis();
		long end = endInstant.getTimeInMillis();
		// The same offset is added to both instants, so it moves StartDate and StartTime but not
		// Duration.
		long offset = Dates.getGmtOffsetInMillis(mBeginDate);
		begin += offset;
		end += offset;

		mResult.StartDate = toDays(begin);
		mResult.StartTime = toMins(begin) % DAY_IN_MINS;

		if (mRepeat == Repeat.NEVER)
			mResult.Duration = 0;
		else
			mResult.Duration = toMins(end - begin);
	}

	private void encodeRepeatPart() {
		if (mRepeat == Repeat.MONTHLY)
			handleMonthlyRepeat();
		else
			throw new IllegalArgumentException();
	}

	private void handleMonthlyRepeat() {
		if (mUntil == null) {
			// A missing until is stored as the getMaxEndDate sentinel, which DurationDecoder reads
			// as a repeat with no end.
			mResult.EndDate = getMaxEndDate();
			mResult.EndTime = 0;
		} else {
			Calendar u = getMonthlyUntil();
			mResult.EndDate = toDays(u.getTimeInMillis());
			mResult.EndTime = toMins(u.getTimeInMillis()) % DAY_IN_MINS;
		}
		mResult.WeekMark = 0;
		// Base.getMonthMark sets bit d for day d, least significant byte first, so selectedDays
		// needs at least 32 entries; day 1 gives MonthMark[0] = 0x02, and day 8 gives MonthMark[1]
		// = 0x01.
		mResult.MonthMark = getMonthMark(mSelectedDays);
	}

	private boolean isOverNightInLocalTimeZone() {
		int beginTotalMinutes = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
		int endTotalMinutes = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
		return beginTotalMinutes > endTotalMinutes;
	}

	/*
	 * Based on start date of the until calendar, adjust the end time(HH:mm) with the time from mEndTime,
	 * add one more day if the range is over night, and then adjust the until calendar with GMT offset.
	 */
	private Calendar getMonthlyUntil() {
		Calendar until = (Calendar) mUntil.clone();

		until.set(Calendar.HOUR_OF_DAY, mEndTime.get(Calendar.HOUR_OF_DAY));
		until.set(Calendar.MINUTE, mEndTime.get(Calendar.MINUTE));

		// This uses the same midnight test as encodeInitialPart, so an overnight range's last
		// occurrence ends on the day after the until date.
		if (isOverNightInLocalTimeZone()) {
			until.add(Calendar.DAY_OF_MONTH, 1);
		}

		int offset = Dates.getGmtOffsetInMillis(mBeginDate);
		until.add(Calendar.MILLISECOND, offset);
		return until;
	}
	
	private void cleanCalendars() {
		mBeginDate.clear(Calendar.HOUR_OF_DAY);
		mBeginDate.clear(Calendar.MINUTE);
		mBeginDate.clear(Calendar.SECOND);
		mBeginDate.clear(Calendar.MILLISECOND);
		
		mBeginTime.clear(Calendar.SECOND);
		mBeginTime.clear(Calendar.MILLISECOND);
		
		mEndTime.clear(Calendar.SECOND);
		mEndTime.clear(Calendar.MILLISECOND);

		if (mUntil != null) {
			mUntil.clear(Calendar.HOUR_OF_DAY);
			mUntil.clear(Calendar.MINUTE);
			mUntil.clear(Calendar.SECOND);
			mUntil.clear(Calendar.MILLISECOND);
		}
	}
}
