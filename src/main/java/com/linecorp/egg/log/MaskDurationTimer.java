/*
 * Measures how long each mask stays selected, in whole seconds, and keeps running totals per mask
 * in preferences until they are sent as analytics events. start marks the selected mask and the
 * time, stop folds the elapsed time into the stored totals, and sendMaskSelectionDuration reports
 * every stored total and clears them. The lock object is static, so all instances and the static
 * send method share one lock.
 */
package com.linecorp.egg.log;

import android.content.Context;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.core.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.linecorp.egg.analytics.BaseTracker.ACTION_SELECT_MASK_DURATION;
import static com.linecorp.egg.analytics.BaseTracker.CATEGORY_ACTION;
import static com.linecorp.egg.analytics.BaseTracker.SCREEN_CAMERA;

public class MaskDurationTimer {

    private volatile String mPrevMaskName;
    private volatile long mSelectStartTime = 0;
    /**
     * Holds only the totals gathered since the last stop; stop writes them out and then empties
     * it.
     */
    private Map<String, Integer> mMaskDurationMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final static Object mLockObject = new Object();

    public MaskDurationTimer() {

    }

    /**
     * Switching to a different mask first calls stop, which records the previous one; selecting
     * the same mask again only resets the start time.
     */
    public void start(Context context, String maskName) {
        synchronized (mLockObject) {
            if (mPrevMaskName != null) {
                if (!maskName.equals(mPrevMaskName)) {
                    stop(context);
                }
            }

            mSelectStartTime = System.currentTimeMillis();
            mPrevMaskName = maskName;
        }
    }

    /**
     * Nothing is added when no mask was ever started or the timer is already stopped, since the
     * start time is 0 then; the previous mask name is kept after stopping.
     */
    public void stop(Context context) {
        synchronized (mLockObject) {
            if (mPrevMaskName != null && mSelectStartTime > 0) {
                final long now = System.currentTimeMillis();
                // Rounds to the nearest second: 1499 ms gives 1, while 400 ms gives 0 and is not
                // recorded.
                final int diff = Math.round((now - mSelectStartTime) / 1000f); //for seconds

                if (diff > 0) {
                    addMaskSelectDuration(mPrevMaskName, diff);
                }
            }

            savePreferenceMaskSelectDurationMap(context);
            mMaskDurationMap.clear();
            mSelectStartTime = 0;
        }
    }

    /**
     * Sends one event per stored mask with its total seconds as the value, then sets the stored
     * map to null so the same totals are not sent again.
     */
    public static void sendMaskSelectionDuration(Context context) {
        synchronized (mLockObject) {
            HashMap<String, Integer> maskDurationMap = PreferenceManager.getMaskSelectDurationMap(context);
            if (maskDurationMap != null) {
                for (String maskNameKey : maskDurationMap.keySet()) {
                    int maskSelectionDuration = maskDurationMap.get(maskNameKey);
                    AnalyticsTracker.getInstance().sendCustomEvent(SCREEN_CAMERA, CATEGORY_ACTION, ACTION_SELECT_MASK_DURATION, maskNameKey, maskSelectionDuration);
                }

                PreferenceManager.setMaskSelectDurationMap(context, null);
            }
        }
    }

    private void addMaskSelectDuration(String maskName, int diff) {
        Integer duration = mMaskDurationMap.get(maskName);
        if (duration == null) {
            mMaskDurationMap.put(maskName, diff);
        } else {
            diff += duration;
            mMaskDurationMap.put(maskName, diff);
        }
    }

    /**
     * Writes nothing when the in-memory map is empty.
     */
    private void savePreferenceMaskSelectDurationMap(Context context) {
        if (mMaskDurationMap.size() > 0) {
            HashMap<String, Integer> prefMaskDurationMap = PreferenceManager.getMaskSelectDurationMap(context);
            if (prefMaskDurationMap == null) {
                prefMaskDurationMap = new HashMap<String, Integer>();
            }

            // Adds the stored totals into the in-memory map before saving it, so mask A with 5
            // seconds stored and 3 new seconds is written back as 8.
            for (String maskNameKey : prefMaskDurationMap.keySet()) {
                Integer duration = prefMaskDurationMap.get(maskNameKey);
                addMaskSelectDuration(maskNameKey, duration);
            }

            PreferenceManager.setMaskSelectDurationMap(context, mMaskDurationMap);
        }
    }
}
