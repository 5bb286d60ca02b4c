/*
 * Shows a modal dialog with a date picker, a 24-hour time picker and a separate year display with
 * plus and minus buttons, and hands the chosen moment to a Callback on confirm. The Builder stores
 * copies of the initial date, time and limits, and build() may pull the minimum back. The private
 * constructor then sets up the dialog, pickers, title, year controls and buttons in that order.
 * The date and time listeners share mMinDateTime and mLastHour: a time before the minimum on the
 * minimum day snaps back to it, and scrolling the hour across midnight moves the date by a day.
 */
package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.util.debug.MyLog;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DateTimeDialog {

    /**
     * Fluent builder where only the context is required; every other setter is optional and
     * returns this for chaining. The Calendar setters store clones, so later changes to the
     * caller's object do not reach the dialog.
     */
    public static class Builder {
        // required
        private Context context;

        // optional
        private Calendar initialDate = Calendar.getInstance();
        private Calendar initialTime = Calendar.getInstance();
        private Calendar minDate = null;
        private Calendar maxDate = null;
        private boolean isAllDay = false;
        private String title = "DateTimeDialog";
        private Callback callback = null;

        // initialDate default to current time
        // initialTime default to current time
        // minDate default to unlimited min date
        // maxDate default to unlimited max date
        // isAllDay will hide timePicker if set to true, default to false
        // title default to "DateTimeDialog"

        public Builder(Context c) {
            this.context = c;
        }

        public Builder initialDate(Calendar c) {
            this.initialDate = (Calendar) c.clone();
            return this;
        }

        public Builder initialTime(Calendar c) {
            this.initialTime = (Calendar) c.clone();
            return this;
        }

        public Builder minDate(Calendar c) {
            this.minDate = (Calendar) c.clone();
            return this;
        }

        public Builder maxDate(Calendar c) {
            this.maxDate = (Calendar) c.clone();
            return this;
        }

        public Builder isAllDay(boolean b) {
            this.isAllDay = b;
            return this;
        }

        public Builder title(String s) {
            this.title = s;
            return this;
        }

        public Builder callback(Callback c) {
            this.callback = c;
            return this;
        }

        public DateTimeDialog build() {
            // Calendar.compareTo yields 1 when minDate is later than initialDate. In that case the
            // minimum becomes the initial date with hour and minute zeroed, so the initial date
            // stays selectable. For example, a minDate of 10 May 14:00 with an initialDate of 8
            // May 09:00 gives a minimum of 8 May 00:00.
            if (minDate != null && minDate.compareTo(initialDate) == 1) { // if minDate > initialDate
                minDate = initialDate;
                minDate.set(Calendar.HOUR_OF_DAY, 0);
                minDate.set(Calendar.MINUTE, 0);
                MyLog.w(TAG, "'minDate' is later than 'initialDate', 'minDate' has been adjusted.");
            }
            return new DateTimeDialog(this);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = DateTimeDialog.class.getSimpleName();

    /**
     * The dialog holds every view, and all later setup reads views through it, so initDialog must
     * run before any step that calls findViewById.
     */
    private Dialog mDialog;
    private Callback mCallback;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    /**
     * Hour shown before the latest valid time change; it is compared with the new hour to detect a
     * wrap past midnight.
     */
    private int mLastHour;
    /**
     * Minimum moment including its hour and minute, while the date picker's own minimum is cut to
     * midnight; null means there is no lower limit and turns off the time checks.
     */
    private Calendar mMinDateTime;

    public interface Callback {
        public void onConfirm(Calendar c);
    }

    /**
     * Nothing appears until this is called; the constructor only builds the views.
     */
    public void show() {
        mDialog.show();
    }

    // ////////////////////////////////////////////////////////////////////////////////////

    private DateTimeDialog(Builder builder) {
        mCallback = builder.callback;
        mMinDateTime = builder.minDate;
        // The order matters here: the dialog must exist before any lookup, mDatePicker must be set
        // before initYear reads its year, and mTimePicker must be set before
        // hideTimePickerIfNeeded uses it.
        initDialog(builder.context);
        initDatePicker(builder.initialDate, builder.minDate, builder.maxDate);
        initTimePicker(builder.initialTime);
        initTitle(builder.title);
        initYear();
        initConfirmAndCancel();
        hideTimePickerIfNeeded(builder.isAllDay);
    }

    private void initDialog(Context context) {
        mDialog = new Dialog(context, R.style.custom_dialog);
        mDialog.setContentView(R.layout.access_right_date_time_pickers);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    private void initTitle(String t) {
        TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setText(t);
    }

    private void initYear() {
        refreshYearText();
        mDialog.findViewById(R.id.addYear).setOnClickListener(onAddYear);
        mDialog.findViewById(R.id.subYear).setOnClickListener(onSubYear);
    }

    private void initDatePicker(Calendar initialDate, Calendar minDate, Calendar maxDate) {
        DatePicker dp = (DatePicker) mDialog.findViewById(R.id.date_picker);
        // init sets the picker's date and registers onDateChanged in one call; the month is
        // zero-based, as in Calendar.
        dp.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH),
                initialDate.get(Calendar.DAY_OF_MONTH), onDateChanged);

        if (minDate != null) {
            // Works on a clone set to the start of the day, so the picker accepts the whole
            // minimum day while mMinDateTime keeps the exact time for the per-minute check. For
            // example, a minimum of 8 May 14:20 lets 8 May be picked, and isValidTime then rejects
            // times before 14:20 on that day.
            Calendar min = (Calendar) (minDate.clone());
            min.set(Calendar.HOUR_OF_DAY, 0);
            min.set(Calendar.MINUTE, 0);
            min.clear(Calendar.SECOND);
            min.clear(Calendar.MILLISECOND);
            dp.setMinDate(min.getTimeInMillis());
        }

        if (maxDate != null) {
            dp.setMaxDate(maxDate.getTimeInMillis());
        }

        // Shows only the spinners, and blocking descendant focus keeps the inner fields from
        // taking focus for text entry.
        dp.setCalendarViewShown(false);
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // The year is changed only through the custom year text and buttons, so the picker's own
        // year column is hidden.
        hideYearPicker(dp);

        mDatePicker = dp;
    }

    private void initTimePicker(Calendar initialTime) {
        int h = initialTime.get(Calendar.HOUR_OF_DAY);
        int m = initialTime.get(Calendar.MINUTE);

        TimePicker tp = (TimePicker) mDialog.findViewById(R.id.time_picker);
        tp.setIs24HourView(true);
        tp.setCurrentHour(h);
        tp.setCurrentMinute(m);
        tp.setOnTimeChangedListener(onTimeChangedListener);

        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        mLastHour = h;
        mTimePicker = tp;
    }

    private void initConfirmAndCancel() {
        mDialog.findViewById(R.id.confirm).setOnClickListener(onConfirmClick);
        mDialog.findViewById(R.id.cancel).setOnClickListener(onCancelClick);
    }

    private void hideYearPicker(DatePicker dp) {
        try {
            // Scans only the fields declared on the picker's runtime class, matching them by name.
            // When neither name is present nothing is hidden, and any reflection failure is
            // printed and ignored so the dialog still opens.
            Field[] f = dp.getClass().getDeclaredFields();
            for (Field field : f) {
                // the year field name differs between DatePicker implementations
                if (field.getName().equals("mYearPicker")
                        || field.getName().equals("mYearSpinner")) {
                    // Makes the private field readable before get; the value is then cast to View
                    // and hidden.
                    field.setAccessible(true);
                    @SuppressWarnings("unused")
                    Object yearPicker = new Object();
                    yearPicker = field.get(dp);
                    ((View) yearPicker).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public alternative that hides the platform year spinner by its system resource id and also
     * hides this layout's custom year row; the constructor does not call it.
     */
    public void hideYearPicker() {
        DatePicker dp_mes = (DatePicker) mDialog.findViewById(R.id.date_picker);
        // getIdentifier returns 0 when the platform has no such id, and the next check guards
        // against that.
        int yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android"); // get
                                                                                          // system
                                                                                          // resources;
        if (yearSpinnerId != 0) {
            View yearSpinner = dp_mes.findViewById(yearSpinnerId);
            if (yearSpinner != null) {
                yearSpinner.setVisibility(View.GONE);
            }
        }
        /* hide our designed layout for yearpicker */
        RelativeLayout rl_year = (RelativeLayout) mDialog.findViewById(R.id.ar_picker_year);
        rl_year.setVisibility(View.GONE);
    }

    /**
     * Only hides the view. On confirm the hour and minute are still read from the picker, so an
     * all-day result carries whatever time the picker last held.
     */
    public void hideTimePickerIfNeeded(boolean isAllDay) {
        if (isAllDay) {
            mTimePicker.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener onAddYear = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps the month and day and moves the year by one. A real date change fires
            // onDateChanged, which also refreshes the year text and checks the minimum time.
            int y = mDatePicker.getYear() + 1;
            int m = mDatePicker.getMonth();
            int d = mDatePicker.getDayOfMonth();

            mDatePicker.updateDate(y, m, d);
            refreshYearText();
        }
    };

    private View.OnClickListener onSubYear = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int y = mDatePicker.getYear() - 1;
            int m = mDatePicker.getMonth();
            int d = mDatePicker.getDayOfMonth();

            mDatePicker.updateDate(y, m, d);
            refreshYearText();
        }
    };

    private View.OnClickListener onConfirmClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With a null callback the dialog is still dismissed, but no value is reported.
            if (mCallback != null) {
                // Starts from the current moment only to get a Calendar in the default zone; each
                // date and time field that matters is overwritten below.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, mDatePicker.getYear());
                c.set(Calendar.MONTH, mDatePicker.getMonth());
                c.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
                c.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
                c.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
                // Clearing seconds and milliseconds makes the result exact to the minute, e.g.
                // 14:20:00.000.
                c.clear(Calendar.SECOND); // info may become fewer by clear
                // seconds and milli seconds
                c.clear(Calendar.MILLISECOND); // info may become fewer by clear
                // seconds and milli seconds

                mCallback.onConfirm(c);
            }

            // Dismiss runs after the callback, so the callback runs while the dialog is still
            // open.
            mDialog.dismiss();
        }
    };

    private View.OnClickListener onCancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    };

    private DatePicker.OnDateChangedListener onDateChanged = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // A NullPointerException raised on this path is logged and ignored instead of
            // propagating out of the listener.
            try {
                refreshYearText();
                // Moving onto the minimum day can leave an earlier time selected, so the time is
                // raised to the minimum.
                if (isValidTime() == false) {
                    changeTimeToMinimum();
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "Catch exception for refreshYearText() on onDateChanged");
            }
        }
    };

    private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // For a valid time the date may follow an hour wrap, and the year text is refreshed
            // because a wrap on 31 December changes the year.
            if (isValidTime()) {
                changeDateIfNeeded(hourOfDay, minute);
                refreshYearText();
            } else {
                // An hour or minute before the minimum on the minimum day is replaced by the
                // minimum time; mLastHour is not updated on this branch.
                changeTimeToMinimum();
            }
        }
    };

    private void addOneDay() {
        Calendar cal = Calendar.getInstance();
        // set changes only the year, month and day, so cal keeps the current time of day. add then
        // rolls over month and year ends, e.g. 31 December becomes 1 January of the next year.
        cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

        cal.add(Calendar.DAY_OF_MONTH, 1);

        mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
    }

    private void subtractOneDay() {
        Calendar cal = Calendar.getInstance();
        // Same rollover backwards, e.g. 1 March becomes the last day of February for that year.
        cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

        cal.add(Calendar.DAY_OF_MONTH, -1);

        mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
    }

    private void refreshYearText() {
        TextView year = (TextView) mDialog.findViewById(R.id.year);
        year.setText("" + mDatePicker.getYear());
    }

    /**
     * Detects a midnight wrap from the previous hour: 23 to 0 means the user scrolled forward into
     * the next day, and 0 to 23 means back into the previous day. Any other hour change leaves the
     * date alone.
     */
    private void changeDateIfNeeded(int hourOfDay, int minute) {
        // Change date if needed, 0:00 ~ 23:00
        if (mLastHour == 23 && hourOfDay == 0) { // next day
            addOneDay();
        } else if (mLastHour == 0 && hourOfDay == 23) { // previous day
            subtractOneDay();
        }
        // Stored after every valid change, so the next comparison sees the hour just shown.
        mLastHour = hourOfDay;
    }

    /**
     * Returns true when no minimum is set or the picker is not on the minimum day. On that day a
     * time is valid only at or after the minimum hour and minute; with a minimum of 14:20, 14:19
     * fails and 14:20 passes.
     */
    private boolean isValidTime() { // after min time = valid
        if (mMinDateTime != null && currentDateIsMinDate()) {
            int currentHour = mTimePicker.getCurrentHour();
            int currentMinute = mTimePicker.getCurrentMinute();
            int minHour = mMinDateTime.get(Calendar.HOUR_OF_DAY);
            int minMinute = mMinDateTime.get(Calendar.MINUTE);

            if (currentHour < minHour || (currentHour == minHour && currentMinute < minMinute)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the year, month and day only; its caller checks mMinDateTime for null first.
     */
    private boolean currentDateIsMinDate() {
        return mDatePicker.getYear() == mMinDateTime.get(Calendar.YEAR)
                && mDatePicker.getMonth() == mMinDateTime.get(Calendar.MONTH)
                && mDatePicker.getDayOfMonth() == mMinDateTime.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets the hour, then the minute, from mMinDateTime. This needs a non-null minimum, which
     * holds because it runs only after isValidTime returns false or, from onDateChanged, after
     * that check.
     */
    private void changeTimeToMinimum() {
        int h = mMinDateTime.get(Calendar.HOUR_OF_DAY);
        int m = mMinDateTime.get(Calendar.MINUTE);
        mTimePicker.setCurrentHour(h);
        mTimePicker.setCurrentMinute(m);
    }
}
