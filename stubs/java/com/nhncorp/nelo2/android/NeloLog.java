/*
 * Stand-in for the Nelo2 log collector SDK (not served by any registry): it sends nothing and
 * writes the set-up to the Android log.
 */
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.util.Log;

public class NeloLog {
    public static void init(Application application, String server, int port, String projectName, String version) {
        Log.i("NeloLog", "init " + projectName + " " + version + " -> " + server + ":" + port);
    }
}
