/*
 * Stand-in for the Meipai SDK (not served by any registry): answers whether the Meipai app is
 * installed and sends it the request.
 */
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public class MeipaiApiImpl {
    static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";

    private final Context mContext;
    private final String mAppId;

    MeipaiApiImpl(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public boolean isMeipaiAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        activity.startActivity(request.toIntent(MEIPAI_PACKAGE, mAppId));
        return true;
    }
}
