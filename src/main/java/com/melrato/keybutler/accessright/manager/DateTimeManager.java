/*
 * Base for the access-right date/time panels. The constructor inflates the given layout into the
 * activity's date_time_container, replacing what was there, and subclasses then find their views
 * through the activity. It also draws the all-day switch on or off by repositioning the circle
 * image and swapping drawables. Subclasses supply begin and end times, which repeat kinds their
 * range allows, the earliest until date, a result map and a check string.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.ui.Dimension;

import java.util.Calendar;
import java.util.Map;

public abstract class DateTimeManager {

    public final static String DATE_FORMAT = "yyyy/MM/dd";
    public final static String DATE_noYear_FORMAT = "MM/dd";
    public final static String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";

    /**
     * Not set by the constructor; it stays null until setRepeatManager, which returns this for
     * chaining.
     */
    RepeatManager mRepeatManager;

    AccessRightActivity mActivity;

    protected DateTimeManager(AccessRightActivity activity, int layoutId) {

        mActivity = activity;

        inflateLayout(layoutId);

    }

    public DateTimeManager setRepeatManager(RepeatManager repeatManager) {

        mRepeatManager = repeatManager;

        return this;

    }

    private void inflateLayout(int layoutId) {

        FrameLayout container = (FrameLayout) mActivity.ll.findViewById(R.id.date_time_container);

        // Inflated with a null parent, so the root's own layout parameters are dropped and the
        // MATCH_PARENT ones given to addView apply.
        View content = AccessRightActivity.fa.getLayoutInflater().inflate(layoutId, null);

        // Clearing first lets a newly built manager replace the previous panel in the same
        // container.
        container.removeAllViews();
        container.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * The on state pins the circle to the background's right edge with a -5 dp margin and no top
     * padding; the off state mirrors this on the left with -1 dp and 2 dp padding.
     */
    protected void turnOnAllDaySwitch() {

        ImageView switchCircle = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_circle);
        ImageView switchBg = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_bg);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_RIGHT, switchBg.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.rightMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, -5);

        int paddingTop = (int) Dimension.convertDpToPx(AccessRightActivity.fa, 0);

        switchCircle.setLayoutParams(params);
        switchCircle.setPadding(0, paddingTop, 0, 0);
        switchCircle.setImageResource(R.drawable.switch_circle_on);

        switchBg.setImageResource(R.drawable.bg_switch_on);

    }

    /**
     * Fresh LayoutParams are built each time so the ALIGN_RIGHT rule from the on state does not
     * linger.
     */
    protected void turnOffAllDaySwitch() {

        ImageView switchCircle = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_circle);
        ImageView switchBg = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_bg);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT, switchBg.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.leftMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, -1);

        int paddingTop = (int) Dimension.convertDpToPx(AccessRightActivity.fa, 2);

        switchCircle.setLayoutParams(params);
        switchCircle.setPadding(0, paddingTop, 0, 0);
        switchCircle.setImageResource(R.drawable.switch_circle_off);

        switchBg.setImageResource(R.drawable.bg_switch_off);

    }

    abstract Time getBeginTime();

    abstract Time getEndTime();

    abstract boolean isNeverRepeatable();

    abstract boolean isDailyRepeatable();

    abstract boolean isWeeklyRepeatable();

    abstract boolean isMonthlyRepeatable();

    abstract Calendar getMinimumUntilDate();

    public abstract Map<String, Object> getResult();

    public abstract String check();

}
