/*
 * Shows a live camera view from the mask engine, enables the shutter only while at least one face
 * is reported, and captures a frame to a temporary file. It then runs face-skin import on that
 * frame and, when a face is found, creates a user mask, broadcasts it and closes. The engine is
 * built in onCreate, started in onResume and stopped in onPause, and it calls back through both
 * handler interfaces this class implements, which post UI work with runOnUiThread. A thumbnail of
 * the newest album item opens LoadImageActivity in place of this screen.
 */
package com.linecorp.egg;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.linecorp.egg.adapter.AlbumAdapter;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.PreferenceManager;
import com.linecorp.egg.model.Mask;
import com.linecorp.witmaskcore.FaceSkinImporter;
import com.linecorp.witmaskcore.PlatformViewAndroid;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import static com.linecorp.egg.analytics.BaseTracker.SCREEN_IMPORT_CAMERA;

public class MaskShootActivity extends BaseActivity implements PlatformViewAndroid.PlatformViewHandler,
                                                               PlatformViewAndroid.PlatformViewCaptureHandler {

    /**
     * Read only for its first item, to fill the recent-image thumbnail.
     */
    private AlbumAdapter mAlbumAdapter;
    private ContentProvider mContentProvider;
    /**
     * Null until initMaskEngine runs, so the lifecycle and action methods check it first.
     */
    private PlatformViewAndroid mGLView;
    /**
     * Last detection state pushed to the UI. onFaceCountChanged compares against it so UI work is posted only
     * on a change.
     */
    private boolean mFaceDetected;
    private ProgressDialog mProgressDialog;

    /**
     * Starts false to match setMaskDetected(false) in onCreate, so the first report of a face is
     * seen as a change.
     */
    public MaskShootActivity() {
        mFaceDetected = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mask_shoot);

        mContentProvider = ContentProvider.getInstance(this);
        mAlbumAdapter = new AlbumAdapter(this);

        // The shutter starts disabled with the hint message shown until onFaceCountChanged reports
        // a face.
        setMaskDetected(false);
        loadRecentImage();

        findViewById(R.id.imgBtnRecentImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoadImageActivity();
            }
        });

        findViewById(R.id.imgBtnCameraRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateCamera();
            }
        });

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnShutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        // The engine view is only built here; onResume, which follows onCreate, starts it.
        initMaskEngine();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mGLView != null) {
            mGLView.onResume();
            // The engine is resumed and then started with the device grade; onPause reverses this
            // with onPause and then stop.
            mGLView.start(this, PreferenceManager.getDeviceGrade(this));
        }

        // Analytics
        AnalyticsTracker.getInstance().sendScreen(SCREEN_IMPORT_CAMERA);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mGLView != null) {
            mGLView.onPause();
            mGLView.stop();
        }
    }

    /**
     * The shutter and face-area view are enabled together, and the message shows only when no face
     * is detected.
     */
    private void setMaskDetected(boolean detected) {
        findViewById(R.id.btnShutter).setEnabled(detected);
        findViewById(R.id.imgViewFaceArea).setEnabled(detected);
        findViewById(R.id.txtViewMessage).setVisibility(detected ? View.GONE : View.VISIBLE);
    }

    private void initMaskEngine() {
        mGLView = new PlatformViewAndroid(this);
        // Set before the view is added, so engine callbacks reach this activity.
        mGLView.handler = this;
        ViewGroup layout = (ViewGroup)findViewById(R.id.cameraContainer);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width and height are both the display width, so the camera view is square; a
        // 1080-pixel-wide display gives 1080 by 1080.
        layout.addView(mGLView, size.x, size.x);

        // Routes capture results to onCaptureComplete.
        mGLView.captureHandler = this;
    }

    private void loadRecentImage() {
        // With an empty album the button keeps its layout image.
        if(mAlbumAdapter.getItemCount() > 0) {
            Object data = mAlbumAdapter.getItem(0);
            ImageView imageView = (ImageView)findViewById(R.id.imgBtnRecentImage);
            Glide.clear(imageView);

            // Rounded with a corner radius of 20 and no margin on all four corners.
            Glide.with(this)
                    .load(data)
                    .centerCrop()
                    .bitmapTransform(new RoundedCornersTransformation(this, 20, 0, RoundedCornersTransformation.CornerType.ALL))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(imageView);
        }
    }

    private void startLoadImageActivity() {
        Intent intent = new Intent(this, LoadImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing here keeps only one of the two screens in the back stack.
        finish();
    }

    /**
     * Same steps as LoadImageActivity.createUserMask, but on metadata passed in from the capture
     * flow; null metadata or a null Mask sends no broadcast.
     */
    private void createUserMask(FaceSkinImporter.FaceSkinMetadata metadata) {
        if(metadata != null) {
            Mask userMask = mContentProvider.createUserMask(this,
                    metadata.skinUV,
                    metadata.texture,
                    metadata.thumbnail);

            if(userMask != null) {
                Gson gson = new Gson();
                String userMaskJson = gson.toJson(userMask);
                Intent intent = new Intent("INTENT_USER_MASK_CREATED");
                intent.putExtra("EXTRA_NEW_USER_MASK", userMaskJson);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    private void takePicture() {
        if(mGLView != null) {
            // Pressing the shutter twice would otherwise leave the earlier dialog on screen with
            // no reference.
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mProgressDialog = ProgressDialog.show(this, "", "Processing...", true, false);
            // Capture writes to a fresh temporary path, and the result arrives later in
            // onCaptureComplete with that path.
            mGLView.capture(ContentProvider.createTempImageFileName().getAbsolutePath());
        }
    }

    private void rotateCamera() {
        if(mGLView != null) {
            mGLView.rotateCamera();
        }
    }

    //region PlatformViewHandler
    @Override
    public void onInitialized() {
    }

    @Override
    public void onCameraOpenFailed() {
        // Built on the UI thread; closing the dialog in any way, the empty OK handler included,
        // triggers onDismiss and finishes the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MaskShootActivity.this);
                builder.setTitle(getString(R.string.not_support));
                builder.setMessage(getString(R.string.device_not_supported));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                dialog.show();
            }
        });
    }

    @Override
    public void onDeviceNotSupportedYet() {
        // Same flow as onCameraOpenFailed, with a different message.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MaskShootActivity.this);
                builder.setTitle(getString(R.string.not_support));
                builder.setMessage(getString(R.string.device_not_supported_yet));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Engine events not used by this screen are left empty.
     */
    @Override
    public void onMaskLoaded() {
    }

    @Override
    public void onEffectLoaded() {
    }

    @Override
    public void onFilterChanged(String filterName) {
    }

    @Override
    public void onFaceCountChanged(int faceCount) {
        // Any count above zero counts as detected, so two faces act the same as one.
        boolean isDetected = false;
        if(faceCount > 0) {
            isDetected = true;
        }

        // UI work is posted only on a change; counts 0, 1, 2, 0 post twice, once to enable and
        // once to disable.
        if(mFaceDetected != isDetected) {
            mFaceDetected = isDetected;
            // Final copy so the runnable can capture it.
            final boolean detected = isDetected;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMaskDetected(detected);
                }
            });
        }
    }
    //endregion

    //region PlatformViewCaptureHandler
    @Override
    public void onCaptureComplete(final boolean success, final String capturedPath, int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(success) {

                    // The engine view's measured size, square from initMaskEngine, sets the bitmap
                    // size given to the importer.
                    int width = mGLView.getMeasuredWidth();
                    int height = mGLView.getMeasuredHeight();

                    Glide.with(MaskShootActivity.this)
                            .load(capturedPath)
                            .asBitmap()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>(width, height) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                                    // A null result shows a failure toast and keeps the screen
                                    // open to try again; otherwise the mask is created, the dialog
                                    // dismissed and the activity finished.
                                    FaceSkinImporter.importFaceSkin(MaskShootActivity.this, bitmap, new FaceSkinImporter.FaceImportCallback() {
                                        @Override
                                        public void completeFaceImport(final FaceSkinImporter.FaceSkinMetadata faceSkinMetadata) {
                                            // Posted to the UI thread because it shows a toast and
                                            // dismisses the dialog.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (faceSkinMetadata == null) {
                                                        Toast.makeText(MaskShootActivity.this, getResources().getText(R.string.shoot_fail), Toast.LENGTH_SHORT).show();
                                                        if (mProgressDialog != null) {
                                                            mProgressDialog.dismiss();
                                                            mProgressDialog = null;
                                                        }
                                                    } else {
                                                        createUserMask(faceSkinMetadata);

                                                        if (mProgressDialog != null) {
                                                            mProgressDialog.dismiss();
                                                            mProgressDialog = null;
                                                        }

                                                        // Closes only after createUserMask has sent its
                                                        // broadcast.
                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                } else {
                    // A failed capture shows a toast, dismisses the dialog and keeps the camera
                    // open.
                    Toast.makeText(MaskShootActivity.this, getResources().getText(R.string.shoot_fail), Toast.LENGTH_SHORT).show();
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Recording results are not used by this screen.
     */
    @Override
    public void onRecordComplete(boolean result, String filePath) {

    }
    //endregion
}
