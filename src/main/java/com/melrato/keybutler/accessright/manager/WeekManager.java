/*
 * Edits a weekly access window and serves it to the repeat editor through the DateTimeManager
 * hooks. The constructor copies the begin date and times, binds four header clicks and fills each
 * row. Each dialog writes its result into the fields and refreshes the matching row. Start-date
 * and time changes also ask mRepeatManager to move an until that has fallen behind. Weekly is the
 * only repeat allowed, and the minimum until comes from the start date. check and getResult are
 * read when saving: check needs at least one chosen day, and getResult hands out the live fields.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;

/**
 * Edits a weekly schedule: a start date, the chosen days of the week (index 1 Monday .. 7 Sunday)
 * and a daily begin and end time.
 */
public class WeekManager extends DateTimeManager {
    public static final String TAG = WeekManager.class.getSimpleName();

    /**
     * Indexed 1 to 7, so the array needs at least eight entries; index 0 is never read here. It is
     * shared with the caller, so each toggle also changes the caller's array.
     */
    private boolean[] mSelectedDays;
    private Calendar mBeginDate;
    /**
     * The start date at construction. The start picker can never go earlier than this, even after
     * the start has moved later.
     */
    private Calendar mInitialBeginDate;
    private Calendar mBeginTime;
    private Calendar mEndTime;

    /**
     * Shared by the weekdays and times dialogs, whose dismiss listeners read their views from it.
     */
    private Dialog mDialog;

    public WeekManager(AccessRightActivity activity, boolean[] selectedDays, Calendar beginDate, Calendar beginTime, Calendar endTime) {
        super(activity, R.layout.access_right_week);
        // As in MonthManager: the days array is kept by reference, the calendars are cloned.
        mSelectedDays = selectedDays;
        mBeginDate = (Calendar) beginDate.clone();
        mBeginTime = (Calendar) beginTime.clone();
        mEndTime = (Calendar) endTime.clone();
        mInitialBeginDate = (Calendar) mBeginDate.clone();

        ((TextView) mActivity.ll.findViewById(R.id.gmt_text)).setText(Dates.getGmtString());
        mActivity.ll.findViewById(R.id.start_date_header).setOnClickListener(onStartDateHeaderClick);
        mActivity.ll.findViewById(R.id.weekdays_header).setOnClickListener(onWeekdaysHeaderClick);
        mActivity.ll.findViewById(R.id.time_header).setOnClickListener(onTimeHeaderClick);
        mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);

        refreshStartDateText();
        refreshWeekdaysText();
        refreshTimeText();
        refreshAllDaySwitch();
    }

    /**
     * Each open passes clones, so the dialog cannot change mBeginDate or mInitialBeginDate in
     * place.
     */
    private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Date only: an all-day dialog hides its time picker.
            new DateTimeDialog.Builder(AccessRightActivity.fa)
                    .initialDate((Calendar) mBeginDate.clone())
                    .initialTime((Calendar) mBeginDate.clone())
                    .minDate((Calendar) mInitialBeginDate.clone())
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(true)
                    .title(mActivity.getString(R.string.start))
                    .callback(onStartDateConfirm).build().show();
        }
    };

    private DateTimeDialog.Callback onStartDateConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar current) {
            // The returned calendar replaces mBeginDate as is.
            mBeginDate = current;
            refreshStartDateText();
            // The minimum until follows the start date, so an until that is now too early gets
            // moved forward.
            mRepeatManager.refreshUntilText();
            mActivity.setModified();
        }
    };

    private View.OnClickListener onWeekdaysHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialog = getDialog(R.layout.access_right_week_contents, onWeekdaysDialogDismiss);
            mDialog.show();
            // Day views are named day_1_check through day_7_check and are found by name with
            // getId. A missing name yields id 0.
            for (int i = 1; i <= 7; ++i) {
                ((CheckBox) mDialog.findViewById(getId("day_" + i + "_check"))).setChecked(mSelectedDays[i]);
                mDialog.findViewById(getId("day_" + i + "_section")).setOnClickListener(onWeekdaySectionClick);
            }
        }
    };

    private View.OnClickListener onWeekdaySectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 1; i <= 7; ++i) {
                if (getId("day_" + i + "_section") == v.getId()) {
                    // The toggle takes effect at once and counts even if the dialog is then
                    // closed. The weekdays row refreshes only on dismiss.
                    mSelectedDays[i] = !mSelectedDays[i];
                    ((CheckBox) mDialog.findViewById(getId("day_" + i + "_check"))).setChecked(mSelectedDays[i]);
                    mActivity.setModified();
                    // At most one section matches a view id, so the loop stops there.
                    break;
                }
            }
        }
    };

    private DialogInterface.OnDismissListener onWeekdaysDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            refreshWeekdaysText();
        }
    };

    private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialog = getDialog(R.layout.access_right_two_time_pickers, onTimePickersDialogDismiss);
            mDialog.show();
            initTimePicker(R.id.begin_time_picker, mBeginTime);
            initTimePicker(R.id.end_time_picker, mEndTime);
        }
    };

    private TimePicker.OnTimeChangedListener onTimeChanged = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Any wheel move marks the screen modified, even if it is turned back. The values
            // themselves are read only on dismiss.
            mActivity.setModified();
        }
    };

    private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            TimePicker begin = (TimePicker) mDialog.findViewById(R.id.begin_time_picker),
                    end = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
            // Only the hour and minute are copied; the date parts of both calendars stay as they
            // were.
            mBeginTime.set(HOUR_OF_DAY, begin.getCurrentHour());
            mBeginTime.set(MINUTE, begin.getCurrentMinute());
            mEndTime.set(HOUR_OF_DAY, end.getCurrentHour());
            mEndTime.set(MINUTE, end.getCurrentMinute());
            refreshTimeText();
            refreshAllDaySwitch();
            mRepeatManager.refreshUntilText();
        }
    };

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All day is 00:00 to 00:00; switching it off gives 08:00 to 20:00, as in MonthManager.
            boolean allDay = isAllDay();
            // isAllDay is read before the change. For example, 09:30 ~ 18:00 is not all day and
            // becomes 00:00 ~ 00:00.
            mBeginTime.set(HOUR_OF_DAY, allDay ? 8 : 0);
            mBeginTime.set(MINUTE, 0);
            mEndTime.set(HOUR_OF_DAY, allDay ? 20 : 0);
            mEndTime.set(MINUTE, 0);
            refreshAllDaySwitch();
            refreshTimeText();
            mActivity.setModified();
        }
    };

    private void initTimePicker(int id, Calendar time) {
        TimePicker tp = (TimePicker) mDialog.findViewById(id);
        tp.setIs24HourView(true);
        tp.setCurrentHour(time.get(HOUR_OF_DAY));
        tp.setCurrentMinute(time.get(MINUTE));
        // Set after the initial hour and minute, so loading the current values does not mark the
        // screen modified.
        tp.setOnTimeChangedListener(onTimeChanged);
        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void refreshStartDateText() {
        ((TextView) mActivity.ll.findViewById(R.id.start_date_text)).setText(Dates.toString(mBeginDate, DATE_FORMAT));
    }

    private void refreshWeekdaysText() {
        // The names start with Sunday, so day i (1 Monday .. 7 Sunday) is name i % 7.
        String[] names = mActivity.getResources().getStringArray(R.array.weekdays_abbreviated);
        String t = "";
        for (int i = 1; i <= 7; ++i) {
            if (mSelectedDays[i]) {
                // Days are joined with ", " in Monday-to-Sunday order. For example, days 1, 3 and
                // 7 give names[1], names[3] and names[0].
                t += (t.length() == 0 ? "" : ", ") + names[i % 7];
            }
        }
        ((TextView) mActivity.ll.findViewById(R.id.weekdays_text)).setText(t);
    }

    /**
     * compareTo compares whole instants, so the next-day flag follows the time order only while
     * both calendars share one date.
     */
    private void refreshTimeText() {
        // HH:mm prints 24-hour times, for example "22:00 ~ 06:00".
        String out = Dates.toString(mBeginTime, "HH:mm") + " ~ " + Dates.toString(mEndTime, "HH:mm");
        ((TextView) mActivity.ll.findViewById(R.id.time_text)).setText(out);
        // Equal times (all day) also end on the next day.
        mActivity.ll.findViewById(R.id.next_day).setVisibility(
                mBeginTime.compareTo(mEndTime) >= 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshAllDaySwitch() {
        if (isAllDay()) {
            turnOnAllDaySwitch();
        } else {
            turnOffAllDaySwitch();
        }
    }

    private boolean isAllDay() {
        // Only 00:00 ~ 00:00 counts as all day; seconds are not checked.
        return mBeginTime.get(HOUR_OF_DAY) == 0 && mBeginTime.get(MINUTE) == 0
                && mEndTime.get(HOUR_OF_DAY) == 0 && mEndTime.get(MINUTE) == 0;
    }

    /**
     * Builds the dialog without showing it. Callers show it before looking up its views.
     */
    private Dialog getDialog(int layout, DialogInterface.OnDismissListener listener) {
        Dialog d = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
        d.setContentView(layout);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setOnDismissListener(listener);
        return d;
    }

    private int getId(String symbol) {
        // Resolves a view id by its resource name in the app package; it returns 0 when no such id
        // exists.
        return mActivity.getResources().getIdentifier(symbol, "id", AccessRightActivity.fa.getPackageName());
    }

    @Override
    boolean isNeverRepeatable() {
        // Of the four repeats only weekly is offered, so the repeat dialog lists a single option.
        return false;
    }

    @Override
    boolean isDailyRepeatable() {
        return false;
    }

    @Override
    boolean isWeeklyRepeatable() {
        return true;
    }

    @Override
    boolean isMonthlyRepeatable() {
        return false;
    }

    /**
     * One week after the start date, then moved to the Sunday of that week, as in MonthManager.
     */
    @Override
    Calendar getMinimumUntilDate() {
        // Example: for a start on a Wednesday, adding a week gives the next Wednesday. Setting
        // SUNDAY then moves within that week, which lands before or after it depending on the
        // locale's first day of week.
        Calendar c = (Calendar) mBeginDate.clone();
        c.add(Calendar.WEEK_OF_YEAR, 1);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return c;
    }

    @Override
    Time getBeginTime() {
        // Only the hour and minute are taken; a begin of 00:00 stays 0, unlike the end.
        Time t = new Time();
        t.hourOfDay = mBeginTime.get(HOUR_OF_DAY);
        t.min = mBeginTime.get(MINUTE);
        return t;
    }

    @Override
    Time getEndTime() {
        Time t = new Time();
        t.hourOfDay = mEndTime.get(HOUR_OF_DAY);
        t.min = mEndTime.get(MINUTE);
        // An end of 00:00 is the end of the day.
        if (t.hourOfDay == 0 && t.min == 0) {
            // This makes a window ending at midnight sort after its begin, for example 08:00 to
            // 24:00.
            t.hourOfDay = 24;
        }
        return t;
    }

    @Override
    public String check() {
        for (int i = 1; i <= 7; ++i) {
            // Returns null, meaning no error, as soon as one day is chosen; otherwise it returns
            // the message to show.
            if (mSelectedDays[i]) return null;
        }
        return mActivity.getString(R.string.at_least_select_a_day_from_weekdays);
    }

    @Override
    public Map<String, Object> getResult() {
        // The values are the live fields, so later edits here also appear in a map already
        // returned.
        Map<String, Object> result = new HashMap<>();
        result.put("BEGIN_DATE", mBeginDate);
        result.put("SELECTED_DAYS", mSelectedDays);
        result.put("BEGIN_TIME", mBeginTime);
        result.put("END_TIME", mEndTime);
        return result;
    }
}
