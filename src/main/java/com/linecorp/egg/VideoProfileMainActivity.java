/*
 * Records a square profile video to the file path given in EXTRA_OUTPUT and hands it back.
 * onCreate refuses a missing output or one inside the app's data directory. It also clamps the
 * duration limit and the EXTRA_MAX_RESOLUTION side length, which getVideoRecordingSize reports for
 * both dimensions. After startRec, onRecordComplete runs on the UI thread: on success it asks the
 * media scanner to index the file, then either passes it to LineVideoProfile.sendVideoToLine in
 * EXTRA_IS_CONATIVE_MODE or returns RESULT_OK. A RESULT_OK from the confirm screen under request
 * code 16 is also passed back as RESULT_OK.
 */
package com.linecorp.egg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.sys.LineVideoProfile;
import com.linecorp.egg.ui.TimerButton;

import java.io.File;
import java.io.IOException;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_RECORD;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.LABEL_START;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_CAMERA;

public class VideoProfileMainActivity extends MainActivity {

    public static final String EXTRA_MAX_RESOLUTION = "EXTRA_MAX_RESOLUTION";
    public static final String EXTRA_IS_CONATIVE_MODE = "EXTRA_IS_CONATIVE_MODE";

    /**
     * Side length in pixels for both recording dimensions: 480 unless the extra overrides it, and
     * kept within 320..1024.
     */
    private int mPreferSize = 480;
    /**
     * When true, a finished recording is sent through LineVideoProfile instead of being returned
     * to the caller as RESULT_OK.
     */
    private boolean isConativeMode = false;

    private String mVideoFilePath;

    /**
     * Request code that onActivityResult matches to the confirm screen's reply.
     */
    private static final int REQUEST_VIDEO_PROFILE = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Unlike the general capture screen, this screen needs an explicit output and cancels
        // without one.
        if (output == null) {
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        isConativeMode = intent.getBooleanExtra(EXTRA_IS_CONATIVE_MODE, false);

        // The URI's path component is used directly as the recording file path.
        mVideoFilePath = output.getPath();
        if(isInAppDataDir(mVideoFilePath)) {
            setResult(RESULT_CANCELED);
            finish();
            return ;
        }

        // Same clamp as the capture screen: the limit defaults to 300 seconds and is kept within
        // 3..300, so 0 becomes 3.
        int durationLimit = Math.max(intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 300), 3);
        durationLimit = Math.min(durationLimit, 300);

        durationLimit *= 1000; // to ms

        // Example: an extra of 2000 becomes 1024, 200 becomes 320, and a missing extra stays 480.
        mPreferSize = intent.getIntExtra(EXTRA_MAX_RESOLUTION, 480);
        mPreferSize = Math.max(mPreferSize, 320); // min 320
        mPreferSize = Math.min(mPreferSize, 1024); // max 1024

        TimerButton mBtnRec = (TimerButton)findViewById(R.id.btnRec);
        mBtnRec.setMaxTime(durationLimit);
        // The tick interval is the max time over 600, so the default 300000 ms ticks every 500 ms.
        mBtnRec.setInterval(durationLimit / 600);

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing deletes the partial or finished file at the caller's path and finishes
                // without setting a result.
                File videoFile = new File(mVideoFilePath);
                if(videoFile.exists()) {
                    videoFile.delete();
                }

                finish();
            }
        });

        findViewById(R.id.btnCapture).setVisibility(View.GONE);
    }

    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first. The separator
     * suffix stops a sibling directory whose name merely begins with the data directory's name
     * from matching. A null path counts as outside, and an IOException counts as inside, which
     * cancels the activity.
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
        return R.layout.activity_video_profile_main;
    }

    @Override
    public void startRec() {
        AnalyticsTracker.getInstance().sendEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_RECORD, LABEL_START, 1L);

        findViewById(R.id.btnCapture).setEnabled(false);
        findViewById(R.id.imgBtnAbout).setEnabled(false);

        // A file left at the caller's path is removed before a new take writes there.
        File videoFile = new File(mVideoFilePath);
        if(videoFile.exists()) {
            videoFile.delete();
        }

        boolean started = startVideoRecording(mVideoFilePath);

        // When the recorder does not start, stopRec is called for this take.
        if(!started) {
            stopRec();
        }
    }

    @Override
    public Point getVideoRecordingSize() {
        // Width and height are equal, e.g. the default gives 480 x 480.
        return new Point(mPreferSize, mPreferSize);
    }

    @Override
    public void onRecordComplete(final boolean result, final String resultPath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(result) {
                    if(!mRecordingStoppedByLifeCycle) {
                        // The scan broadcast lets media queries find the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(resultPath))));

                        if(isConativeMode) {
                            // This local result shadows the recording result and is false when
                            // sendVideoToLine fails. The not-found toast then shows, and the
                            // activity finishes in both cases without setting a result.
                            boolean result = LineVideoProfile.sendVideoToLine(
                                    VideoProfileMainActivity.this,
                                    resultPath);

                            if(!result) {
                                Toast.makeText(
                                        VideoProfileMainActivity.this,
                                        R.string.EGG_SHARE_NOT_FOUND_LINE,
                                        Toast.LENGTH_SHORT).show();
                            }

                            finish();
                        } else {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(
                            VideoProfileMainActivity.this,
                            R.string.EGG_RECORD_FAIL,
                            Toast.LENGTH_SHORT).show();
                }
                // Runs on success and failure alike, so the record button is usable again and
                // unchecked for another take.
                findViewById(R.id.btnRec).setEnabled(true);
                ((TimerButton)findViewById(R.id.btnRec)).setChecked(false);
            }
        });

    }

    private void startVideoProfileConfirmActivity(String filePath) {
        Intent intent = new Intent(this, VideoProfileConfirmActivity.class);
        intent.putExtra(VideoProfileConfirmActivity.EXTRA_VIDEO_FILE_PATH, filePath);
        startActivityForResult(intent, REQUEST_VIDEO_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed reply is forwarded; a cancel from the confirm screen leaves this screen
        // open for another take.
        if(requestCode == REQUEST_VIDEO_PROFILE) {
            if(resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void showCoachView() {
        // The camera coach overlay is hidden before the base class shows its coach view.
        findViewById(R.id.imgViewCoachCamera).setVisibility(View.GONE);
        super.showCoachView();
    }

}
