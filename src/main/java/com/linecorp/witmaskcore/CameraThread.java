/*
 * Runs the legacy Android Camera on its own daemon looper thread and hands each opened preview to
 * a renderer and face detector built on the caller's render thread. After start(), callers must
 * wait in waitHandler() until run() has created the handler, because openCamera returns without
 * doing anything while the handler is null. openCamera posts the device open to the looper, then
 * asks the CameraEventHandler to run texture, renderer and detector setup on its render thread.
 * Frame arrival sets a flag that drawCamera consumes. close frees the camera, renderer and
 * detector, and release also stops the looper and joins the thread. mReadyFence guards this state
 * across threads.
 */
package com.linecorp.witmaskcore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraThread extends Thread
        implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "CameraThread";

    private Camera mCamera;
    /**
     * Created in the render-thread runnable of openCamera and cleared by close; null means no
     * preview is set up.
     */
    CameraRenderer mCameraRenderer;
    /**
     * Receives each frame event forwarded by onFrameAvailable. It is set only when
     * internalOpenCamera configures a camera, and cleared when the looper exits.
     */
    SurfaceTexture.OnFrameAvailableListener mCameraFrameHandler;
    /**
     * Rotation in degrees from CameraUtils.computeCameraRotation, passed to the renderer and the
     * face detector.
     */
    private int mCameraOrientation;
    FaceDetector mFaceDetector;
    int mCameraPreviewWidth;
    int mCameraPreviewHeight;
    /**
     * Holds a Camera.CameraInfo facing constant, which isFrontCamera compares against.
     */
    int mCameraPosition;

    private Context mContext;

    private CameraThreadHandler mCameraHandler;

    /**
     * Lock and wait/notify monitor shared by the camera thread, the render thread and callers. It
     * guards mReady, mCameraHandler, mFrameReady and the close and release steps.
     */
    private Object mReadyFence;

    /**
     * True from handler creation in run() until the looper exits; waitHandler blocks until it is
     * set.
     */
    private boolean mReady;

    private boolean mFrameNeedUpdate;

    // Set once release() has been called.
    private volatile boolean isReleased;
    /**
     * Set only after the render-thread setup finishes; close does nothing while it is false.
     */
    private boolean mIsOpened;
    /**
     * Written by internalOpenCamera on the camera thread and read right after by the posted
     * runnable to choose deviceOpenFailed.
     */
    private boolean mISOpenFailed;
    private boolean mIsClosed;
    /**
     * True when a preview frame has arrived that drawCamera has not yet consumed.
     */
    private boolean mFrameReady;

    /**
     * Being a daemon lets the process exit without waiting for this thread; the handler does not
     * exist until start() runs run().
     */
    public CameraThread(Context context) {
        mCamera = null;
        mCameraOrientation = 0;
        mReadyFence = new Object();
        mContext = context;
        setDaemon(true);
        setName(TAG);
    }

    @Override
    public void run() {
        // The Looper must be prepared before a Handler can be made on this thread.
        Looper.prepare();

        synchronized (mReadyFence) {
            mCameraHandler = new CameraThreadHandler(this);
            mReady = true;
            // Wakes any caller blocked in waitHandler.
            mReadyFence.notify();
        }
        // Blocks here running posted runnables until release posts a quit.
        Looper.loop();

        Log.d(TAG, "CAMERA thread exiting");
        // Clearing the handler makes later openCamera calls return without posting.
        synchronized (mReadyFence) {
            mReady = false;
            mCameraHandler = null;
            mCameraFrameHandler = null;
        }
    }

    public void waitHandler() {
        synchronized (mReadyFence) {
            // The loop guards against spurious wakeups, and interrupts are swallowed so the wait
            // continues until the handler is ready.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public int getFaceCount() {
        // Before the camera opens, or after close, these report zero faces and null arrays.
        return mFaceDetector != null ? mFaceDetector.getFaceCount() : 0;
    }

    public float[] getShapes() {
        return mFaceDetector != null ? mFaceDetector.getShapes() : null;
    }

    public float[] getPoses() {
        return mFaceDetector != null ? mFaceDetector.getPoses() : null;
    }

    public boolean isFrontCamera() {
        return mCameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT;

    }

    // =========================================================================

    public void internalOpenCamera(boolean isFrontCamera, int maxWidth, int maxHeight, CameraEventHandler cameraFrameHandler) {
        // A second open is refused; close must run first to free mCamera.
        if (mCamera != null) {
            Log.w(TAG, "Camera is open");
            return;
        }
        mCameraPosition = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            // A negative id comes only when the device reports no cameras. Otherwise findCamera
            // falls back to the last index even if its facing differs.
            int cameraId = CameraUtils.findCamera(mCameraPosition);
            if (cameraId < 0) {
                mISOpenFailed = true;
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Up to five attempts with pauses between them; a null result takes the failure branch
            // below.
            mCamera = CameraUtils.openCamera(cameraId, 5);
            mCameraOrientation = CameraUtils.computeCameraRotation(info.orientation);

            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                // Continuous-picture focus is set only when the device lists it as supported.
                if (parameters.getSupportedFocusModes().contains("continuous-picture")) {
                    parameters.setFocusMode("continuous-picture");
                }

                // Picks the supported size nearest in height to maxHeight among those with the
                // maxWidth:maxHeight aspect; the renderer and detector are later sized from these
                // values.
                Camera.Size bestPreviewSize = CameraUtils.getBestPreviewSize(parameters.getSupportedPreviewSizes(), maxWidth, maxHeight);

                mCameraPreviewWidth = bestPreviewSize.width;
                mCameraPreviewHeight = bestPreviewSize.height;

                parameters.setPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
                // The picture size is simply the first supported entry, so the device's list order
                // decides it.
                Camera.Size pictureSize = parameters.getSupportedPictureSizes().get(0);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);

                // Camera fps ranges are scaled by 1000, so 30000 asks for a range reaching 30 fps.
                // If no range qualifies, the device default stays.
                int[] fpsRange = CameraUtils.getBestPreviewFPS(parameters.getSupportedPreviewFpsRange(), 30000);

                if (fpsRange != null && fpsRange.length == 2) {
                    parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                }
                mCameraFrameHandler = cameraFrameHandler;

                mCamera.setParameters(parameters);
            } else {
                Log.e("CAMERA", "CAMERA NOT FOUND");
                mISOpenFailed = true;
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A camera that could not be set up is released, and the open counts as failed.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            mISOpenFailed = true;
        }
    }

    /**
     * Works in three hops: checks on the caller thread, the device open on the camera looper, and
     * setup on the render thread through cameraFrameHandler.runOnRenderThread. Results come back
     * only through deviceOpenFailed or deviceOpened. With a null cameraFrameHandler the camera
     * opens but no preview is started.
     */
    public void openCamera(final boolean isFrontCamera, final int maxWidth, final int maxHeight, final CameraEventHandler cameraFrameHandler, final boolean isRotateCamera) {
        Log.w(TAG, "TRY OPEN CAMERA");
        synchronized (mReadyFence) {
            if (isReleased) {
                return;
            }

            if (mCameraHandler == null) {
                return;
            }
        }
        if (mCamera != null) {
            Log.w(TAG, "Camera is open");
            return;
        }
        // Flags are reset before posting so the posted runnable and close see this attempt's
        // state.
        mIsOpened = false;
        mISOpenFailed = false;
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {

                // Release may happen between posting and running, so the checks are repeated here
                // under the lock.
                synchronized (mReadyFence) {
                    if (isReleased) {
                        return;
                    }

                    if (mCameraHandler == null) {
                        return;
                    }
                    long $t = System.currentTimeMillis();
                    internalOpenCamera(isFrontCamera, maxWidth, maxHeight, cameraFrameHandler);
                    Log.d(TAG, (System.currentTimeMillis() - $t) + " ms");
                    if (cameraFrameHandler == null) {
                        return;
                    }

                    if (mISOpenFailed) {
                        cameraFrameHandler.deviceOpenFailed(CameraThread.this);
                        return;
                    }

                    // if camera open did not fail
                    cameraFrameHandler.runOnRenderThread(new Runnable() {
                        public void run() {
                            synchronized (mReadyFence) {
                                // If release came first, the camera opened here is freed instead
                                // of previewed, because close skipped it while mIsOpened was still
                                // false.
                                if (isReleased) {
                                    if (mCamera != null) {
                                        mCamera.release();
                                    }
                                    return;
                                }

                                if (mCameraHandler == null) {
                                    return;
                                }
                            }
                            mFrameReady = false;
                            // The renderer is built first because the detector takes its frame
                            // buffer size.
                            mCameraRenderer = new CameraRenderer(mCameraPreviewWidth, mCameraPreviewHeight, mCameraOrientation, CameraThread.this);
                            mFaceDetector = new FaceDetector(mContext, mCamera, mCameraPreviewWidth, mCameraPreviewHeight, mCameraRenderer.mFrameBufferWidth, mCameraRenderer.mFrameBufferHeight, mCameraOrientation, isFrontCamera);
                            try {
                                SurfaceTexture surfaceTexture = mCameraRenderer.getSurfaceTexture();
                                // The preview goes into the renderer's SurfaceTexture. An
                                // IOException is only logged, and deviceOpened still follows.
                                mCamera.setPreviewTexture(surfaceTexture);
                                mCamera.startPreview();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }

                            // isRotateCamera reaches the listener as isChangedCamera;
                            // chnageCameraPosition passes true.
                            cameraFrameHandler.deviceOpened(CameraThread.this, mCameraRenderer.getCameraTextureHandle(), isRotateCamera);

                            mIsOpened = true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Acts only when a camera object exists. It closes, then reopens with the new facing, and the
     * reopen completes asynchronously.
     */
    public void chnageCameraPosition(boolean isFrontCamera, int maxWidth, int maxHeight, CameraEventHandler cameraFrameHandler) {
        if (mCamera != null) {
            close();
            openCamera(isFrontCamera, maxWidth, maxHeight, cameraFrameHandler, true);
        }
    }

    protected void close() {
        synchronized (mReadyFence) {
            // Only a fully set-up camera is torn down; an open still in flight is left to the
            // render-thread runnable.
            if (!mIsOpened) {
                return;
            }

            mIsOpened = false;

            mFrameReady = false;

            if (mCamera != null && mCameraHandler != null) {
                try {
                    // The preview is stopped and the callbacks and texture detached before
                    // release; the renderer and detector are freed afterwards.
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.setErrorCallback(null);
                    mCamera.setPreviewTexture(null);
                    mCamera.release();
                    mCamera = null;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }

            if (mCameraRenderer != null) {
                mCameraRenderer.release();
                mCameraRenderer = null;
            }

            if (mFaceDetector != null) {
                mFaceDetector.shutdown();
                mFaceDetector = null;
            }
        }
    }

    /**
     * Only the first call proceeds. It must not run on the camera thread itself, since join would
     * then wait on its own thread.
     */
    public void release() {
        synchronized (mReadyFence) {
            if (isReleased) {
                return;
            }

            isReleased = true;

        }
        long $t = System.currentTimeMillis();
        close();


        // Quit is posted rather than called directly, so runnables already queued still run first.
        // The looper then ends and run() clears the handler.
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });


        try {
            // Waits until run() has returned.
            join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        {
            String log_msg = "STOP : " + (System.currentTimeMillis() - $t) + "ms";
            Log.d("CAMERA", log_msg);

        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        synchronized (mReadyFence) {
            // A second frame that arrives before drawCamera consumes the first is logged, and the
            // two collapse into one update.
            if (mFrameReady) {
                Log.e(TAG, "FRAME ALREADY!");
            }
            mFrameReady = true;

            if (mCameraFrameHandler != null) {
                mCameraFrameHandler.onFrameAvailable(surfaceTexture);
            }
        }
    }

    /**
     * Does work only when a new frame has arrived since the last call. The flag is cleared under
     * the lock, so each frame is drawn once.
     */
    public void drawCamera(int screenOrientation) {
        synchronized (mReadyFence) {
            boolean $frameUpdated = false;
            if (mFrameReady) {
                mFrameReady = false;
                $frameUpdated = true;
            }
            if (!$frameUpdated || mCameraRenderer == null) {
                return;
            }

            // updates frame buffer
            mCameraRenderer.updateFrameBuffer(isFrontCamera(), mCameraOrientation);

            if (mFaceDetector != null) {
                mFaceDetector.updateFaces(screenOrientation);
            }
        }
    }

    // =================================================================================================================
    public class CameraThreadHandler extends Handler {
        /**
         * Held weakly so the handler does not by itself keep the thread object reachable.
         */
        public WeakReference<CameraThread> mWeakCameraThread;

        public CameraThreadHandler(CameraThread cameraThread) {
            mWeakCameraThread = new WeakReference<CameraThread>(cameraThread);
        }
    }

    /**
     * Callbacks used by openCamera. runOnRenderThread must run the runnable on the thread where
     * CameraRenderer and FaceDetector are to be created. Frame events arrive through the inherited
     * onFrameAvailable.
     */
    public interface CameraEventHandler extends SurfaceTexture.OnFrameAvailableListener {
        public void deviceOpened(CameraThread deviceController, int cameraTexture, boolean isChangedCamera);

        public void deviceOpenFailed(CameraThread deviceController);

        public void runOnRenderThread(Runnable runnable);
    }
}
