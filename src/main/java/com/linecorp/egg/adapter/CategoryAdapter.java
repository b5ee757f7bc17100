/*
 * Lists categories from a caller-supplied list in code-built CategoryItem views, each showing a
 * name, a new-item icon and a selected state. The first category is selected at construction,
 * before any selection listener can be set, so that initial choice fires no callback. A tap asks
 * the click listener first. A false return keeps the current selection; otherwise setSelectedIndex
 * moves it and reports the new category when the index changed.
 */
package com.linecorp.egg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.egg.model.Category;
import com.linecorp.egg.ui.CategoryItem;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private Context mContext;
    private int mSelectedIndex = -1;
    private Category mSelectedItem = null;

    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnSelectionChangeListener mSelectionChangeListener;

    private List<Category> mItems;

    public CategoryAdapter(Context context, List<Category> items) {
        mContext = context;
        // The list is kept by reference, so addItem and removeItem also change the caller's list.
        mItems = items;

        if (getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code rather than inflated from a layout.
        return new CategoryViewHolder(new CategoryItem(mContext));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryItem categoryItem = (CategoryItem)holder.itemView;
        Category category = mItems.get(position);
        categoryItem.setName(category.getName());
        categoryItem.showNewIcon(category.hasNewItem());
        categoryItem.setSelected(position == mSelectedIndex);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Category getSelectedItem() {
        return mSelectedItem;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public Category getItem(int position) {
        // Out-of-range positions, such as -1 or the item count, give null instead of throwing.
        return (position >= 0 && position < getItemCount()) ? mItems.get(position) : null;
    }

    /**
     * Linear scan that returns the first category with an equal uid, or null when none matches.
     */
    public Category getItem(String uid) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getUid().equals(uid)) {
                return mItems.get(i);
            }
        }

        return null;
    }

    /**
     * Inserting refreshes every row; mSelectedIndex and mSelectedItem are left as they were.
     */
    public void addItem(int position, Category category) {
        mItems.add(position, category);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int position) {
        // The held category is refreshed on every call, but rows are redrawn and the listener is
        // told only when the index differs: reselecting row 2 while row 2 is selected gives no
        // callback. A negative index clears the held category.
        mSelectedItem = position >= 0 ? mItems.get(position) : null;

        if (mSelectedIndex != position) {
            int oldIndex = mSelectedIndex;
            mSelectedIndex = position;
            notifyItemChanged(oldIndex);
            notifyItemChanged(position);

            onSelectionChange(mSelectedItem);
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

    private void onSelectionChange(Category category) {
        if (mSelectionChangeListener != null) {
            mSelectionChangeListener.onChange(category);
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
        public void onChange(Category category);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CategoryItem mCategoryItem;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            mCategoryItem = (CategoryItem)itemView;

            mCategoryItem.setOnClickListener(this);
            mCategoryItem.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getLayoutPosition();
            // With no click listener, every tap selects its row.
            boolean result = true;

            if (mItemClickListener != null) {
                result = mItemClickListener.onClick(v, index);
            }

            if (result) {
                setSelectedIndex(index);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // True consumes the long press; false lets the normal click follow.
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onLongClick(v, getLayoutPosition());
                return true;
            }

            return false;
        }
    }

    /**
     * True if any category reports a new item; an empty list gives false.
     */
    public boolean hasNewItem() {
        for(Category category : mItems) {
            if (category.hasNewItem()) {
                return true;
            }
        }

        return false;
    }
}
