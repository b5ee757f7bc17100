package com.linecorp.egg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that mask items are built on.
 */
public class RolyPolyFrameLayout extends FrameLayout {

    public RolyPolyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
