/*
 * Stand-in for the Meipai SDK (not served by any registry): an image to share.
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiImageObject implements MeipaiMediaObject {
    public String imagePath;

    @Override
    public String getPath() {
        return imagePath;
    }

    @Override
    public String getType() {
        return "image/*";
    }
}
