/*
 * Stand-in for the app notice SDK (not served by any registry): the language code of a
 * locale.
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
