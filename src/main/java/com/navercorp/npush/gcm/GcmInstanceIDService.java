package com.navercorp.npush.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.navercorp.npush.GcmLogger;

public class GcmInstanceIDService extends InstanceIDListenerService {
	/**
     * Called when the system determines that the tokens need to be
     * refreshed.
     */
	@Override
    public void onTokenRefresh() {
		
		GcmLogger.d("GCM TokenRefresh");
		// Fetch updated tokens if needed. In this case we fetch a new one.
		String senderId = GcmInstanceHelper.getGcmData(this, GcmInstanceHelper.PREF_SENDERID_GCM);
		GcmInstanceHelper.getGcmTokenInBackground(this, senderId);
		
	}

}
