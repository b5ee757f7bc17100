/*
 * Wraps the notice SDK so the app can configure it once and then open the notice, help, terms and
 * open-source boards or pick a banner. initialize sets the app id, the phase, and a language and
 * country taken from the device default locale, with "en" as the default language. Each show
 * method first stores a BoardInfo on the static LineNoticeConfig and then opens the board, so the
 * category and header title set there go with that call. getBannerData reads the banners for a
 * view id, keeps only the app-notice ones and returns one of them at random.
 */
package com.linecorp.egg.lan;

import android.content.Context;

import com.linecorp.egg.R;
import com.linecorp.egg.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.notification.NoticeNotificationActivity;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.res.NoticeLanguage;
import jp.naver.common.android.notice.util.LanguageUtil;

/**
 * App Announcement SDK
 */
public class LineAppNotice {

    /**
     * Passed to the SDK as its default language, while the device locale sets the current
     * language.
     */
    private static final String DEFAULT_LANGUAGE = "en"; // default language

    public static final String BANNER_ABOUT_VIEW_ID = "AboutView";
    public static final String BANNER_SHARE_VIEW_ID = "ShareView";

    public static final String CONTENT_ID_TERMS = "egg_terms";
    public static final String CONTENT_ID_OPENSOURCE = "egg_opensource_android";

    private LineAppNotice() {
    }

    /**
     * Reads the default locale once, so the language and country codes come from the same locale;
     * the notification activity is set last.
     */
    public static void initialize(Context ctx) {

        Locale locale = Locale.getDefault();

        LineNotice.init(ctx);

        LineNoticeConfig.setAppId(ctx.getString(R.string.lan_app_id));
        LineNoticeConfig.setPhase(Settings.LanPhase);
        LineNoticeConfig.setDefaultLanguage(DEFAULT_LANGUAGE);
        LineNoticeConfig.setLanguage(LanguageUtil.getLanguageCode(locale));
        LineNoticeConfig.setCountry(LanguageUtil.getCountryCode(locale));


        LineNoticeConfig.setNotificationActivity(NoticeNotificationActivity.class);
    }

    private static BoardInfo buildNoticeBoardInfo(String headerTitle) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "notice";
        // A null headerTitle falls back to the SDK's localized notice title; the help and terms
        // builders follow the same pattern with their own titles.
        boardInfo.headerTitle = headerTitle != null ? headerTitle : NoticeLanguage.getString("board_title_notice");
        return boardInfo;
    }

    private static BoardInfo buildHelpBoardInfo(String headerTitle) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "help";
        boardInfo.headerTitle = headerTitle != null ? headerTitle : NoticeLanguage.getString("board_title_help");
        return boardInfo;
    }

    private static BoardInfo buildTermsBoardInfo(String headerTitle) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.category = "terms";
        boardInfo.headerTitle = headerTitle != null ? headerTitle : NoticeLanguage.getString("board_title_terms_service");
        return boardInfo;
    }


    public static void showNoticeBoardActivity(String headerTitle) {
        LineNoticeConfig.setBoardInfo(buildNoticeBoardInfo(headerTitle));
        LineNotice.showBoard("notice");
    }

    public static void showHelpBoardActivity(String headerTitle) {
        LineNoticeConfig.setBoardInfo(buildHelpBoardInfo(headerTitle));
        LineNotice.showBoard("help");
    }

    /**
     * Opens the terms category with the egg_terms content id.
     */
    public static void showTermsBoardActivity(String headerTitle) {
        showTermsBoardActivity(CONTENT_ID_TERMS, headerTitle);
    }

    /**
     * Reuses the terms board with a different content id, so the open-source page shows under the
     * "terms" category, and its default header is the terms-of-service title.
     */
    public static void showOpenSourceBoardActivity(String headerTitle) {
        showTermsBoardActivity(CONTENT_ID_OPENSOURCE, headerTitle);
    }


    public static void showTermsBoardActivity(String contentId, String headerTitle) {
        LineNoticeConfig.setBoardInfo(buildTermsBoardInfo(headerTitle));
        LineNotice.showBoardContent("terms", contentId);
    }


    /**
     * Returns null when no banner passes the filter; otherwise floor(Math.random() * size) gives
     * an index from 0 to size - 1, e.g. size 3 and random 0.7 give floor(2.1) = 2.
     */
    public static NotificationData getBannerData(String bannderID) {
        // Banners whose button type is anything other than 0 are dropped.
        final int BUTTON_TYPE_APP_NOTICE = 0;
        List<NotificationData> list = LineNotice.getBanners(bannderID);
        List<NotificationData> appBannerList = new ArrayList<NotificationData>();
        for (NotificationData notiData:list) {
            if(notiData.getBannerBtnType() == BUTTON_TYPE_APP_NOTICE) {
                appBannerList.add(notiData);
            }
        }
        // picks a random banner among the app-notice banners
        return appBannerList.size() > 0 ? appBannerList.get((int)Math.floor(Math.random() * appBannerList.size())) : null;
    }
}
