/*
 * Crops each bitmap Glide passes in to a rectangle given as fractions of the source's width and
 * height, ignoring the requested output size. getId puts all four fractions into Glide's cache
 * key, so different crops are cached separately.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops a bitmap to an area given in fractions (0..1) of its width and height, such as a face
 * area.
 */
public class CropTansformation extends BitmapTransformation {
    private final float mLeft;
    private final float mTop;
    private final float mRight;
    private final float mBottom;

    public CropTansformation(Context context, float left, float top, float right, float bottom) {
        super(context);
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Clamping always keeps at least one pixel. For a 100-wide source with left 0.995 and
        // right 0.5: round(99.5) = 100 is clamped to left 99, and right is clamp(50, 100, 100) =
        // 100, giving a width of 1.
        int left = clamp(Math.round(mLeft * width), 0, width - 1);
        int top = clamp(Math.round(mTop * height), 0, height - 1);
        int right = clamp(Math.round(mRight * width), left + 1, width);
        int bottom = clamp(Math.round(mBottom * height), top + 1, height);
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String getId() {
        return "CropTansformation(" + mLeft + "," + mTop + "," + mRight + "," + mBottom + ")";
    }
}
