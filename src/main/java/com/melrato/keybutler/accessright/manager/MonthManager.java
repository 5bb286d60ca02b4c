/*
 * Edits a monthly access rule: a start date, a set of days of the month and a daily time window,
 * each shown as a header text in the activity's layout. Tapping a header opens a custom dialog.
 * The date picker and the monthdays toggles write straight into the fields, while the time pickers
 * are only read back when their dialog is dismissed. Each edit refreshes the matching text and
 * flags the activity as modified. check validates the day selection, and getResult hands the
 * edited objects to the caller.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.base.Joiner;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class MonthManager extends DateTimeManager {
    public static final String TAG = MonthManager.class.getSimpleName();

    /**
     * Indexed by day of month; the loops over it start at 1, so index 0 is never shown or toggled.
     * The constructor keeps the caller's array rather than a copy, so toggles also change the
     * caller's array.
     */
    private boolean[] mSelectedDays;
    private Calendar mBeginDate;
    /**
     * Snapshot of the start date taken at construction; it becomes the earliest date the picker
     * allows.
     */
    private Calendar mInitialBeginDate;
    private Calendar mBeginTime;
    private Calendar mEndTime;

    /**
     * Holds whichever dialog was opened last, so the dismiss listeners read their pickers from the
     * dialog that is currently showing.
     */
    private Dialog mDialog;

    public MonthManager(AccessRightActivity activity, boolean[] selectedDays, Calendar startDate, Calendar beginTime, Calendar endTime) {
        super(activity, R.layout.access_right_month);
        // The data must be set before the refresh calls below, which read these fields.
        initData(selectedDays, startDate, beginTime, endTime);
        initGmtTexts();
        initListeners();
        refreshStartDateText();
        refreshMonthdaysTexts();
        refreshTimeText();
        refreshAllDaySwitch();
    }

    private void initData(boolean[] selectedDays, Calendar startDate, Calendar beginTime, Calendar endTime) {
        mSelectedDays = selectedDays;
        // The Calendars are cloned, so edits here do not reach the caller's objects until
        // getResult returns them.
        mBeginDate = (Calendar) startDate.clone();
        mBeginTime = (Calendar) beginTime.clone();
        mEndTime = (Calendar) endTime.clone();
        mInitialBeginDate = (Calendar) mBeginDate.clone();
    }

    private void initGmtTexts() {
        TextView text = (TextView) mActivity.ll.findViewById(R.id.gmt_text);
        text.setText(Dates.getGmtString());
    }

    private void initListeners() {
        mActivity.ll.findViewById(R.id.start_date_header).setOnClickListener(onStartDateHeaderClick);
        mActivity.ll.findViewById(R.id.monthdays_header).setOnClickListener(onMonthdaysHeaderClick);
        mActivity.ll.findViewById(R.id.time_header).setOnClickListener(onTimeHeaderClick);
        mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
    }

    private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStartDatePicker();
        }
    };

    private DatePicker.OnDateChangedListener onStartDateChanged = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date fields are set, so the time of day carried by mBeginDate is kept.
            mBeginDate.set(year, monthOfYear, dayOfMonth);
            refreshStartDateText();
            mActivity.setModified();
        }
    };

    private View.OnClickListener onMonthdaysHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMonthdaysOptions();
        }
    };

    private View.OnClickListener onMonthdaysContentsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.setModified();

            TextView day = (TextView) v;
            // The tapped view is found by comparing its id with the ids resolved for day_1, day_2
            // and so on, and the index of the match is toggled.
            for (int i = 1; i < mSelectedDays.length; ++i) {
                int dayId = getId("day_" + i);
                if (dayId == day.getId()) {
                    mSelectedDays[i] = !mSelectedDays[i];
                    if (mSelectedDays[i]) {
                        day.setTextColor(getColor(R.color.monthday_selected));
                    } else {
                        day.setTextColor(getColor(R.color.monthday_unselected));
                    }
                    break;
                }
            }
        }
    };

    private DialogInterface.OnDismissListener onMonthdaysDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            refreshMonthdaysTexts();
        }
    };

    private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTimePickers();
        }
    };

    private TimePicker.OnTimeChangedListener onBeginTimeChanged = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // The picked value is stored only when the dialog is dismissed; this listener just
            // flags the edit.
            mActivity.setModified();
        }
    };

    private TimePicker.OnTimeChangedListener onEndTimeChanged = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            mActivity.setModified();
        }
    };

    private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            TimePicker begin = (TimePicker) mDialog.findViewById(R.id.begin_time_picker),
                    end = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
            // Both windows' values are copied here because the change listeners store nothing.
            mBeginTime.set(HOUR_OF_DAY, begin.getCurrentHour());
            mBeginTime.set(MINUTE, begin.getCurrentMinute());
            mEndTime.set(HOUR_OF_DAY, end.getCurrentHour());
            mEndTime.set(MINUTE, end.getCurrentMinute());
            refreshTimeText();
            refreshAllDaySwitch();
            // The window may have changed, so the repeat manager's until text is refreshed as
            // well.
            mRepeatManager.refreshUntilText();
        }
    };

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch toggles between all day (00:00 ~ 00:00) and a default 08:00 ~ 20:00
            // window.
            if (isAllDay()) {
                mBeginTime.set(HOUR_OF_DAY, 8);
                mBeginTime.set(MINUTE, 0);
                mEndTime.set(HOUR_OF_DAY, 20);
                mEndTime.set(MINUTE, 0);
            } else {
                mBeginTime.set(HOUR_OF_DAY, 0);
                mBeginTime.set(MINUTE, 0);
                mEndTime.set(HOUR_OF_DAY, 0);
                mEndTime.set(MINUTE, 0);
            }
            refreshAllDaySwitch();
            refreshTimeText();
            mActivity.setModified();
        }
    };

    private void refreshStartDateText() {
        String t = Dates.toString(mBeginDate, "yyyy/MM/dd");
        TextView text = (TextView) mActivity.ll.findViewById(R.id.start_date_text);
        text.setText(t);
    }

    private void refreshMonthdaysTexts() {
        String t = getMonthdaysTexts();
        TextView text = (TextView) mActivity.ll.findViewById(R.id.monthdays_text);
        text.setText(t);
    }

    private void refreshTimeText() {
        String begin = Dates.toString(mBeginTime, "HH:mm");
        String end = Dates.toString(mEndTime, "HH:mm");
        String out = begin + " ~ " + end;
        TextView text = (TextView) mActivity.ll.findViewById(R.id.time_text);
        text.setText(out);
        // Shows the next-day marker when the end is not after the begin, e.g. 22:00 ~ 06:00 on the
        // same date, or the all-day 00:00 ~ 00:00.
        mActivity.ll.findViewById(R.id.next_day).setVisibility(isOverNight() ? View.VISIBLE : View.GONE);
    }

    private void refreshAllDaySwitch() {
        if (isAllDay()) {
            turnOnAllDaySwitch();
        } else {
            turnOffAllDaySwitch();
        }
    }

    private boolean isOverNight() {
        // compareTo compares full instants, so the dates stored in the two Calendars take part,
        // not only their times.
        return mBeginTime.compareTo(mEndTime) >= 0;
    }

    @Override
    public boolean isNeverRepeatable() {
        return false;
    }

    @Override
    public boolean isDailyRepeatable() {
        return false;
    }

    @Override
    public boolean isWeeklyRepeatable() {
        return false;
    }

    /**
     * Of the four repeat kinds, only monthly applies to this manager.
     */
    @Override
    public boolean isMonthlyRepeatable() {
        return true;
    }

    @Override
    public Calendar getMinimumUntilDate() {
        // Moves a copy of the start date one week on, then to that week's Sunday as the Calendar's
        // week settings define it.
        Calendar c = (Calendar) mBeginDate.clone();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return c;
    }

    private String getMonthdaysTexts() {
        List<Integer> list = new LinkedList<>();
        for (int i = 1; i < mSelectedDays.length; ++i) {
            if (mSelectedDays[i]) {
                list.add(i);
            }
        }
        // Joins the selected days in ascending order, e.g. days 1, 15 and 31 give "1, 15, 31"; no
        // selection gives an empty string.
        return list.size() == 0 ? "" : Joiner.on(", ").join(list);
    }

    private Dialog getDialog(int layout, DialogInterface.OnDismissListener listener) {
        // All three pickers share this styling; the dismiss listener may be null, as the start
        // date picker passes.
        Dialog d = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
        d.setContentView(layout);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setOnDismissListener(listener);
        return d;
    }

    private void showStartDatePicker() {
        mDialog = getDialog(R.layout.access_right_date_picker, null);
        // The picker is looked up only after show(), once the content view is in place.
        mDialog.show();
        DatePicker dp = (DatePicker) mDialog.findViewById(R.id.date_picker);
        dp.init(mBeginDate.get(YEAR), mBeginDate.get(MONTH), mBeginDate.get(DATE), onStartDateChanged);
        // The date can't be set before the start date the manager was built with, nor after the
        // maximum from Base.getMaxCalendar.
        dp.setMinDate(mInitialBeginDate.getTimeInMillis());
        dp.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
        dp.setCalendarViewShown(false);
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);//阻止dialog自动键出键盘
    }

    private void showMonthdaysOptions() {
        mDialog = getDialog(R.layout.access_right_month_contents, onMonthdaysDialogDismiss);
        mDialog.show();

        for (int i = 1; i < mSelectedDays.length; ++i) {
            int dayId = getId("day_" + i);

            // Each day view is looked up by its resource name, so the layout needs a day_N id for
            // every index from 1 up to the array length minus one.
            TextView day = (TextView) mDialog.findViewById(dayId);
            // Only selected days are recolored here; unselected days keep the layout's default
            // color until toggled.
            if (mSelectedDays[i]) {
                day.setTextColor(getColor(R.color.monthday_selected));
            }
            day.setOnClickListener(onMonthdaysContentsClick);
        }
    }

    private void showTimePickers() {
        mDialog = getDialog(R.layout.access_right_two_time_pickers, onTimePickersDialogDismiss);
        mDialog.show();

        TimePicker begin = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
        begin.setIs24HourView(true);
        begin.setCurrentHour(mBeginTime.get(HOUR_OF_DAY));
        begin.setCurrentMinute(mBeginTime.get(MINUTE));
        begin.setOnTimeChangedListener(onBeginTimeChanged);
        begin.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);//阻止dialog自动键出键盘

        TimePicker end = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
        end.setIs24HourView(true);
        end.setCurrentHour(mEndTime.get(HOUR_OF_DAY));
        end.setCurrentMinute(mEndTime.get(MINUTE));
        end.setOnTimeChangedListener(onEndTimeChanged);
        end.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);//阻止dialog自动键出键盘
    }

    private int getId(String symbol) {
        // Resolves an id from its name at run time; this needs the activity's package to own the
        // resources.
        return mActivity.getResources().getIdentifier(
                symbol,
                "id",
                AccessRightActivity.fa.getPackageName()
        );
    }

    private int getColor(int id) {
        return mActivity.getResources().getColor(id);
    }

    private boolean isAllDay() {
        // All day is stored as both times at 00:00.
        return mBeginTime.get(HOUR_OF_DAY) == 0
                && mBeginTime.get(MINUTE) == 0
                && mEndTime.get(HOUR_OF_DAY) == 0
                && mEndTime.get(MINUTE) == 0;
    }

    @Override
    public Time getBeginTime() {
        Time t = new Time();
        t.hourOfDay = mBeginTime.get(HOUR_OF_DAY);
        t.min = mBeginTime.get(MINUTE);
        return t;
    }

    @Override
    public Time getEndTime() {
        Time t = new Time();
        t.hourOfDay = mEndTime.get(HOUR_OF_DAY);
        t.min = mEndTime.get(MINUTE);

        // A midnight end is reported as hour 24, so the all-day window 00:00 ~ 00:00 comes out as
        // 0:00 to 24:00.
        if (t.hourOfDay == 0 && t.min == 0) {
            t.hourOfDay = 24;
        }
        return t;
    }

    @Override
    public String check() {
        boolean noDaySelected = true;
        // Unlike the other loops, this one also reads index 0.
        for (boolean b : mSelectedDays) {
            if (b) noDaySelected = false;
        }
        // Returns an error message for the user, or null when at least one entry is set.
        return noDaySelected ? mActivity.getString(R.string.at_least_select_a_day_from_monthdays) : null;
    }

    @Override
    public Map<String, Object> getResult() {
        Map<String, Object> result = new HashMap<>();
        // The live fields are returned, not copies, so later edits in this manager show up in the
        // returned map.
        result.put("BEGIN_DATE", mBeginDate);
        result.put("SELECTED_DAYS", mSelectedDays);
        result.put("BEGIN_TIME", mBeginTime);
        result.put("END_TIME", mEndTime);
        return result;
    }
}
