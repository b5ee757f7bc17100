/*
 * Feeds camera preview frames to a multi-face landmark tracker and publishes per-face landmark and
 * pose arrays for other threads. The constructor sets up the tracker, queues three preview buffers
 * and registers itself as the buffer callback. Each onPreviewFrame runs updateFaces and then hands
 * the buffer back to the camera, while onFaceDetection passes camera-detected face boxes to the
 * tracker as hints. updateFaces maps landmarks and pose into frame-buffer coordinates when the
 * orientation is 90 or 270, then copies them into flat arrays under mLockObject, which the getters
 * return as clones.
 */
package com.linecorp.witmaskcore;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.uls.multifacetrackerlib.UlsMultiTracker;
import com.uls.multifacetrackerlib.UlsTrackerMode;

import java.util.Arrays;

import static java.lang.Math.toRadians;

public class FaceDetectionHandler implements Camera.PreviewCallback, Camera.FaceDetectionListener{
    /**
     * Upper bound on tracked faces; mShape, mPose and the flat arrays each hold three rows,
     * matching this count.
     */
    private static final int mMaxTrackers = 3;
    /**
     * Converted to radians and added to each face's third rotation angle in updateFaces.
     */
    private static final double STATIC_ROLL_CORRECTION_DEG = -4.0;

    private Camera mCamera;
    private boolean mIsFrontCamera;

    private UlsMultiTracker mTracker;
    /**
     * Per-face landmark rows read as interleaved x,y pairs, 66 points per face; written only by
     * updateFaces.
     */
    private float[][] mShape;
    /**
     * Per-face pose rows of six floats (three rotation angles, x and y translation, then scale),
     * or null when the tracker gives no translation.
     */
    private float[][] mPose;
    private int mCameraOrientation;
    private int mCameraWidth;
    private int mCameraHeight;
    /**
     * Target size that landmarks and translations are scaled into when the orientation is 90 or
     * 270.
     */
    public int mFrameBufferWidth;
    public int mFrameBufferHeight;
    private int mLastFaceCount;
    Matrix mFaceScaleMatrix;
    private final int numCaptureBuffers = 3;
    private final Object mLockObject = new Object();
    /**
     * Three faces of 132 floats (396) and three of 6 (18); face i starts at i*132 and i*6. Guarded
     * by mLockObject.
     */
    float[] mFlattenShapes = new float[396];
    float[] mFlattenPoses = new float[18];


    public FaceDetectionHandler(Context context, Camera camera, int cameraWidth, int cameraHeight, int frameBufferWidth, int frameBufferHeight, int displayRotation, boolean isFrontCamera) {
        mCamera = camera;
        mIsFrontCamera = isFrontCamera;
        mShape = new float[3][];
        mPose = new float[3][];
        mCameraOrientation = displayRotation;
        mCameraWidth = cameraWidth;
        mCameraHeight = cameraHeight;
        //camera
        mFrameBufferWidth = frameBufferWidth;
        mFrameBufferHeight = frameBufferHeight;

        //face tracker
        mTracker = new UlsMultiTracker(context, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);
        boolean result = mTracker.activate("YOUR_ULS_ACTIVATION_KEY");
        // A failed activation is only logged, and setup continues.
        if(result == false){
            Log.d("ERROR", "Activation Fail");
        }
        mTracker.initialise();
        mTracker.setSticky(true);
        mTracker.setHighPrecision(true);
        mTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);

        //capture buffer
        int mAlighedWidth = (int) Math.ceil(mCameraWidth / 16.0) * 16;
        // Luma plane plus interleaved chroma at half height, both with 16-aligned strides: for
        // 640x480 this is 640*480 + 320*480/2*2 = 307200 + 153600 = 460800 bytes.
        int mAlignedImageSize = (int) Math.ceil(mAlighedWidth / 2/ 16.0) * 16 * mCameraHeight / 2 * 2 + mAlighedWidth * mCameraHeight;

        // With three buffers the camera can fill one while another is being tracked; the camera
        // drops frames when no buffer is queued.
        for(int i =0; i< numCaptureBuffers; i++){
            byte[] mCaptureBuffer = new byte[mAlignedImageSize];
            mCamera.addCallbackBuffer(mCaptureBuffer);
        }
        mCamera.setPreviewCallbackWithBuffer(FaceDetectionHandler.this);

        //misc
        mFaceScaleMatrix = new Matrix();
        // Camera.Face rects span -1000..1000 on each axis; scaling by size/2000 and then shifting
        // by size/2 maps them to preview pixels, e.g. for width 1280, -1000 becomes -640 then 0,
        // and 1000 becomes 640 then 1280.
        mFaceScaleMatrix.postScale((float)mCameraWidth / 2000f, (float)mCameraHeight / 2000f);
        mFaceScaleMatrix.postTranslate((float)mCameraWidth / 2, (float)mCameraHeight / 2);
    }

    public void shutdown(){
        if(mTracker != null) {
            mTracker.dispose();
        }
    }


    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // faces must be non-null, since its length is read before anything else.
        if(mTracker == null || faces.length <= 0) {
            return;
        }

        RectF[] rectArray = new RectF[faces.length];
        int[] rotationArray = new int[faces.length];
        int rectIdx = 0;
        for(int i = 0; i < faces.length; i++){
            // A copy, so mapping through the matrix leaves the camera's Face rect unchanged.
            RectF currentRect = new RectF(faces[i].rect);
            mFaceScaleMatrix.mapRect(currentRect);
            float ratio = currentRect.width() / currentRect.height();
            // Drops boxes more than twice as wide as tall or the reverse, e.g. 300x100 has ratio 3
            // and is skipped.
            if(ratio > 2.0f || ratio < 0.5f ) continue;
            boolean duplicated = false;
            // A box nested inside an accepted box, or enclosing one, counts as the same face; only
            // the first one seen is kept.
            for(int j=0; j<rectIdx; j++) {
                if (rectArray[j].contains(currentRect) || currentRect.contains(rectArray[j])) {
                    duplicated = true;
                }
            }
            if(duplicated == false) {
                rectArray[rectIdx] = currentRect;
                // Every accepted box is tagged with the display rotation given to the constructor.
                rotationArray[rectIdx] = mCameraOrientation;
                rectIdx++;
            }
        }
        if(rectIdx > 0) {
            // Trims both arrays to the accepted count, since entries past rectIdx were never
            // filled.
            mTracker.addFaces(Arrays.copyOf(rectArray, rectIdx),
                    Arrays.copyOf(rotationArray, rectIdx));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Tracking runs before the buffer is requeued, so the camera cannot overwrite data while
        // update reads it.
        updateFaces(data);
        if(mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    /**
     * Runs the tracker on one NV21 frame, converts each face's landmarks and pose, publishes them
     * and returns the face count in 0..3. It is called from onPreviewFrame on the camera callback
     * thread; mShape and mPose are used without the lock, so only one caller may run it at a time.
     */
    public int updateFaces(byte[] captureData){
        int faceCount = 0;
        faceCount = mTracker.update(captureData, mCameraWidth, mCameraHeight, UlsMultiTracker.ImageDataType.NV21);

        // Clamps the tracker's count into 0..mMaxTrackers so the loops stay inside the three-row
        // arrays; a negative result counts as no faces.
        if (faceCount > mMaxTrackers) {
            faceCount = Math.max(0, mMaxTrackers);
        }else if( faceCount < 0){
            faceCount = 0;
        }

        if (faceCount > 0) {
            for (int i = 0; i < faceCount; i++) {
                mShape[i] = mTracker.getShape(i);
                // A null translation marks the pose as unavailable, while the shape row is still
                // kept.
                float[] translation = mTracker.getTranslationInImage(i);
                if(translation != null){
                    mPose[i] = new float[6];
                    float[] rotation = mTracker.getRotationAngles(i);
                    mPose[i][0] = rotation[0];
                    mPose[i][1] = rotation[1];
                    mPose[i][2] = rotation[2] + (float)toRadians(STATIC_ROLL_CORRECTION_DEG);
                    mPose[i][3] = translation[0];
                    mPose[i][4] = translation[1];
                    mPose[i][5] = mTracker.getScaleInImage(i);
                }else{
                    mPose[i] = null;
                }
                //rotate graphics (shape, angleX, angleY, transX, transY)
                if (mCameraOrientation == 90 || mCameraOrientation == 270) {
                    if(mShape[i] != null) {
                        for (int k = 0; k < 66; k++) {
                            float xVal = mShape[i][k * 2 + 0];
                            // Axes swap and rescale: with camera 640x480 and buffer 720x1280,
                            // point (320,120) becomes (120/480*720, 320/640*1280) = (180, 640),
                            // and orientation 90 then mirrors both axes to (540, 640).
                            mShape[i][k * 2 + 0] = (mShape[i][k * 2 + 1] / mCameraHeight) * mFrameBufferWidth;
                            mShape[i][k * 2 + 1] = (xVal / mCameraWidth) * mFrameBufferHeight;
                            if(mCameraOrientation == 90) {
                                mShape[i][k * 2 + 0] = mFrameBufferWidth - (mShape[i][k * 2 + 0]);
                                mShape[i][k * 2 + 1] = mFrameBufferHeight - (mShape[i][k * 2 + 1]);
                            } else{
                                // At 270 the front camera keeps x and the back camera mirrors it.
                                if(mIsFrontCamera){
                                    mShape[i][k * 2 + 0] = mShape[i][k * 2 + 0];
                                }else {
                                    mShape[i][k * 2 + 0] = (mFrameBufferWidth) - (mShape[i][k * 2 + 0]);
                                }
                            }
                        }
                        // These are the cases whose net mapping is a reflection (the swap alone,
                        // or the swap plus mirroring both axes), so points are re-paired; 270 with
                        // the back camera mirrors one axis after the swap, which is a rotation,
                        // and keeps its order.
                        if(mCameraOrientation == 90 || mIsFrontCamera) {
                            // Each of the 66 points is written by exactly one of the calls below,
                            // so the new row is fully filled.
                            float[] correctedShape = new float[132];
                            //Feature points
                            flipFeaturePoint(mShape[i], correctedShape, 0, 16);
                            flipFeaturePoint(mShape[i], correctedShape, 1, 15);
                            flipFeaturePoint(mShape[i], correctedShape, 2, 14);
                            flipFeaturePoint(mShape[i], correctedShape, 3, 13);
                            flipFeaturePoint(mShape[i], correctedShape, 4, 12);
                            flipFeaturePoint(mShape[i], correctedShape, 5, 11);
                            flipFeaturePoint(mShape[i], correctedShape, 6, 10);
                            flipFeaturePoint(mShape[i], correctedShape, 7, 9);
                            flipFeaturePoint(mShape[i], correctedShape, 8, 8);
                            flipFeaturePoint(mShape[i], correctedShape, 17, 26);
                            flipFeaturePoint(mShape[i], correctedShape, 18, 25);
                            flipFeaturePoint(mShape[i], correctedShape, 19, 24);
                            flipFeaturePoint(mShape[i], correctedShape, 20, 23);
                            flipFeaturePoint(mShape[i], correctedShape, 21, 22);
                            flipFeaturePoint(mShape[i], correctedShape, 27, 27);
                            flipFeaturePoint(mShape[i], correctedShape, 28, 28);
                            flipFeaturePoint(mShape[i], correctedShape, 29, 29);
                            flipFeaturePoint(mShape[i], correctedShape, 30, 30);
                            flipFeaturePoint(mShape[i], correctedShape, 31, 35);
                            flipFeaturePoint(mShape[i], correctedShape, 32, 34);
                            flipFeaturePoint(mShape[i], correctedShape, 33, 33);
                            flipFeaturePoint(mShape[i], correctedShape, 36, 45);
                            flipFeaturePoint(mShape[i], correctedShape, 37, 44);
                            flipFeaturePoint(mShape[i], correctedShape, 38, 43);
                            flipFeaturePoint(mShape[i], correctedShape, 39, 42);
                            flipFeaturePoint(mShape[i], correctedShape, 40, 47);
                            flipFeaturePoint(mShape[i], correctedShape, 41, 46);
                            flipFeaturePoint(mShape[i], correctedShape, 48, 54);
                            flipFeaturePoint(mShape[i], correctedShape, 49, 53);
                            flipFeaturePoint(mShape[i], correctedShape, 50, 52);
                            flipFeaturePoint(mShape[i], correctedShape, 51, 51);
                            flipFeaturePoint(mShape[i], correctedShape, 59, 55);
                            flipFeaturePoint(mShape[i], correctedShape, 58, 56);
                            flipFeaturePoint(mShape[i], correctedShape, 57, 57);
                            flipFeaturePoint(mShape[i], correctedShape, 61, 61);
                            flipFeaturePoint(mShape[i], correctedShape, 62, 60);
                            flipFeaturePoint(mShape[i], correctedShape, 63, 65);
                            flipFeaturePoint(mShape[i], correctedShape, 64, 64);
                            mShape[i] = correctedShape;
                        }

                    }
                    if(mPose[i] != null){
                        // The first two angles trade places, matching the swapped image axes.
                        float tmpMove = mPose[i][0];
                        mPose[i][0] = mPose[i][1];
                        mPose[i][1] = tmpMove;
                        // The translation is rescaled from camera to frame buffer pixels with the
                        // axes swapped, as the shape points are; the branches below swap it.
                        mPose[i][3] = mPose[i][3] / mCameraWidth * mFrameBufferHeight;
                        mPose[i][4] = mPose[i][4] / mCameraHeight * mFrameBufferWidth;
                        // As with the shape points at 90, both translation coordinates are
                        // reflected after the swap, and the roll gains the orientation and then
                        // changes sign.
                        if(mCameraOrientation == 90) {
                            mPose[i][0] = -mPose[i][0];
                            mPose[i][1] = -mPose[i][1];
                            mPose[i][2] = -(float) (mPose[i][2] + toRadians(mCameraOrientation));
                            tmpMove = mPose[i][3];
                            mPose[i][3] = mFrameBufferWidth - mPose[i][4];
                            mPose[i][4] = mFrameBufferHeight - tmpMove;
                        } else {
                            if(mIsFrontCamera) {
                                mPose[i][0] = -mPose[i][0];
                                mPose[i][1] = -mPose[i][1];
                                mPose[i][2] = -(float) (mPose[i][2] + toRadians(mCameraOrientation));
                                tmpMove = mPose[i][3];
                                mPose[i][3] = mPose[i][4];
                                mPose[i][4] = tmpMove;
                            } else {
                                mPose[i][0] = mPose[i][0];
                                mPose[i][1] = -mPose[i][1];
                                mPose[i][2] = (float) (mPose[i][2] + toRadians(mCameraOrientation));
                                tmpMove = mPose[i][3];
                                mPose[i][3] = mFrameBufferWidth - mPose[i][4];
                                mPose[i][4] = tmpMove;
                            }
                        }
                    }
                }
            }
        } else {
            // faceCount is 0 here, so every row is cleared.
            for(int i=faceCount; i < mMaxTrackers; i++){
                mShape[i] = null;
                mPose[i] = null;
            }
        }

        //update shared variable for face detection
        synchronized (mLockObject) {
            mLastFaceCount = faceCount;
            // With zero faces the flat arrays keep their previous contents, so readers rely on
            // getFaceCount to know how many rows are current.
            if (mLastFaceCount > 0) {
                flatten(mFlattenShapes, mShape, faceCount, 132);
                flatten(mFlattenPoses, mPose, faceCount, 6);
            }
        }

        return faceCount;
    }

    //Feature points
    private void flipFeaturePoint(float[] originShape, float[] correctedShape, int old, int updated) {
        // Writes point old into slot updated and the reverse, reading only from originShape so
        // that one pair never overwrites another's source; a point paired with itself is copied
        // unchanged.
        correctedShape[updated * 2] = originShape[old * 2];
        correctedShape[updated * 2 + 1] = originShape[old * 2 + 1];
        correctedShape[old * 2] = originShape[updated * 2];
        correctedShape[old * 2 + 1] = originShape[updated * 2 + 1];
    }

    /** A copy, so the next frame's update does not change it while it is read. */
    public float[] getShapes(){
        synchronized (mLockObject) {
            return mFlattenShapes == null ? null : mFlattenShapes.clone();
        }
    }

    /**
     * Returns a copy for the same reason as getShapes, six floats per face.
     */
    public float[] getPoses(){
        synchronized (mLockObject) {
            return mFlattenPoses == null ? null : mFlattenPoses.clone();
        }
    }

    public int getFaceCount(){
        synchronized (mLockObject) {
            return mLastFaceCount;
        }
    }

    /**
     * Copies source rows 0..dim1Reference-1 into destination, row i starting at i*dim2Length, and
     * returns destination. It stops at the first null row and leaves later slots as they were,
     * e.g. a null pose for face 1 leaves floats 6..17 unchanged.
     */
    public static float[] flatten(float destination[], float source[][], int dim1Reference, int dim2Length) {
        if(source == null){
            // For a null source a new empty array is returned, and the caller's destination is
            // left untouched.
            destination = new float[0];
            return destination;
        }

        for (int i = 0; i < dim1Reference; i++) {
            if (source[i] == null) {
                return destination;
            } else {
                System.arraycopy(source[i], 0, destination, i * dim2Length, dim2Length);
            }
        }
        return destination;
    }
}
