/*
 * Scans the device's images, newest first, on a background thread and reports those in which face
 * detection finds a face. Each image is decoded upright and shrunk so its longer side is at most
 * 512 pixels, and the detected bounds are turned into fractions of that bitmap. The listener
 * receives onStarted, one onFind per image with a face, and onCompleted, all on the worker thread.
 * startFind stops any tracked worker and starts a new daemon one; stopFind interrupts it, and the
 * scan notices this between images.
 */
package com.linecorp.egg.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.linecorp.egg.R;
import com.linecorp.witmaskcore.FaceSkinImporter;

public class FaceImageDetector implements Runnable {

    private FaceImageFindListener mListener;

    private Context mContext;
    /**
     * Worker started by startFind; read and replaced only while holding mLockObj.
     */
    private Thread mThread;

    private Cursor mCursor = null;
    private int mUriColumnIndex = 0;
    private int mOrientationIndex = 0;

    private final Object mLockObj = new Object();


    public FaceImageDetector(Context context) {
        this.mContext = context;
    }

    public interface FaceImageFindListener {
        void onStarted();
        /**
         * rect holds fractions of the image size, orientation is the media store rotation in
         * degrees, and idx counts images with a face, starting at 1.
         */
        void onFind(String path, RectF rect, int orientation, int idx);
        void onCompleted();
    }

    /**
     * Returns false when the query gives no cursor; run then skips the scan and shows a toast.
     */
    private boolean loadAlbum() {
        Log.d("CreateUserMask", "Create Cursor of MediaScanner");

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return false;
        }

        mCursor = cursor;
        mUriColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        mOrientationIndex =  mCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        Log.d("CreateUserMask", String.format("Cursor : %d",  mCursor.getCount()));

        return true;
    }

    public void setFindListener(FaceImageFindListener listener) {
        mListener = listener;
    }

    public void startFind() {
        synchronized (mLockObj) {
            Log.d("CreateUserMask", "Start finding Face");
            // Java monitors are reentrant, so this nested stopFind takes the same lock without
            // blocking.
            stopFind();

            mThread = new Thread(this);
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void stopFind() {
        synchronized (mLockObj) {
            if (mThread != null) {
                Log.d("CreateUserMask", "Stop finding Face");

                // Interrupting sets the thread's flag, and the loop checks that flag only before
                // each image, so the image in progress is finished first.
                mThread.interrupt();
                mThread = null;
            }
        }
    }

    private void onStarted() {
        // The field is read once, so a listener cleared between the check and the call can't cause
        // a null dereference.
        FaceImageFindListener listener = mListener;
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void onFind(String path, RectF rect, int orientation, int idx) {
        FaceImageFindListener listener = mListener;
        if (listener != null) {
            listener.onFind(path, rect, orientation, idx);
        }
    }

    private void onCompleted() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        FaceImageFindListener listener = mListener;
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public synchronized void run() {
        boolean isCursorCreated = loadAlbum();

        Log.d("FACE", "Start");
        onStarted();

        if (isCursorCreated) {
            try {
                int count = 0;
                Cursor cursor = mCursor;

                int max = cursor.getCount();
                // cnt numbers the images with a face, starting at 1, while count is the cursor
                // row.
                int cnt = 1;
                while (!Thread.currentThread().isInterrupted() && count < max) {
                    Log.d("FACE", String.format("%d/%d", count + 1, max));
                    cursor.moveToPosition(count++);
                    String imageUri = cursor.getString(mUriColumnIndex);
                    int orientation = cursor.getInt(mOrientationIndex);

                    Bitmap bitmap = getNoneRotatedBitmap(imageUri, orientation, 512);
                    // An image that can't be decoded is skipped; the scan goes on.
                    if (bitmap == null) {
                        continue;
                    }

                    RectF rect = FaceSkinImporter.detectFaceBounds(mContext, bitmap, 0);

                    if (rect != null) {
                        float resWidth = bitmap.getWidth();
                        float resHeight = bitmap.getHeight();
                        // Bounds become fractions of the scaled bitmap: a face whose left edge is
                        // at 128 in a 512-wide bitmap gives 0.25, whatever scale was used.
                        float left = rect.left / resWidth;
                        float top = rect.top / resHeight;
                        float right = rect.right / resWidth;
                        float bottom = rect.bottom / resHeight;

                        bitmap.recycle();

                        rect = new RectF(left, top, right, bottom);

                        onFind(imageUri, rect, orientation, cnt++);
                    } else {
                        bitmap.recycle();
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan early; onCompleted below still runs.
                Log.d("FACE", "Error: " + e.getMessage());
            }
        } else {
            // A toast needs a looper, which this worker thread lacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.EGG_USERMASK_NOT_SUPPORT, Toast.LENGTH_SHORT).show();
                }
            });
        }

        Log.d("FACE", "Finish");
        onCompleted();
    }

    /**
     * Decodes the whole file, then uses one matrix to rotate it by the given angle and scale it so
     * its longer side is at most maxSize. For example, a 4000x3000 image with maxSize 512 scales
     * by 0.128 to 512x384. Returns null when the file can't be decoded.
     */
    public static Bitmap getNoneRotatedBitmap(String uriString, int rotateAngle, int maxSize) {
        float scaleValue;
        Bitmap rotatedBitmap;
        Bitmap bmpForRotating;

        bmpForRotating = BitmapFactory.decodeFile(uriString);
        if (bmpForRotating == null) {
            return null;
        }

        int width = bmpForRotating.getWidth();
        int height = bmpForRotating.getHeight();

        int criteria = Math.max(width, height);

        if (criteria > maxSize) {
            scaleValue = (float) maxSize / (float) criteria;
        } else {
            scaleValue = 1f;
        }

        Matrix rotateMatrix = new Matrix();

        switch (rotateAngle) {
            case 0:
                rotateMatrix.setScale(scaleValue, scaleValue);
                break;

            default:
                // For 90: 360 - 90 = 270, negated to -270, which is the same turn as +90, so the
                // net rotation equals rotateAngle; scaling is applied after it.
                rotateAngle = 360 - rotateAngle;
                rotateAngle = -rotateAngle;
                rotateMatrix.setRotate(rotateAngle);
                rotateMatrix.postScale(scaleValue, scaleValue);
                break;
        }

        rotatedBitmap = Bitmap.createBitmap(bmpForRotating, 0, 0, width, height, rotateMatrix, true);

        // createBitmap may hand back the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (rotatedBitmap != bmpForRotating) {
            bmpForRotating.recycle();
        }

        return rotatedBitmap;
    }
}
