/*
 * Holds mutable static configuration: the notice phase, two service base addresses and two app
 * identifiers, such as MEIPAI_APP_ID read by ImageShareActivity.
 */
package com.linecorp.egg;

import jp.naver.common.android.notice.model.LineNoticePhase;

public class Settings {
    public static LineNoticePhase LanPhase = LineNoticePhase.REAL;

    public static String SERVICE_API_DOMAIN = "http://service.example";

    public static String PUSH_API_DOMAIN = "http://api.service.example";

    public static String MEIPAI_APP_ID = "YOUR_MEIPAI_APP_ID";

    public static String NELO_APP_KEY = "YOUR_NELO_APP_KEY";

}
