/*
 * Stand-in for the Meipai SDK (not served by any registry): a video to share.
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiVideoObject implements MeipaiMediaObject {
    public String videoPath;

    @Override
    public String getPath() {
        return videoPath;
    }

    @Override
    public String getType() {
        return "video/*";
    }
}
