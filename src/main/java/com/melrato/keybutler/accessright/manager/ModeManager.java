/*
 * Lets the user pick an access-right mode from a single-choice dialog and keeps the header label
 * in step with the current mode. The constructor wires the header in the activity's layout and
 * labels it. A header tap opens the dialog, and a row tap maps the row's text back to a Mode. When
 * the mode changes, the activity resets its managers with the new mode and shows the save button.
 * If the activity reports unsaved edits, a warning dialog must be confirmed first.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.ui.Dialogs;
import com.melrato.keybutler.util.ui.SingleOptionDialogMaker;

public class ModeManager {
    /**
     * Current mode; it changes only after a different option is chosen and, with unsaved edits,
     * confirmed.
     */
    private Mode mMode;
    private AccessRightActivity mActivity;
    private Dialog mDialog;

    public ModeManager(AccessRightActivity activity, Mode mode) {
        mActivity = activity;
        mMode = mode;
        listenForHeader();
        refreshHeaderText();
    }

    private View.OnClickListener onHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOptions();
        }
    };

    public void showOptions() {
        // Three options are offered, in the order that gives indexes 0, 1 and 2 in
        // getCheckedIndex.
        Integer[] textIds = new Integer[]{R.string.all_time, R.string.one_time, R.string.by_period};
        String title = mActivity.getString(R.string.pattern);

        SingleOptionDialogMaker maker = new SingleOptionDialogMaker(AccessRightActivity.fa, title, textIds, getCheckedIndex(), onContentsClicked);
        // The dialog is kept in mDialog so that onContentsClicked can dismiss it after a row is
        // chosen.
        mDialog = maker.make();
        mDialog.show();
    }

    private View.OnClickListener onContentsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row text is matched against the localized strings, so each row's text view must
            // show exactly one of those resource strings.
            CharSequence option = ((TextView) v.findViewById(R.id.text)).getText();
            final Mode newMode = getModeByOption(option);
            // Choosing the current mode changes nothing; the dialog just closes.
            if (mMode != newMode) {
                // With unsaved edits, the switch waits for the warning dialog's positive button;
                // otherwise it happens at once.
                if (mActivity.isModified()) {
                    alertModified(newMode);
                } else {
                    mMode = newMode;
                    mActivity.resetManagersWith(mMode);
                    mActivity.showSaveButton();
                }
            }
            // This runs on every path, so the option dialog closes even while the warning dialog
            // is still open.
            mDialog.dismiss();
            // The status flag is set after every row tap, even when the mode stays the same.
            QuaretorMain_1.StatusPage = "Client_Access_Update";
        }
    };

    public Mode getMode() {
        return mMode;
    }

    /**
     * Each of the five modes has its own label, although the option dialog offers only the first
     * three.
     */
    private void refreshHeaderText() {
        TextView t = (TextView) mActivity.ll.findViewById(R.id.modes_text);
        switch (mMode) {
            case ALL_TIME:
                t.setText(R.string.all_time);
                break;
            case ONE_TIME:
                t.setText(R.string.one_time);
                break;
            case BY_DURATION:
                t.setText(R.string.by_period);
                break;
            case BY_WEEK:
                t.setText(R.string.by_week);
                break;
            case BY_MONTH:
                t.setText(R.string.by_month);
                break;
        }
    }

    private void listenForHeader() {
        View header = mActivity.ll.findViewById(R.id.modes_header);
        header.setOnClickListener(onHeaderClicked);
    }

    /**
     * Reverses the label mapping; text that matches none of the five strings throws
     * IllegalArgumentException.
     */
    private Mode getModeByOption(CharSequence text) {
        Mode mode;
        if (text.equals(mActivity.getString(R.string.all_time))) {
            mode = Mode.ALL_TIME;
        } else if (text.equals(mActivity.getString(R.string.one_time))) {
            mode = Mode.ONE_TIME;
        } else if (text.equals(mActivity.getString(R.string.by_period))) {
            mode = Mode.BY_DURATION;
        } else if (text.equals(mActivity.getString(R.string.by_week))) {
            mode = Mode.BY_WEEK;
        } else if (text.equals(mActivity.getString(R.string.by_month))) {
            mode = Mode.BY_MONTH;
        } else {
            throw new IllegalArgumentException();
        }
        return mode;
    }

    /**
     * The index marks the pre-checked row, e.g. ONE_TIME gives 1, the second option.
     */
    private int getCheckedIndex() {
        int i;
        switch (mMode) {
            case ALL_TIME:
                i = 0;
                break;
            case ONE_TIME:
                i = 1;
                break;
            case BY_DURATION:
                i = 2;
                break;
            case BY_WEEK:
                i = 3;
                break;
            case BY_MONTH:
                i = 4;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return i;
    }

    private void alertModified(final Mode newMode) {
        // The noAskAgain flag is not used, and closing the warning without the positive button
        // leaves mMode unchanged.
        Dialogs.showModifyWarningDialog(AccessRightActivity.fa, new CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean noAskAgain) {
                mMode = newMode;
                mActivity.resetManagersWith(mMode);
                mActivity.showSaveButton();
            }
        });
    }
}
