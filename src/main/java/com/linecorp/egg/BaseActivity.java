/*
 * Tracks app-wide foreground and background changes with a static count of started activities that
 * is shared by every subclass. onStart sends the start analytics call when the count is zero, and
 * onStop sends the stop call and the mask duration once the count drops back to zero.
 */
package com.linecorp.egg;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.log.MaskDurationTimer;

public class BaseActivity extends AppCompatActivity {
    /**
     * Because the next activity starts before the previous one stops, moving between screens goes
     * from 1 to 2 and back to 1, never reaching 0.
     */
    private static int startCount = 0;

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().ActiveSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The check runs before the increment so that only the first activity to start, with the
        // count at 0, reports a start.
        if (isBackground()) {
            //Sends Analytics
            AnalyticsTracker.getInstance().growthyStart();
        }
        startCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The floor at zero keeps the count from going negative if onStop is called more times
        // than onStart.
        if (startCount > 0) {
            startCount--;
        }
        if (isBackground()) {
            //Sends Analytics
            AnalyticsTracker.getInstance().growthyStop();
            MaskDurationTimer.sendMaskSelectionDuration(this);
        }
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    private boolean isBackground() {
        return startCount == 0;
    }
}
