/*
 * Stand-in for the app notice SDK (not served by any registry), with the members the app calls.
 * It fetches notices and banners from the notice server named by LineNoticeConfig.setServerUrl.
 */
package jp.naver.common.android.notice.util;

import java.util.Locale;

public class LanguageUtil {
    public static String getLanguageCode(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }
}
