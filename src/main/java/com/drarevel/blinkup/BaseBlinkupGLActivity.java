/*
 * Shows a full-screen black screen that counts down from a configurable number of seconds and then
 * hands a packet to a GL surface view, which flashes it. onCreate builds a countdown panel over
 * the surface view and prepares a wake lock and optional full brightness, but nothing there starts
 * the sequence; startBlinkup must be called. startBlinkup either fetches a setup token with an API
 * key from the intent or goes straight to initBlinkUp. initBlinkUp builds the packet and creates a
 * handler that drives the rest with delayed messages: an optional frame-rate check, one countdown
 * tick per second, then transmission 250 ms after the count reaches zero.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * A base activity used for showing a countdown, and then flashing the packet using the SurfaceView and a black screen
 */
public class BaseBlinkupGLActivity extends Activity {
    /**
     * Dialog id passed to showDialog when the measured frame rate is judged too low. In that case
     * the handler sends no countdown message, so the sequence stops at that point.
     */
    protected final static int DIALOG_LOW_FRAME_RATE = 0;

    /**
     * Seconds left in the countdown. The default of 3 is replaced in onCreate by the controller's
     * countdownSeconds when that value is positive, and updateCountdown decrements it.
     */
    private int countdownCounter = 3;
    /**
     * Created only in initBlinkUp. It is null before that, so updateCountdown depends on
     * initBlinkUp having run first.
     */
    private BlinkupHandler handler;
    protected TextView countdownDescView;
    protected TextView countdownView;
    protected ViewGroup countdownPanel;
    private BlinkupSurfaceView surfaceView;
    private WakeLock wakeLock;
    /**
     * Set when startBlinkup begins. initBlinkUp uses it so the first handler message comes about
     * one second after the start, with any token-fetch time counted toward that second.
     */
    private long blinkupStartTime;
    /**
     * Assigned only when the intent carries an API key.
     */
    private TokenAcquireCallback tokenAcquireCallback = null;

    /**
     * Makes a FrameLayout the content view and puts a RelativeLayout panel inside it. The layout
     * is returned so onCreate can insert the surface view at index 0, underneath the panel.
     */
    protected FrameLayout setupCoundownPanel() {
        FrameLayout content = new FrameLayout(this);
        setContentView(content);

        countdownPanel = new RelativeLayout(this);
        content.addView(countdownPanel);

        float density = getResources().getDisplayMetrics().density;
        // 28 dp converted to whole pixels; for example, a density of 2.0 gives 56 px, and 1.5
        // gives 42 px.
        int padding = (int)(28 * density);

        // The RelativeLayout rules place each child, so this call order only decides drawing
        // order, not position.
        addCountdownDesc(padding);
        addCountDown();
        addLogo(padding);

        return content;
    }

    /**
     * Adds an empty label pinned to the top centre with equal margins on all sides. Its text is
     * not set here; the field is protected so other code can fill it.
     */
    private void addCountdownDesc(int padding) {
        countdownDescView = new TextView(this);
        countdownDescView.setGravity(Gravity.CENTER);
        countdownDescView.setTextSize(22);
        countdownDescView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(padding, padding, padding, padding);

        countdownPanel.addView(countdownDescView, layoutParams);
    }

    private void addCountDown() {
        countdownView = new TextView(this);
        // The single-argument setTextSize uses scaled pixels, so the digit grows with the user's
        // font scale setting.
        countdownView.setTextSize(126);
        countdownView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred in the panel, which fills the content frame, so the number sits in the middle of
        // the screen.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        countdownPanel.addView(countdownView, layoutParams);
    }

    /**
     * Decodes an embedded Base64 image into a bitmap and pins it to the bottom centre of the panel
     * at a fixed size in dp.
     */
    private void addLogo(int padding) {
        ImageView imageView = new ImageView(this);
        String logo = "iVBORw0KGgoAAAANSUhEUgAAAQAAAACXCAYAAAD6ZoUpAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYxIDY0LjE0MDk0OSwgMjAxMC8xMi8wNy0xMDo1NzowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNS4xIE1hY2ludG9zaCIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDoyNDYyM0VERkQwNkMxMUUyQUQ3RUQ2MThBRDIxRkM3OSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDoyNDYyM0VFMEQwNkMxMUUyQUQ3RUQ2MThBRDIxRkM3OSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjI0NjIzRURERDA2QzExRTJBRDdFRDYxOEFEMjFGQzc5IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjI0NjIzRURFRDA2QzExRTJBRDdFRDYxOEFEMjFGQzc5Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+QjXRBQAAIulJREFUeNrsXQm4FcWxrguXyyKLLIGoQUFBvIosioIIKuK+JEQSxQ2Jxl0TEpfoUwli9EXz0CxqSNQIcQ8oCUYRcUFcQDRE3FBRQRSVBJBF9gvn9e/U0aFvz0z3nDlnzlL/99V375mZnunp6a6uqq6qrspkMiQoSnRQtL+iR8vkfRooOk7RM4q+LPCzGyvaKF3K/FEExYdGih5StGMZvdNWRQcpuq+Az9xX0SxFbyj6s6LmhmuaKqpV1EYYgKBY8FdFByuaV2bv9Y6i7yr6fQGe1VDReEX9FHVVdLaim7Vrdlc0m9v5NUVHCAMQpI2rFA1TtEXR6jJ7t+X892JF5+X5WX0U7akdG6Coyvf7ekU9WOLqqGisoibCAARpYaiiX/H/0FnXl9n7+RkapIBBeXzW8Yb+/byirNGrk6LvaefBBJoJAxCkgfaKfuf7DQlgc5m9o98Qh1n3dkXb5eE5Vaxq6Pi77/+juA5+vKBohTAAQRqAfrqT1omryry/7eGTeJJEf/IMe34sUTTT93tIBIMAeio6lTxjojAAQd6wH3c00mbIctNHTVb4C8gzxiWJ0xVVa8ewnLrWJ+ofpJ3Huakag4CB8F7++z/CAAT5wkWGYzWKWuTpedU8GFsrakeezwGWwVrlmem0DXjPcxN8BnT4Iw3H/6LZB5pq52eylJDFT31tUc0M4Nvl1vGqZeyljt0CxFGI/70UzU1g0MEi3k1Rd0V7KdqemQsGQUOeCGBz2ESekw6MdZ8qelXRe+QtkS1QVJdjXWoDjmPV49eK/puQNNVJOzafPF+AbLueaSj3iO//XbjN/IA9JiMMQJA0sPbcMuDcKdrMZYudybOwD+cB3yHGPfYhz3Mv2/nBAJ4mz5HnXzGZQdA6OxyeBit6MIH2NEkTEO038P9ggj2080vJc7zK4kiDujKLrxMVoISxaxHW6dCQcwc41hkDbBLPduP53h0SqCPsEVhTv5j1YUgG17D6YIvehoHnx4AE6tmKGYkfkGom+H6brP9gbGt8Y+K0CAlBGEAJojPPBL2KqE7oiHtH6LPXRNwDIu0PWYedRp4vQcs81xvW8THkedDdpKiLRT8bYxh4fvSj3Fc9IPW0146hjq/z/9DpzzCUm6ypKQdq55cpelwYQGnjOvKszaOKqE4YqN+KuGYEBXvNoaO+qOhvigamUH+I7pcpeoUZVZATzZU+dSII7SmeE05jlkwg2p8UMXP3ZpXIj0XMOLMYYhgXT7BNpPyAaMAKoN6KNmc81CnqVyT16qZoUyYaqPtIX7ntFN2uaEumuDBX0eHaO/7SsuwyRW1itGF/33fdqt1znaJa37W/MTz3Nt/5KkWzDNecUK5joxIkAIiV1/oMnrB63xghjhbSCFtled0tih5m/RQea+cXoQTXm0Xl0ayLT+f/bb9THAz1fVf9Hp8p+tz3+xhD+Yc1m0tfg/j/XNkOjgrIBzCUDWM64Hhzf8p124G8CLmWJMBghWegSwBUI26/IEMpOvcn5DkBQU252yD+QyVYx7+xFPkL7RqsDgwr10Yv92XA6hCdHzPTPyndiLuVir4QBvB1W6xzLHM8ha+SQCKA198FAecf9j0TEoQpfuChcm70clcBYBwKWnpCjPjIlOu3nmeotLCBBx4CYNZQuo4ucDhy9S04OQH1MOudiJWNbtr5xbSte7BIACUErFFfbsEgxin6T4r1RIqsAwvwnIWK3iRvuXAxi9ygVeR5AcIrEJZ4WPYRlNSd64VBsV0B6ve04/Wo62E5PvPn5C2hYqWgNZmt/xvKmQGUsw3gBvKWn6JwKzOCtIC8f7PyJI1hZkcwC9a5X6Z4+QV25YF2Ftc1H0AgDvwz3nco82NFd+TxuyCF2QD+NsIASgxw5phtqVtD7ITld26K9YWYeVSC98OaNWLtJySoYjRkRgBmeWzC7w8mdbpjmTnk+f3nUz26mjwD4gIqwziAcmYAD5Cb5RZx4N9Psb5w4Z2W0KyFgQ/vvI/zWF+IzaNYTcgVUD+w/PaKQxk8F/EINQX4NnNYFaorx4FSjkbAvtxBXQDvr0Ep1vlJRVNyvMd8foeL8zz4gYk8KG5O4F7jHQc/sWheU6Bv82y5Dv5yZAAwat7I4qorxlK6RtELHXVgP7CchSzCMwtYXyyfXkJexOGqmPd4izxX4jh2iUJgbZ7tDMIAEsYJPBDiAF5sp6RYd+jqf4pR7i7ylsP+m1K972EJyvX5yA94Dnl+EK74VoHeDXakD4QBlAZg8Ms1v9yNBexcOhDU4moIQ2ZdWMPTTh46g7wYehcmAC++3WI+74sCvdcDVOYoJwaAFE5dc7zHt/k+adW/h8P196VYVxP+zRLUJoe+B0Ni0xjPWlSA90Hyj38KAygNwCnkJwndC26jOxW4/q0c6z+Pgt1b08RT5OZTgTwC58dkNvlevnqMyjADULkyAKzXtkvoXvAIu6nA9T/ZgenAZfdEKt5dg7AH390O14PxuXoawjnnvTy/x4NUASgHBtA75iwSBiSW2K9A9cfKw48crr++AJ0/V2B1YLHltUjA6bonH5blbsxj/T9S9JIwgNLAKApevoOP/7qQj7wk4ByWEf+X4i0nugKrFrYutlg2u7UEvgmMdC4G2VNjPCObrz8fwLLq2kpgAKXuCQjvPT1Z46f8AZHEYSafNyWcRJ73P5LnPINNIn6g6DuGjpnvnAEIRrLNi4+97Kak3WfI89xDii9kH4YRD6nE3yXPMPkRX9eYB6hNDkYwaUTjufpBYBUByVGSzNePSaNHJej/X6GE0xm1UPQBp2x6XtH1ig5S1Fq77vGAFFS/0a5rpegARWMUPcvppT423C9Jqla0wDJl1puKGvnKDlD0M04rVqg2H65oTkgdlyja3Xf9MId0YufGrNMhilYnmNbs9ApJk/cVlXLleyq6XFGfiOvGBXzouyLK9VJ0qcX9c6H9OZedDc72lWuo6EU+vlbRJB6c38lTPXdWNNmynuO13IWfWJZ7OIf6DXRgpGG4opIGf6kzAFu6IuBjP1oEdbvesmN+oaidr1xHTnipYyUzg9NYQkqijnsr+shhEH2qPXusZbmFihrnUE+0z4SYA/8/ik6utMFfKUlBg3Q5OA2lnRi01vI62DKWaUZK07eDPwFyIMI99w1ekkOaq7iBM8hZOJF1fVs00drV1ptuJ8rNkWtZiFE3CPBcRAxIX6oAr7+gJahyx5IQAxKy3byZUr1gJNvL8toXtN/IdLuI6qew0pfXzmaC49ATPJj/5WDsGxfxDBNeoW1ddWEcRHRix4hyYBoDc/geYHKmFGFYMkU8fxt+J/hRYKMQ7Hf4bAymIQygxIAOBaeZloZ3754iA+hgWHUIwvPabySrQBCQrcNST6afkeff8LpFmcFkTpIZhd/Stl56a5jpdLQoW5tDex5N9TcFBZAZagIJjKgEFQDLgkHZfvqkWK+2ZOcHvy5glrqNvF2BXGfJiyyvjeNchbV5UxLNDx2YYlyYAqmQ8HSaDPPKZgDA2wHHD0mxTi3JbjOMpZr+72cMw8k9+ccBFO3ghIhI1wQpcFK6JOCcredi25htifqaNll9jrbdGERQoQzg+YDj3VhXTgO2sQtwrAlK5omZ9Tj6xvnGBlss9X+XvvE21yMou/ICy/u0oXg7BMGVuLXh+B9liAsDAOCRttFwHHvAH56iCmCDqBj711mS+Yfl/aZZMAEMZNvdcCfw7Lso5BrbbMSQihrHaEtTZOTiGCqSMIAyBTrDv0J0x4Yp1Ml2ac4mLz0G3xBWCeaEXAcL/W8sn3t1iOiOOiH0F0bCERTtNrvF8pmNYnwLSHH7GI6DgX0pQzwc1RXynsiWi8Sb/Q3nEAcA3+9/F7hOaxwGhS3uYepH3rZZUG8QaruWJYVbyX77LagXSPyJzTP24MkCy3tY1pvMf21hK9ZvIvcgHKQob2I4PkmGt8WHqYDNQbOAMwuW/FoYzsGiflEB64KlOFjZbcKAwbiOLPG2B5O12WEXxk6kNf+A39vGgAf1Tt/RF+V7UoVE9AkDsAc2eTguoOPVktnanhS68kCG2DzYQf2az515cwm3O6Iq73UsA7ViKts24Am5wnBNT1Z5dHXqGso9P6TYAMoQ4wOOt8uTBIBUZciTN5FF8D+QZ3R0aXe4yLYt8XaP4+DTge0LUDfg1gynp0GaSjTCMPjrmNELRAKoB1iYkenFZDSCtyA8A3PdVANLWUfxTD+ImUCu9gvUd14Jt/t9lFzK9fk8wJ9hhqrHD8Dpa18Z2sIAggC9+y8B57AJxDkx74ulMCQVOYaS9y1A6u+7SrS9MUPDwLpngZ53IdsRBMIAjMDa/5shgxSz9gxHER0behybxzrDsj+8RNt7d/K8BAux4rSaGc0SGdpiAwgC1oavDTmPzTaaOOj40/M8+IFDmHGVIr5HhVtufl0GvzAAGyBtddC+73uTl3nXBvB9ry1AfRFJN7AI2zGKUcKpZ0QB6wPdv4cMa2EANriSgnd9hfNLVCgsIvlOKGB9LymitkPwzQ0UvZdB/wIxSP83+bEMa2EANoBjytiQ8/BxDwsXdonnT0oN2D/lNsMSHPzu57NKErZxZhUz2aoC17GPDGthALaAqB8UqbY9eca3oJTTcMzZUsC6QpwelcKAAhBpdwZ5DjnwmnyXB3cYDiMvSYcNliv6LKG6bpRhLQzAFmtYZAwKuIEP/GRmBjo+55kwLpYygzmF7MNlYWwcUkD9HiL8L8kzro0nL8YAodWIM1gbwayudXgWGBtsLyPJS9O1KYd6T5VhbY9KXAY04VIKj5KbzgNPD6Q5j9xizsFw4Ih0B8+m2VDf68iLvrMBxG5sthE30g2JPrF6sYIHWgMe7M2Y0fXi2RsD0r99N5gkcgReYTHLIvXYzZb1WUVeRJ8/ohBLh/CpGMb1IId71SYoTZQ/KjEVsoHACO+JSB2NzUd21Mo14v0FwoBNK6ZzXv/OAc/vpGiNQxrr+3N4VzzrTkXLePOTTUxBwHV3cHpwm/v3V7Te4V1uDbkX9j/oq+g6RfMi7ruRNyKR/uxAIgFsK/Jiph8Qcg1E/qEG0R+zIrb36sS/MbMi6yxcVhEEs8ji+XAmcvFCvJzsY/tNQGowZAxGZGJnFtu3sm0DMyiy/CDSDluj2a6t78wqgm0a8ZU8w39iaYB8kepv2prh46MVPS3dWFSAXICgm6cofD87iKpnkbd/vB/IZtOFGclycouXB3YkL+iljeX1GKwj2I6QUx8gb0WjMd9zE6sHrtGHLZmBuqxU/NrCmJgF7A8vUP2EIbeQt2wrEAaQCHbhmTtM98ywjjuaks068wseFLaoYztE2nECWCmZGCE96XiPjYzLLa8faxjoGf5Ob0m3FQaQJODggpRSUV5lL5PnoJNU7jkEzjzHs50r47gppbaqZTWhl2M57Oz8d8trq1nt6qIdh0RwCBV2Obas0ECawAjovEjaMTPiur48YG+nZLaohvh9IQV7KAbhRvJCbtsUuJ2G8iB0HfwPOQx+ADkUdjMcnyCDXxhAvoDsQFjv/mvEddBJkd4LSUevpWj32Cggnv2KGOXgT4DsOMMK0DYwGiKkelIMpvMWuW86MpzqO0Ah8k/W/EUFKAiu4sHd0JJx3MGzXC5JPGDcOy1m2amsEsxIuB1gLDyDGVTrGOWRVBQ5/F91KNOW7QU6o4GKdqx0TWEAhQJUAuy2u6vl9ZtZPL6T/y52fB6y+T4Vwx7gB9QThDc/S9tu2OkKGNrOZOkiF1UHocFTHMvAIWii4ThyOz4m3VIYQCGB3IHw2jvHUX2CByDCj5EZB6msFpK31h61gtCUO/mgHOu9hJkQVAQYLLGUuYLFaD+wFAhvQET7deXnYlmvD+W2d8JWtm2Mi1H2b4p+aHgf7Ky8SrqkMIA0AKMUAon2i1kebrX/YX34bR6Q6Mxwsa3TpAhEHI5hiSApwKV5JTOhVTxA4b/QnsX85pTsZilIuHpbTFsD1Cg9lTuWPSXsVxhAqoBnGjzpsAS3szSHEXXcRuNjlv+Jot8ZjiPpquz6KwygKADj1Gnc0btLc3yNReS5Rz+Zwz3gVqw7F33ENok10sTCAIoJNayrIuvwQeS2pVe5AcZHGA0/zOEecDCaS/XTjmE1ZrR0N2EAxQzkEYCTzInckSuFGcC2gOVH7MqTq4MOAp0u1Y7BVgHnq1eliwkDKAU0YAaATouknvCYg1GvXRm+K+InkDwkiU1WMevDsUrfSwARlvsyIxAIAyi99ibPsWVP7si78O9W5Fn5m7Eq4ZL2K8OMBq6yLVJ4JyQ4QaDOIwneE0uRC6l+JibZ808YgCCAsWAlAktjwyn/qxJYroSBDjEITzMTSvp9kEfBv50YUpDBH+Ed+dzCAATBgDSBlF5Iaw5vuaQChKDTIzcgIv/gapzvENw2zGAQNQjLP5Zbn5LPKwxAYA/k/4PHHNyYkWcPxsmOrGqEOfrAUQkOQgjBRcJSeBDO5tm3rsDvABVpJUnUnzAAQc7AakQH1q1hL2jKhHj79Tzw4Z4MF2Ek6vhCmkwYgEAgEAYgEAiEAQgEAmEAAoFAGIBAIBAGIBAIhAEIBAJhAAKBQBiAQCAQBiAQCIQBCASCQqBRjuedUC3tLRAUFeBRCi/WIA/ERHdm/n8BBgDoWJcKQkLWXwAAAABJRU5ErkJggg==";
        byte[] data = Base64.decode(logo, 0);
        // If the bytes are not a decodable image, decodeByteArray returns null and the ImageView
        // stays blank instead of throwing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        imageView.setImageBitmap(bitmap);
        float density = getResources().getDisplayMetrics().density;

        // 128 × 75 dp in pixels; at density 1.5 this is 192 × 112 px, because 112.5 is truncated
        // by the int cast.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams((int)(128 * density), (int)(75 * density));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Only a bottom margin, which lifts the logo off the screen edge by the same padding the
        // description uses.
        logoParams.setMargins(0, 0, 0, padding);
        countdownPanel.addView(imageView, logoParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content is set, and setupCoundownPanel below
        // calls setContentView, so this order is required.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        // NOSENSOR stops the screen from rotating with the device while the countdown or
        // transmission runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        FrameLayout content = setupCoundownPanel();

        BlinkupController blinkUp = BlinkupController.getInstance();
        // A value of zero or below keeps the default of 3.
        if (blinkUp.countdownSeconds > 0) {
            countdownCounter = blinkUp.countdownSeconds;
        }
        // The full count is shown first; the first UPDATE_COUNTDOWN tick already shows the count
        // minus one.
        countdownView.setText(String.valueOf(countdownCounter));

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here. onResume acquires it and onPause releases it, and
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "BrightWhileBlinking");

        if (blinkUp.setFullScreenBrightness) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // 1.0 is the maximum value for the window's brightness override and applies only while
            // this window is shown.
            params.screenBrightness = 1.0f;
            getWindow().setAttributes(params);
        }

        float density = getResources().getDisplayMetrics().density;
        // 640 dp converted to pixels and passed to the surface view; for example, a density of 2.0
        // gives 1280.
        float maxSize = 640 * density;
        surfaceView = new BlinkupSurfaceView(this, maxSize);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Index 0 places the surface view below the countdown panel, so the panel covers it until
        // updateCountdown hides the panel.
        content.addView(surfaceView, 0, layoutParams);
    }

    /**
     * With an apiKey extra, the token is fetched asynchronously and initBlinkUp runs later from
     * the callback with an enriched intent. Without one, initBlinkUp runs at once with the
     * activity's own intent.
     */
    protected void startBlinkup() {
        blinkupStartTime = System.currentTimeMillis();

        Intent intent = getIntent();
        String apiKey = intent.getExtras().getString("apiKey");

        if (apiKey != null) {
            tokenAcquireCallback = new TokenAcquireCallback();
            BlinkupController blinkUp = BlinkupController.getInstance();
            blinkUp.acquireSetupToken(this, apiKey, tokenAcquireCallback);
        } else {
            initBlinkUp(getIntent());
        }
    }

    /**
     * Builds the packet from the given intent and records its mode in the controller. It then
     * schedules the first handler message so that about one second has passed since startBlinkup.
     */
    private void initBlinkUp(Intent intent) {
        BlinkupPacket packet = BlinkupPacket.createFromIntent(intent);
        BlinkupController blinkUp = BlinkupController.getInstance();
        String mode = intent.getExtras().getString("mode");
        // The mode is saved before the packet is checked, so it is recorded even when the packet
        // cannot be built.
        blinkUp.saveLastMode(mode);

        if (packet == null) {
            finish();
        }

        long elapsed = System.currentTimeMillis() - blinkupStartTime;
        // Pads the start to one second. For example, a token fetch of 300 ms gives a delay of 700
        // ms, while a fetch of 1500 ms gives −500, which is clamped to 0.
        long delay = 1000 - elapsed;
        if (delay < 0) {
            delay = 0;
        }
        // A new handler is made per call and owns the packet that START_TRANSMITTING later sends.
        handler = new BlinkupHandler(this, packet);

        // When the check is enabled, the frame-rate message runs first and sends UPDATE_COUNTDOWN
        // itself only if the rate is acceptable.
        if (blinkUp.shouldCheckFrameRate(this)) {
            handler.sendEmptyMessageDelayed(BlinkupHandler.MEASURE_FRAME_RATE, delay);
        } else {
            handler.sendEmptyMessageDelayed(BlinkupHandler.UPDATE_COUNTDOWN, delay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The surface view is paused before the lock is released. Each pause releases the lock
        // once, matching the single acquire in onResume.
        surfaceView.onPause();
        wakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired before the surface view resumes, so the screen is bright before drawing
        // restarts.
        wakeLock.acquire();
        surfaceView.onResume();
    }

    /**
     * Each tick decrements and shows the count, then schedules the next tick one second later
     * until it reaches zero. Starting from 3, the user sees 3 until the first tick, then 2 for a
     * second, then 1 for a second. At 0 the panel is hidden at once, so 0 is never really seen.
     */
    protected void updateCountdown() {
        countdownCounter--;
        countdownView.setText(String.valueOf(countdownCounter));
        if (countdownCounter > 0) {
            handler.sendEmptyMessageDelayed(BlinkupHandler.UPDATE_COUNTDOWN, 1000);
        } else {
            // GONE removes the panel from layout and drawing, leaving the surface view uncovered
            // for transmission.
            countdownPanel.setVisibility(View.GONE);
            // The 250 ms pause lets the screen show only the surface view before flashing starts.
            handler.sendEmptyMessageDelayed(BlinkupHandler.START_TRANSMITTING, 250);
        }
    }

    /**
     * Static, so queued delayed messages hold no strong reference to the activity. A message that
     * arrives after the activity has been collected or has started finishing is dropped.
     */
    private static class BlinkupHandler extends Handler {
        /**
         * Message codes: a countdown tick, the start of flashing, and a one-time frame-rate check
         * before the countdown.
         */
        public static final int UPDATE_COUNTDOWN = 0;
        public static final int START_TRANSMITTING = 1;
        public static final int MEASURE_FRAME_RATE = 2;

        private WeakReference<BaseBlinkupGLActivity> activity;
        private BlinkupPacket packet;

        public BlinkupHandler(BaseBlinkupGLActivity activity, BlinkupPacket packet) {
            this.activity = new WeakReference<BaseBlinkupGLActivity>(activity);
            this.packet = packet;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity.get() != null && !activity.get().isFinishing()) {
                switch (msg.what) {
                    case UPDATE_COUNTDOWN:
                        activity.get().updateCountdown();
                        break;

                    case START_TRANSMITTING:
                        activity.get().surfaceView.startTransmitting(packet);
                        break;

                    case MEASURE_FRAME_RATE:
                        // Reads the surface view's frame rate once. A rate judged too low shows
                        // the dialog and ends the chain; otherwise the countdown starts.
                        final float framerate = activity.get().surfaceView.getFrameRate();
                        BlinkupController blinkUp = BlinkupController.getInstance();

                        if (blinkUp.isFrameRateTooLow(framerate)) {
                            activity.get().showDialog(DIALOG_LOW_FRAME_RATE);
                        } else {
                            // Sent with no delay, because initBlinkUp already waited for this
                            // message; the first tick therefore follows the check directly.
                            sendEmptyMessage(UPDATE_COUNTDOWN);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Inner, not static, so it can reach getIntent and initBlinkUp on the activity that created
     * it.
     */
    private class TokenAcquireCallback implements BlinkupController.TokenAcquireCallback {
        @Override
        public void onSuccess(String planID, String setupToken) {
            Intent intent = new Intent();
            // Copies the activity's extras into a fresh intent, so adding the plan ID and token
            // leaves the activity's own intent unchanged.
            intent.replaceExtras(getIntent().getExtras());
            intent.putExtra("siteid", planID);
            intent.putExtra("token", setupToken);
            // The enriched intent, not the activity's intent, is what initBlinkUp builds the
            // packet from.
            initBlinkUp(intent);
        }

        @Override
        public void onError(String errorMsg) {
            // After an error no handler is created, so the screen stays on the panel showing the
            // initial count.
            Toast.makeText(BaseBlinkupGLActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            Log.e("BlinkUp", "Error getting setup token: " + errorMsg);
        }
    }
}
