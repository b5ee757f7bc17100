/*
 * Stand-in for the GL helper library's window surface (outside code that no registry serves):
 * an EGL surface over an Android Surface, made with the real EGL14 calls.
 */
package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {
    private final EglCore mEglCore;
    private EGLSurface mEglSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEglSurface);
    }

    public void setPresentationTime(long nanos) {
        mEglCore.setPresentationTime(mEglSurface, nanos);
    }

    public void release() {
        mEglCore.releaseSurface(mEglSurface);
        mEglSurface = null;
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
