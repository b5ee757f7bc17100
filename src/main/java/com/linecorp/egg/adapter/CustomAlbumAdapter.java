package com.linecorp.egg.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An album with header items ahead of its photos. A header's data, its drawable, reaches the
 * selection listener as a photo's path does.
 */
public class CustomAlbumAdapter extends AlbumAdapter {
    private final List<CustomItem> mHeaders = new ArrayList<>();

    public CustomAlbumAdapter(Context context) {
        super(context);
    }

    public void addHeader(int position, CustomItem item) {
        mHeaders.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + super.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        if (position < mHeaders.size()) {
            return mHeaders.get(position).getData();
        }
        return super.getItem(position - mHeaders.size());
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // A highlighted header is drawn in the activated state; photos never are.
        holder.imageView.setActivated(position < mHeaders.size() && mHeaders.get(position).mHighlighted);
    }

    public static class CustomItem {
        private final int mDrawableRes;
        private final boolean mHighlighted;

        public CustomItem(int drawableRes, boolean highlighted) {
            mDrawableRes = drawableRes;
            mHighlighted = highlighted;
        }

        public Object getData() {
            return mDrawableRes;
        }
    }
}
