/*
 * Stand-in for the app notice SDK (not served by any registry): the data a notice request
 * answers with.
 */
package jp.naver.common.android.notice.model;

public class NoticeCallbackResult<T> {
    private final T mData;

    public NoticeCallbackResult(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}
