/*
 * Stand-in for the app notice SDK (not served by any registry): the settings the app gives
 * it, and the notice server's address.
 */
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.LineNoticePhase;

public class LineNoticeConfig {
    private static String sServerUrl = "http://notice.example";
    private static String sAppId;
    private static LineNoticePhase sPhase;
    private static String sDefaultLanguage;
    private static String sLanguage;
    private static String sCountry;
    private static Class<?> sNotificationActivity;
    private static BoardInfo sBoardInfo;

    /** The notice server's address: a setting of this stand-in that the start and tests set. */
    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    static String getServerUrl() {
        return sServerUrl;
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    static String getAppId() {
        return sAppId;
    }

    public static void setPhase(LineNoticePhase phase) {
        sPhase = phase;
    }

    public static void setDefaultLanguage(String language) {
        sDefaultLanguage = language;
    }

    public static void setLanguage(String language) {
        sLanguage = language;
    }

    static String getLanguage() {
        return sLanguage != null && !sLanguage.isEmpty() ? sLanguage : sDefaultLanguage;
    }

    public static void setCountry(String country) {
        sCountry = country;
    }

    static String getCountry() {
        return sCountry;
    }

    public static void setNotificationActivity(Class<?> activity) {
        sNotificationActivity = activity;
    }

    public static void setBoardInfo(BoardInfo boardInfo) {
        sBoardInfo = boardInfo;
    }

    static BoardInfo getBoardInfo() {
        return sBoardInfo;
    }
}
