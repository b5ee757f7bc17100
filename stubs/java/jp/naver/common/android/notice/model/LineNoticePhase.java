/*
 * Stand-in for the app notice SDK (not served by any registry): the server phase the app
 * selects.
 */
package jp.naver.common.android.notice.model;

public enum LineNoticePhase {
    REAL
}
