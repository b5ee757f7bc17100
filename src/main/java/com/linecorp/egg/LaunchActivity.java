package com.linecorp.egg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.sys.LineVideoProfile;

/**
 * The launcher: updates the mask contents off the main thread, then opens the LINE profile video
 * screen when LINE asked for one, else the camera screen (with the coach view on the first
 * launch), and finishes.
 */
public class LaunchActivity extends Activity {
    private static final String KEY_LAUNCHED = "launched";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().saveLaunchUri(this, getIntent().getData());

        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentProvider.getInstance(LaunchActivity.this).updateContents();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startNextActivity();
                    }
                });
            }
        }).start();
    }

    private void startNextActivity() {
        Intent intent;
        Bundle videoProfile = LineVideoProfile.isVideoProfileRequired();
        if (videoProfile != null) {
            intent = new Intent(this, VideoProfileMainActivity.class);
            intent.putExtras(videoProfile);
        } else {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_SHOW_COACH, !prefs.getBoolean(KEY_LAUNCHED, false));
            prefs.edit().putBoolean(KEY_LAUNCHED, true).apply();
        }
        startActivity(intent);
        finish();
    }
}
