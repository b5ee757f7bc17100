/*
 * Runs the camera screen: it builds the category and mask pickers, attaches a PlatformViewAndroid
 * engine view, and sends mask picks, photo captures and video recordings to that engine, then
 * opens a share screen when the engine reports a finished file. Picking a category swaps the mask
 * list between MaskAdapter for built-in categories and UserMaskAdapter for Category.MyCategory. A
 * picked mask goes through setMask, which sets the toggle button's cover image and calls
 * setMaskToEngine. Engine callbacks are moved back to the UI thread with runOnUiThread or a
 * main-looper Handler. From onResume the capture and record buttons stay disabled until
 * onInitialized or a failed start, and a shared counter keeps the waiting overlay visible until
 * each show has a matching hide.
 */
package com.linecorp.egg;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.linecorp.egg.adapter.CategoryAdapter;
import com.linecorp.egg.adapter.FaceImageDetector;
import com.linecorp.egg.adapter.MaskAdapter;
import com.linecorp.egg.adapter.UserMaskAdapter;
import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.PreferenceManager;
import com.linecorp.egg.dialog.LanDialogFactory;
import com.linecorp.egg.log.MaskDurationTimer;
import com.linecorp.egg.model.Category;
import com.linecorp.egg.model.DownloadEventListener;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.model.PhotoMask;
import com.linecorp.egg.ui.CropTansformation;
import com.linecorp.egg.ui.ForegroundToggleButton;
import com.linecorp.egg.ui.LinearSpacingItemDecorator;
import com.linecorp.egg.ui.TimerButton;
import com.linecorp.witmaskcore.FaceSkinImporter;
import com.linecorp.witmaskcore.PlatformViewAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_CAPTURE;
import static com.linecorp.egg.analytics.BaseTracker.ACTION_RECORD;
import static com.linecorp.egg.analytics.BaseTracker.ACTION_SELECT_MASK;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_DURATION;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_PHOTO;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_START;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_STOP;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_CAMERA;

/**
 * Implements the engine's view and capture callbacks and also DownloadEventListener<Mask>. The
 * activity itself listens to downloads started by a plain click on a mask, while downloads started
 * by a selection change go to MaskDownloadHandler.
 */
public class MainActivity extends BaseActivity
        implements PlatformViewAndroid.PlatformViewHandler, PlatformViewAndroid.PlatformViewCaptureHandler, DownloadEventListener<Mask> {

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply with it reloads the user mask
     * images.
     */
    private final static int REQUEST_TAKE_PICTURE = 1;

    /**
     * Request codes passed to mGLView.capture and handed back in onCaptureComplete, which uses
     * them to tell a capture for a new user mask from a plain photo.
     * ENGINE_CAPTURE_REQUEST_FOR_PICTURE also serves as the pixel limit that createAndSetUserMask
     * passes to getTransformedBitmap.
     */
    private final static int ENGINE_CAPTURE_REQUEST_FOR_CREATE_USER_MASK = 0x100;  //256
    private final static int ENGINE_CAPTURE_REQUEST_FOR_PICTURE = 0x200; //512

    /**
     * Boolean intent extra; when true, initialize shows the coach overlay once the record button
     * has been laid out.
     */
    public static final String EXTRA_SHOW_COACH = "EXTRA_SHOW_COACH";

    private PlatformViewAndroid   mGLView;

    private ContentProvider mContentProvider;
    private CategoryAdapter mCategoryAdapter;
    private MaskAdapter mMaskAdapter;
    private UserMaskAdapter mUserMaskAdapter;
    private TextView mTriggerTextView;

    private RecyclerView mMaskRecycler;
    private CropCircleTransformation mCircleTransformation;

    /**
     * Listener for downloads started by selecting a mask; on completion it hides the waiting
     * overlay shown before the download and applies the mask.
     */
    private MaskDownloadHandler mMaskDownloadHandler = new MaskDownloadHandler();

    /**
     * Replaced from preferences in initialize and passed to mGLView.start on every resume, so the
     * literal only holds until initialize runs.
     */
    private int mDeviceGrade = 1; //default grade

    /**
     * Started with the mask's nickname on every mask load, and stopped in onPause.
     */
    private MaskDurationTimer mMaskDurationTimer = new MaskDurationTimer();

    /**
     * Set by onPause when it ends an active recording, so that onRecordComplete does not open the
     * share screen for that file; cleared on each onResume.
     */
    protected boolean mRecordingStoppedByLifeCycle = false;

    /**
     * Last mask handed to the engine by setMaskToEngine, and the mask the share screens receive.
     * It stays null until the first mask reaches an existing engine view.
     */
    private Mask mCurrentMask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize, because initialize looks up every view by id;
        // subclasses can supply another layout through getContentView.
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initialize();
    }

    @LayoutRes
    protected int getContentView() {
        return R.layout.activity_main;
    }

    protected void initialize() {
        // Read once here; onResume passes it to the engine each time it starts.
        mDeviceGrade = PreferenceManager.getDeviceGrade(this);

        mCircleTransformation = new CropCircleTransformation(this);

        mContentProvider = ContentProvider.getInstance(this);

        List<Category> categories = mContentProvider.getCategories();
        mCategoryAdapter = new CategoryAdapter(this, categories);

        RecyclerView categoryRecycler = (RecyclerView) findViewById(R.id.recyclerCategory);

        categoryRecycler.addItemDecoration(new LinearSpacingItemDecorator(0,
                        getResources().getDimension(R.dimen.item_mask_spacing),
                        getResources().getDimension(R.dimen.item_mask_edge_spacing)));
        categoryRecycler.setAdapter(mCategoryAdapter);

        mUserMaskAdapter = new UserMaskAdapter(this);
        // The mask list starts empty and is filled from the first category at the end of
        // initialize.
        mMaskAdapter = new MaskAdapter(this, new ArrayList<Mask>());

        mMaskRecycler = (RecyclerView) findViewById(R.id.recyclerMask);
        mMaskRecycler.addItemDecoration(new LinearSpacingItemDecorator(0,
                getResources().getDimension(R.dimen.item_mask_spacing),
                getResources().getDimension(R.dimen.item_mask_edge_spacing)));
        mMaskRecycler.setAdapter(mMaskAdapter);

        mTriggerTextView = (TextView) findViewById(R.id.txtViewTrigger);

        // Tapping the gradient unchecks the mask toggle, and the toggle's listener then slides the
        // content menu down.
        findViewById(R.id.viewGradient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton)findViewById(R.id.tglBtnMask)).setChecked(false);
            }
        });
        // Returns true for every touch, so touches on the content panel are consumed and do not
        // reach views under it.
        findViewById(R.id.viewContent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.btnCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture stays disabled until onCaptureCompleted runs, so repeated taps start
                // only one engine capture.
                findViewById(R.id.btnCapture).setEnabled(false);

                String filePath = ContentProvider.createTempImageFileName().getAbsolutePath();

                takePicture(filePath);

                AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_CAPTURE, LABEL_PHOTO, 1L);
            }
        });

        ((ToggleButton)findViewById(R.id.btnRec)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The record toggle's checked state drives recording: onPause, onBackPressed and
                // onRecordComplete also stop a recording by unchecking it, which runs stopRec
                // through this listener.
                if(isChecked)
                    startRec();
                else
                    stopRec();
            }
        });

        findViewById(R.id.imgBtnFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextFilter();
            }
        });

        findViewById(R.id.imgBtnAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAboutActivity();
            }
        });

        mCategoryAdapter.setSelectionChangeListener(new CategoryAdapter.OnSelectionChangeListener() {
            @Override
            public void onChange(Category category) {

                // A null category is ignored and changes nothing.
                if(category != null) {
                    if(category != Category.MyCategory) {

                        List<Mask> masks = category.getMasks();

                        // Passes the current mask's position in the new list, or -1 when no mask
                        // has been applied yet or the mask is not in this category. For example,
                        // mask C in a list A, B, C gives 2.
                        int index = mCurrentMask == null ? -1 : masks.indexOf(mCurrentMask);

                        mMaskAdapter.setItems(category.getMasks(), index);
                        mMaskRecycler.setAdapter(mMaskAdapter);

                        // The user mask adapter is detached here, so its image loading is stopped.
                        mUserMaskAdapter.stopLoadImage();
                    } else if(category == Category.MyCategory) {

                        // Entering MyCategory clears the engine mask before the user list is
                        // shown, so no built-in mask stays on while the user list is visible.
                        setMask(Mask.Empty);

                        mMaskRecycler.setAdapter(mUserMaskAdapter);

                        mUserMaskAdapter.startLoadImage();

                        ToggleButton btnRec = (ToggleButton) findViewById(R.id.btnRec);

                        // Creating a new user mask is offered only while no recording is running.
                        boolean enableToCreate = !btnRec.isChecked();

                        mUserMaskAdapter.setEnableToCreate(enableToCreate);
                    }
                }
            }
        });

        mMaskAdapter.setClickListener(new MaskAdapter.OnItemClickListener() {
            @Override
            public boolean onClick(View view, int position) {

                // Returns whether the mask is already downloaded. If it is not downloaded and no
                // download is running, a download starts with this activity as listener, and
                // onCompleted refreshes the categories and the badge.
                Mask mask = mMaskAdapter.getItem(position);

                boolean isDownloaded = mask.isDownloaded();

                if(!isDownloaded && !mask.isOnDownloading()) {
                    mask.downloadContent(MainActivity.this, MainActivity.this);
                }

                return isDownloaded;
            }
        });

        mMaskAdapter.setSelectionChangeListener(new MaskAdapter.OnSelectionChangeListener() {
            @Override
            public void onChange(Mask mask) {
                // null clears the mask. A mask that is neither downloaded nor downloading shows
                // the overlay and downloads through MaskDownloadHandler, which applies it when
                // done. In every other case, including a download still in progress, the mask is
                // applied at once.
                if (mask == null) {
                    setMask(Mask.Empty);
                } else if (!mask.isDownloaded() && !mask.isOnDownloading()) {
                    Log.d("WAITING_DIALOG", "Show: mMaskAdapter.setSelectionChangeListener");
                    showWaitingDialog();
                    mask.downloadContent(MainActivity.this, mMaskDownloadHandler);
                } else {
                    setMask(mask);
                }
            }
        });

        mUserMaskAdapter.setSelectionChangeListener(new MaskAdapter.OnSelectionChangeListener() {
            @Override
            public void onChange(Mask mask) {
                // Only PhotoMask picks build a face mask; a non-null mask of any other type is
                // ignored here.
                if(mask == null) {
                    setMask(Mask.Empty);
                } else if(mask instanceof PhotoMask) {
                    createAndSetUserMask((PhotoMask)mask);
                }
            }
        });

        mUserMaskAdapter.setClickListener(new MaskAdapter.OnItemClickListener() {
            @Override
            public boolean onClick(View view, int position) {

                Mask mask = mUserMaskAdapter.getItem(position);

                // The add entry starts a capture for a new user mask and reports false.
                if(mask == Mask.AddUserMask) {
                    takePictureForCreateUserMask();
                    return false;
                }

                // A user mask not yet built for this uid needs its cover photo. If that file is
                // gone, the engine mask is cleared, the image list is reloaded and false is
                // returned; otherwise true is returned.
                if(mContentProvider.getUserMasks(mask.getUid()) == null) {

                    String coverPath = (String)mask.getCoverImage();

                    File coverFile = new File(coverPath);

                    if(!coverFile.exists()) {
                        setMask(Mask.Empty);
                        mUserMaskAdapter.stopLoadImage();
                        mUserMaskAdapter.startLoadImage();

                        return false;
                    }
                }

                return true;
            }
        });

        findViewById(R.id.imgBtnCameraRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateCamera();
            }
        });

        ((ToggleButton)findViewById(R.id.tglBtnMask)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showContentMenu(isChecked);
            }
        });

        // The engine view is created only after every listener is registered.
        initMaskEngine();

        if(getIntent().getBooleanExtra(EXTRA_SHOW_COACH, false)) {

            findViewById(R.id.view_coach).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.view_coach).setVisibility(View.GONE);
                }
            });

            // Waits for the first global layout so the coach overlay appears after views have
            // sizes. The listener removes itself, so it runs only once.
            final ViewTreeObserver observer = findViewById(R.id.btnRec).getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View v = findViewById(R.id.btnRec);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showCoachView();
                }
            });
        }

        updateNewBadge();
        // Fills the mask list from the first category when any exist. It passes no selection
        // index, unlike the category listener.
        if (mCategoryAdapter.getItemCount() > 0) {
            mMaskAdapter.setItems(mCategoryAdapter.getItem(0).getMasks());
        }
    }
    /**
     * Slides the content panel up when checked and down when unchecked.
     */
    private void showContentMenu(boolean isChecked) {
        View targetView = findViewById(R.id.layoutContent);
        if(targetView != null) {
            // The panel is made visible before either animation, and its visibility is never set
            // back to GONE here, so hiding depends only on the slide_hide_down animator.
            targetView.setVisibility(View.VISIBLE);
            targetView.clearAnimation();
            if (isChecked) {
                AnimatorSet ax = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.slide_show_up);
                ax.setTarget(targetView);
                ax.start();
            }else {
                AnimatorSet ax1 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.slide_hide_down);
                ax1.setTarget(targetView);
                ax1.start();
            }
        }
    }

    /**
     * Shows the dot only while the category adapter reports a new item; it is re-checked after
     * each successful click-started download.
     */
    private void updateNewBadge() {
        View view = findViewById(R.id.imgDot);
        view.setVisibility(mCategoryAdapter.hasNewItem() ? View.VISIBLE : View.GONE);
    }

    private void takePictureForCreateUserMask() {

        ToggleButton recButton = (ToggleButton) findViewById(R.id.btnRec);
        View captureButton = findViewById(R.id.btnCapture);

        // Does nothing while recording or while either button is disabled, which also blocks a
        // second capture while one is running.
        if(recButton.isChecked() || !recButton.isEnabled() || !captureButton.isEnabled())
            return;

        // Both buttons stay disabled, and the overlay shown here stays up, until
        // onCaptureForCreateUserMaskCompleted re-enables the buttons and hides the overlay.
        captureButton.setEnabled(false);
        recButton.setEnabled(false);

        setMask(Mask.Empty);
        showWaitingDialog();
        mUserMaskAdapter.stopLoadImage();

        // The engine answers through onCaptureComplete with this request code, which sends the
        // result to onCaptureForCreateUserMaskCompleted.
        mGLView.capture(ContentProvider.createImageFile().getAbsolutePath(), ENGINE_CAPTURE_REQUEST_FOR_CREATE_USER_MASK);

    }

    /**
     * Builds and applies a user face mask from a PhotoMask's cover photo, or reuses the one the
     * content provider already holds for the same uid.
     */
    private synchronized void createAndSetUserMask(final PhotoMask mask) {

        String uid = mask.getUid();

        PhotoMask userMask = mContentProvider.getUserMasks(uid);

        // A cached mask is applied directly, without the overlay or a face import.
        if(userMask != null) {
            setMask(userMask);
        } else {
            Log.d("WAITING_DIALOG", "Show: createAndSetUserMask");
            showWaitingDialog();

            // Decodes the cover, rotates it by its stored orientation and scales it so its longer
            // side is at most 512 pixels.
            final Bitmap bitmap = getTransformedBitmap((String)mask.getCoverImage(), mask.getOrientation(), ENGINE_CAPTURE_REQUEST_FOR_PICTURE);

            FaceSkinImporter.FaceImportCallback callback = new FaceSkinImporter.FaceImportCallback() {
                @Override
                public void completeFaceImport(final FaceSkinImporter.FaceSkinMetadata metadata) {

                    // The import callback may run off the UI thread, so toasts, selection and mask
                    // changes are moved back onto it.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The finally block recycles the bitmap and hides the overlay whether
                            // the import failed, returned no mask or threw, so the single show
                            // above meets exactly one hide.
                            try {
                                if (metadata == null) {
                                    Toast.makeText(MainActivity.this, MainActivity.this.getResources().getText(R.string.EGG_SHOOT_FAIL), Toast.LENGTH_SHORT).show();

                                    // A failed import clears the user list selection and the
                                    // engine mask.
                                    mUserMaskAdapter.setSelectedIndex(-1);
                                    setMask(Mask.Empty);
                                } else {
                                    PhotoMask createdMask = mContentProvider.createUserMask(MainActivity.this, mask, metadata.skinUV, metadata.texture);
                                    // A null result leaves the current mask as it was.
                                    if (createdMask != null) {
                                        setMask(createdMask);
                                    }
                                }
                            } finally {
                                bitmap.recycle();

                                Log.d("WAITING_DIALOG", "Hide: createAndSetUserMask");
                                MainActivity.this.hideWaitingDialog();
                            }

                        }
                    });

                }
            };

            FaceSkinImporter.importFaceSkin(this, bitmap, callback);
        }
    }

    /**
     * Decodes a file and returns it rotated by imageOrientation degrees and scaled down so neither
     * side exceeds limit. Example with limit 512: a 4000x3000 image gives scale 512/4000 = 0.128
     * and a 512x384 result, while a 400x300 image keeps scale 1.
     */
    private Bitmap getTransformedBitmap(String imagePath, int imageOrientation, int limit) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        float scale = 1.0f;

        if(bw > limit || bh > limit) {
            int maxSize      = Math.max(bw, bh);
            scale = (float)limit / maxSize;
        }

        Matrix matrix = new Matrix();

        switch (imageOrientation)
        {
            case 0:
                matrix.setScale(scale, scale);
                break;
            default:
                // Orientation 90 gives -(360-90) = -270 degrees, which is the same turn as +90;
                // postScale applies the scale after the rotation.
                int degree = -(360 - imageOrientation);
                matrix.setRotate(degree);
                matrix.postScale(scale, scale);
                break;
        }

        // Rotation with filtering can swap width and height, so a 90-degree turn of 512x384 after
        // scaling becomes 384x512.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);

        // createBitmap can return the source itself when the matrix changes nothing, for example
        // with orientation 0 and scale 1, so the source is recycled only when a new bitmap was
        // made.
        if(resultBitmap != bitmap) {
            bitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Creates the engine view, sets this activity as both its handler and its capture handler, and
     * adds it to cameraContainer. Those two handlers receive the initialization, failure,
     * recording and capture callbacks below.
     */
    private void initMaskEngine(){
        mGLView = new PlatformViewAndroid(this);
        mGLView.handler = this;

        ViewGroup target = (ViewGroup) findViewById(R.id.cameraContainer);
        target.addView(mGLView);

        mGLView.captureHandler = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mRecordingStoppedByLifeCycle = false;

        // Buttons stay disabled until onInitialized enables them, or until the failure branch
        // below does.
        findViewById(R.id.btnCapture).setEnabled(false);
        findViewById(R.id.btnRec).setEnabled(false);

        Log.d("WAITING_DIALOG", "Destroy: onResume");
        // Resets the counter so shows left over from before the pause cannot keep the overlay up.
        // The show that follows is matched by the hide in onInitialized or by the start-failure
        // branch.
        destroyWaitingDialog();

        if(mGLView != null) {
            Log.d("WAITING_DIALOG", "Show: onResume");

            showWaitingDialog();

            mGLView.onResume();
            // A false start re-enables the buttons and hides the overlay at once, since no
            // onInitialized is expected to balance the show.
            if(!mGLView.start(this, mDeviceGrade)) {
                Log.d("WAITING_DIALOG", "Hide: onResume -- start Fail");
                findViewById(R.id.btnCapture).setEnabled(true);
                findViewById(R.id.btnRec).setEnabled(true);
                hideWaitingDialog();
            }
        }

        // Re-enables the add-user-mask entry, which startRec disables, and refreshes item 0 of the
        // user list.
        Mask.AddUserMask.setEnabled(true);
        mUserMaskAdapter.notifyItemChanged(0);

        LanDialogFactory.showNotices(true, this, getSupportFragmentManager());

        AnalyticsTracker.getInstance().sendScreen(SCREEN_CAMERA);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("WAITING_DIALOG", "Destroy: onPause");
        destroyWaitingDialog();

        // Unchecking the record toggle runs stopRec through its listener. The flag is set first,
        // so onRecordComplete skips the share screen for a recording cut short by leaving.
        ToggleButton btn = (ToggleButton)findViewById(R.id.btnRec);
        if(btn.isChecked()) {
            mRecordingStoppedByLifeCycle = true;
            ((ToggleButton)findViewById(R.id.btnRec)).setChecked(false);
        }

        if(mGLView != null) {
            mGLView.onPause();
            mGLView.stop();
        }

        if(mMaskDurationTimer != null)
            mMaskDurationTimer.stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The user mask adapter is released only when the activity is destroyed; onPause leaves it
        // alone.
        if(mUserMaskAdapter != null)
            mUserMaskAdapter.release();
    }

    public void startRec() {

        AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_RECORD, LABEL_START, 1L);

        // Capture and About stay disabled until onRecordComplete re-enables them.
        findViewById(R.id.btnCapture).setEnabled(false);
        findViewById(R.id.imgBtnAbout).setEnabled(false);

        Mask.AddUserMask.setEnabled(false);
        // Item 0 is refreshed only while the user list is the one shown.
        if(mCategoryAdapter.getSelectedItem() == Category.MyCategory)
            mUserMaskAdapter.notifyItemChanged(0);

        File tmpVideoFileName = ContentProvider.createTempVideoFileName();

        // Removes any file already at the temp video path before recording into it.
        if(tmpVideoFileName.exists())
            tmpVideoFileName.delete();

        String filePath = tmpVideoFileName.getAbsolutePath();

        boolean isStarted = startVideoRecording(filePath);
        // A start that fails is reported as a failed recording, unless the engine has already
        // done so and unchecked the button: that unchecks it, which stops, and re-enables the
        // buttons.
        if(!isStarted && ((ToggleButton)findViewById(R.id.btnRec)).isChecked()) {
            onRecordComplete(false, filePath);
        }
    }

    public void stopRec() {
        // The record button stays disabled until onRecordComplete re-enables it.
        findViewById(R.id.btnRec).setEnabled(false);

        AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_RECORD, LABEL_STOP, 1L);

        // The elapsed time is read from TimerButton before stopping and sent as the value of the
        // duration event.
        int sec = ((TimerButton)findViewById(R.id.btnRec)).getRecordingTime();
        AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_RECORD, LABEL_DURATION, sec);

        stopVideoRecording();
    }

    /**
     * Shows the mask's cover on the toggle button, logs the pick and hands the mask to the engine.
     * Mask.Empty clears the cover but still goes through logging and the engine, which receives a
     * null path.
     */
    public void setMask(final Mask mask) {

        final ForegroundToggleButton toggleButton = (ForegroundToggleButton) findViewById(R.id.tglBtnMask);

        if (mask == Mask.Empty) {
            toggleButton.setForeground(null);
        }
        else {
            try {
                if (mask instanceof PhotoMask) {
                    // A PhotoMask's cover is cropped to its face area before the circle crop, and
                    // both source and result are cached on disk; other covers get only the circle
                    // crop with the result cached.
                    RectF rect = ((PhotoMask) mask).getFaceArea();

                    CropTansformation cropTransform = new CropTansformation(this, rect.left, rect.top, rect.right, rect.bottom);

                    Glide.with(this).load(mask.getCoverImage())
                            .bitmapTransform(cropTransform, mCircleTransformation)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new ViewTarget<ForegroundToggleButton, GlideDrawable>(toggleButton) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                    view.setForeground(resource);
                                }
                            });
                } else {
                    Glide.with(this).load(mask.getCoverImage())
                            .bitmapTransform(mCircleTransformation)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new ViewTarget<ForegroundToggleButton, GlideDrawable>(toggleButton) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                    view.setForeground(resource);
                                }
                            });
                }
            } catch (Exception e) {
            }
        }

        // Runs even if starting the cover image load threw, because the catch above swallows the
        // error, so the engine still receives the mask.
        String name = mask.getNickName();
        AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_SELECT_MASK, name, 1L);

        setMaskToEngine(mask);
    }

    public void startAboutActivity(){
        Intent intent = new Intent(this, AboutActivity.class);
        // SINGLE_TOP reuses an About screen already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    private void startVideoShareActivity(String filePath) {
        Log.d("startVideoShareActivity", "startVideoShareActivity");
        Intent intent = new Intent(this, VideoShareActivity.class);
        intent.putExtra(VideoShareActivity.EXTRA_VIDEO_FILE_PATH, filePath);
        // The last mask is added only when it is not a PhotoMask; when mCurrentMask is null the
        // check passes and a null extra is put.
        if(!(mCurrentMask instanceof PhotoMask))
            intent.putExtra(VideoShareActivity.EXTRA_LAST_SELECTION_MASK, mCurrentMask);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void startImageShareActivity(String filePath) {
        Intent intent = new Intent(this, ImageShareActivity.class);
        intent.putExtra(ImageShareActivity.EXTRA_IMAGE_FILE_PATH, filePath);
        // Same rule as the video share screen: user PhotoMasks are never sent, and a null mask is
        // put as a null extra.
        if(!(mCurrentMask instanceof PhotoMask))
            intent.putExtra(ImageShareActivity.EXTRA_LAST_SELECTION_MASK, mCurrentMask);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void showCoachView(){

        findViewById(R.id.view_coach).setVisibility(View.VISIBLE);
    }

    /**
     * Plays the face-area animation on viewFaceArea; exceptions from loading or starting it are
     * swallowed.
     */
    private void showFaceAreaMessage() {
        try {
            View faceArea = findViewById(R.id.viewFaceArea);
            faceArea.clearAnimation();
            AnimatorSet ax = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.facearea);
            ax.setTarget(faceArea);
            ax.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the overlay is showing. Otherwise it first closes the mask menu,
        // then stops a running recording, and only when neither is active does it leave the
        // screen.
        if(!isWaitingDialogShowing()) {

            if(((ToggleButton)findViewById(R.id.tglBtnMask)).isChecked()){
                ((ToggleButton)findViewById(R.id.tglBtnMask)).setChecked(false);

            }else if(((ToggleButton)findViewById(R.id.btnRec)).isChecked()){
                ((ToggleButton)findViewById(R.id.btnRec)).setChecked(false);
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Any other request code or result only reaches the superclass.
        if(requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
            mUserMaskAdapter.startLoadImage();
        }
    }

    @Override
    public void onStarted() {
    }

    /**
     * Called for downloads started by a plain click. It refreshes every category item, then shows
     * a toast on failure or re-checks the new-item badge on success.
     */
    @Override
    public void onCompleted(boolean success, Mask state) {

        mCategoryAdapter.notifyDataSetChanged();

        if(!success){
            Toast.makeText(MainActivity.this, getString(R.string.EGG_CONTENT_DOWNLOAD_FAIL), Toast.LENGTH_SHORT).show();
        }
        else{
            updateNewBadge();
        }

    }


    private class MaskDownloadHandler implements DownloadEventListener<Mask> {

        @Override
        public void onStarted() {

        }

        @Override
        public void onCompleted(boolean success, Mask mask) {
            // Matches the show made in the mask selection listener before the download started.
            Log.d("WAITING_DIALOG", "Hide: MaskDownloadHandler.onCompleted");
            hideWaitingDialog();

            // The mask is applied whether or not the download succeeded.
            setMask(mask);

            // Refreshes only the selected category's item, not the whole list.
            mCategoryAdapter.notifyItemChanged(mCategoryAdapter.getSelectedIndex());

            if(!success){
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.EGG_CONTENT_DOWNLOAD_FAIL), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // waiting dialog handler.
    private static volatile int mShowCount = 0;
    /**
     * The counter and this lock are static, so every instance of this activity class shares one
     * overlay count.
     */
    private static final Object mLockObject = new Object();

    /**
     * Only a show made at a count of zero or below makes the overlay visible; later shows only
     * raise the count. For example, show, show, hide leaves the count at 1 and the overlay up.
     */
    protected void showWaitingDialog() {
        synchronized (mLockObject) {
            if (mShowCount <= 0) {
                View view = findViewById(R.id.waitingDialog);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }

            ++mShowCount;
            Log.d("WAITING_DIALOG", String.format("Show Count: %d", mShowCount));
        }
    }

    /**
     * A hide that reaches zero or below calls destroyWaitingDialog, which hides the view and
     * resets the count to 0. A surplus hide at 0 briefly makes -1 and is then reset, so the count
     * never stays negative.
     */
    protected void hideWaitingDialog() {
        synchronized (mLockObject) {

            --mShowCount;

            if (mShowCount <= 0)
                destroyWaitingDialog();
            Log.d("WAITING_DIALOG", String.format("Hide Count: %d", mShowCount));
        }
    }

    /**
     * Read by onBackPressed, which ignores back while the count is positive.
     */
    protected boolean isWaitingDialogShowing() {
        synchronized (mLockObject) {
            return mShowCount > 0;
        }
    }

    /**
     * Hides the overlay and forces the count to 0, whatever shows are still pending; onResume and
     * onPause use this to drop counts from earlier work.
     */
    protected void destroyWaitingDialog() {
        synchronized (mLockObject) {
            View view = findViewById(R.id.waitingDialog);

            if (view != null)
                view.setVisibility(View.GONE);
            mShowCount = 0;
            Log.d("WAITING_DIALOG", String.format("Destroy Count: %d", mShowCount));
        }
    }

    protected void setNextFilter()
    {
        // The filter button stays disabled until the engine calls onFilterChanged.
        if(this.mGLView != null){
            findViewById(R.id.imgBtnFilter).setEnabled(false);
            this.mGLView.nextFilter();
        }
    }

    protected void takePicture(String filePath)
    {
        // The result arrives in onCaptureComplete with ENGINE_CAPTURE_REQUEST_FOR_PICTURE, which
        // routes it to onCaptureCompleted.
        mGLView.capture(filePath, ENGINE_CAPTURE_REQUEST_FOR_PICTURE);

    }

    protected boolean startVideoRecording(String path)
    {
        // Returns false when there is no engine view or startRecord throws, and startRec then
        // treats the start as failed.
        if(this.mGLView != null) {
            try {
                Point point = getVideoRecordingSize();
                return mGLView.startRecord(path, point.x, point.y);
            } catch (Exception e) {
            }
        }

        return false;
    }
    /**
     * Width 810 and height 1440 as passed to startRecord. The method is public and non-final, so a
     * subclass can return another size.
     */
    public Point getVideoRecordingSize() {
        return new Point(810, 1440);
    }

    private void stopVideoRecording() {

        // stopRecord is called only when the engine reports an active recording, but the add entry
        // is re-enabled in either case.
        if(this.mGLView != null && this.mGLView.isRecording()) {
            this.mGLView.stopRecord();
        }

        Mask.AddUserMask.setEnabled(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The item refresh is posted to the UI thread and happens only while the user list
                // is the one shown.
                if(mCategoryAdapter.getSelectedItem() == Category.MyCategory)
                    mUserMaskAdapter.notifyItemChanged(0);
            }
        });

    }
    private void setMaskToEngine(final Mask mask){

        // Nothing happens without an engine view, including the mCurrentMask update. Mask.Empty
        // maps to a null meta path, and each load restarts the duration timer with the mask's
        // nickname.
        if(this.mGLView != null) {
            mCurrentMask = mask;
            String filePath = mask == Mask.Empty ? null : mask.getMetaFilePath();
            mGLView.loadMask(filePath);

            if(mMaskDurationTimer != null)
                mMaskDurationTimer.start(this, mask.getNickName());
        }
    }

    private void rotateCamera()
    {
        if(mGLView != null)
            mGLView.rotateCamera();
    }

    @Override
    public void onRecordComplete(final boolean isSucceeded, final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A successful recording opens the share screen unless onPause ended it. A failed
                // one shows a toast and unchecks the toggle, which runs stopRec and disables the
                // record button; the lines after that re-enable it.
                if (isSucceeded) {
                    if (!mRecordingStoppedByLifeCycle)
                        startVideoShareActivity(filePath);
                } else {
                    Toast.makeText(MainActivity.this, R.string.EGG_RECORD_FAIL, Toast.LENGTH_SHORT).show();
                    ((ToggleButton) findViewById(R.id.btnRec)).setChecked(false);
                }

                findViewById(R.id.btnRec).setEnabled(true);

                findViewById(R.id.btnCapture).setEnabled(true);
                findViewById(R.id.imgBtnAbout).setEnabled(true);
            }
        });
    }

    @Override
    public void onCaptureComplete(boolean isSucceeded, String filePath, int requestCode) {

        // Request codes other than the two engine capture codes are ignored.
        if(requestCode == ENGINE_CAPTURE_REQUEST_FOR_PICTURE) {
            onCaptureCompleted(isSucceeded, filePath);
        }
        else if(requestCode == ENGINE_CAPTURE_REQUEST_FOR_CREATE_USER_MASK) {
            onCaptureForCreateUserMaskCompleted(isSucceeded, filePath);
        }
    }

    /**
     * Opens the image share screen on success or shows a toast on failure; either way it
     * re-enables the capture button disabled by its click handler.
     */
    protected void onCaptureCompleted(final boolean isSucceeded, final String filePath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSucceeded){
                    startImageShareActivity(filePath);
                }
                else{
                    Toast.makeText(MainActivity.this, R.string.EGG_CAPTURE_FAIL, Toast.LENGTH_SHORT).show();
                }

                findViewById(R.id.btnCapture).setEnabled(true);
            }
        });
    }

    /**
     * Returns true only when FaceImageDetector produced a bitmap and FaceSkinImporter found face
     * bounds in it; the bitmap is recycled right after detection.
     */
    private boolean hasFace(String filePath) {
        boolean detected = false;
        Bitmap originFaceBitmap = FaceImageDetector.getNoneRotatedBitmap(filePath, 0, 512);
        if (originFaceBitmap != null) {
            RectF faceRect = FaceSkinImporter.detectFaceBounds(this, originFaceBitmap, 0);
            originFaceBitmap.recycle();

            if (faceRect != null)
                detected = true;
        }
        return detected;
    }

    /**
     * Checks a capture for a new user mask for a face, then waits for the media scanner to index
     * it. UI work is posted to the main looper, and the final post always reloads the images,
     * hides the overlay shown by takePictureForCreateUserMask and re-enables both buttons.
     */
    protected void onCaptureForCreateUserMaskCompleted(final boolean isSucceeded, final String filePath) {

        if(isSucceeded) {

            if(hasFace(filePath)) {

                // The count before the scan request is the baseline the loop below waits to see
                // exceeded.
                int  albumCount = getMediaAlbumImageCount();

                Log.d("CreateUserMask", "Capture Success, sendBroadcast to MediaScanner");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));

                try {
                    int retryCount = 0;
                    int currentAlbumCount = getMediaAlbumImageCount();

                    // wait until the media scanner has picked up the new image
                    while ((currentAlbumCount - albumCount) <= 0) {
                        Log.d("FACE", "Wait Media Scanner");

                        // Sleeps on the calling thread. retryCount runs 0 through 6 and the check
                        // breaks when it reads 6, so the loop makes at most seven one-second
                        // waits.
                        Thread.sleep(1000);

                        currentAlbumCount = getMediaAlbumImageCount();

                        if (retryCount++ > 5)
                            break;
                    }
                }
                catch (Exception e) {

                }
            }
            else {
                // A capture with no face found shows the face-area hint instead of being scanned.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showFaceAreaMessage();
                    }
                });
            }
        }
        else{
            // A failed capture also shows the face-area hint.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showFaceAreaMessage();
                }
            });
        }

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                mUserMaskAdapter.startLoadImage();
                hideWaitingDialog();

                ToggleButton btnRec = (ToggleButton) findViewById(R.id.btnRec);
                View capture = findViewById(R.id.btnCapture);

                capture.setEnabled(true);
                btnRec.setEnabled(true);
            }
        });
    }

    /**
     * Returns the number of rows for all external images; the projection and sort order do not
     * change that count.
     */
    private int getMediaAlbumImageCount() {

        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION
        };

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    @Override
    public void onInitialized() {

        // Uses the selection of the list being shown: the user list when MyCategory is selected,
        // otherwise the mask list.
        Mask targetMask = mMaskAdapter.getSelectedItem();

        if(mCategoryAdapter.getSelectedItem() == Category.MyCategory)
            targetMask = mUserMaskAdapter.getSelectedItem();

        if(targetMask != null) {

            // The mask goes to the engine directly rather than through setMask, so the toggle
            // cover, mCurrentMask and the selection event stay as they were.
            String filePath = targetMask == Mask.Empty ? null : targetMask.getMetaFilePath();
            mGLView.loadMask(filePath);

            if(mMaskDurationTimer != null)
                mMaskDurationTimer.start(this, targetMask.getNickName());
        }

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // Enables the buttons that onResume disabled; the hide matches onResume's show.
            findViewById(R.id.btnCapture).setEnabled(true);
            findViewById(R.id.btnRec).setEnabled(true);

                Log.d("WAITING_DIALOG", "Hide: onInitialized");
                hideWaitingDialog();
            }
        });
    }

    @Override
    public void onCameraOpenFailed() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any dismissal of this alert, including the OK button, finishes the activity,
                // because the dismiss listener does that work.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                alert.setTitle(getString(R.string.EGG_FAIL));
                alert.setMessage(getString(R.string.EGG_FAIL_OPEN_CAMERA));
                alert.setPositiveButton(getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dlg = alert.create();

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MainActivity.this.finish();
                    }
                });

                dlg.show();
            }
        });
    }

    @Override
    public void onDeviceNotSupportedYet() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same pattern as the camera failure alert: dismissing it in any way finishes the
                // activity.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                alert.setTitle(getString(R.string.EGG_NOT_SUPPORT));
                alert.setMessage(getString(R.string.EGG_DEVICE_NOT_SUPPORTED_YET));
                alert.setPositiveButton(getString(R.string.EGG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dlg = alert.create();

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                dlg.show();
            }
        });
    }

    @Override
    public void onFaceCountChanged(int faceCount)
    {
    }

    @Override
    public void onMaskLoaded(){
        // A mask load and an effect load both refresh the trigger text.
        showTrigger();
    }

    @Override
    public void onFilterChanged(final String filterName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-enables the filter button that setNextFilter disabled.
                findViewById(R.id.imgBtnFilter).setEnabled(true);
            }
        });
    }

    @Override
    public void onEffectLoaded(){
        showTrigger();
    }

    /**
     * Reads the engine's trigger message on the UI thread. A non-empty message runs the trigger
     * animation on the text, while a null or empty one makes the text invisible with alpha 0.
     */
    private void showTrigger(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = mGLView.getTriggerMessage();
                mTriggerTextView.setText(message);
                if(message != null && message.length() > 0){
                    showTriggerAnimation();
                }else{
                    mTriggerTextView.setAlpha(0);
                }

            }
        });
    }

    private void showTriggerAnimation(){
        try{
            // Exceptions from loading or starting the trigger animator are swallowed, leaving the
            // text as set.
            AnimatorSet ax1 = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this, R.animator.trigger);
            ax1.setTarget(mTriggerTextView);
            ax1.start();
        }catch(Exception e){}
    }
}
