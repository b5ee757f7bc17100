/*
 * Shows masks in MaskItem views and keeps a toggling selection: tapping the selected mask clears
 * it, tapping another moves it, and a click listener returning false vetoes either. The list is
 * held by reference; setItems swaps it, addItems appends with a range insert, and removeItem keeps
 * the selected index on the same mask. While the adapter is attached to a RecyclerView, an
 * orientation listener tracks how the device is held in mScreenAngle, and each newly created
 * MaskItem receives that angle.
 */
package com.linecorp.egg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.linecorp.egg.R;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.ui.MaskItem;

import java.util.List;

public class MaskAdapter extends RecyclerView.Adapter<MaskAdapter.MaskViewHolder> {
    private Context mContext;
    private int mSelectedIndex = -1;
    private Mask mSelectedItem = null;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnSelectionChangeListener mSelectionChangeListener;
    private List<Mask> mItems;
    /**
     * Degrees of device rotation: 0, 90, -90, 180 or -180. It is read only when a view is created,
     * so existing rows keep the angle they were built with.
     */
    private float mScreenAngle = 0;
    private OrientationListener orientationListener;

    public MaskAdapter(Context context, List<Mask> items) {
        mContext = context;
        mItems = items;
        orientationListener = new OrientationListener(context);

        // The first mask is selected before any listener can be set, so no selection callback
        // fires for it.
        if (getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }

    protected Context getContext() { return mContext; }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Sensor updates run only while the adapter is attached; detaching disables them.
        orientationListener.enable();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        orientationListener.disable();
    }

    /**
     * Replaces the list and sets the selected index directly; mSelectedItem is left unchanged and
     * the selection listener isn't called.
     */
    public void setItems(List<Mask> items, int actionIndex){
        mItems = items;
        mSelectedIndex = actionIndex;
        notifyDataSetChanged();
    }

    public void setItems(List<Mask> items) {
        setItems(items , -1);
    }

    public void addItems(List<Mask> items){
        int oldSize = mItems.size();
        mItems.addAll(items);

        // Only the new range is announced: 10 existing masks plus 5 new ones insert 5 rows
        // starting at position 10.
        notifyItemRangeInserted(oldSize, items.size());
    }

    @Override
    public MaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaskViewHolder(new MaskItem(mContext, mScreenAngle));
    }

    @Override
    public void onBindViewHolder(MaskViewHolder holder, int position) {
        // Cancels any image load still pending for this recycled row.
        Glide.clear(holder.imageView);

        MaskItem maskItem = (MaskItem)holder.itemView;
        Mask mask = mItems.get(position);

        maskItem.showNewIcon(mask.isNew());
        maskItem.setMask(mask);
        maskItem.updateView();

        // The AddUserMask entry is never drawn as selected, even at the selected index.
        maskItem.setSelected(mask == Mask.AddUserMask ? false : (position == mSelectedIndex));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Mask getItem(int index) {
        return (index >= 0 && index < getItemCount()) ? mItems.get(index) : null;
    }

    public Mask getSelectedItem() {
        return  mSelectedItem;
    }

    /**
     * Inserting refreshes all rows but doesn't shift mSelectedIndex, unlike removeItem.
     */
    public void addItem(int position ,Mask item){
        mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void addItem(Mask item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(Mask item) {
        // The selection follows its mask: it moves up a row when an earlier row goes, and is
        // cleared when its own row goes.
        int index = mItems.indexOf(item);
        // With row 3 selected, removing row 1 selects row 2, removing row 3 clears the selection,
        // and removing row 5 or a mask not in the list leaves row 3 selected.
        if (index >= 0 && index == mSelectedIndex) {
            mSelectedIndex = -1;
            mSelectedItem = null;
        } else if (index >= 0 && index < mSelectedIndex) {
            mSelectedIndex--;
        }
        mItems.remove(item);
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // The held mask is computed against the old index, so it is null when the call repeats the
        // current selection.
        mSelectedItem = index >= 0 && mSelectedIndex != index ? mItems.get(index) : null;

        // A new index redraws the old and new rows and reports the mask. With row 2 selected,
        // selecting row 4 reports mask 4, while selecting row 2 again clears the selection and
        // reports null.
        if (mSelectedIndex != index) {
            int oldIndex = mSelectedIndex;
            mSelectedIndex = index;
            this.notifyItemChanged(oldIndex);
            this.notifyItemChanged(index);

            onSelectionChange(mSelectedItem);
        } else {
            mSelectedIndex = -1;
            this.notifyItemChanged(index);

            onSelectionChange(null);
        }
    }

    public void setClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.mItemLongClickListener = listener;
    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        this.mSelectionChangeListener = listener;
    }

    private void onSelectionChange(Mask mask) {
        if (mSelectionChangeListener != null) {
            mSelectionChangeListener.onChange(mask);
        }
    }

    class MaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imageView;

        public MaskViewHolder(View itemView) {
            super(itemView);
            initialize();
        }

        /**
         * Called from the constructor; the button is found by id and kept as an ImageView, and the
         * holder takes both kinds of click for the whole row.
         */
        protected void initialize() {
            this.imageView = (ImageButton) itemView.findViewById(R.id.imgBtnItem);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is the tapped row's place in the data, even while updates wait
            // for layout; a tap on a row that has none is ignored.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            boolean result = true;

            if (MaskAdapter.this.mItemClickListener != null) {
                result = MaskAdapter.this.mItemClickListener.onClick(v, index);
            }

            if (result) {
                setSelectedIndex(index);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // True consumes the long press; false lets the normal click follow.
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onLongClick(v, getAdapterPosition());
                return true;
            }
            return false;
        }
    }

    public interface OnItemClickListener {
        /**
         * OnClick 콜백
         *
         * @param view     Item View
         * @param position Item Index
         * @return True면, Selection Index 변경. False면, Selection Index 변경 없음
         */
        boolean onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onLongClick(View view, int position);
    }

    public interface OnSelectionChangeListener {
        public void onChange(Mask mask);
    }

    /**
     * Turns raw orientation degrees into one of four states and sets mScreenAngle to match. A
     * state changes only on a reading well inside its band, so readings near a boundary don't flip
     * it back and forth.
     */
    private class OrientationListener extends OrientationEventListener {
        final int ROTATION_0 = 1;
        final int ROTATION_90 = 2;
        final int ROTATION_180 = 3;
        final int ROTATION_270 = 4;

        /**
         * Starts at 0, which matches no state constant, so the first near-upright reading still
         * sets ROTATION_0.
         */
        private int mCurrentRotation = 0;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings under 35 or over 325, including an unknown reading of -1, reset to upright
            // unless the state is already upright. Otherwise a state changes only inside its band:
            // 146-214 for ROTATION_180, 56-124 for ROTATION_270 and 236-304 for ROTATION_90. A
            // reading such as 130 keeps the current state.
            if ((orientation >= 35 && orientation <= 325) || mCurrentRotation == ROTATION_0) {
                if (orientation > 145 && orientation < 215 && mCurrentRotation != ROTATION_180) {
                    int oldRotation = mCurrentRotation;
                    mCurrentRotation = ROTATION_180;
                    // Coming from ROTATION_90, whose angle is 90, the angle becomes 180; from any
                    // other state it becomes -180.
                    mScreenAngle = oldRotation == ROTATION_90 ? 180 : -180;
                } else if (orientation > 55 && orientation < 125 && mCurrentRotation != ROTATION_270) {
                    mCurrentRotation = ROTATION_270;
                    mScreenAngle = -90;
                } else if (orientation > 235 && orientation < 305 && mCurrentRotation != ROTATION_90) {
                    mCurrentRotation = ROTATION_90;
                    mScreenAngle = 90;
                }
            } else {
                mCurrentRotation = ROTATION_0;
                mScreenAngle = 0;
            }
        }
    }
}
