package com.linecorp.egg;

import com.navercorp.npush.GcmMessaging;

public class GlobalApplication extends MyApplication {
	@Override
	protected void initializeServices() {
		// Keep the parent's setup first; push registration runs only after it.
		super.initializeServices();
		
		int result = GcmMessaging.checkManifest(getApplicationContext());
		// register only when the manifest check reports no error
		if (result == 0) {
			GcmMessaging.register(getApplicationContext(), getString(R.string.gcm_project_id));
		}
	}

}
