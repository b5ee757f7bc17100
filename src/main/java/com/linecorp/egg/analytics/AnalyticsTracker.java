package com.linecorp.egg.analytics;

import android.content.Context;

import com.tune.Tune;

/**
 * Singleton tracker; events are sent to Tune only.
 */
public class AnalyticsTracker extends BaseTracker implements IEventAction {

    private static final String TUNE_CHINA_PACKAGE_NAME = "com.linecorp.egg.china";
    private volatile static AnalyticsTracker mAnalytics;

    private AnalyticsTracker() {};

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static AnalyticsTracker getInstance() {
        if (mAnalytics == null){
            mAnalytics = new AnalyticsTracker();
        }
        return mAnalytics;
    };

    /* Send event
    @param eventCategory : define tag of Screen
    @param action: define subType of tag
    @param label: define element of a subtype
    @param value: define action value counted by Analytics(Screen Duration, Accumulate etc)
    */
    @Override
    public void sendCustomEvent(String screen, String eventCategory, String action, String label, long value) {
            sendEvent(screen, eventCategory, action, label, value);
    }

    @Override
    public void sendEvent(@TrackingScreen String screen, @TrackingEventCategory String eventCategory,
                          @TrackingAction String action, @TrackingLabel String label, long value) {
        // The screen argument is not sent, and the null costume and scene leave attributes 3 and 4
        // unset.
        sendEventTuneAttribute (eventCategory,action, label, value,null, null);
    }

    /**
     * An event counted once, with the label as its attribute.
     */
    public void sendAttributeEvent(String screen, String eventCategory, String action, String label) {
        sendEvent(screen, eventCategory, action, label, 1L);
    }

    @Override
    protected void initializeTune(Context context) {
        super.initializeTune(context);
        // Runs after Tune.init in the base class so that getInstance returns the set-up instance.
        Tune.getInstance().setPackageName(TUNE_CHINA_PACKAGE_NAME);

    }
}//end class
