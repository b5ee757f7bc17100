/*
 * Stores and resolves the class name of the app's intent service in the same private preferences
 * file as GcmMessaging. The getter caches its first result in a static field, so
 * setIntentServiceClassName must run before the first get in a process to affect it.
 */
package com.navercorp.npush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p/>
 * Sharepreference storage for GCM
 */
public class GcmSettings {

    private static final String PREF_CLASSNAME = "com.nhn.android.gcm";
    private static final String KEY_CLASSNAME = "className";

    private static String intentServiceClassName = null;

    public static String getIntentServiceClassName(Context context) {
        // Preferences are read only while the cache is empty; later calls return the cached value.
        if (intentServiceClassName == null) {
            SharedPreferences prefs = context.getSharedPreferences(GcmSettings.PREF_CLASSNAME, Context.MODE_PRIVATE);
            String className = prefs.getString(KEY_CLASSNAME, null);
            if (className == null) {
                // The default is the package name plus DEFAULT_INTENT_SERVICE_CLASS_NAME.
                className = context.getPackageName() + GcmBaseIntentService.DEFAULT_INTENT_SERVICE_CLASS_NAME;
            }

            intentServiceClassName = className;
        }

        GcmLogger.d("[GcmSettings] Get IntentService ClassName : " + intentServiceClassName);
        return intentServiceClassName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setIntentServiceClassName(Context context, String className) {
        SharedPreferences prefs = context.getSharedPreferences(GcmSettings.PREF_CLASSNAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CLASSNAME, className).commit();

        GcmLogger.d("[GcmSettings] Set IntentService ClassName : " + className);
    }
}
