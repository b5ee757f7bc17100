/*
 * Lets the user pick a picture from an album grid, previews it, runs face-skin import on a bitmap
 * of it, and enables the OK button only when the import returns metadata. OK turns that metadata
 * into a user mask and announces it to local receivers as JSON. The grid's first tile is a header
 * that switches to the camera shoot screen instead. mFaceSkinMetadata is cleared on each new
 * selection and set by the import callback, and mProgressDialog stays up while an import runs.
 */
package com.linecorp.egg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.linecorp.egg.adapter.AlbumAdapter;
import com.linecorp.egg.adapter.CustomAlbumAdapter;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.ui.GridSpacingItemDecorator;
import com.linecorp.witmaskcore.FaceSkinImporter;

import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_CAMERA;

public class LoadImageActivity extends BaseActivity {

    private ContentProvider mContentProvider;
    private CustomAlbumAdapter mAlbumAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Result of the latest face import for the current selection; null means no face was found or
     * no import has finished, and createUserMask does nothing while it is null.
     */
    private FaceSkinImporter.FaceSkinMetadata mFaceSkinMetadata;

    /**
     * Header tile shared by all instances; the selection listener compares its data to the
     * selected data to tell the shoot tile from a picture.
     */
    private static final CustomAlbumAdapter.CustomItem ShootMaskItem = new CustomAlbumAdapter.CustomItem(R.drawable.item_album_shoot, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_image);

        mContentProvider = ContentProvider.getInstance(this);
        // OK stays disabled until a face import succeeds; setUserMaskCreatable is the only place
        // that re-enables it.
        findViewById(R.id.imgBtnOk).setEnabled(false);

        mAlbumAdapter = new CustomAlbumAdapter(this);
        // The header takes position 0, so album pictures start at index 1, which onResume relies
        // on when it preselects.
        mAlbumAdapter.addHeader(0, ShootMaskItem);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerAlbum);
        recyclerView.setAdapter(mAlbumAdapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecorator(4, getResources().getDimension(R.dimen.item_album_spacing), false, 0));

        mAlbumAdapter.setSelectionChangeListener(new AlbumAdapter.OnSelectionChangeListener() {
            @Override
            public void onChange(Object data) {
                // Picking the shoot tile leaves for the camera screen; any other selection,
                // including null, first clears the preview and the face state so OK cannot act on
                // an earlier picture.
                if(data != null && data.equals(ShootMaskItem.getData())) {
                    startMaskShootActivity();
                } else {
                    ImageView imageView = (ImageView)findViewById(R.id.imageView);
                    Glide.clear(imageView);
                    // The face found in an earlier photo no longer counts.
                    mFaceSkinMetadata = null;
                    setUserMaskCreatable(false);
                    if(data != null) {
                        // Two Glide loads of the same data run: this one only fills the preview,
                        // and onPictureSelected makes a second, sized load for face import.
                        Glide.with(LoadImageActivity.this)
                                .load(data)
                                .asBitmap()
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(imageView);

                        onPictureSelected(data);
                    }
                }
            }
        });

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.imgBtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap before finish cannot create a second mask.
                findViewById(R.id.imgBtnOk).setEnabled(false);
                AnalyticsTracker.getInstance().sendAttributeEvent(SCREEN_CAMERA, CATEGORY_ACTION, "ImportMask", "UserMask");
                createUserMask();
                // createUserMask runs to completion, broadcast included, before the activity
                // closes.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


        // With the header plus three pictures the count is 4, so index 1 (the first picture) is
        // selected; with only the header the count is 1 and -1 is selected instead.
        mAlbumAdapter.reload();
        if(mAlbumAdapter.getItemCount() > 1) {
            mAlbumAdapter.setSelectedIndex(1);
        } else {
            mAlbumAdapter.setSelectedIndex(-1);
        }

        // Analytics
        AnalyticsTracker.getInstance().sendScreen("ImportPhoto");
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog, loads the picture as a bitmap sized
     * like the preview, and passes it to FaceSkinImporter; the import callback, an import
     * exception and a load failure each dismiss the dialog.
     */
    private synchronized void onPictureSelected(Object data) {
        try {
            // A quick second selection would otherwise leave the earlier dialog on screen with no
            // reference to dismiss it.
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mProgressDialog = ProgressDialog.show(this, "", "Processing...", true, false);
            ImageView imageView = (ImageView)findViewById(R.id.imageView);

            // Using the preview's size makes the bitmap given to the importer match the center
            // crop the user sees.
            int width = imageView.getMeasuredWidth();
            int height = imageView.getMeasuredHeight();
            if(width <= 0 || height <= 0) {
                // View not measured yet: fall back to a square of the screen width
                width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
                // For example, a 1080-pixel-wide display gives a 1080 by 1080 target.
                height = width;
            }

            Glide.with(LoadImageActivity.this)
                    .load(data)
                    .asBitmap()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                            try {
                                FaceSkinImporter.importFaceSkin(LoadImageActivity.this, bitmap, new FaceSkinImporter.FaceImportCallback() {
                                    @Override
                                    public void completeFaceImport(FaceSkinImporter.FaceSkinMetadata metadata) {
                                        // The button update is posted with runOnUiThread because
                                        // it touches views; null metadata keeps OK disabled and
                                        // the face-area hint visible.
                                        mFaceSkinMetadata = metadata;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setUserMaskCreatable(mFaceSkinMetadata != null);
                                            }
                                        });

                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                            mProgressDialog = null;
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // An import that throws leaves mFaceSkinMetadata null, so OK stays
                                // disabled from the selection step.
                                if(mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // Only the dialog is dismissed; the state set on selection (no
                            // metadata, OK disabled) stays as is.
                            if(mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the activity's window.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void setUserMaskCreatable(boolean creatable) {
        // Alpha is 1 when creatable, otherwise the disabled_alpha string resource parsed as a
        // float and capped at 1 by Math.min; "0.3" gives 0.3 and "1.5" gives 1.
        float alpha = Math.min(1, creatable ? 1 : Float.parseFloat(getResources().getString(R.string.disabled_alpha)));
        findViewById(R.id.imgBtnOk).setEnabled(creatable);
        findViewById(R.id.imgBtnOk).setAlpha(alpha);
        // The face-area hint is shown only while no face has been accepted.
        findViewById(R.id.viewFaceArea).setVisibility(creatable ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a Mask from the stored skin UVs, texture and thumbnail, serializes it with Gson, and
     * sends it as EXTRA_NEW_USER_MASK under action INTENT_USER_MASK_CREATED; a null Mask sends
     * nothing.
     */
    private void createUserMask() {
        if(mFaceSkinMetadata != null) {
            Mask userMask = mContentProvider.createUserMask(this,
                    mFaceSkinMetadata.skinUV,
                    mFaceSkinMetadata.texture,
                    mFaceSkinMetadata.thumbnail);

            if(userMask != null) {
                Gson gson = new Gson();
                String userMaskJson = gson.toJson(userMask);
                Intent intent = new Intent("INTENT_USER_MASK_CREATED");
                intent.putExtra("EXTRA_NEW_USER_MASK", userMaskJson);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Together with finish, the shoot and album screens replace each other rather than stacking;
     * MaskShootActivity.startLoadImageActivity does the mirror step.
     */
    private void startMaskShootActivity() {
        Intent intent = new Intent(this, MaskShootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
