/*
 * Stand-in for the Meipai SDK (not served by any registry).
 */
package com.meitu.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {
    public static MeipaiApiImpl createMeipaiApi(Context context, String appId) {
        return new MeipaiApiImpl(context.getApplicationContext(), appId);
    }
}
