/*
 * Stand-in for the app notice SDK (not served by any registry): its notification screen.
 */
package jp.naver.common.android.notice.notification;

import android.app.Activity;

/** The SDK's notification screen; the app only names it in the config and the manifest. */
public class NoticeNotificationActivity extends Activity {
}
