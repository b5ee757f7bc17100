/*
 * Stand-in for the Meipai SDK (not served by any registry): a send request for the Meipai app.
 */
package com.meitu.meipaimv.sdk.modelmsg;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class MeipaiSendMessageRequest {
    private MeipaiMessage mMessage;
    private String mTransaction;
    private int mScene;

    public void setMessage(MeipaiMessage message) {
        mMessage = message;
    }

    public void setTransaction(String transaction) {
        mTransaction = transaction;
    }

    public void setScene(int scene) {
        mScene = scene;
    }

    /** The share intent for the Meipai app, carrying the file, the transaction and the scene. */
    public Intent toIntent(String packageName, String appId) {
        MeipaiMediaObject media = mMessage.mMediaObject;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType(media.getType());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(media.getPath())));
        intent.putExtra("meipai_app_id", appId);
        intent.putExtra("meipai_transaction", mTransaction);
        intent.putExtra("meipai_scene", mScene);
        return intent;
    }
}
