/*
 * Stand-in for the Meipai SDK (not served by any registry): what a message carries.
 */
package com.meitu.meipaimv.sdk.modelmsg;

public interface MeipaiMediaObject {
    /** The path of the file to share. */
    String getPath();

    /** The MIME type of the file. */
    String getType();
}
