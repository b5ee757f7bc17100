/*
 * Stand-in for the Growthy analytics SDK (not served by any registry), with the members the app
 * calls. It sends nothing: each call is written to the Android log.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class GrowthyManager {
    private static final String TAG = "Growthy";

    public enum LoginType { BEFORE_LOGIN }

    public static class GrowthyProperty {
        final String appId;

        public GrowthyProperty(String appId, String logLevel, String phase, String marketCode, boolean debug) {
            this.appId = appId;
        }
    }

    private final String mUserId;
    private final GrowthyProperty mProperty;

    private GrowthyManager(String userId, GrowthyProperty property) {
        mUserId = userId;
        mProperty = property;
    }

    public static GrowthyManager getInstance(Context context, String userId, LoginType loginType, GrowthyProperty property) {
        Log.i(TAG, "instance for " + userId + " " + loginType);
        return new GrowthyManager(userId, property);
    }

    public static void saveLaunchUri(Context context, Uri uri) {
        Log.i(TAG, "launchUri=" + uri);
    }

    public void start() {
        Log.i(TAG, "start " + mProperty.appId + " " + mUserId);
    }

    public void stop() {
        Log.i(TAG, "stop " + mProperty.appId + " " + mUserId);
    }
}
