/*
 * A toggle button that works as a recording timer and draws a clockwise progress ring while
 * checked. Checking it starts a java.util.Timer that adds the interval to the elapsed time on a
 * background thread and posts a redraw to the UI thread. When the elapsed time reaches the
 * maximum, the button unchecks itself, which cancels the timer. The context must be an Activity,
 * because ticks are posted through runOnUiThread.
 */
package com.linecorp.egg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ToggleButton;

import com.linecorp.egg.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimerButton extends ToggleButton {

    /**
     * Ring stroke width and inset in dp, converted to pixels once in the constructor.
     */
    static private final float STROKE_WIDTH_DP = 6.5f;
    static private final float PADDING_DP = 1.5f;

    private Paint mForegroundPaint = new Paint();
    private Timer mTimer;

    private long mMaxTime = 0;
    private long mCurrentTime = 0;
    /**
     * The tick period in milliseconds, which is also the amount added to the elapsed time on each
     * tick.
     */
    private long mInterval = 500;

    private float mPadding = 0;
    private float mStrokeWidth = 0;

    public TimerButton(Context context) {
        this(context, null);
    }

    public TimerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPadding = dipToPixels(context, PADDING_DP);
        mStrokeWidth = dipToPixels(context, STROKE_WIDTH_DP);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TimerButton);
        try {
            int c = styledAttributes.getColor(R.styleable.TimerButton_foregroundColor, 0xFFFF0000);
            // maxTime is given in seconds in XML and stored in milliseconds, so the default 300
            // becomes 300000 ms.
            long max = styledAttributes.getInt(R.styleable.TimerButton_maxTime, 300) * 1000;
            long interval = styledAttributes.getInt(R.styleable.TimerButton_interval, 500);

            setForegroundColor(c);
            setMaxTime(max);
            setInterval(interval);
        } finally {
            styledAttributes.recycle();
        }

    }

    /**
     * This also sets style, anti-aliasing and stroke width, so mStrokeWidth must be computed
     * before the first call, as the constructor does.
     */
    public void setForegroundColor(int color) {
        mForegroundPaint.setColor(color);
        mForegroundPaint.setAntiAlias(true);
        mForegroundPaint.setStyle(Paint.Style.STROKE);
        mForegroundPaint.setStrokeWidth(mStrokeWidth);
    }

    public void setMaxTime(long ms) {
        mMaxTime = ms;
    }

    public void setInterval(long ms) {
        mInterval = ms;
    }

    /**
     * Rounds elapsed milliseconds to whole seconds: 1500 becomes 2 and 1400 becomes 1.
     */
    public int getRecordingTime() {
        return Math.round(mCurrentTime / 1000.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if(isChecked()) {
            // Insetting by half the stroke keeps the whole stroke inside the view. At density 2,
            // padding is 3 and stroke is 13, so on a 100 px wide button the arc spans x 9.5 to
            // 90.5.
            float halfStroke = mStrokeWidth / 2.0f;

            RectF rcBounds= new RectF(mPadding + halfStroke, mPadding + halfStroke,
                    getMeasuredWidth() - mPadding - halfStroke,
                    getMeasuredHeight() - mPadding - halfStroke);

            // The elapsed fraction of the maximum becomes degrees, e.g. 150000 of 300000 ms sweeps
            // 180.
            float sweepAngle = (mCurrentTime / (float) mMaxTime) * 360f;

            // An angle of -90 starts the arc at the top, and a positive sweep runs clockwise.
            // Passing false for useCenter draws only the outline.
            canvas.drawArc(rcBounds, -90f, sweepAngle, false, mForegroundPaint);
        }
   }

    @Override
    public void setChecked(boolean checked) {
        boolean origState = isChecked();

        super.setChecked(checked);

        // Only a real state change starts or stops the timer, so checking an already checked
        // button does not restart the count.
        if(origState != checked) {
            if(checked) {
                startTimer();
            } else {
                stopTimer();
            }
        }
    }

    private void startTimer() {
        // Cancels any earlier timer so that only one ticks, then resets the elapsed time to zero.
        stopTimer();

        mCurrentTime = 0;

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread, and the Runnable posted next reads the field on
                // the UI thread.
                mCurrentTime += mInterval;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unchecking goes through setChecked, which stops the timer. With the
                        // defaults, the 600th 500 ms tick reaches 300000 and ends the recording.
                        if(mCurrentTime >= mMaxTime) {
                            setChecked(false);
                        }

                        invalidate();
                    }
                });
            }
        }, mInterval, mInterval);
    }

    private void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Converts dp to pixels using the display density, e.g. 6.5 dp at density 2.0 is 13 px.
     */
    public static float dipToPixels(Context mContext, float dipValue)
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
