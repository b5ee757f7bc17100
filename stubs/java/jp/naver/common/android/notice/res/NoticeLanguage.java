/*
 * Stand-in for the app notice SDK (not served by any registry): its default board titles.
 */
package jp.naver.common.android.notice.res;

public class NoticeLanguage {
    /** The SDK's default board titles, in English. */
    public static String getString(String key) {
        if ("board_title_notice".equals(key)) {
            return "Notices";
        } else if ("board_title_help".equals(key)) {
            return "Help";
        } else if ("board_title_terms_service".equals(key)) {
            return "Terms of service";
        }
        return key;
    }
}
