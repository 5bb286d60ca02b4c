/*
 * Stand-in for BlinkupSurfaceView of the BlinkUp vendor SDK (com.drarevel.blinkup), which no package
 * registry serves. Flashes a packet one bit per frame, white for 1 and black for 0, in a centred square
 * of at most maxSize pixels, and measures the rate at which it draws frames.
 */
package com.drarevel.blinkup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class BlinkupSurfaceView extends View {
    private final float maxSize;
    private final Paint paint = new Paint();
    private boolean running;
    private byte[] data;
    private int bit;
    private int frames;
    private long firstFrameTime, lastFrameTime;

    public BlinkupSurfaceView(Context context, float maxSize) {
        super(context);
        this.maxSize = maxSize;
        setBackgroundColor(Color.BLACK);
    }

    public void onPause() {
        running = false;
    }

    public void onResume() {
        running = true;
        invalidate();
    }

    public void startTransmitting(BlinkupPacket packet) {
        data = packet.getData();
        bit = 0;
        invalidate();
    }

    /**
     * Frames per second drawn so far; 0 before two frames.
     */
    public float getFrameRate() {
        if (frames < 2 || lastFrameTime == firstFrameTime) {
            return 0;
        }
        return (frames - 1) * 1000f / (lastFrameTime - firstFrameTime);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (frames++ == 0) {
            firstFrameTime = now;
        }
        lastFrameTime = now;

        boolean white = false;
        if (data != null && bit < data.length * 8) {
            white = ((data[bit / 8] >> (7 - bit % 8)) & 1) == 1;
            bit++;
        }
        paint.setColor(white ? Color.WHITE : Color.BLACK);
        float size = Math.min(maxSize, Math.min(getWidth(), getHeight()));
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        canvas.drawRect(left, top, left + size, top + size, paint);
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
