/*
 * Stand-in for the Tune attribution SDK (not served by any registry), with the members the app
 * calls. It sends nothing: each call is written to the Android log, so a run shows what would
 * have been sent.
 */
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tune {
    private static final String TAG = "Tune";
    private static Tune sInstance;

    private Tune() {
    }

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "init advertiser=" + advertiserId);
        sInstance = new Tune();
        return sInstance;
    }

    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public void setPackageName(String packageName) {
        Log.i(TAG, "packageName=" + packageName);
    }

    public void setReferralUrl(String url) {
        Log.i(TAG, "referralUrl=" + url);
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "referralSources=" + activity.getClass().getSimpleName());
    }

    public void measureSession() {
        Log.i(TAG, "session");
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public void measureEvent(TuneEvent event) {
        Log.i(TAG, "event " + event);
    }
}
