/*
 * Stand-in for the app notice SDK (not served by any registry): the callback that
 * LineNotice answers a notice request with.
 */
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {
    void onResult(boolean isSuccess, NoticeCallbackResult<T> result);
}
