/*
 * Stand-in for the app notice SDK (not served by any registry): one notice or banner, read
 * from the notice server's JSON.
 */
package jp.naver.common.android.notice.notification.model;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Builds a notice from one JSON object: absent text fields stay null, a type name outside
 * NotificationType becomes undefined, and an absent banner colour becomes transparent.
 */
public class NotificationData {
    private long mId;
    private NotificationType mType;
    private String mTitle;
    private String mBody;
    private String mLinkUrl;
    private String mContentUrl;
    private String mMarketAppLink;
    private int mBannerBgColor;
    private int mBannerBtnType;

    /** Reads one notice of the server's JSON; an unknown type is "undefined". */
    public static NotificationData fromJson(JSONObject json) {
        NotificationData data = new NotificationData();
        data.mId = json.optLong("id");
        try {
            data.mType = NotificationType.valueOf(json.optString("type"));
        } catch (IllegalArgumentException e) {
            data.mType = NotificationType.undefined;
        }
        data.mTitle = json.optString("title", null);
        data.mBody = json.optString("body", null);
        data.mLinkUrl = json.optString("linkUrl", null);
        data.mContentUrl = json.optString("contentUrl", null);
        data.mMarketAppLink = json.optString("marketAppLink", null);
        String color = json.optString("bannerBgColor", null);
        data.mBannerBgColor = color == null ? Color.TRANSPARENT : Color.parseColor(color);
        data.mBannerBtnType = json.optInt("bannerBtnType");
        return data;
    }

    public long getId() {
        return mId;
    }

    public NotificationType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public String getMarketAppLink() {
        return mMarketAppLink;
    }

    public int getBannerBgColor() {
        return mBannerBgColor;
    }

    public int getBannerBtnType() {
        return mBannerBtnType;
    }
}
