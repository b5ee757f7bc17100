package com.linecorp.witmaskcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.util.Locale;

/**
 * Holds the application context for the engine and loads the engine's native library once.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final String ENGINE_LIBRARY = "witmask";
    private static final String CONTENTS_DIR_NAME = "contents";

    private static Context sContext;
    private static boolean sLibraryLoaded;

    static {
        try {
            System.loadLibrary(ENGINE_LIBRARY);
            sLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "engine library not found", e);
        }
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isSupportedNativeLibrary() {
        return sLibraryLoaded;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static AssetManager getAssetManager() {
        return sContext.getAssets();
    }

    /**
     * The folder that holds masks/ and user_masks/, as ContentProvider lays them out.
     */
    public static String getExternalDirectory() {
        return sContext.getDir(CONTENTS_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
    }
}
