/*
 * Adds spacing around each RecyclerView item along one axis. Every item gets the inner spacing on
 * both sides, except that the first item's leading side and the last item's trailing side get the
 * edge spacing. For three horizontal items with spacing 8 and edge 16, item 0 gets left 16 and
 * right 8, item 1 gets 8 and 8, and item 2 gets 8 and 16.
 */
package com.linecorp.egg.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class LinearSpacingItemDecorator extends RecyclerView.ItemDecoration {

    private int mOrientation;
    /**
     * Both values are pixels and are truncated to int when applied.
     */
    private float mSpacing;
    private float mEdgeSpacing;

    public LinearSpacingItemDecorator(int orientation, float pxSpacing, float pxEdgeSpacing) {
        super();

        mOrientation = orientation;
        mSpacing = pxSpacing;
        mEdgeSpacing = pxEdgeSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        boolean edgeElement = false;
        // With a single item, position 0 is both first and last, but only its leading side gets
        // the edge spacing because the position-0 branch is taken.
        if(itemPosition == 0 || itemPosition == itemCount - 1) {
            edgeElement = true;
        }

        // An orientation other than HORIZONTAL or VERTICAL leaves outRect unchanged.
        if(mOrientation == LinearLayout.HORIZONTAL) {
            outRect.left = (int) mSpacing;
            outRect.right = (int) mSpacing;

            if(edgeElement) {
                if(itemPosition == 0) {
                    outRect.left = (int) mEdgeSpacing;
                } else {
                    outRect.right = (int) mEdgeSpacing;
                }
            }
        }
        else if(mOrientation == LinearLayout.VERTICAL) {
            outRect.top = (int) mSpacing;
            outRect.bottom = (int) mSpacing;

            if(edgeElement) {
                if(itemPosition == 0) {
                    outRect.top = (int) mEdgeSpacing;
                } else {
                    outRect.bottom = (int) mEdgeSpacing;
                }
            }
        }
    }
}
