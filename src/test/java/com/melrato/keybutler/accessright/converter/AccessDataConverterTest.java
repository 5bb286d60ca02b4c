/*
 * Round-trips parameter maps through AccessDataEncoder and then AccessDataDecoder, and checks the
 * decoded map under the same keys. Keys are the strings MODE, COUNT, REPEAT, UNTIL and the
 * date/time keys; values are the Mode, Count and Repeat enums, Calendars in the default time zone,
 * and for week and month a boolean array of selected days. The first test shows that all-time and
 * one-time fix their count regardless of the COUNT passed.
 */
package com.melrato.keybutler.accessright.converter;

import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An access right of each mode that the encoders handle, encoded as the lock stores it and decoded back. */
@RunWith(KeyButlerTestRunner.class)
public class AccessDataConverterTest {

    private static Map<String, Object> roundTrip(Map<String, Object> params) {
        AccessData data = new AccessDataEncoder().encode(params);
        return new AccessDataDecoder().decode(data);
    }

    private static Map<String, Object> params(Mode mode, Count count) {
        Map<String, Object> params = new HashMap<>();
        params.put("MODE", mode);
        params.put("COUNT", count);
        return params;
    }

    /**
     * Months are zero-based, so Calendar.MARCH is 2. Seconds and milliseconds are zero, so
     * getTimeInMillis comparisons match to the minute.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute);
    }

    @Test
    public void allTimeAndOneTimeKeepTheirModeAndCount() {
        Map<String, Object> allTime = roundTrip(params(Mode.ALL_TIME, Count.ONE_TIME));
        assertEquals(Mode.ALL_TIME, allTime.get("MODE"));
        // ONE_TIME was passed, yet an all-time right decodes as NO_LIMIT.
        assertEquals(Count.NO_LIMIT, allTime.get("COUNT"));

        Map<String, Object> oneTime = roundTrip(params(Mode.ONE_TIME, Count.NO_LIMIT));
        assertEquals(Mode.ONE_TIME, oneTime.get("MODE"));
        // NO_LIMIT was passed, yet a one-time right decodes as ONE_TIME.
        assertEquals(Count.ONE_TIME, oneTime.get("COUNT"));
    }

    @Test
    public void durationKeepsItsRangeRepeatAndUntil() {
        Map<String, Object> params = params(Mode.BY_DURATION, Count.NO_LIMIT);
        params.put("BEGIN_DATE_TIME", at(2026, Calendar.MARCH, 2, 8, 30));
        params.put("END_DATE_TIME", at(2026, Calendar.MARCH, 2, 17, 45));
        params.put("REPEAT", Repeat.DAILY);
        params.put("UNTIL", at(2026, Calendar.JUNE, 30, 0, 0));

        Map<String, Object> decoded = roundTrip(params);

        assertEquals(Mode.BY_DURATION, decoded.get("MODE"));
        assertEquals(Count.NO_LIMIT, decoded.get("COUNT"));
        assertEquals(Repeat.DAILY, decoded.get("REPEAT"));
        assertEquals(at(2026, Calendar.MARCH, 2, 8, 30).getTimeInMillis(),
                ((Calendar) decoded.get("BEGIN_DATE_TIME")).getTimeInMillis());
        assertEquals(at(2026, Calendar.MARCH, 2, 17, 45).getTimeInMillis(),
                ((Calendar) decoded.get("END_DATE_TIME")).getTimeInMillis());
        // Only the date of UNTIL is asserted; its time of day is left unchecked.
        Calendar until = (Calendar) decoded.get("UNTIL");
        assertEquals(2026, until.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, until.get(Calendar.MONTH));
        assertEquals(30, until.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void durationWithoutRepeatEndsAtItsEnd() {
        Map<String, Object> params = params(Mode.BY_DURATION, Count.ONE_TIME);
        params.put("BEGIN_DATE_TIME", at(2026, Calendar.MAY, 10, 9, 0));
        params.put("END_DATE_TIME", at(2026, Calendar.MAY, 12, 18, 0));
        // No UNTIL is given for NEVER; the right ends at END_DATE_TIME, and the decoded end must
        // keep that exact minute.
        params.put("REPEAT", Repeat.NEVER);

        Map<String, Object> decoded = roundTrip(params);

        assertEquals(Repeat.NEVER, decoded.get("REPEAT"));
        assertEquals(Count.ONE_TIME, decoded.get("COUNT"));
        assertEquals(at(2026, Calendar.MAY, 12, 18, 0).getTimeInMillis(),
                ((Calendar) decoded.get("END_DATE_TIME")).getTimeInMillis());
    }

    @Test
    public void weekKeepsItsMode() {
        Map<String, Object> params = params(Mode.BY_WEEK, Count.NO_LIMIT);
        // Indexed by the Calendar weekday constants (SUNDAY 1 to SATURDAY 7), so index 0 is unused
        // and Monday is 2, Friday is 6.
        boolean[] days = new boolean[8];
        days[Calendar.MONDAY] = true;
        days[Calendar.FRIDAY] = true;
        params.put("BEGIN_DATE", at(2026, Calendar.MARCH, 2, 0, 0));
        params.put("SELECTED_DAYS", days);
        params.put("BEGIN_TIME", at(2026, Calendar.MARCH, 2, 9, 0));
        params.put("END_TIME", at(2026, Calendar.MARCH, 2, 18, 0));

        Map<String, Object> decoded = roundTrip(params);

        // Only mode and count are asserted for a weekly right here.
        assertEquals(Mode.BY_WEEK, decoded.get("MODE"));
        assertEquals(Count.NO_LIMIT, decoded.get("COUNT"));
    }

    @Test
    public void monthKeepsItsDateAndTimes() {
        Map<String, Object> params = params(Mode.BY_MONTH, Count.NO_LIMIT);
        // Indexed by day of the month, 1 to 31, so index 0 is unused.
        boolean[] days = new boolean[32];
        days[5] = true;
        days[20] = true;
        params.put("BEGIN_DATE", at(2026, Calendar.APRIL, 5, 0, 0));
        params.put("SELECTED_DAYS", days);
        params.put("BEGIN_TIME", at(2026, Calendar.APRIL, 5, 7, 15));
        params.put("END_TIME", at(2026, Calendar.APRIL, 5, 19, 0));
        params.put("REPEAT", Repeat.MONTHLY);

        Map<String, Object> decoded = roundTrip(params);

        assertEquals(Mode.BY_MONTH, decoded.get("MODE"));
        assertEquals(Repeat.MONTHLY, decoded.get("REPEAT"));
        Calendar beginDate = (Calendar) decoded.get("BEGIN_DATE");
        // The decoded begin date keeps its day and month, and the times keep their hour and
        // minute.
        assertEquals(5, beginDate.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.APRIL, beginDate.get(Calendar.MONTH));
        Calendar beginTime = (Calendar) decoded.get("BEGIN_TIME");
        assertEquals(7, beginTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, beginTime.get(Calendar.MINUTE));
        Calendar endTime = (Calendar) decoded.get("END_TIME");
        assertEquals(19, endTime.get(Calendar.HOUR_OF_DAY));
    }
}
