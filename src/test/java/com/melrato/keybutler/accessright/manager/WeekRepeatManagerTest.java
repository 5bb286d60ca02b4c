/*
 * Builds a weekly access right with WeekManager and RepeatManager, merges their results as one map
 * and encodes it with AccessDataEncoder. setUp attaches an AccessRightActivity fragment to a bare
 * FragmentActivity, sets the static fa field and inflates the access_right layout into the
 * fragment's ll before any manager is built. The default time zone is UTC during each test and is
 * restored afterwards.
 */
package com.melrato.keybutler.accessright.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.converter.AccessDataEncoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A weekly access right set in WeekManager and RepeatManager, encoded as the activity hands it to the encoder. */
@RunWith(KeyButlerTestRunner.class)
public class WeekRepeatManagerTest {

    /**
     * TimeZone.setDefault is JVM-wide and every test class shares one sandbox, so the old zone is
     * kept for tearDown.
     */
    private TimeZone mZone;
    private AccessRightActivity mFragment;

    @Before
    public void setUp() {
        // In UTC the local weekday is the UTC weekday, so the encoder does not shift the days.
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        mFragment = new AccessRightActivity();
        // commitNow attaches the fragment synchronously, so it is added and getString works as
        // soon as setUp returns.
        activity.getSupportFragmentManager().beginTransaction().add(mFragment, "access_right").commitNow();
        AccessRightActivity.fa = activity;
        mFragment.ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.access_right, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute);
    }

    /**
     * Week results are added after MODE, so a same-named key from getResult() would replace it;
     * REPEAT and UNTIL are put last and override any from the week.
     */
    private static AccessData encode(WeekManager week, RepeatManager repeat) {
        Map<String, Object> all = new HashMap<String, Object>();
        all.put("MODE", Mode.BY_WEEK);
        all.putAll(week.getResult());
        all.put("REPEAT", repeat.getRepeat());
        all.put("UNTIL", repeat.getUntil());
        all.put("COUNT", Count.NO_LIMIT);
        return new AccessDataEncoder().encode(all);
    }

    private WeekManager mondayAndWednesday(boolean[] days) {
        // Here index 1 is Monday and 3 is Wednesday, matching WeekMark bits 1 and 3 below, unlike
        // the Calendar constants.
        days[1] = true;
        days[3] = true;
        return new WeekManager(mFragment, days, at(2026, Calendar.MARCH, 2, 0, 0),
                at(2026, Calendar.MARCH, 2, 9, 0), at(2026, Calendar.MARCH, 2, 18, 0));
    }

    @Test
    public void weekAndRepeatResultsEncodeAsAWeeklyAccessRight() {
        WeekManager week = mondayAndWednesday(new boolean[8]);
        // check() returns null for a valid choice and the error text otherwise, as the last
        // assertion shows.
        assertNull(week.check());

        // Until Thursday 2026-06-25, a day not chosen: the right ends when that day ends.
        RepeatManager repeat = new RepeatManager(mFragment, Repeat.WEEKLY, at(2026, Calendar.JUNE, 25, 0, 0), week);
        week.setRepeatManager(repeat);
        assertSame(Repeat.WEEKLY, repeat.getRepeat());

        AccessData data = encode(week, repeat);
        // Days since 1970-01-01: 20454 to 2026-01-01, plus 59 for January and February, plus 1 for
        // March 2 gives 20514.
        assertEquals(20514, data.StartDate);  // 2026-03-02
        assertEquals(9 * 60, data.StartTime);
        // 18:00 minus 09:00 is 540 minutes.
        assertEquals(9 * 60, data.Duration);
        // 20454 plus 176 (151 days of January to May, then 25 more) is June 26, the midnight after
        // the until day.
        assertEquals(20630, data.EndDate);    // 2026-06-26 00:00
        assertEquals(0, data.EndTime);
        // 0x0B is binary 1011: bits 0, 1 and 3.
        assertEquals(0x0B, data.WeekMark);    // Monday (bit 1), Wednesday (bit 3), granted (bit 0)
        assertEquals(0, data.MonthMark[0]);
        assertEquals(0, data.PatternNO);

        // No until is forever: the converters' last day.
        WeekManager forever = mondayAndWednesday(new boolean[8]);
        AccessData foreverData = encode(forever, new RepeatManager(mFragment, Repeat.WEEKLY, null, forever));
        // Day 36889 is 2070-12-31, the same last day as the one-time pattern in
        // AccessRightDescriptorTest.
        assertEquals(36889, foreverData.EndDate);
        assertEquals(0, foreverData.EndTime);

        // An until inside the first week moves to the earliest allowed one.
        WeekManager early = mondayAndWednesday(new boolean[8]);
        RepeatManager clamped = new RepeatManager(mFragment, Repeat.WEEKLY, at(2026, Calendar.MARCH, 4, 0, 0), early);
        assertEquals(early.getMinimumUntilDate().getTimeInMillis(), clamped.getUntil().getTimeInMillis());

        WeekManager none = new WeekManager(mFragment, new boolean[8], at(2026, Calendar.MARCH, 2, 0, 0),
                at(2026, Calendar.MARCH, 2, 9, 0), at(2026, Calendar.MARCH, 2, 18, 0));
        // With no day chosen, check() returns the string resource text.
        assertEquals(mFragment.getString(R.string.at_least_select_a_day_from_weekdays), none.check());
    }
}
