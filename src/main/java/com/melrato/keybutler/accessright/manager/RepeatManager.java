/*
 * Drives the repeat and until rows of the access-right screen. The constructor binds the two
 * header clicks and fills both texts. The repeat header opens a list holding only the repeats the
 * DateTimeManager allows. The until header opens a dialog with a forever option and a date picker
 * bounded by getMinimumUntilDate and Base.getMaxCalendar. Each choice is written to mRepeat or
 * mUntil, and setModified is called on a real change. The date-time manager is asked again on
 * every open, so its current state decides the bounds. Both dialogs share mDialog, so only one may
 * be open at a time.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.SingleOptionDialogMaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Edits how the date-time window repeats and until when; a null until means forever. Only the
 * repeats the date-time manager allows are offered.
 */
public class RepeatManager {

    /**
     * REPEATS and REPEAT_TEXTS are parallel arrays: index i of one matches index i of the other.
     * indexOf relies on this for every label lookup.
     */
    private static final Repeat[] REPEATS = {Repeat.NEVER, Repeat.DAILY, Repeat.WEEKLY, Repeat.MONTHLY};
    private static final int[] REPEAT_TEXTS = {R.string.never_repeat, R.string.daily, R.string.weekly, R.string.monthly};

    private AccessRightActivity mActivity;
    private DateTimeManager mDateTimeManager;
    private Repeat mRepeat;
    /**
     * Null means forever. Otherwise it is a private calendar that refreshUntilText may move
     * forward.
     */
    private Calendar mUntil;

    private Dialog mDialog;
    /**
     * Holds the repeats shown in the last repeat dialog, in REPEATS order. The option click
     * searches only these.
     */
    private List<Repeat> mOptions;

    public RepeatManager(AccessRightActivity activity, Repeat repeat, Calendar until, DateTimeManager dateTimeManager) {
        mActivity = activity;
        mRepeat = repeat;
        // Cloned so that later edits here never change the caller's calendar.
        mUntil = (until == null) ? null : (Calendar) until.clone();
        mDateTimeManager = dateTimeManager;

        // A switch to all time or one time hides the container; this brings it back.
        mActivity.ll.findViewById(R.id.repeat_container).setVisibility(View.VISIBLE);
        mActivity.ll.findViewById(R.id.repeat_header).setOnClickListener(onRepeatHeaderClick);
        mActivity.ll.findViewById(R.id.until_header).setOnClickListener(onUntilHeaderClick);

        // The repeat text is set first because it also hides the until row when the repeat is
        // NEVER.
        refreshRepeatText();
        refreshUntilText();
    }

    public Repeat getRepeat() {
        return mRepeat;
    }

    public Calendar getUntil() {
        return mUntil;
    }

    /**
     * Moves an until that the date-time window has passed to the earliest allowed date, then
     * shows it.
     */
    public void refreshUntilText() {
        if (mUntil != null) {
            // The minimum follows the date-time window. For example, if the start moves two weeks
            // later, an until that used to be valid can now lie before the new minimum and is
            // replaced by it.
            Calendar min = mDateTimeManager.getMinimumUntilDate();
            if (mUntil.before(min)) {
                // After this, mUntil carries the minimum's time of day as well as its date.
                mUntil = min;
            }
        }
        TextView text = (TextView) mActivity.ll.findViewById(R.id.until_text);
        text.setText(mUntil == null ? mActivity.getString(R.string.forever)
                : Dates.toString(mUntil, DateTimeManager.DATE_FORMAT));
    }

    private void refreshRepeatText() {
        TextView text = (TextView) mActivity.ll.findViewById(R.id.repeat_text);
        // indexOf throws IllegalArgumentException for null or a repeat outside REPEATS, so mRepeat
        // must be one of the four.
        text.setText(REPEAT_TEXTS[indexOf(mRepeat)]);
        // A window that never repeats has no until.
        mActivity.ll.findViewById(R.id.until_header).setVisibility(mRepeat == Repeat.NEVER ? View.GONE : View.VISIBLE);
    }

    /**
     * Linear search compared by identity, which is exact for enum constants.
     */
    private int indexOf(Repeat repeat) {
        for (int i = 0; i < REPEATS.length; i++) {
            if (REPEATS[i] == repeat) return i;
        }
        throw new IllegalArgumentException();
    }

    private boolean isRepeatable(Repeat repeat) {
        switch (repeat) {
            case NEVER:
                return mDateTimeManager.isNeverRepeatable();
            case DAILY:
                return mDateTimeManager.isDailyRepeatable();
            case WEEKLY:
                return mDateTimeManager.isWeeklyRepeatable();
            // Every repeat other than NEVER, DAILY and WEEKLY lands here, so MONTHLY and anything
            // else use isMonthlyRepeatable.
            default:
                return mDateTimeManager.isMonthlyRepeatable();
        }
    }

    private View.OnClickListener onRepeatHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rebuilt on each open so the offered list follows the manager's current rules.
            mOptions = new ArrayList<>();
            List<Integer> textIds = new ArrayList<>();
            for (Repeat r : REPEATS) {
                if (isRepeatable(r)) {
                    mOptions.add(r);
                    textIds.add(REPEAT_TEXTS[indexOf(r)]);
                }
            }
            // The checked row is mRepeat's position in the filtered list. If the current repeat is
            // not offered, indexOf passes -1.
            mDialog = new SingleOptionDialogMaker(AccessRightActivity.fa, mActivity.getString(R.string.repeat),
                    textIds.toArray(new Integer[0]), mOptions.indexOf(mRepeat), onRepeatOptionClick).make();
            mDialog.show();
        }
    };

    private View.OnClickListener onRepeatOptionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The option is found by the tapped row's text, as ModeManager does.
            CharSequence option = ((TextView) v.findViewById(R.id.text)).getText();
            for (Repeat r : mOptions) {
                // Tapping the repeat that is already chosen matches but changes nothing, so
                // setModified is not called.
                if (option.equals(mActivity.getString(REPEAT_TEXTS[indexOf(r)])) && r != mRepeat) {
                    mRepeat = r;
                    refreshRepeatText();
                    mActivity.setModified();
                }
            }
            // The dialog closes even when no label matched the tapped text.
            mDialog.dismiss();
        }
    };

    private View.OnClickListener onUntilHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Overwrites the shared mDialog. The dismiss listener reads the picker from whatever
            // mDialog holds when it fires.
            mDialog = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
            mDialog.setContentView(R.layout.access_right_until_contents);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setOnDismissListener(onUntilDialogDismiss);
            mDialog.show();

            Calendar min = mDateTimeManager.getMinimumUntilDate();
            // With forever selected, the picker still opens on the minimum, so switching to a date
            // starts from the earliest allowed day.
            Calendar shown = (mUntil == null) ? min : mUntil;
            DatePicker dp = (DatePicker) mDialog.findViewById(R.id.until_picker);
            dp.init(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DATE), null);
            // These bounds keep any picked date between the minimum until and Base.getMaxCalendar,
            // so the dismiss handler needs no range check.
            dp.setMinDate(min.getTimeInMillis());
            dp.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
            dp.setCalendarViewShown(false);
            // Stops the picker's inner fields from taking focus, so the date can only be changed
            // through the picker itself.
            dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

            mDialog.findViewById(R.id.until_forever_section).setOnClickListener(onUntilOptionClick);
            mDialog.findViewById(R.id.until_date_title_section).setOnClickListener(onUntilOptionClick);
            // The forever option starts checked exactly when there is no until.
            showUntilOption(mUntil == null);
        }
    };

    private View.OnClickListener onUntilOptionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the forever section selects the date option; of the two views
            // bound here, that is the date title section.
            showUntilOption(v.getId() == R.id.until_forever_section);
        }
    };

    /**
     * Keeps the two check boxes mutually exclusive and shows the picker only for the date option.
     * The dismiss handler reads the date check box to decide the result.
     */
    private void showUntilOption(boolean forever) {
        ((CheckBox) mDialog.findViewById(R.id.until_forever_check)).setChecked(forever);
        ((CheckBox) mDialog.findViewById(R.id.until_date_check)).setChecked(!forever);
        mDialog.findViewById(R.id.until_date_picker_section).setVisibility(forever ? View.GONE : View.VISIBLE);
    }

    private DialogInterface.OnDismissListener onUntilDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every way of closing the dialog, including back or a touch outside, applies the
            // current selection.
            Calendar until = null;
            if (((CheckBox) mDialog.findViewById(R.id.until_date_check)).isChecked()) {
                DatePicker dp = (DatePicker) mDialog.findViewById(R.id.until_picker);
                // The time of day is the minimum's, so a same-day until is not moved.
                until = mDateTimeManager.getMinimumUntilDate();
                until.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
            }
            // changed is true when switching between forever and a date, or when the dates differ.
            // Calendar.equals also compares the time and calendar settings, so the same day built
            // from a minimum with another time counts as changed.
            boolean changed = (until == null) ? (mUntil != null) : (mUntil == null || !until.equals(mUntil));
            mUntil = until;
            // Runs the minimum check again on the new value.
            refreshUntilText();
            if (changed) {
                mActivity.setModified();
            }
        }
    };
}
