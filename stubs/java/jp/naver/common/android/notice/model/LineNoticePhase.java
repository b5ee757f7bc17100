/*
 * Stand-in for the app notice SDK (not served by any registry), with the members the app calls.
 * It fetches notices and banners from the notice server named by LineNoticeConfig.setServerUrl.
 */
package jp.naver.common.android.notice.model;

public enum LineNoticePhase {
    REAL
}
