/*
 * Shows the device's images from the media store as thumbnails, newest first by date taken, and
 * tracks one selected row. A cursor queried at construction and again on reload backs the list.
 * getItem moves that cursor to a position and reads the file path there; binding hands the path to
 * Glide, and selection hands it to the selection listener. A tap first moves the selection,
 * redrawing the old and new rows, and then calls the click listener.
 */
package com.linecorp.egg.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.linecorp.egg.R;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * Open query result, repositioned by every getItem call; loadAlbum closes the previous one
     * before replacing it.
     */
    private Cursor mCursor = null;
    protected Context mContext;
    /**
     * Position of the highlighted row, or -1 for none; each new query resets it to -1 because
     * positions in the new result can point to other images.
     */
    protected int mSelectedIndex = -1;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    private OnSelectionChangeListener mSelectionChangeListener;
    /**
     * Column of the file path in mCursor, looked up once per query rather than once per row.
     */
    private int mUriColumnIndex = 0;
    private Object mSelectedItem = null;

    public AlbumAdapter(Context context) {
        mContext = context;
        loadAlbum();
    }

    private void loadAlbum() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        // Only the path and id are read; sorting by date taken, descending, puts the newest image
        // at position 0.
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

        mCursor = cursor;
        mUriColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        mSelectedIndex = -1;
    }

    public void reload() {
        loadAlbum();
        // Every row is redrawn because the new query may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        try {
            // Cancels any load still pending for this recycled view, so an image meant for its
            // earlier row can't land on top of the new one.
            Glide.clear(holder.imageView);
            Object uri = getItem(position);
            holder.imageView.setSelected(position == mSelectedIndex);
            // RESULT keeps the center-cropped thumbnail on disk rather than the full source image.
            Glide.with(mContext)
                    .load(uri)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.imageView);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    /**
     * Moves the shared cursor, so after each call the cursor sits on the last requested row; the
     * path string is returned as an Object for Glide to load as a file path.
     */
    public Object getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getString(mUriColumnIndex);
    }

    public void setSelectedIndex(int index) {
        mSelectedItem = getItem(index);
        int oldSelectedIndex = mSelectedIndex;
        mSelectedIndex = index;
        // Both rows are redrawn so the old one loses its highlight: moving from row 1 to row 4
        // rebinds rows 1 and 4, then the listener receives the path of row 4.
        notifyItemChanged(oldSelectedIndex);
        notifyItemChanged(index);

        onSelectionChange(mSelectedItem);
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

    private void onSelectionChange(Object item) {
        if (mSelectionChangeListener != null) {
            mSelectionChangeListener.onChange(item);
        }
    }

    public interface OnItemClickListener {
        public void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onLongClick(View view, int position);
    }

    public interface OnSelectionChangeListener {
        public void onChange(Object item);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView imageView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.imgViewAlbum);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Selection changes before the click listener runs, so the listener already sees the
            // new selection. A tap before the list is laid out again has no position, and is
            // ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            setSelectedIndex(getAdapterPosition());
            if (mItemClickListener != null) {
                mItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        /**
         * Returning true consumes the long press so no click follows; with no listener it returns
         * false and the view goes on to its normal click.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onLongClick(v, getAdapterPosition());
                return true;
            }
            return false;
        }
    }
}
