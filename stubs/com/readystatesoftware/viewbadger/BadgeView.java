/*
 * Stand-in for com.readystatesoftware.viewbadger.BadgeView (the android-viewbadger library), which no
 * package registry serves. A small TextView badge drawn over the top right corner of a target view.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /**
     * Puts the target in a frame, in the target's place in its parent, with the badge over it. The
     * badge starts hidden until show().
     */
    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setBadgeBackgroundColor(Color.RED);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        parent.addView(frame, index, params);
        frame.addView(target);
        // The badge sits flush in the top right corner with no margin, while the library's
        // BadgeView offsets it by a default margin and treats a target inside a TabWidget
        // separately.
        frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * A rounded box of the given colour behind the text.
     */
    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setColor(color);
        setBackgroundDrawable(background);
    }
}
