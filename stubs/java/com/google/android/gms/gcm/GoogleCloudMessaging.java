/*
 * Stand-in for Google Play services' GCM client (not served by any registry; GCM's server can't
 * be had). It sends nothing: an upstream send fails.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        throw new IOException("no GCM server to send " + msgId + " to " + to);
    }
}
