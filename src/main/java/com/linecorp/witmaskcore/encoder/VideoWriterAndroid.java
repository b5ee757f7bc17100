package com.linecorp.witmaskcore.encoder;

import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

/**
 * Records the capture texture and the microphone into one MP4. Frames are drawn on the render
 * thread into the video encoder's input surface; both encoders are drained, and the muxer started
 * once both tracks are added, on the writer's own encoder thread.
 */
public class VideoWriterAndroid {

    private static final String TAG = "VideoWriterAndroid";
    private static final int BIT_RATE = 4 * 1000 * 1000;

    private final Object mSync = new Object();

    private final EglCore mEglCore;
    private final WindowSurface mDisplaySurface;
    private final String mOutputFilePath;
    private final float[] mIdentityMatrix = new float[16];

    private MediaMuxer mMuxer;
    private VideoEncoderCore mVideoEncoder;
    private AudioEncoderCore mAudioEncoder;
    private WindowSurface mInputWindowSurface;
    private FullFrameRect mFullFrameRect;
    private HandlerThread mEncoderThread;
    private Handler mEncoderHandler;

    private int mWidth;
    private int mHeight;
    private int mCaptureFrameBufferTexture;
    private long mStartTime = -1;
    private boolean mMuxerStarted;
    private boolean mIsSuccess;

    /**
     * Built on the render thread, whose EGL core and display window surface are given here.
     */
    public VideoWriterAndroid(EglCore eglCore, WindowSurface displaySurface, String outputFilePath) {
        mEglCore = eglCore;
        mDisplaySurface = displaySurface;
        mOutputFilePath = outputFilePath;
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    public String getFilePath() {
        return mOutputFilePath;
    }

    /** True only once the file was finished. */
    public boolean isSuccess() {
        synchronized (mSync) {
            return mIsSuccess;
        }
    }

    /**
     * Sets up the muxer, both encoders and the encoder's input surface. False when any of them
     * can't be set up; stopEncoder then still reports through its callback.
     */
    public boolean startEncoder(int width, int height, int captureFrameBufferTexture) {
        mWidth = width;
        mHeight = height;
        mCaptureFrameBufferTexture = captureFrameBufferTexture;
        try {
            mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mVideoEncoder = new VideoEncoderCore(width, height, BIT_RATE, mMuxer);
            mAudioEncoder = new AudioEncoderCore(mMuxer);

            mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
            mInputWindowSurface.makeCurrent();
            mFullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            if (mDisplaySurface != null) {
                mDisplaySurface.makeCurrent();
            }

            mEncoderThread = new HandlerThread("VideoEncoder");
            mEncoderThread.start();
            mEncoderHandler = new Handler(mEncoderThread.getLooper());
            mAudioEncoder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "encoder setup failed", e);
            return false;
        }
    }

    /**
     * Draws the capture texture into the encoder's surface, stamped from the first frame, then
     * makes the display surface current again. Called on the render thread.
     */
    public void appendFrame() {
        if (mEncoderHandler == null || mInputWindowSurface == null) {
            return;
        }
        mEncoderHandler.post(new Runnable() {
            @Override
            public void run() {
                drain(false);
            }
        });

        mInputWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mFullFrameRect.drawFrame(mCaptureFrameBufferTexture, mIdentityMatrix);
        if (mStartTime < 0) {
            mStartTime = System.nanoTime();
        }
        mInputWindowSurface.setPresentationTime(System.nanoTime() - mStartTime);
        mInputWindowSurface.swapBuffers();
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
        }
    }

    /** Runs on the encoder thread; starts the muxer once both tracks are added. */
    private void drain(boolean endOfStream) {
        mVideoEncoder.drainEncoder(endOfStream, 0);
        mAudioEncoder.drainEncoder(endOfStream, 0);
        if (!mMuxerStarted && mVideoEncoder.getTrackIndex() >= 0 && mAudioEncoder.getTrackIndex() >= 0) {
            mMuxer.start();
            mMuxerStarted = true;
            mVideoEncoder.setMuxerStarted(true);
            mAudioEncoder.setMuxerStarted(true);
        }
    }

    /**
     * Drains both encoders with end of stream on the encoder thread, finishes the file, and then
     * runs the callback there. Without a running encoder the callback runs at once.
     */
    public void stopEncoder(final Runnable callback) {
        if (mEncoderHandler == null) {
            releaseEncoders();
            if (callback != null) {
                callback.run();
            }
            return;
        }
        mEncoderHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    drain(true);
                } catch (Exception e) {
                    Log.e(TAG, "drain failed", e);
                }
                releaseEncoders();
                mEncoderThread.quit();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        mEncoderHandler = null;
    }

    private void releaseEncoders() {
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mMuxer != null) {
            boolean finished = false;
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                    finished = true;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "muxer stop failed", e);
            }
            mMuxer.release();
            mMuxer = null;
            synchronized (mSync) {
                mIsSuccess = finished;
            }
        }
    }

    /** Frees the GL objects; called on the render thread after the callback. */
    public void release() {
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mFullFrameRect != null) {
            mFullFrameRect.release(true);
            mFullFrameRect = null;
        }
    }
}
