/*
 * Renders a GL texture into an H.264 encoder's input surface and has ImageEncoderCore turn the
 * encoded frame into a JPEG at the output path. The constructor creates an EGL context sharing
 * sharedContext. startEncoder builds the encoder core, a window surface on its input, the
 * TextureImageEncoder thread and the drawing program. Each appendFrame queues a drain on that
 * thread, then draws and swaps one frame, and stopEncoder ends the thread. The core's callback
 * sets isCompleted and isSuccessed under mSync; after that, appendFrame does nothing.
 */
package com.linecorp.witmaskcore.encoder;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.IOException;

public class ImageWriterAndroid {

    private static final String TAG = "VideoWriterAndroid";

    private final Object mSync = new Object();

    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;

    private final float[] mIdentityMatrix;

    /**
     * Nanosecond clock reading taken at the first appended frame; -1 until then.
     */
    private long mStartTime;

    private int mCaptureFrameBufferTexture;

    private TextureImageEncoder mImageEncoder;

    private String mOutputFilePath;

    boolean isCompleted;
    boolean isSuccessed;

    FullFrameRect fullFrameRect;

    public ImageWriterAndroid(String outputFilePath, EGLContext sharedContext) {

        mOutputFilePath = outputFilePath;

        mEglCore = new EglCore(sharedContext, EglCore.FLAG_TRY_GLES3);

        mIdentityMatrix = new float[16];
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    public String getFilePath() {
        return mOutputFilePath;
    }

    public boolean getIsCompleted() {
        synchronized (mSync) {
            return isCompleted;
        }
    }

    public boolean getIsSuccessed() {
        return isSuccessed;
    }


    /**
     * On an IOException from the encoder core, the writer is marked completed and unsuccessful and
     * nothing else is set up. appendFrame then returns at once, and stopEncoder does nothing.
     */
    public void startEncoder(final int width, int height, int captureFrameBufferTexture) {
        Log.d(TAG, "starting to record");

        mCaptureFrameBufferTexture = captureFrameBufferTexture;

        mStartTime = -1;

        ImageEncoderCore transcoder = null;
        try {

            // The callback runs on the encoder thread, so both flags are written under the lock.
            transcoder = new ImageEncoderCore(width, height, mOutputFilePath, new ImageEncoderCore.Callback() {
                @Override
                public void complete(boolean isSuccessed, String outputFilePath) {
                    synchronized (mSync) {
                        ImageWriterAndroid.this.isCompleted = true;
                        ImageWriterAndroid.this.isSuccessed = isSuccessed;
                    }
                }
            });

            mInputWindowSurface = new WindowSurface(mEglCore, transcoder.getInputSurface(), true);

            // Blocks until the encoder thread's handler exists, so frameAvailableSoon can post
            // right away.
            mImageEncoder = new TextureImageEncoder(transcoder);

            mInputWindowSurface.makeCurrent();

            // Needs a current GL context, so it is built after makeCurrent(); it is freed at the
            // stop.
            if (fullFrameRect == null) {
                fullFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_BGRA));
            }

        } catch (IOException e) {
            synchronized (mSync) {
                isCompleted = true;
                isSuccessed = false;
            }
        }
    }

    /**
     * Stopping is asynchronous: the encoder thread drains with end of stream, releases the
     * encoder, then frees the window surface and this writer's EGL context and runs callback. The
     * GL program is freed at once, on the calling thread that drew the frames. mImageEncoder is
     * cleared at once, so later appendFrame calls do nothing.
     */
    public void stopEncoder(final Runnable callback) {
        if (mImageEncoder != null) {
            if (fullFrameRect != null) {
                // This writer's context has to be current for the program to be deleted from it.
                mInputWindowSurface.makeCurrent();
                fullFrameRect.release(true);
                fullFrameRect = null;
            }
            Log.d(TAG, "stopping recorder, mVideoEncoder=" + mImageEncoder);
            // Tell the Encoder to stop and release all resources.
            mImageEncoder.stopRecording(new Runnable() {
                @Override
                public void run() {
                    if (mInputWindowSurface != null) {
                        mInputWindowSurface.release();
                        mInputWindowSurface = null;
                    }
                    mEglCore.release();
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
            mImageEncoder = null;
        }
    }

    /**
     * Posts the drain before drawing. ImageEncoderCore.drainEncoder keeps polling in 10 ms steps
     * until encoded output appears, so it picks up the frame swapped below. Timestamps count from
     * the first appended frame: the first gets 0 ns, and one 33 ms later gets 33,000,000 ns.
     */
    public void appendFrame() {

        if (isCompleted) {
            return;
        }

        if (mImageEncoder != null) {
            mImageEncoder.frameAvailableSoon();

            mInputWindowSurface.makeCurrent();

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            fullFrameRect.drawFrame(mCaptureFrameBufferTexture, mIdentityMatrix);

            if (mStartTime < 0) {
                mStartTime = System.nanoTime();
            }
            mInputWindowSurface.setPresentationTime(System.nanoTime() - mStartTime);
            mInputWindowSurface.swapBuffers();
        }
    }
}
