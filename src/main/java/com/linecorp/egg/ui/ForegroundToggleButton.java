/*
 * Keeps its own foreground drawable and paints it after the button's normal drawing, stretched
 * over the whole view, so it sits above the background and text.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A ToggleButton that draws a picture, the selected mask's cover, over itself; null clears it.
 */
public class ForegroundToggleButton extends ToggleButton {
    private Drawable mForeground;

    public ForegroundToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public ForegroundToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setForeground(Drawable foreground) {
        mForeground = foreground;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mForeground != null) {
            // Bounds are reset on every draw so the picture follows any change in the view's size.
            mForeground.setBounds(0, 0, getWidth(), getHeight());
            mForeground.draw(canvas);
        }
    }
}
