package com.navercorp.npush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.navercorp.npush.gcm.GcmConstants;
import com.navercorp.npush.gcm.GcmInstanceHelper;

/**
 * Skeleton for 'worker' code (a.k.a GCM Intent Service).
 */
public abstract class GcmBaseIntentService extends IntentService {

    public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".GcmIntentService";

    private static final String WAKELOCK_KEY = "NPUSH_BASE";
    /**
     * LOCK is the class object itself, so synchronized (LOCK) uses the same monitor as any static
     * synchronized method of this class.
     */
    private static final Object LOCK = GcmBaseIntentService.class;
    private static String mSenderId;
    private static int sCounter = 0;
    private static PowerManager.WakeLock sWakeLock;
    private static PowerManager pm;

    /**
     * Constructor.
     * <p/>
     * <p/>
     * This constructor is used when the class name cannot be provided (
     * for example, when the sender ids are dynamically set).
     */
    protected GcmBaseIntentService() {
        // The literal is only a fallback. Once runIntentInService has stored a sender id, getName
        // uses that id instead.
        this(GcmBaseIntentService.getName("DynamicSenderIds"));
    }

    /**
     * Constructor taking the name of the worker thread.
     *
     * @param senderId
     */
    protected GcmBaseIntentService(String senderId) {
        super(senderId);
    }

    /**
     * Builds a unique intent service name, using the stored sender id if known.
     *
     * @param senderIds sender id
     * @return service name
     */
    private static String getName(String senderIds) {
        // sCounter is pre-incremented, so suffixes start at 1. For example, with no stored sender
        // id and sCounter at 0, the name is "IntentService-DynamicSenderIds-1".
        final String name = "IntentService-" + (mSenderId != null ? mSenderId : senderIds) + "-" + (++sCounter);
        GcmLogger.verbose("[GcmBaseIntentService] Intent service name: " + name);
        return name;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();

            // A null action throws here. It is caught below, and the finally block still releases
            // the wake lock.
            if (action.equals(GcmConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)) {
                boolean fail = intent.getBooleanExtra(GcmConstants.EXTRA_REGISTRATION_FAIL, false);
                if (!fail) {
                    String registrationId = intent.getStringExtra(GcmConstants.EXTRA_REGISTRATION_ID);
                    if (intent.getBooleanExtra(GcmConstants.EXTRA_UNREGISTERED, false)) {
                        onUnregistered(context, registrationId);
                    } else {
                        onRegistered(context, registrationId);
                    }
                } else {
                    String exception = intent.getStringExtra(GcmConstants.EXTRA_EXCEPTION_MESSAGE);
                    // If the "type" extra is absent, the error type is FailType.DEFAULT's value.
                    int failtype = intent.getIntExtra(GcmConstants.EXTRA_FAIL_TYPE, GcmConstants.FailType.DEFAULT.getValue());
                    onError(context, exception, failtype);
                }
            } else if (action.equals(GcmConstants.INTENT_FROM_GCM_MESSAGE)) {
                // If "gcm_bundle" is missing, getString throws. The exception is logged below and
                // onMessage is not called.
                Bundle bundle = intent.getBundleExtra(GcmConstants.EXTRA_BUNDLE);
                String msg = bundle.getString(GcmConstants.EXTRA_CONTENT);
                onMessage(context, intent, msg);
            }

        } catch (Exception e) {
            GcmLogger.error("[GcmBaseIntentService] ", e);
        } finally {
            // The one shared wake lock is released after every intent, including failed ones. The
            // isHeld check skips release when nothing was acquired, for example when the screen
            // was on.
            synchronized (LOCK) {
                if (sWakeLock != null) {
                    try {
                        if (sWakeLock.isHeld()) {
                            GcmLogger.warn("[GcmBaseIntentService] WakeLock : Releasing wakelock");
                            sWakeLock.release();
                        }
                    } catch (Exception e) {
                        GcmLogger.error("[GcmBaseIntentService] ", e);
                    }
                } else {
                    GcmLogger.error("[GcmBaseIntentService] Wakelock reference is null");
                }
            }
        }
    }

    /**
     * Wakes up the intent service, and starts it.
     * <p/>
     * <ol>
     * <li> Creates the wake lock if necessary, and acquires it when the screen is off.
     * <li> Sets the given class name on the intent.
     * <li> Starts the intent service.
     * </ol>
     * <p/>
     * <p/>
     * Intent execution occurs in a worker thread.
     *
     * @param context Application context.
     * @param className Name of the intent class
     * @param intent  Gcm Intent
     */
    public static void runIntentInService(Context context, Intent intent, String className) {
        boolean acquired = false;
        try {
            // The sender id is read once per process and then reused in the names of later service
            // instances.
            if (mSenderId == null) {
                mSenderId = GcmInstanceHelper.getGcmSenderId(context);
            }

            synchronized (LOCK) {
                // The wake lock is created lazily, once per process, under LOCK. pm is assigned in
                // the same step, so pm is non-null whenever sWakeLock is.
                if (sWakeLock == null) {
                    pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                }
            }

            // The lock is acquired only while the screen is off. The release is left to the
            // finally block in onHandleIntent, or to the catch below when the start fails.
            if (!pm.isScreenOn()) {
                GcmLogger.warn("[GcmBaseIntentService] WakeLock : Acquiring wakelock");
                sWakeLock.acquire();
                acquired = true;
            }

            // The explicit class name sends the intent to the given service class whatever its
            // action.
            intent.setClassName(context, className);
            context.startService(intent);
        } catch (Exception e) {
            GcmLogger.error("[GcmBaseIntentService] ", e);
            // No intent reaches onHandleIntent to release the lock taken for it.
            if (acquired) {
                sWakeLock.release();
            }
        }
    }

    /**
     * Gets the payload message from the first matching extra of the intent.
     */
    static String getPayloadMessage(Intent intent) {
        // The extras are checked in the order message, payload, msg, content, and the first
        // non-null one wins. A null intent gives null.
        String msg = null;
        if (intent != null) {
            msg = intent.getStringExtra("message");
            if (msg == null) {
                msg = intent.getStringExtra("payload");
                if (msg == null) {
                    msg = intent.getStringExtra("msg");
                    if (msg == null) {
                        msg = intent.getStringExtra("content");
                    }
                }
            }
        }
        return msg;
    }

    protected abstract void onMessage(Context context, Intent intent, String msg);

    protected abstract void onError(Context context, String errorId, int errorType);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onEvent(Context context, Intent data) {}

    protected void onDeletedMessages(Context context, int total) {}
}
