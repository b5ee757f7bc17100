/*
 * A LinearLayout whose vertical position can be read and set as a fraction of its own measured
 * height, for example by a property animator. Just before its first draw it moves itself down by
 * 30% of its height.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ContentLinearLayout extends LinearLayout implements ViewTreeObserver.OnPreDrawListener  {

    public ContentLinearLayout(Context context) {
        this(context, null);
    }

    public ContentLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public float getYFraction() {
        int height = getMeasuredHeight();
        // A zero height returns 0 instead of dividing by zero. For example, y 150 with height 500
        // gives 0.3.
        return (height == 0) ? 0 : getY() / (float) height;
    }

    public void setYFraction(float fraction) {
        int height = getMeasuredHeight();
        setY((height > 0) ? (fraction * height) : 0);
    }

    @Override
    public boolean onPreDraw() {
        // Removing the listener makes the offset apply once only. Returning false cancels this
        // frame, so the moved position is what gets drawn next.
        getViewTreeObserver().removeOnPreDrawListener(this);
        setYFraction(0.3f);

        return false;
    }
}
