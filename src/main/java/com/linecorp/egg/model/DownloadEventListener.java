/*
 * Callbacks for the start of a download and for its end, with a success flag and the item.
 */
package com.linecorp.egg.model;

public interface DownloadEventListener<T> {
    void onStarted();
    void onCompleted(boolean success, T item);
}
