/*
 * A round mask thumbnail that binds to a Mask and acts as that mask's download listener. setMask
 * detaches from the previous mask, attaches to the new one and loads the cover through Glide as a
 * circle, first cropping a photo mask to its face area. Download callbacks then drive the progress
 * overlay, the download icon and the new-dot icon. Selection is kept on the inner image view, not
 * on this layout.
 */
package com.linecorp.egg.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.linecorp.egg.R;
import com.linecorp.egg.core.net.RestApiCaller;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.model.PhotoMask;
import com.linecorp.egg.widget.RolyPolyFrameLayout;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MaskItem extends RolyPolyFrameLayout implements RestApiCaller.DownloadHandler {

    /**
     * When true, the download icon is hidden. updateView reads this flag, so change it through
     * hideDownloadIcon.
     */
    private boolean mHideDownloadIcon = false;
    private CropCircleTransformation mCircleTranslator;
    /**
     * The mask whose download listener currently points at this view. It stays null until setMask
     * is called.
     */
    private Mask mMask;
    private View mLayoutDownload;
    private TextView mTextViewDownloadProgress;

    public MaskItem(Context context, float radian) {
        // The value goes to setRotation as is, after the full constructor has run.
        this(context, null);
        setRotation(radian);
    }

    public MaskItem(Context context) {
        this(context, null);
    }

    public MaskItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.item_mask, this);

        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.MaskItem);
        try {
            boolean selected = styleAttributes.getBoolean(R.styleable.MaskItem_maskItemSelected, false);
            boolean downloadedState = styleAttributes.getBoolean(R.styleable.MaskItem_maskItemDownloaded, false);
            boolean showNewIcon = styleAttributes.getBoolean(R.styleable.MaskItem_maskItemNewIcon, false);

            setSelected(selected);
            // The XML downloaded flag hides the download icon. updateView also resets alpha,
            // enabled and clickable.
            hideDownloadIcon(downloadedState);
            updateView();
            showNewIcon(showNewIcon);
        } finally {
            styleAttributes.recycle();
        }

        setClipChildren(false);
        setClipToPadding(false);

        mCircleTranslator = new CropCircleTransformation(context);
        // These fields are assigned only after the attribute handling, which uses findViewById
        // directly and never touches them.
        mLayoutDownload = findViewById(R.id.layoutDownload);
        mTextViewDownloadProgress = (TextView) findViewById(R.id.txtViewProgress);
        // The overlay starts hidden. setMask shows it for a download already under way, and
        // onStart shows it when a download begins.
        mLayoutDownload.setVisibility(View.GONE);
    }

    public void setMask(Mask mask) {
        // Detaching first stops a reused item from receiving progress from the mask it showed
        // before.
        if(mMask != null) {
            mMask.setDownloadListener(null);
        }

        mMask = mask;

        // A mask already downloading gets its overlay back, since its later callbacks now reach
        // this view.
        mLayoutDownload.setVisibility(mask.isOnDownloading()?View.VISIBLE:View.GONE);
        mask.setDownloadListener(this);

        ImageView imgBtnItem = (ImageView) findViewById(R.id.imgBtnItem);
        // Clearing cancels any pending load into the reused image view, so an older request cannot
        // overwrite the new cover.
        Glide.clear(imgBtnItem);

        hideDownloadIcon(mask.isDownloaded());

        try {
            if(mask instanceof PhotoMask) {
                // The face rectangle is cropped first, then the circle crop applies in the order
                // given. A null face area or cover leads to the NullPointerException caught below,
                // leaving the image empty.
                RectF rcFace = ((PhotoMask) mask).getFaceArea();
                Glide.with(getContext())
                        .load(mask.getCoverImage())
                        .bitmapTransform(new CropTansformation(getContext(), rcFace.left, rcFace.top,
                                rcFace.right, rcFace.bottom), mCircleTranslator)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgBtnItem);
            } else {
                Glide.with(getContext())
                        .load(mask.getCoverImage())
                        .bitmapTransform(mCircleTranslator)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgBtnItem);
            }
        } catch(NullPointerException ne) {

        }
    }

    public ImageView getImageView() {
        return (ImageView) findViewById(R.id.imgBtnItem);
    }


    /**
     * The selected state is set on the inner image view, so its own drawable states follow it. The
     * layout's selected state is not changed.
     */
    @Override
    public void setSelected(boolean selected) {
        ImageView imgBtnItem = (ImageView) findViewById(R.id.imgBtnItem);

        imgBtnItem.setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return findViewById(R.id.imgBtnItem).isSelected();
    }

    public void hideDownloadIcon(boolean value) {
        mHideDownloadIcon = value;
        updateView();
    }

    public void showNewIcon(boolean value) {
        findViewById(R.id.imgViewNewDot).setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Besides applying the download flag, it always hides the remove icon and makes the item fully
     * opaque, enabled and clickable.
     */
    public void updateView() {
        findViewById(R.id.imgViewDownload).setVisibility(mHideDownloadIcon ? GONE : VISIBLE);
        findViewById(R.id.imgViewRemove).setVisibility(GONE); // NOTE: always GONE remove icon
        setAlpha(1f);
        setEnabled(true);
        setClickable(true);
    }


    //
    // RestApiCaller.DownloadHandler
    //

    @Override
    public void onStart() {
        // When a download starts, the download icon goes away and the overlay shows 0%.
        hideDownloadIcon(true);

        mTextViewDownloadProgress.setText(String.format("%d%%", 0));
        mLayoutDownload.setVisibility(VISIBLE);
    }

    @Override
    public void onChanged(int percent) {
        mLayoutDownload.setVisibility(VISIBLE);
        mTextViewDownloadProgress.setText(String.format("%d%%", percent));
    }

    @Override
    public void onStopped(boolean result) {
        // On success the download icon stays hidden and the new-dot disappears. On failure both
        // icons show again.
        hideDownloadIcon(result);

        showNewIcon(!result);

        // The text is set to 100% even on failure, but the overlay is hidden right after.
        mTextViewDownloadProgress.setText(String.format("%d%%", 100));
        mLayoutDownload.setVisibility(GONE);
    }

}
