package com.linecorp.witmaskcore;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;

/**
 * A SurfaceView with its own render thread, which lives as long as the surface and owns the EGL
 * context and the window surface. onSurfaceCreated, onDrawFrame and onShutdown run on that thread.
 */
public class PlatformViewAndroidBase extends SurfaceView implements SurfaceHolder.Callback {

    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    private RenderThread mRenderThread;
    private volatile boolean mPaused;

    public PlatformViewAndroidBase(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        RenderThread thread = new RenderThread(this);
        thread.start();
        thread.waitUntilReady();
        mRenderThread = thread;
        thread.getHandler().sendSurfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RenderThread thread = mRenderThread;
        if (thread != null) {
            thread.getHandler().sendSurfaceChanged(holder, width, height);
        }
    }

    /**
     * Blocks until the render thread has shut down, since the surface must not be used after this
     * returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        RenderThread thread = mRenderThread;
        if (thread == null) {
            return;
        }
        mRenderThread = null;
        thread.getHandler().sendSurfaceDestroyed(holder);
        thread.getHandler().shutdown(null);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void onSurfaceCreated() {
    }

    public void onDrawFrame() {
    }

    public void onShutdown() {
    }

    public void requestRender() {
        RenderThread thread = mRenderThread;
        if (thread != null && !mPaused) {
            thread.getHandler().sendFrame();
        }
    }

    /**
     * Runs the task on the render thread; without a surface there is no render thread and the task
     * is dropped.
     */
    public void runOnRenderThread(Runnable runnable) {
        RenderThread thread = mRenderThread;
        if (thread != null) {
            thread.getHandler().post(runnable);
        }
    }

    public EglCore getEglCore() {
        RenderThread thread = mRenderThread;
        return thread == null ? null : thread.getEglCore();
    }

    public WindowSurface getWindowSurface() {
        RenderThread thread = mRenderThread;
        return thread == null ? null : thread.getWindowSurface();
    }

    /** No frame is drawn while paused. */
    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        requestRender();
    }
}
