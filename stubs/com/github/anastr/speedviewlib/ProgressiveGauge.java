/*
 * Stand-in for speedviewlib's ProgressiveGauge (com.github.anastr.speedviewlib, not served by any
 * registry): a plain horizontal bar filled up to the current speed, on a 0 to 100 scale.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a translucent track over the padded area, then an opaque white fill sized to the speed;
 * speedTo clamps and redraws at once, unlike the real gauge, which animates.
 */
public class ProgressiveGauge extends View {

    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;

    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mSpeed = MIN_SPEED;

    public ProgressiveGauge(Context context) {
        this(context, null);
    }

    public ProgressiveGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressiveGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackPaint.setColor(Color.argb(60, 255, 255, 255));
        mBarPaint.setColor(Color.WHITE);
    }

    /** Moves the bar to {@code speed}, held within 0 to 100. */
    public void speedTo(float speed) {
        mSpeed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) return;
        canvas.drawRect(left, top, right, bottom, mBackPaint);
        float fill = left + (right - left) * (mSpeed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED);
        canvas.drawRect(left, top, fill, bottom, mBarPaint);
    }
}
