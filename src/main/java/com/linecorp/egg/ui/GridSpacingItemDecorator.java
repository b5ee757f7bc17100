/*
 * Sets item offsets for a RecyclerView grid with mSpanCount columns. The spacing is split between
 * neighbouring columns so every column gets the same total inset. Items before mHeaderCount get no
 * offset; the remaining items are numbered from zero to find their column and row.
 */
package com.linecorp.egg.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing for a grid whose first headerCount items take no spacing of their own; the grid
 * items after them are counted from column 0.
 */
public class GridSpacingItemDecorator extends RecyclerView.ItemDecoration {

    private int mSpanCount;
    private float mSpacing;
    private boolean mIncludeEdge;
    private int mHeaderCount;

    public GridSpacingItemDecorator(int spanCount, float pxSpacing, boolean includeEdge, int headerCount) {
        super();

        mSpanCount = spanCount;
        mSpacing = pxSpacing;
        mIncludeEdge = includeEdge;
        mHeaderCount = headerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) - mHeaderCount;
        if (position < 0) {
            return;
        }
        int column = position % mSpanCount;

        if (mIncludeEdge) {
            // With edges, spacing 30 and 3 columns: columns 0, 1 and 2 get left 30, 20, 10 and
            // right 10, 20, 30. Each gap between columns is then 30, and so is each outer edge.
            outRect.left = (int) (mSpacing - column * mSpacing / mSpanCount);
            outRect.right = (int) ((column + 1) * mSpacing / mSpanCount);
            if (position < mSpanCount) {
                outRect.top = (int) mSpacing;
            }
            outRect.bottom = (int) mSpacing;
        } else {
            // Without edges, the same 30 px over 3 columns gives left 0, 10, 20 and right 20, 10,
            // 0: the outer edges are 0 and the inner gaps are 30.
            outRect.left = (int) (column * mSpacing / mSpanCount);
            outRect.right = (int) (mSpacing - (column + 1) * mSpacing / mSpanCount);
            // Only rows after the first get a top gap.
            if (position >= mSpanCount) {
                outRect.top = (int) mSpacing;
            }
        }
    }
}
