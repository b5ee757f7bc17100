/*
 * A plain FrameLayout that inflates the loading-row layout into itself. The three constructors all
 * lead to the last one, so inflation happens however the view is created.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.linecorp.egg.R;

public class LoadingItem extends FrameLayout {

    public LoadingItem(Context context) {
        this(context, null);
    }

    public LoadingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.item_loading, this);
    }
}
