/*
 * Plays slide-down and slide-up view animations loaded from animation resources, with an optional
 * Runnable that runs when the animation ends. Each public overload goes through getAnim, which
 * loads the animation and attaches the end listener. The target's current animation is then
 * cleared before the new one starts.
 */
package com.melrato.keybutler.util.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melrato.ble.lime.R;

public class AnimMaker {
    /**
     * Context used only to load animation resources; it is set once by the constructor.
     */
    private Context mContext = null;

    public AnimMaker(Context context) {
        mContext = context;
    }

    public void slideDown(View target) {
        slideDown(target, null);
    }

    public void slideDown(View target, final Runnable onEnd) {
        Animation anim = getAnim(R.anim.slide_down, onEnd);
        // Clears any animation still attached, so the new slide starts from its own first frame.
        target.clearAnimation();
        target.startAnimation(anim);
    }

    public void slideUp(View target) {
        slideUp(target, null);
    }

    public void slideUp(View target, final Runnable onEnd) {
        Animation anim = getAnim(R.anim.slide_up, onEnd);
        target.clearAnimation();
        target.startAnimation(anim);
    }

    private Animation getAnim(int animId, final Runnable onEnd) {
        Animation anim = AnimationUtils.loadAnimation(mContext, animId);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // A null onEnd is allowed; the one-argument overloads pass null, so nothing runs
                // at the end.
                if (null != onEnd) {
                    onEnd.run();
                }
            }
        });
        return anim;
    }
}
