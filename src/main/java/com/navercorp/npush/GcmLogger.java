/*
 * Thin logging front for npush: each method passes its message straight to android.util.Log at one
 * level, always under the tag GcmConstants.TAG, so all npush lines can be filtered together.
 */
package com.navercorp.npush;

import android.util.Log;

import com.navercorp.npush.gcm.GcmConstants;

/**
 * npush's log calls, written to the Android log under one tag.
 */
public class GcmLogger {
    public static void d(String message) {
        Log.d(GcmConstants.TAG, message);
    }

    public static void i(String message) {
        Log.i(GcmConstants.TAG, message);
    }

    public static void e(String message) {
        Log.e(GcmConstants.TAG, message);
    }

    public static void verbose(String message) {
        Log.v(GcmConstants.TAG, message);
    }

    public static void warn(String message) {
        Log.w(GcmConstants.TAG, message);
    }

    public static void error(String message) {
        Log.e(GcmConstants.TAG, message);
    }

    /**
     * Same level as e and error(String), but Log also prints the exception's stack trace.
     */
    public static void error(String message, Exception e) {
        Log.e(GcmConstants.TAG, message, e);
    }
}
