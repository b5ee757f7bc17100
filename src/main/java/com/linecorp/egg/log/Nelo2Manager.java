/*
 * Sets up crash and log reporting, through native code when the NeloNDK library loads and always
 * through the Java NeloLog.
 */
package com.linecorp.egg.log;

import android.app.Application;

import com.nhncorp.nelo2.android.NeloLog;

/**
 * Nelo2 SDK
 */
public class Nelo2Manager {

    private static final boolean LIBRARY_INITIALIZED;
    private static final String NELO_HTTPS_SERVER = "https://log-collector.example/_store";

    static {
        // Runs once at class load; a failed load is swallowed and leaves the flag false.
        LIBRARY_INITIALIZED = loadLibrary();
    }

    private Nelo2Manager() {
    }

    private static boolean loadLibrary() {

        boolean loaded = false;

        try {
            System.loadLibrary("NeloNDK");
            loaded = true;

        } catch (UnsatisfiedLinkError e) {

        }
        return loaded;
    }


    public static void initialize(Application application, String projectName, String version) {

        // The native step is skipped when the library did not load, but NeloLog.init still runs.
        if (LIBRARY_INITIALIZED) {
            initNativeNelo("log-collector.example", 80, projectName, version);
        }

        NeloLog.init(application,  NELO_HTTPS_SERVER, 443, projectName, version);

    }

    private static native boolean initNativeNelo(String collector_ip, int collector_port, String _crash_log_dir,
                                                 String _product_ver);
}
