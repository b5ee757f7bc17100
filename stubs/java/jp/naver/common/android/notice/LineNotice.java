/*
 * Stand-in for the app notice SDK (not served by any registry), with the members the app calls.
 * It fetches notices and banners from the notice server named by LineNoticeConfig.setServerUrl.
 */
package jp.naver.common.android.notice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

public class LineNotice {
    private static final String TAG = "LineNotice";
    private static final String PREFS = "line_notice";
    private static final String KEY_READ_IDS = "read_ids";

    private static Context sContext;
    private static Map<String, List<NotificationData>> sBanners = new HashMap<>();

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Fetches the unread notices on a worker thread and answers on the main thread; a failed fetch
     * answers false with no notices.
     */
    public static void getNotices(boolean isForced, final LineNoticeCallback<UnifiedNotices> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NotificationData> unread = new ArrayList<>();
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(fetch("/notice/notices?appId=" + encode(LineNoticeConfig.getAppId())
                            + "&lang=" + encode(LineNoticeConfig.getLanguage()) + "&country=" + encode(LineNoticeConfig.getCountry())));
                    Set<String> read = readIds();
                    JSONArray notices = json.optJSONArray("notifications");
                    for (int i = 0; notices != null && i < notices.length(); i++) {
                        NotificationData notice = NotificationData.fromJson(notices.getJSONObject(i));
                        if (!read.contains(String.valueOf(notice.getId()))) {
                            unread.add(notice);
                        }
                    }
                    Map<String, List<NotificationData>> banners = new HashMap<>();
                    JSONObject bannerJson = json.optJSONObject("banners");
                    if (bannerJson != null) {
                        JSONArray ids = bannerJson.names();
                        for (int i = 0; ids != null && i < ids.length(); i++) {
                            List<NotificationData> list = new ArrayList<>();
                            JSONArray array = bannerJson.getJSONArray(ids.getString(i));
                            for (int j = 0; j < array.length(); j++) {
                                list.add(NotificationData.fromJson(array.getJSONObject(j)));
                            }
                            banners.put(ids.getString(i), list);
                        }
                    }
                    sBanners = banners;
                    success = true;
                } catch (Exception e) {
                    Log.w(TAG, "notices not fetched: " + e);
                }
                final boolean result = success;
                final UnifiedNotices data = new UnifiedNotices(unread);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, new NoticeCallbackResult<UnifiedNotices>(data));
                    }
                });
            }
        }).start();
    }

    /** The banners of that id from the last fetch; empty when there are none. */
    public static List<NotificationData> getBanners(String id) {
        List<NotificationData> list = sBanners.get(id);
        return list != null ? list : new ArrayList<NotificationData>();
    }

    /** Remembers the id on the device, so that the notice is not offered again. */
    public static void onReadNotification(long id) {
        Set<String> read = readIds();
        read.add(String.valueOf(id));
        prefs().edit().putStringSet(KEY_READ_IDS, read).apply();
    }

    public static void showBoard(String category) {
        openBrowser("/notice/board/" + category + "?lang=" + encode(LineNoticeConfig.getLanguage()));
    }

    public static void showBoardContent(String category, String contentId) {
        openBrowser("/notice/board/" + category + "/" + contentId + "?lang=" + encode(LineNoticeConfig.getLanguage()));
    }

    /** Opens the board page, headed by the title of the configured board info. */
    private static void openBrowser(String path) {
        BoardInfo board = LineNoticeConfig.getBoardInfo();
        if (board != null && board.headerTitle != null) {
            path += "&title=" + encode(board.headerTitle);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LineNoticeConfig.getServerUrl() + path));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> readIds() {
        return new HashSet<>(prefs().getStringSet(KEY_READ_IDS, new HashSet<String>()));
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String fetch(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(LineNoticeConfig.getServerUrl() + path).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
