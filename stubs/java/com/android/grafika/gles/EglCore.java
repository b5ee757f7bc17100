/*
 * Stand-in for the GL helper library's EGL wrapper (outside code that no registry serves), with
 * the members the app calls. It makes the real EGL14 calls; where the host answers nothing (as
 * Robolectric does), it passes that result on instead of stopping.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

public class EglCore {
    public static final int FLAG_TRY_GLES3 = 0x02;

    private static final String TAG = "EglCore";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLConfig mConfig;

    /**
     * The flags are ignored here, so GLES3 is never tried and the recordable attribute is always
     * requested; the library's EglCore reads both flags and throws when the display cannot be got
     * or initialised, where this stub only logs.
     */
    public EglCore(EGLContext sharedContext, int flags) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            Log.w(TAG, "eglInitialize answered false");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
        mConfig = configs[0];
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mContext = EGL14.eglCreateContext(mDisplay, mConfig,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    }

    EGLSurface createWindowSurface(Object surface) {
        int[] attributes = { EGL14.EGL_NONE };
        return EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, attributes, 0);
    }

    /**
     * A false answer from eglMakeCurrent is dropped here, while the library's makeCurrent throws
     * on it.
     */
    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(mDisplay, surface, surface, mContext);
    }

    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(mDisplay, surface);
    }

    void setPresentationTime(EGLSurface surface, long nanos) {
        android.opengl.EGLExt.eglPresentationTimeANDROID(mDisplay, surface, nanos);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(mDisplay, surface);
    }

    public void release() {
        if (mDisplay != null) {
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglTerminate(mDisplay);
        }
        mDisplay = null;
        mContext = null;
    }
}
