/*
 * Serves a video capture request by recording to a caller-chosen target or to a new file. onCreate
 * sets mVideoFilePath from the EXTRA_OUTPUT extra, a temporary file when that extra is a content
 * URI, or a timestamped .mp4 under the public Movies directory. It then clamps the duration limit
 * and sets up the record button. startRec clears that path and records into it, and
 * onRecordComplete, on the UI thread, either shows a failure toast or calls closeActivity.
 * closeActivity sets the caller's result from mOutputContentUri and mHasOutputUri, so both must
 * stay as onCreate left them.
 */
package com.linecorp.egg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.net.FileHelper;
import com.linecorp.egg.ui.TimerButton;

import java.io.File;
import java.io.IOException;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_RECORD;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_START;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_CAMERA;

/**
 * Recording screen for video capture requests. It writes to the caller's EXTRA_OUTPUT path or
 * content URI when one is given, otherwise to a new .mp4 in the public Movies directory, and reports back to the
 * caller.
 */
public class VideoCaptureMainActivity extends MainActivity {

    /**
     * True when the caller passed EXTRA_OUTPUT; closeActivity then returns RESULT_OK without a
     * data Intent.
     */
    private boolean mHasOutputUri = false;

    /**
     * Path the recorder writes to: the caller's file path, a temporary file for a content URI, or
     * a new file under Movies.
     */
    private String mVideoFilePath;
    /**
     * Set only for a content-scheme EXTRA_OUTPUT; non-null tells closeActivity to copy the
     * recorded file into it.
     */
    private Uri mOutputContentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if(output != null) {
            mHasOutputUri = true;
            mVideoFilePath = output.getPath();
            if(ContentResolver.SCHEME_CONTENT.equals(output.getScheme())) {
                // A content URI is no file path: the video is recorded to a temporary file and
                // copied there when the recording is done.
                mOutputContentUri = output;
                mVideoFilePath = ContentProvider.createTempVideoFileName().getAbsolutePath();
            }
            // A target inside this app's own data directory is refused, and the activity cancels
            // and finishes before any view is wired up.
            if(isInAppDataDir(mVideoFilePath)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            if(!movies.exists()) {
                // Created on demand so the new file below has a parent directory.
                movies.mkdirs();
            }

            // The file is named after the current epoch milliseconds, so each new recording gets
            // its own name.
            mVideoFilePath = new File(movies, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        }

        // The limit in seconds defaults to 300 and is clamped to 3..300: an extra of 1 becomes 3,
        // and 600 becomes 300.
        int durationLimit = Math.max(intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 300), 3);
        durationLimit = Math.min(durationLimit, 300);

        durationLimit *= 1000; // to ms

        TimerButton mBtnRec = (TimerButton)findViewById(R.id.btnRec);
        mBtnRec.setMaxTime(durationLimit);
        // The tick interval is the max time over 600: 300000 ms gives 500 ms, and the 3 s minimum
        // gives 5 ms.
        mBtnRec.setInterval(durationLimit / 600);

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing discards whatever was recorded at the path, and no result is set here.
                File videoFile = new File(mVideoFilePath);
                if(videoFile.exists()) {
                    videoFile.delete();
                }

                finish();
            }
        });

        // This screen records video only, so the still-capture button is hidden.
        findViewById(R.id.btnCapture).setVisibility(View.GONE);
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links before the comparison. The
     * separator suffix stops a sibling directory whose name merely begins with the data
     * directory's name from matching. A null path counts as outside, and an IOException counts as
     * inside.
     */
    private boolean isInAppDataDir(String path) {
        if(path == null) {
            return false;
        }
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_video_capture_main;
    }

    @Override
    public void startRec() {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_RECORD, LABEL_START, 1L);

        findViewById(R.id.btnCapture).setEnabled(false);
        findViewById(R.id.imgBtnAbout).setEnabled(false);

        // A leftover file from an earlier take is removed so the new recording starts at an empty
        // path.
        File videoFile = new File(mVideoFilePath);
        if(videoFile.exists()) {
            videoFile.delete();
        }

        boolean started = startVideoRecording(mVideoFilePath);

        // As on the camera screen, a start that fails is reported as a failed recording.
        if(!started && ((ToggleButton)findViewById(R.id.btnRec)).isChecked()) {
            onRecordComplete(false, mVideoFilePath);
        }
    }

    @Override
    public void onRecordComplete(final boolean result, final String resultPath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the activity closes unless mRecordingStoppedByLifeCycle is set, in
                // which case it stays open.
                if(result) {
                    if(!mRecordingStoppedByLifeCycle) {
                        closeActivity();
                    }
                } else {
                    Toast.makeText(
                            VideoCaptureMainActivity.this,
                            R.string.EGG_RECORD_FAIL,
                            Toast.LENGTH_SHORT).show();
                    ((ToggleButton) findViewById(R.id.btnRec)).setChecked(false);
                }
                // Re-enabled on both outcomes so another take can be started.
                findViewById(R.id.btnRec).setEnabled(true);
            }
        });

    }

    private void closeActivity() {
        // For a content URI, the temporary file is copied to the caller's URI and then deleted
        // whether or not the copy worked; RESULT_OK is set only when copyFile reports success.
        if(mOutputContentUri != null) {
            File video = new File(mVideoFilePath);
            if(FileHelper.copyFile(this, video, mOutputContentUri)) {
                setResult(Activity.RESULT_OK);
            }
            video.delete();
        } else if(mHasOutputUri) {
            // The file already sits at the caller's path, so no data Intent is needed.
            setResult(Activity.RESULT_OK);
        } else {
            // No output was requested, so the new Movies file is returned as a file URI in the
            // result data.
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(new File(mVideoFilePath)));
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void showCoachView() {
        // The camera coach overlay is hidden before the base class shows its coach view.
        findViewById(R.id.imgViewCoachCamera).setVisibility(View.GONE);
        super.showCoachView();
    }
}
