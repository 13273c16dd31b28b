/*
 * Draws a gray 270-degree arc as the dial, with a red needle from its centre whose angle is
 * proportional to where the target value falls between the scale ends read from XML attributes.
 * Setting the target schedules a redraw, and values outside the scale pin the needle to the nearer
 * end.
 */
package com.user.derekpoon.batterymanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//A dial from scaleStartValue to scaleEndValue with a needle at the target value
public class GaugeView extends View {
    /**
     * Canvas angles are in degrees, clockwise from the 3 o'clock direction, so the arc runs from
     * 135 to 405 and leaves the gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mDial = new RectF();
    private float mScaleStartValue;
    private float mScaleEndValue;
    private float mTargetValue;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeView);
        mScaleStartValue = a.getFloat(R.styleable.GaugeView_scaleStartValue, 0);
        mScaleEndValue = a.getFloat(R.styleable.GaugeView_scaleEndValue, 100);
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public float getTargetValue() {
        return mTargetValue;
    }

    public void setTargetValue(float value) {
        mTargetValue = value;
        // Requests a redraw, so the needle moves on the next onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is taken off the radius so the stroke stays inside the view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mDial.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(Color.GRAY);
        canvas.drawArc(mDial, START_ANGLE, SWEEP_ANGLE, false, mPaint);

        //Needle, held at the ends of the scale
        float fraction = (mTargetValue - mScaleStartValue) / (mScaleEndValue - mScaleStartValue);
        // With the default 0 to 100 scale, a target of 50 gives 135 + 270 × 0.5 = 270 degrees,
        // which points straight up because y grows downward.
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * Math.max(0, Math.min(1, fraction)));
        mPaint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), mPaint);
    }
}
