/*
 * A category tab view that inflates its own layout and keeps its own selection flag. Selection
 * shows only as the title's text color. The view can show or hide a new-dot icon, whose starting
 * state comes from the cateitmNewIcon XML attribute.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.linecorp.egg.R;

public class CategoryItem extends FrameLayout {

    /**
     * Written only by setSelected and read by isSelected, so isSelected reports what setSelected
     * last received.
     */
    private boolean mIsSelected = false;

    public CategoryItem(Context context) {
        this(context, null);
    }

    public CategoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.item_category, this);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CategoryItem);
        try {
            boolean showNewIcon = attributes.getBoolean(R.styleable.CategoryItem_cateitmNewIcon,
                    false);
            showNewIcon(showNewIcon);
        } finally {
            // A TypedArray must be recycled even when reading it fails, hence the finally.
            attributes.recycle();
        }
    }

    public void setName(String name) {
        TextView txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
        txtViewTitle.setText(name);
    }

    /**
     * super is not called, so the framework's selected state and the drawable states stay as they
     * were. Only the title color changes.
     */
    @Override
    public void setSelected(boolean selected) {
        mIsSelected = selected;

        TextView txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
        if(selected) {
            txtViewTitle.setTextColor(getResources().getColor(R.color.selected_tab_color));
        } else {
            txtViewTitle.setTextColor(getResources().getColor(R.color.item_category_normal));
        }
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    public void showNewIcon(boolean value) {
        // INVISIBLE keeps the dot's space in the layout, so the title does not shift when the dot
        // appears.
        findViewById(R.id.imgViewNewDot).setVisibility(value ? VISIBLE : INVISIBLE);
    }
}
