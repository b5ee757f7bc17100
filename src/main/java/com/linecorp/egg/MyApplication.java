/*
 * Runs once per process, before any activity. onCreate calls initializeServices, which passes the
 * application to the SNO utility, the notice service, the analytics tracker and the Nelo2 log
 * manager, the last with its app key and version name.
 */
package com.linecorp.egg;

import android.app.Application;

import com.linecorp.egg.analytics.AnalyticsTracker;
import com.linecorp.egg.analytics.sno.SNOUtil;
import com.linecorp.egg.lan.LineAppNotice;
import com.linecorp.egg.log.Nelo2Manager;

/**
 * Sets up the services the screens rely on before any of them starts.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initializeServices();
    }

    protected void initializeServices() {
        SNOUtil.setContext(this);
        LineAppNotice.initialize(this);
        AnalyticsTracker.getInstance().initialize(this);
        Nelo2Manager.initialize(this, Settings.NELO_APP_KEY, BuildConfig.VERSION_NAME);
    }
}
