/*
 * Stand-in for the app notice SDK (not served by any registry): the list of notices one
 * request fetches.
 */
package jp.naver.common.android.notice.notification.model;

import java.util.List;

public class UnifiedNotices {
    public final NotificationList notifications;

    public UnifiedNotices(List<NotificationData> list) {
        notifications = new NotificationList(list);
    }

    public static class NotificationList {
        private final List<NotificationData> mList;

        NotificationList(List<NotificationData> list) {
            mList = list;
        }

        public List<NotificationData> getNotifications() {
            return mList;
        }
    }
}
