/*
 * Finds a face in still bitmaps using one lazily created, statically shared single-face tracker
 * guarded by mDetectorSync. detectFaceBounds runs synchronously in face-only mode and returns a
 * square around landmarks. importFaceSkin runs a FaceExtractTask on the thread pool that tracks
 * face and pose and passes landmarks and pose to the native getFaceFeature to build skin UVs. Both
 * call ensureTracker first, and each use sets its own tracker settings under the lock because the
 * two need different modes.
 */
package com.linecorp.witmaskcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.uls.multifacetrackerlib.UlsMultiTracker;
import com.uls.multifacetrackerlib.UlsTrackerMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FaceSkinImporter
{
    /**
     * Only face index 0 is ever read, matching this limit.
     */
    static final int mMaxTrackers = 1;

    /**
     * texture and thumbnail both reference the source bitmap; skinUV comes from getFaceFeature.
     */
    public static class FaceSkinMetadata
    {
        public float[]  skinUV;
        public Bitmap   texture;
        public Bitmap   thumbnail;
    }

    public interface FaceImportCallback
    {
        void completeFaceImport(FaceSkinMetadata metadata);
    }

    public static class FaceExtractTask extends AsyncTask<Object, Object, Object>
    {
        private final Bitmap mSource;
        private final FaceImportCallback mCallback;

        public FaceExtractTask(Bitmap source, FaceImportCallback callback)
        {
            mSource = source;
            mCallback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The do/while(false) lets each failure break out to one return. Once a callback
            // exists, every failure path reports null to it, and the callback runs on the
            // background thread.
            do
            {
                if (mCallback == null)
                    break;

                if (!Utils.isSupportedNativeLibrary())
                {
                    mCallback.completeFaceImport(null);
                    break;
                }

                // Holding the lock for the whole sequence keeps detectFaceBounds and other tasks
                // from changing settings or resetting the tracker between configuration, detection
                // and reading the shape.
                synchronized (mDetectorSync)
                {
                    try
                    {
                        if (sharedTracker == null)
                        {
                            mCallback.completeFaceImport(null);
                            break;
                        }

                        sharedTracker.setSticky(true);
                        sharedTracker.setHighPrecision(true);
                        sharedTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);

                        sharedTracker.resetTracker(-1);

                        byte[] pixels = bitmapToByteArray(mSource);
                        // Detection with rotation 0 adds the face, then update on the same pixels
                        // fills landmarks and pose; both must succeed before extraction.
                        boolean findFaces = sharedTracker.findFacesAndAdd(pixels, mSource.getWidth(), mSource.getHeight(), 0, UlsMultiTracker.ImageDataType.ARGB);
                        if (!findFaces)
                        {
                            mCallback.completeFaceImport(null);
                            break;
                        }

                        int numFaces = sharedTracker.update(pixels, mSource.getWidth(), mSource.getHeight(), UlsMultiTracker.ImageDataType.ARGB);
                        if (numFaces == 0)
                        {
                            mCallback.completeFaceImport(null);
                            break;
                        }

                        FaceSkinMetadata metadata = extractMetadata(sharedTracker, mSource);
                        mCallback.completeFaceImport(metadata);
                    }
                    catch (Exception ex)
                    {
                        mCallback.completeFaceImport(null);
                    }
                }
            } while (false);

            return null;
        }

        /**
         * Builds six pose values (angles, image translation and scale) without the roll offset the
         * camera path applies. It returns null if the shape, the translation or the native UV
         * result is null.
         */
        public FaceSkinMetadata extractMetadata(UlsMultiTracker tracker, Bitmap source)
        {
            FaceSkinMetadata metadata = null;

            float[] shapes = tracker.getShape(0);
            if (shapes != null)
            {
                float[] poses = new float[6];
                float[] trans = tracker.getTranslationInImage(0);
                if (trans != null)
                {
                    float[] mAngles = tracker.getRotationAngles(0);

                    poses[0] = mAngles[0];
                    poses[1] = mAngles[1];
                    poses[2] = mAngles[2];
                    poses[3] = trans[0];
                    poses[4] = trans[1];
                    poses[5] = tracker.getScaleInImage(0);

                    float[] metaUV = getFaceFeature(source.getWidth(), source.getHeight(), shapes, poses);
                    if (metaUV != null)
                    {
                        metadata = new FaceSkinMetadata();
                        metadata.skinUV = metaUV;
                        metadata.texture = source;
                        metadata.thumbnail = source;
                    }
                }
            }

            return metadata;
        }
    }

    static Object mDetectorSync = new Object();
    static UlsMultiTracker sharedTracker;

    public static byte[] bitmapToByteArray(Bitmap source)
    {
        // Copying to ARGB_8888 gives four bytes per pixel whatever the source config, so the
        // buffer holds width*height*4 bytes: 100x50 gives 20000. The copy is recycled once its
        // pixels are in the heap buffer, whose backing array is returned.
        Bitmap argbBitmap = source.copy(Bitmap.Config.ARGB_8888, false);

        ByteBuffer bb = ByteBuffer.allocate(argbBitmap.getWidth()*argbBitmap.getHeight()*4);
        bb.order(ByteOrder.BIG_ENDIAN);

        argbBitmap.copyPixelsToBuffer(bb);

        byte[] result = bb.array();
        argbBitmap.recycle();

        return result;
    }

    /**
     * Both the class monitor and mDetectorSync are held, so the tracker is created once. On any
     * exception it stays null and later callers get null results; a failed activation is only
     * logged.
     */
    private synchronized static void ensureTracker(Context context)
    {
        synchronized (mDetectorSync)
        {
            if (sharedTracker == null)
            {
                try
                {
                    sharedTracker = new UlsMultiTracker(context, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);
                    String activationKey = "ULSEE_ACTIVATION_KEY_PLACEHOLDER";
                    boolean activated = sharedTracker.activate(activationKey);
                    if(!activated)
                    {
                        String err = "Activation Fail";
                        Log.d("ERROR", err);
                    }
                    
                    sharedTracker.initialise();

                    sharedTracker.setSticky(true);
                    sharedTracker.setHighPrecision(true);
                    sharedTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    sharedTracker = null;
                }
            }
        }
    }

    /**
     * Returns null for a null bitmap, a missing tracker or no face. Otherwise the square is
     * centred on landmark 30 (floats 60,61), with half-side equal to the distance between
     * landmarks 36 (72,73) and 45 (90,91). With 36 at (100,200), 45 at (160,200) and 30 at
     * (130,240), the radius is 60 and the bounds are (70,180,190,300).
     */
    public static RectF detectFaceBounds(Context context, Bitmap bitmap, int imageRotation)
    {
        RectF bounds = null;

        if (bitmap == null)
            return bounds;

        ensureTracker(context);

        synchronized (mDetectorSync)
        {
            if (sharedTracker == null)
                return bounds;

            // Face-only, non-sticky, normal-precision settings apply here; FaceExtractTask sets
            // its own mode under the same lock, so these settings never carry over into it.
            sharedTracker.setSticky(false);
            sharedTracker.setHighPrecision(false);
            sharedTracker.setTrackMode(UlsTrackerMode.TRACK_FACE);

            sharedTracker.resetTracker(-1);

            byte[] pixels = bitmapToByteArray(bitmap);
            boolean findFaces = sharedTracker.findFacesAndAdd(pixels, bitmap.getWidth(), bitmap.getHeight(), imageRotation, UlsMultiTracker.ImageDataType.ARGB);
            if (!findFaces)
                return bounds;

            int numFaces = sharedTracker.update(pixels, bitmap.getWidth(), bitmap.getHeight(), UlsMultiTracker.ImageDataType.ARGB);
            if (numFaces == 0)
                return bounds;

            float[] shapes = sharedTracker.getShape(0);

            float x = shapes[60];
            float y = shapes[61];

            float lx = shapes[90];
            float ly = shapes[91];

            float rx = shapes[72];
            float ry = shapes[73];

            float radius = (float)Math.sqrt((lx-rx)*(lx-rx) + (ly-ry)*(ly-ry));

            bounds = new RectF( x-radius, y-radius, x+radius, y+radius);
        }

        return bounds;
    }

    /**
     * The tracker is created on the calling thread before the task starts, and the task is
     * returned to the caller. THREAD_POOL_EXECUTOR lets tasks run in parallel, but they serialize
     * on mDetectorSync.
     */
    public static AsyncTask<Object, Object, Object> importFaceSkin(Context context, Bitmap source, FaceImportCallback callback)
    {
        ensureTracker(context);

        FaceExtractTask task = new FaceExtractTask(source, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    /**
     * Implemented in native code; doInBackground only reaches it after
     * Utils.isSupportedNativeLibrary returns true.
     */
    private native static float[] getFaceFeature(int screenWidth, int screenHeight, float[] shapes, float[] poses);
}
