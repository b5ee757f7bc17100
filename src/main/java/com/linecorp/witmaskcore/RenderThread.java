/*
 * Runs a Looper-driven thread for one PlatformViewAndroidBase. run publishes a RenderThreadHandler
 * under mReadyFence, and the creating thread waits in waitUntilReady before sending any messages.
 * surfaceCreated builds the EGL context and window surface and calls the view back. frame draws,
 * feeds the optional video encoder and swaps buffers. shutdown releases EGL and quits the looper.
 */
package com.linecorp.witmaskcore;

import android.os.Looper;
import android.view.SurfaceHolder;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;
import com.linecorp.witmaskcore.encoder.VideoWriterAndroid;

/**
 * The render thread of a PlatformViewAndroidBase. It runs the messages of its
 * RenderThreadHandler in order, with the EGL context current on the window surface.
 */
class RenderThread extends Thread {
    private final PlatformViewAndroidBase mView;
    private final Object mReadyFence = new Object();
    private RenderThreadHandler mHandler;

    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private VideoWriterAndroid mVideoEncoder;

    RenderThread(PlatformViewAndroidBase view) {
        mView = view;
        setName("RenderThread");
    }

    @Override
    public void run() {
        // Looper.prepare has to come before the handler is created, since the handler binds to
        // this thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new RenderThreadHandler(this);
            mReadyFence.notifyAll();
        }
        Looper.loop();
    }

    void waitUntilReady() {
        synchronized (mReadyFence) {
            // The loop covers spurious wakeups, and an interrupt does not end the wait, so
            // getHandler is non-null once this returns.
            while (mHandler == null) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // keep waiting
                }
            }
        }
    }

    RenderThreadHandler getHandler() {
        return mHandler;
    }

    EglCore getEglCore() {
        return mEglCore;
    }

    WindowSurface getWindowSurface() {
        return mWindowSurface;
    }

    void surfaceCreated(SurfaceHolder holder) {
        mEglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
        mWindowSurface = new WindowSurface(mEglCore, holder.getSurface(), false);
        // Makes the context current on this thread so onSurfaceCreated can issue GL calls.
        mWindowSurface.makeCurrent();
        mView.onSurfaceCreated();
    }

    void surfaceChanged(SurfaceHolder holder, int width, int height) {
        mView.mSurfaceWidth = width;
        mView.mSurfaceHeight = height;
        mView.requestRender();
    }

    void surfaceDestroyed(SurfaceHolder holder) {
        mView.onShutdown();
    }

    void frame() {
        if (mWindowSurface == null) {
            return;
        }
        mWindowSurface.makeCurrent();
        mView.onDrawFrame();
        if (mVideoEncoder != null) {
            mVideoEncoder.appendFrame();
            // The window surface is made current again after appendFrame, so swapBuffers presents
            // on the window and not on the encoder's surface.
            mWindowSurface.makeCurrent();
        }
        mWindowSurface.swapBuffers();
    }

    void setVideoEncoder(VideoWriterAndroid encoder, int fbo) {
        mVideoEncoder = encoder;
    }

    void shutdown(Runnable callback) {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        // Quitting the looper ends Looper.loop, so run returns and the view's join in
        // surfaceDestroyed can complete.
        Looper.myLooper().quit();
        if (callback != null) {
            callback.run();
        }
    }
}
