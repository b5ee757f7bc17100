/*
 * Gives the app one entry point for push setup: a combined device and manifest check, token
 * registration and removal through GcmInstanceHelper, and string storage in a private preferences
 * file.
 */
package com.navercorp.npush;

import android.content.Context;
import android.content.SharedPreferences;

import com.navercorp.npush.gcm.GcmInstanceHelper;

/**
 * Pre-validation for GCM
 */
public class GcmMessaging {
    protected static final String PREF_NAME_GCM = "com.nhn.android.gcm";

    public static int checkManifest(Context context) {
        // A failing device check short-circuits to UNSUPPORTED_OPERATION_EXCEPTION, so the
        // manifest is only inspected on a supported device.
        return GcmCheckDevice.gcmCheckDevice(context) != 0 ?
                GcmCheckDevice.UNSUPPORTED_OPERATION_EXCEPTION : GcmCheckDevice.gcmCheckManifest(context);
    }

    public static void register(Context context, String senderPlayerId) {
        GcmInstanceHelper.getGcmTokenInBackground(context, senderPlayerId);
    }

    public static void unregister(Context context) {
        GcmInstanceHelper.deleteGcmTokeInBackground(context);
    }

    public static String getDeviceId(Context context) {
        return GcmInstanceHelper.getGcmRegistrationId(context);
    }

    /**
     * Return Value with key or null if not exist.
     */
    @SuppressWarnings("SameParameterValue")
    protected static String getGCMData(Context context, String key) {
        // Same file as GcmSettings uses; a missing key yields null.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_GCM, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * Save Value with key.
     */
    @SuppressWarnings("SameParameterValue")
    protected static boolean setGCMData(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_GCM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        boolean ret;
        // A null value removes the key rather than storing null. commit writes synchronously, and
        // its boolean tells whether the write succeeded.
        if (value == null) {
            ret = editor.remove(key).commit();
        } else {
            ret = editor.putString(key, value).commit();
        }

        return ret;
    }
}
