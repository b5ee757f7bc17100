/*
 * Shows the user's photo masks in a list that always begins with the add-mask entry, filling the
 * rest from a face detector. startLoadImage resets the list to that entry plus a loading
 * placeholder and starts detection. Each found face is posted to the main thread and inserted just
 * before the placeholder. When detection completes, the placeholder is removed. The loading entry
 * gets its own view type and a holder that ignores clicks. The add entry is drawn dimmed while
 * creating is disabled.
 */
package com.linecorp.egg.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.egg.model.Mask;
import com.linecorp.egg.model.PhotoMask;
import com.linecorp.egg.ui.LoadingItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserMaskAdapter extends MaskAdapter implements FaceImageDetector.FaceImageFindListener {
    private static final int VIEW_TYPE_MASK = 1;
    private static final int VIEW_TYPE_HELP = 2;
    private static final int VIEW_TYPE_LOADING = 3;
    private FaceImageDetector mFaceImageDetector;

    public UserMaskAdapter(Context context) {
        this(context, new ArrayList<Mask>());
    }

    /**
     * The add entry is inserted at index 0 of the list handed to the superclass, so the list is
     * never empty and real masks start at position 1.
     */
    private UserMaskAdapter(Context context, List<Mask> items) {
        super(context, items);
        items.add(0, Mask.AddUserMask);

        mFaceImageDetector = new FaceImageDetector(context);
        mFaceImageDetector.setFindListener(this);
    }

    /**
     * Re-registers the listener because stopLoadImage clears it, so a stop then start still gets
     * results.
     */
    public void startLoadImage() {
        List<Mask> masks = new LinkedList<>();
        masks.add(Mask.AddUserMask);
        masks.add(Mask.LoadingMask);
        setItems(masks);
        mFaceImageDetector.setFindListener(this);
        mFaceImageDetector.startFind();
    }

    public void setEnableToCreate(boolean enable) {
        // Changes a shared mask object; the new state shows only when that item is next bound, as
        // 0.7 or full alpha.
        Mask.AddUserMask.setEnabled(enable);
    }

    public void stopLoadImage() {
        mFaceImageDetector.setFindListener(null);
        mFaceImageDetector.stopFind();
    }

    /**
     * FaceImageFindListener method
     */
    @Override
    public void onFind(final String imagePath, final RectF faceArea, final int orientation, int count) {
        // Detector callbacks are posted to the main looper so that list changes happen on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final int MIN_POSITION = 1;     // No.0 = Mask.AddUserMask
                // With the list [add, loading] and getItemCount() returning 2, the position is 1,
                // so the new photo goes before the placeholder. After the placeholder is gone and
                // only the add entry remains, max(1, 0) still gives 1.
                int position = Math.max(MIN_POSITION, getItemCount() - 1);
                addItem(position, new PhotoMask(imagePath, faceArea, orientation));
            }
        });
    }

    /**
     * FaceImageFindListener method
     */
    @Override
    public void onStarted() {}

    /**
     * FaceImageFindListener method
     */
    @Override
    public void onCompleted() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeItem(Mask.LoadingMask);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Must call after finish using UserMaskAdapter
     */
    public void release() {
        mFaceImageDetector.stopFind();
    }

    @Override
    public int getItemViewType(int position) {
        Mask mask = getItem(position);
        // Only the placeholder gets the loading type, so every other entry, including the add
        // entry, uses the superclass holder.
        return mask == Mask.LoadingMask ? VIEW_TYPE_LOADING : VIEW_TYPE_MASK;
    }

    @Override
    public MaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                return new LoadingViewHolder(new LoadingItem(getContext()));
            case VIEW_TYPE_HELP:
            case VIEW_TYPE_MASK:
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(MaskViewHolder holder, int position) {
        Mask mask = getItem(position);
        // The placeholder is not bound through the superclass. Alpha is set on both branches
        // because holders are reused.
        if (mask != Mask.LoadingMask) {
            super.onBindViewHolder(holder, position);
            if (mask == Mask.AddUserMask && !Mask.AddUserMask.isEnabled()) {
                holder.imageView.setAlpha(0.7f);
            } else {
                holder.imageView.setAlpha(1f);
            }
        }
    }

    class LoadingViewHolder extends MaskViewHolder {
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes a long press on the placeholder so it starts nothing.
            return true;
        }

        @Override
        protected void initialize() {}

        @Override
        public void onClick(View view) {}

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
