/*
 * Manages one begin-to-end range on the access-right screen, held in two Calendars with seconds
 * and milliseconds cleared. The constructor copies the inputs, fills the GMT labels, wires the
 * header and all-day listeners, then draws texts and the switch. Later edits arrive through a
 * dialog callback or the switch listener. Each of these updates mBegin or mEnd, redraws and calls
 * setModified. A range is all-day when both ends are at 00:00; the end is then an exclusive
 * midnight. The repeat queries derive from the range's length in minutes, and getResult returns
 * the two live Calendars.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DurationManager extends DateTimeManager {

    public static final String TAG = DurationManager.class.getSimpleName();

    private Calendar mBegin;
    private Calendar mEnd;

    public DurationManager(AccessRightActivity activity, Calendar begin,
                           Calendar end) {

        super(activity, R.layout.access_right_duration);

        initData(begin, end);
        initGmtTexts();
        initListeners();
        refreshDateTimeTexts();
        refreshAllDaySwitch();

    }

    /**
     * Cloning keeps later edits here off the caller's Calendars; clearing seconds and milliseconds
     * keeps comparisons on whole minutes.
     */
    private void initData(Calendar begin, Calendar end) {

        mBegin = (Calendar) begin.clone();
        mBegin.clear(Calendar.SECOND);
        mBegin.clear(Calendar.MILLISECOND);

        mEnd = (Calendar) end.clone();
        mEnd.clear(Calendar.SECOND);
        mEnd.clear(Calendar.MILLISECOND);

    }

    private void initGmtTexts() {

        TextView beginGmt = (TextView) mActivity.ll.findViewById(R.id.begin_date_gmt);
        beginGmt.setText(Dates.getGmtString());

        TextView endGmt = (TextView) mActivity.ll.findViewById(R.id.end_date_gmt);
        endGmt.setText(Dates.getGmtString());

    }

    private void initListeners() {

        mActivity.ll.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
        mActivity.ll.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
        mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);

    }

    private void refreshDateTimeTexts() {

        TextView begin = (TextView) mActivity.ll.findViewById(R.id.begin_date_text);
        TextView end = (TextView) mActivity.ll.findViewById(R.id.end_date_text);

        if (isAllDay()) {

            begin.setText(Dates.toString(mBegin, DATE_FORMAT));

            // The all-day end is exclusive, so an end at 00:00 on the 11th is shown as the 10th.
            Calendar temp = (Calendar) mEnd.clone();

            temp.add(Calendar.DATE, -1);
            end.setText(Dates.toString(temp, DATE_FORMAT));

        } else {

            begin.setText(Dates.toString(mBegin, DATE_TIME_FORMAT));
            end.setText(Dates.toString(mEnd, DATE_TIME_FORMAT));

        }

    }

    private void refreshAllDaySwitch() {

        if (isAllDay()) {

            turnOnAllDaySwitch();

        } else {

            turnOffAllDaySwitch();

        }

    }

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Switching off turns midnight-to-midnight into 08:00 to 20:00 with the end pulled
            // back a day, so one all-day day becomes 08:00–20:00 of that day. Switching on sets
            // begin to 00:00 and rounds a non-midnight end up to the next midnight: 09:00–17:30 on
            // the 5th becomes the 5th 00:00 to the 6th 00:00.
            if (isAllDay()) {

                mBegin.set(Calendar.HOUR_OF_DAY, 8);
                mBegin.set(Calendar.MINUTE, 0);

                mEnd.set(Calendar.HOUR_OF_DAY, 20);
                mEnd.set(Calendar.MINUTE, 0);
                mEnd.add(Calendar.DATE, -1);

            } else {

                mBegin.set(Calendar.HOUR_OF_DAY, 0);
                mBegin.set(Calendar.MINUTE, 0);

                if (mEnd.get(Calendar.HOUR_OF_DAY) != 0 ||
                        mEnd.get(Calendar.MINUTE) != 0) {

                    mEnd.set(Calendar.HOUR_OF_DAY, 0);
                    mEnd.set(Calendar.MINUTE, 0);
                    mEnd.add(Calendar.DATE, 1);

                }

            }

            refreshDateTimeTexts();
            refreshAllDaySwitch();

            mActivity.setModified();

        }
    };

    private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginPickers();
        }
    };

    private void showBeginPickers() {
        try {
            // Begin can be picked from today's midnight up to Base's maximum; a failure building
            // or showing the dialog is only printed.
            Calendar min = Calendar.getInstance();
            min.set(Calendar.HOUR_OF_DAY, 0);
            min.set(Calendar.MINUTE, 0);
            min.clear(Calendar.SECOND);
            min.clear(Calendar.MILLISECOND);
            DateTimeDialog dialog =
                    new DateTimeDialog.Builder(AccessRightActivity.fa)
                            .initialDate(mBegin)
                            .initialTime(mBegin)
                            .minDate(min)
                            .maxDate(Base.getMaxCalendar())
                            .isAllDay(isAllDay())
                            .title(mActivity.getString(R.string.start))
                            .callback(onBeginDialogConfirm).build();

            dialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar current) {

            // validateEnd runs before the redraw so that a begin moved to or past the end pushes
            // the end forward first.
            if (!mBegin.equals(current)) {

                mBegin = current;

                validateEnd();
                validateRepeat();
                refreshDateTimeTexts();
                refreshAllDaySwitch();

                mActivity.setModified();

            }

        }
    };

    private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndPickers();
        }
    };

    private void showEndPickers() {

        try {

            // The end must be at least one minute after begin.
            Calendar min = (Calendar) mBegin.clone();
            min.add(Calendar.MINUTE, 1);

            if (mEnd.equals(min)) {

                mEnd.add(Calendar.SECOND, 10);

            }

            DateTimeDialog dialog =
                    new DateTimeDialog.Builder(AccessRightActivity.fa)
                            .initialDate(mEnd)
                            .initialTime(mEnd)
                            .minDate(min)
                            .maxDate(Base.getMaxCalendar())
                            .isAllDay(isAllDay())
                            .title(mActivity.getString(R.string.end))
                            .callback(onEndDialogConfirm).build();

            dialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar current) {

            // No validateEnd here, since the end's lower bound was handed to the dialog as
            // minDate.
            if (!mEnd.equals(current)) {

                mEnd = current;

                validateRepeat();
                refreshDateTimeTexts();
                refreshAllDaySwitch();

                mActivity.setModified();

            }

        }
    };

    /**
     * Compares only DAY_OF_YEAR, e.g. 22:00 on the 5th to 06:00 on the 6th counts as overnight.
     */
    private boolean isOverNightInLocalTimeZone() {

        return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);

    }

    private void validateEnd() {

        // End becomes begin plus one day at the same time, e.g. begin 10:00 on the 8th with end
        // 09:00 on the 7th gives end 10:00 on the 9th.
        if (mBegin.compareTo(mEnd) >= 0) {

            mEnd = (Calendar) mBegin.clone();
            mEnd.add(Calendar.DATE, 1);
            mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
            mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));

        }

    }

    private void validateRepeat() {

    }

    private boolean isAllDay() {

        return mBegin.get(Calendar.HOUR_OF_DAY) == 0 &&
                mBegin.get(Calendar.MINUTE) == 0 &&
                mEnd.get(Calendar.HOUR_OF_DAY) == 0 &&
                mEnd.get(Calendar.MINUTE) == 0;

    }

    @Override
    public boolean isNeverRepeatable() {
        return true;
    }

    @Override
    public boolean isDailyRepeatable() {

        // 1440 minutes is one day; a range of exactly one day still qualifies.
        int minutes = Dates.diffInMinutes(mBegin, mEnd);

        return 1440 >= minutes;

    }

    @Override
    public boolean isWeeklyRepeatable() {

        // 10080 minutes is seven days, inclusive.
        int minutes = Dates.diffInMinutes(mBegin, mEnd);

        return 10080 >= minutes;

    }

    @Override
    public boolean isMonthlyRepeatable() {

        // 40320 minutes is 28 days, required strictly. Because the end is exclusive, the month
        // test uses the minute before it: the 10th 00:00 to the 1st of next month 00:00 checks
        // 23:59 on the last day, which passes. Only MONTH is compared, not year.
        boolean isLessThan28Days = Dates.diffInMinutes(mBegin, mEnd) < 40320;
        Calendar lastIncluded = (Calendar) mEnd.clone();
        lastIncluded.add(Calendar.MINUTE, -1);
        boolean isTheSameMonth = mBegin.get(Calendar.MONTH) == lastIncluded.get(Calendar.MONTH);

        return isLessThan28Days && isTheSameMonth;

    }

    /**
     * Pushes a same-day, non-midnight end one day later, so until lies beyond the final window.
     * For example, 09:00–17:00 on the 5th gives 17:00 on the 6th. An overnight range or a midnight
     * end is returned unchanged.
     */
    @Override
    public Calendar getMinimumUntilDate() {

        Calendar until = (Calendar) mEnd.clone();

        int hour = until.get(Calendar.HOUR_OF_DAY);
        int minute = until.get(Calendar.MINUTE);

        if (hour != 0 || minute != 0) {

            if (!isOverNightInLocalTimeZone()) {

                until.add(Calendar.DATE, 1);

            }

        }

        return until;

    }

    @Override
    public Time getBeginTime() {

        Time time = new Time();

        time.hourOfDay = mBegin.get(Calendar.HOUR_OF_DAY);
        time.min = mBegin.get(Calendar.MINUTE);

        return time;

    }

    @Override
    public Time getEndTime() {

        Time time = new Time();

        time.hourOfDay = mEnd.get(Calendar.HOUR_OF_DAY);
        time.min = mEnd.get(Calendar.MINUTE);

        // A midnight end is reported as hour 24, so 00:00–00:00 reads as 0:00 to 24:00.
        if (time.hourOfDay == 0 && time.min == 0) {

            time.hourOfDay = 24;

        }

        return time;

    }

    @Override
    public Map<String, Object> getResult() {

        Map<String, Object> result = new HashMap<>();

        // The map holds the live Calendars, so later edits in this manager show through it.
        result.put("BEGIN_DATE_TIME", mBegin);
        result.put("END_DATE_TIME", mEnd);

        return result;

    }

    @Override
    public String check() {

        return null;

    }

}
