package com.navercorp.npush.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.navercorp.npush.GcmLogger;

/**
 * Hands each incoming GCM message to the app's intent service as a RECEIVE intent, with the
 * message's data under EXTRA_BUNDLE.
 */
public class GcmService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        GcmLogger.d("GCM message from " + from);
        Intent intent = new Intent(GcmConstants.INTENT_FROM_GCM_MESSAGE);
        intent.putExtra(GcmConstants.EXTRA_BUNDLE, data);
        GcmInstanceHelper.runIntentService(this, intent);
    }
}
