/*
 * Stand-in for the Meipai SDK (not served by any registry): a message with one media object.
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiMessage {
    MeipaiMediaObject mMediaObject;

    public void setMediaObject(MeipaiMediaObject mediaObject) {
        mMediaObject = mediaObject;
    }
}
