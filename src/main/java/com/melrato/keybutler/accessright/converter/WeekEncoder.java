/*
 * Turns a weekly schedule from a params map into the schedule fields of the AccessData passed in.
 * The map holds a begin date, selected weekdays, daily begin and end times, and an optional until
 * date. The constructor reads the map and strips unused Calendar fields, then encode writes start,
 * duration, end, weekday mask and an all-zero month mask. Start and end are stored as a day number
 * from toDays plus the minutes left over within that day. When the begin moment falls on another
 * weekday in UTC than locally, the day mask is shifted before it is packed.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class WeekEncoder extends Base {

    private AccessData mResult;
    private Calendar mBeginDate;
    private boolean[] mSelectedDays;
    private Calendar mBeginTime;
    private Calendar mEndTime;
    private Calendar mUntil;

    /**
     * The Calendars are cleared in place, so the caller's objects change. BEGIN_DATE, BEGIN_TIME
     * and END_TIME must be present, because cleanCalendarsRedundantValues dereferences them; UNTIL
     * may be absent.
     */
    WeekEncoder(AccessData data, Map<String, Object> params) {

        mResult = data;

        mBeginDate = (Calendar) params.get("BEGIN_DATE");
        mSelectedDays = (boolean[]) params.get("SELECTED_DAYS");
        mBeginTime = (Calendar) params.get("BEGIN_TIME");
        mEndTime = (Calendar) params.get("END_TIME");
        mUntil = (Calendar) params.get("UNTIL");

        cleanCalendarsRedundantValues();

    }

    AccessData encode() {

        encodeInitialPart();
        encodeRepeatPart();

        return mResult;

    }

    private void encodeInitialPart() {

        Calendar begin = getBeginDateTime();

        // StartTime is what remains after removing whole days: if toDays gives 2 and toMins gives
        // 3300, StartTime is 3300 - 2880 = 420, that is 07:00.
        mResult.StartDate = toDays(begin.getTimeInMillis());
        mResult.StartTime = toMins(begin.getTimeInMillis()) -
                (mResult.StartDate * 24 * 60);
        mResult.Duration = getDuration();

    }

    private void encodeRepeatPart() {
        encodeWeeklyRepeat();
    }

    private void encodeWeeklyRepeat() {

        if(mUntil == null) {

            mResult.EndDate = getMaxEndDate();
            mResult.EndTime = 0;

        } else {

            Calendar until = getWeeklyUntil();

            mResult.EndDate = toDays(until.getTimeInMillis());
            mResult.EndTime = toMins(until.getTimeInMillis()) -
                    (mResult.EndDate * 24 * 60);

        }

        boolean[] days = mSelectedDays;

        // The shift is needed when local and UTC weekdays differ, e.g. 01:00 Monday at UTC+8 is
        // still Sunday in UTC, so the mask must match UTC days.
        if(!localWeekdayEqualsUtcWeekday()) {

            days = shift(days);

        }

        mResult.WeekMark = getWeekMark(days);
        mResult.MonthMark = new byte[4];

    }

    /**
     * Length of one daily window in minutes; when begin is later than end the window wraps
     * midnight, e.g. 22:00 to 06:00 gives 1440 - 1320 + 360 = 480.
     */
    private int getDuration() {

        long beginTotalMins = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
        long endTotalMins = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);

        long duration = isOverNightInLocalTimeZone() ? 
                1440L - beginTotalMins + endTotalMins :
                endTotalMins - beginTotalMins;

        return (int) duration;

    }

    /**
     * mSelectedDays is indexed by DAY_OF_WEEK (1 to 7), so it needs at least eight entries. If the
     * until day is selected, the end moves to that day's end time, pushed a day later when that is
     * 00:00 or the window runs overnight. Otherwise hour 24 rolls to the next midnight under the
     * default lenient Calendar.
     */
    private Calendar getWeeklyUntil() {

        Calendar until = (Calendar) mUntil.clone();

        int weekday = until.get(Calendar.DAY_OF_WEEK);

        if(mSelectedDays[weekday]) {

            int hour = mEndTime.get(Calendar.HOUR_OF_DAY);
            int minute = mEndTime.get(Calendar.MINUTE);

            until.set(Calendar.HOUR_OF_DAY, hour);
            until.set(Calendar.MINUTE, minute);

            if(hour == 0 && minute == 0) {

                until.add(Calendar.DATE, 1);

            } else if(isOverNightInLocalTimeZone()) {

                until.add(Calendar.DATE, 1);

            }

        } else {

            until.set(Calendar.HOUR_OF_DAY, 24);
            until.set(Calendar.MINUTE, 0);

        }

        return until;

    }

    private Calendar getBeginDateTime() {

        Calendar beginDateTime = (Calendar) mBeginDate.clone();

        beginDateTime.set(Calendar.HOUR_OF_DAY, mBeginTime.get(Calendar.HOUR_OF_DAY));
        beginDateTime.set(Calendar.MINUTE, mBeginTime.get(Calendar.MINUTE));

        return beginDateTime;

    }

    private boolean localWeekdayEqualsUtcWeekday() {

        Calendar begin = getBeginDateTime();

        int local = begin.get(Calendar.DAY_OF_WEEK);

        // setTimeZone keeps the instant and recomputes fields, so the same moment is read as a UTC
        // weekday.
        begin.setTimeZone(UTC_TIME_ZONE);

        int utc = begin.get(Calendar.DAY_OF_WEEK);

        return local == utc;

    }

    private boolean isOverNightInLocalTimeZone() {

        int beginTotalMinutes = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 +
                mBeginTime.get(Calendar.MINUTE);
        int endTotalMinutes = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 +
                mEndTime.get(Calendar.MINUTE);

        return beginTotalMinutes > endTotalMinutes;

    }

    private boolean[] shift(boolean[] days) {

        boolean[] shiftedDays;
        int offset = Dates.getGmtOffsetInMillis(mBeginDate);

        if(offset > 0) {

            shiftedDays = shiftBySubtractOne(days);

        } else if(offset < 0) {

            shiftedDays = shiftByAddOne(days);

        } else {

            throw new IllegalArgumentException("Should not be here.");

        }

        return shiftedDays;

    }

    /**
     * Leaves only the date on the begin and until Calendars and only hour and minute on the time
     * Calendars, so the later combining and clock arithmetic see no leftover parts.
     */
    private void cleanCalendarsRedundantValues() {

        mBeginDate.clear(Calendar.HOUR_OF_DAY);
        mBeginDate.clear(Calendar.MINUTE);
        mBeginDate.clear(Calendar.SECOND);
        mBeginDate.clear(Calendar.MILLISECOND);

        mBeginTime.clear(Calendar.YEAR);
        mBeginTime.clear(Calendar.MONTH);
        mBeginTime.clear(Calendar.DATE);
        mBeginTime.clear(Calendar.SECOND);
        mBeginTime.clear(Calendar.MILLISECOND);

        mEndTime.clear(Calendar.YEAR);
        mEndTime.clear(Calendar.MONTH);
        mEndTime.clear(Calendar.DATE);
        mEndTime.clear(Calendar.SECOND);
        mEndTime.clear(Calendar.MILLISECOND);

        if(mUntil != null) {

            mUntil.clear(Calendar.HOUR_OF_DAY);
            mUntil.clear(Calendar.MINUTE);
            mUntil.clear(Calendar.SECOND);
            mUntil.clear(Calendar.MILLISECOND);

        }

    }

}
