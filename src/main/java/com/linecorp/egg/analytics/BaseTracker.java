/*
 * Sets up Facebook app events, Growthy and Tune analytics, and sends events and screen views to
 * Tune. initialize needs a non-null Application and runs Facebook, then Growthy, then Tune. A
 * Growthy manager is made only when a user id is found, so growthyStart and growthyStop do nothing
 * without one. Event names join a category and an action with an underscore. Label and count, plus
 * up to two optional values, travel as Tune attributes. Subclasses can hook the deferred app link
 * and the Tune setup.
 */
package com.linecorp.egg.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.StringDef;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.linecorp.common.android.growthy.GrowthyManager;
import com.linecorp.egg.R;
import com.linecorp.egg.analytics.sno.SNOCompensator;
import com.tune.Tune;
import com.tune.TuneEvent;

public class BaseTracker {

    // APP information for Base tracker
    private static final String APP_ID = "YOUR_GROWTHY_APP_ID";
    private static final String LOG_LEVEL = "HIGH";
    private static final String PHASE_REAL = "REAL";
    private static final String PHASE_ALPHA = "ALPHA";
    private static final String MARKET_CODE = "gp";
    /**
     * Stays null until initializeGrowthy finds a user id.
     */
    private GrowthyManager mGrowthyManager;

    /*
    @para eventCategory: <string>
    @description: Define tab type.
    */
    @StringDef ({CATEGORY_CLICK, CATEGORY_ACTION, CATEGORY_SHARE_MASK})
    public @interface TrackingEventCategory {}
    public static final String CATEGORY_CLICK = "Click";
    public static final String CATEGORY_ACTION = "Action";
    public static final String CATEGORY_SHARE_MASK = "ShareMask";
    /*
    @para action: <string>
    @description: Define action
    */
    @StringDef ({ACTION_SELECT_EFFECT, ACTION_RECORD, ACTION_USE_MASK, ACTION_SHARE,
                ACTION_CAPTURE, ACTION_SHARE_VIDEO, ACTION_SHARE_PHOTO, ACTION_SELECT_MASK_DURATION})
    public @interface TrackingAction {}
    public static final String ACTION_SELECT_EFFECT = "SelectEffect";
    public static final String ACTION_RECORD = "Record";
    public static final String ACTION_USE_MASK = "UseMask";
    public static final String ACTION_SHARE = "Share";
    public static final String ACTION_CAPTURE = "Capture";
    public static final String ACTION_SHARE_VIDEO = "ShareVideo";
    public static final String ACTION_SHARE_PHOTO = "SharePhoto";
    public static final String ACTION_SELECT_MASK_DURATION = "SelectMaskDuration";
    /**
     * These three action constants are not in the TrackingAction list above.
     */
    public static final String ACTION_BANNER_ABOUT = "About";
    public static final String ACTION_BANNER_SHARE = "Share";
    public static final String ACTION_SELECT_MASK = "SelectMask";
    /*
    @para label: <string>
    @description: Define export value
    */
    @StringDef ({LABEL_START, LABEL_STOP, LABEL_DOWNLOAD, LABEL_PHOTO, LABEL_EMPTY, LABEL_INSTAGRAM,
                 LABEL_WECHAT, LABEL_LINE, LABEL_WEIBO, LABEL_MEIPAI, LABEL_QZONE, LABEL_FACEBOOK,
                 LABEL_TWITTER, LABEL_OTHERS, LABEL_DURATION})
    public @interface TrackingLabel {}
    public static final String LABEL_START = "Start";
    public static final String LABEL_STOP = "Stop";
    public static final String LABEL_DOWNLOAD = "Download";
    public static final String LABEL_EMPTY = "Empty";
    public static final String LABEL_PHOTO = "Photo";
    public static final String LABEL_INSTAGRAM = "Instagram";
    public static final String LABEL_WECHAT = "Wechat";
    public static final String LABEL_LINE = "Line";
    public static final String LABEL_WEIBO = "Weibo";
    public static final String LABEL_MEIPAI = "Meipai";
    public static final String LABEL_QZONE = "QZone";
    public static final String LABEL_FACEBOOK = "Facebook";
    public static final String LABEL_TWITTER = "Twitter";
    public static final String LABEL_OTHERS = "Others";
    public static final String LABEL_DURATION = "Duration";

    /*
    @description: Define screen
    */
    @StringDef ({SCREEN_CAMERA, SCREEN_ABOUT, SCREEN_BANNER, SCREEN_IMPORT_CAMERA,
                SCREEN_SHARE_VIDEO, SCREEN_SHARE_PHOTO, SCREEN_VIDEO_PROFILE_SHARE})
    public @interface TrackingScreen {}
    public static final String SCREEN_CAMERA = "Camera";
    public static final String SCREEN_ABOUT = "About";
    public static final String SCREEN_BANNER = "Banner";
    public static final String SCREEN_IMPORT_CAMERA = "ImportCamera";
    public static final String SCREEN_SHARE_VIDEO = "ShareVideo";
    public static final String SCREEN_SHARE_PHOTO = "SharePhoto";
    public static final String SCREEN_VIDEO_PROFILE_SHARE = "VideoProfileShare";

    protected BaseTracker() {}

    public void initialize(Application application) throws NullPointerException {
        if (application == null) {
            // Throws at once with its own message instead of failing later inside an SDK call.
            throw new NullPointerException("AnalyticsTracker Initialize Application NULL Error!");
        }
        initializeFacebook(application);
        initializeGrowthy(application);
        initializeTune(application);
    }
    /*
    @description: Facebook App Analytics for EGG
    */
    protected void initializeFacebook(Application application) {

        // The SDK is initialized before activation and before the deferred link fetch, both of
        // which rely on it.
        FacebookSdk.sdkInitialize(application.getApplicationContext());
        AppEventsLogger.activateApp(application);

        fetchDeferredAppLink(application);
    }

    /*
    @description: Growthy App Analytics for EGG
    */
    protected void initializeGrowthy(Context context) {
        // The null check keeps repeated calls from replacing the manager. If no user id is found
        // it stays null, and a later call tries again.
        if (mGrowthyManager == null) {
            String userId = SNOCompensator.getSNO(context);

            if (userId != null) {
                GrowthyManager.GrowthyProperty prop = buildGrowthyProperty();
                mGrowthyManager = GrowthyManager.getInstance(context, userId, GrowthyManager.LoginType.BEFORE_LOGIN, prop);
            }
        }
    }

    protected void initializeTune(Context context) {
        // Both ids come from string resources. Tune.init must run before any Tune.getInstance()
        // call in this class. AnalyticsTracker calls this first and then sets the package name.
        String ADVERTISER_ID = context.getResources().getString(R.string.advertiser_id);
        String CONVERSION_KEY = context.getResources().getString(R.string.conversion_key);
        // Initialize the Tune SDK.
        Tune.init(context, ADVERTISER_ID, CONVERSION_KEY);
    }

    public void saveLaunchUri(Context context, Uri uri) {
        // A null context or uri is ignored without error.
        if (context != null && uri != null) {
            GrowthyManager.saveLaunchUri(context, uri);
        }
    }

    /**
     * Called only with non-null link data, after its target URI has been set as the Tune referral
     * URL.
     */
    protected void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {}

    private void fetchDeferredAppLink(Context context) {
        // Runs asynchronously; the handler is called once the fetch finishes.
        AppLinkData.fetchDeferredAppLinkData(
                context,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            Tune.getInstance().setReferralUrl(appLinkData.getTargetUri().toString());
                            // The outer-class qualifier is needed because the handler declares a
                            // method of the same name, so an unqualified call would call the
                            // handler itself.
                            BaseTracker.this.onDeferredAppLinkDataFetched(appLinkData);
                        }
                    }
                }
        );
    }

    public void growthyStart() {
        if (mGrowthyManager != null) {
            mGrowthyManager.start();
        }
    }

    public void growthyStop() {
        if (mGrowthyManager != null) {
            mGrowthyManager.stop();
        }
    }

    /**
     * Null names are skipped. For ("_", "Click", "Record") the builder holds "_Click_Record", and
     * dropping the first character gives "Click_Record". For ("_", "Screen", null) the result is
     * "Screen". If every name is null, an empty string is returned.
     */
    protected String getDlimiterEventNames(String dlimiter, String ... eventNames) {
        StringBuilder strBuilder = new StringBuilder();
        for (String str : eventNames) {
            if (str != null) {
                strBuilder.append(dlimiter+str);
            }
        }
        // Only one character is removed, which strips the whole leading delimiter when it is a
        // single character, like the underscore every caller here passes.
        if( strBuilder == null || strBuilder.toString().isEmpty() ) {
            ;
        } else {
            // Drop the leading delimiter
            strBuilder.deleteCharAt(0);
        }
        return strBuilder.toString();
    }
    /*
    @para eventCategory:
    @para eventAction
    @para eventLabel
    @para eventCount
    @para costumeType
    @para sceneType
    */
    protected void sendEventTuneAttribute(String eventCategory,String eventAction, String eventLabel,long eventCount,String costumeType, String sceneType) {
        // For ("Action", "Record", "Start", 1, null, null) the event is named "Action_Record",
        // with attribute1 "Start" and attribute2 "1".
        TuneEvent event = new TuneEvent(getDlimiterEventNames("_", eventCategory, eventAction)).withAttribute1(eventLabel).withAttribute2(Long.toString(eventCount));
        // Attributes 3 and 4 are set only when given; AnalyticsTracker passes null for both.
        if (costumeType != null) {
            event.withAttribute3(costumeType);
        }
        if (sceneType != null) {
            event.withAttribute4(sceneType);
        }
        Tune.getInstance().measureEvent(event);
    }
    /* Measures a Tune session
    * @para activity: activity for Tune Tracker
    */
    public void ActiveSession (Activity activity) {
        // Referral sources come from the activity before the session is measured.
        Tune.getInstance().setReferralSources(activity);
        Tune.getInstance().measureSession();
    }
    /*
    @description Screen Analytics
    @para screen: prefix 'SCREEN_'
     */
    public void sendScreen(@TrackingScreen String screen) {
        // For SCREEN_CAMERA the event name is "Screen_Camera".
        Tune.getInstance().measureEvent(getDlimiterEventNames("_", "Screen",screen));
    }

    /*
     * @return Growthy Property
     * @description inner function building the Growthy property.
     */
    private GrowthyManager.GrowthyProperty buildGrowthyProperty() {
        // The phase is always REAL here; PHASE_ALPHA is not used.
        String phase = PHASE_REAL;
        return new GrowthyManager.GrowthyProperty(APP_ID, LOG_LEVEL,
                phase, MARKET_CODE, false);
    }

}
