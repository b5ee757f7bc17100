/*
 * Stand-in for the app notice SDK (not served by any registry), with the members the app calls.
 * It fetches notices and banners from the notice server named by LineNoticeConfig.setServerUrl.
 */
package jp.naver.common.android.notice.notification.model;

public enum NotificationType {
    banner, banner2, bannerlg, forceupdate, maintenance, page, system, undefined, update
}
