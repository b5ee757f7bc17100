/*
 * Turns the camera screen into a handler for image capture requests by picking where the photo
 * goes from the caller's output extra. A content URI gets a temporary file that is copied to it
 * afterwards. A file path outside the app's data directory is written directly. In every other
 * case the photo goes to a temporary file and is returned as an inline bitmap. takePicture always
 * passes mImageFilePath, and closeActivity delivers the result in the matching form.
 */
package com.linecorp.egg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.net.FileHelper;

import java.io.File;
import java.io.IOException;

/**
 * Serves an image capture request: it writes to the caller's EXTRA_OUTPUT path or content URI, or
 * returns the decoded bitmap in the result.
 */
public class ImageCaptureMainActivity extends MainActivity {
    private String mImageFilePath;
    /**
     * True only when the caller gave a file path outside the app data directory, so the photo is
     * already in place when the capture finishes.
     */
    private boolean mHasOutputUri = false;
    private Uri mOutputContentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri destUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A missing output extra, or a path inside the app's own data directory, leaves the path
        // null so that the temporary file below is used.
        if(destUri != null) {
            final String destPath = destUri.getPath();
            if(ContentResolver.SCHEME_CONTENT.equals(destUri.getScheme())) {
                // A content URI is no file path: the photo goes to a temporary file first and is
                // copied there when the capture is done.
                mOutputContentUri = destUri;
            } else if(destPath != null && !isInAppDataDir(destPath)) {
                mHasOutputUri = true;
                mImageFilePath = destPath;
            }
        }
        if(mImageFilePath == null) {
            mImageFilePath = ContentProvider.createTempImageFileName().getAbsolutePath();
        }

        findViewById(R.id.imgBtnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes whatever file is at the capture path, the caller's own file included,
                // and then finishes without setting a result.
                File destFile = new File(mImageFilePath);
                if(destFile.exists()) {
                    destFile.delete();
                }
                finish();
            }
        });
    }

    /**
     * Compares canonical paths so that ".." and symlinks are resolved first. For example, with the
     * data directory /data/data/app, the path /data/data/app/../app/files/x becomes
     * /data/data/app/files/x and matches, while /data/data/app2/x does not, because the separator
     * is appended to the prefix. An IOException counts as inside, which makes the caller fall back
     * to a temporary file.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_image_capture_main;

    }

    @Override
    protected void takePicture(String ign) {
        // Ignores the path from the base class so that every capture lands on the destination
        // chosen in onCreate.
        super.takePicture(mImageFilePath);
    }

    @Override
    public void onCaptureCompleted(boolean isSuccess, String uri) {
        if(isSuccess) {
            closeActivity();
        } else {
            // The callback may arrive off the main thread, so the toast and the capture button's
            // re-enabling both go through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ImageCaptureMainActivity.this, R.string.EGG_CAPTURE_FAIL, Toast.LENGTH_SHORT).show();
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btnCapture).setEnabled(true);
            }
        });
    }

    private void closeActivity() {
        // RESULT_OK is set only if the copy to the content URI succeeds, and the temporary file is
        // deleted in either case.
        if(mOutputContentUri != null) {
            File photo = new File(mImageFilePath);
            if(FileHelper.copyFile(this, photo, mOutputContentUri)) {
                setResult(Activity.RESULT_OK);
            }
            photo.delete();
        } else if(mHasOutputUri) {
            setResult(Activity.RESULT_OK);
        } else {
            try {
                // If decoding fails no result is set, so the caller receives a cancelled result.
                Bitmap bmp = BitmapFactory.decodeFile(mImageFilePath);
                setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bmp));
            } catch (Exception e) {
            }
        }

        finish();
    }

    @Override
    protected void showCoachView() {
        // Hides the camera coach image before the base class shows its own coach view.
        findViewById(R.id.imgViewCoachCamera).setVisibility(View.GONE);
        super.showCoachView();
    }
}
