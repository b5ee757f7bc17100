/*
 * Stand-in for the app notice SDK (not served by any registry): the kinds of notice.
 */
package jp.naver.common.android.notice.notification.model;

public enum NotificationType {
    banner, banner2, bannerlg, forceupdate, maintenance, page, system, undefined, update
}
