package com.linecorp.egg.sys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;

public class LineVideoProfile {

    private final static String REQUEST_FILE_NAME = "/Android/data/jp.naver.line.android/cache/vp/vp_record_info.json";
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000. Older requests are ignored.
     */
    private static final long VP_RECORD_INFO_TIMEOUT = 1000 * 60 * 5;
    /**
     * Returns null if the file is missing, cannot be parsed, lacks a required key, is not for
     * appType egg (any letter case) or is stale. Otherwise it returns a Bundle with the output
     * Uri, the duration limit and the maximum resolution.
     */
    public static Bundle isVideoProfileRequired() {
        Bundle bundle = null;

        // Check the video profile request file written by LINE
        try {
            File requestFilePath = new File(Environment.getExternalStorageDirectory(), REQUEST_FILE_NAME);
            if(!requestFilePath.exists()) {
                return null;
            }

            String contents = Files.toString(requestFilePath);
            JsonParser parser = new JsonParser();
            // A null result from Files.toString, or a root that is not an object, makes parse or
            // the cast throw, and the outer catch turns that into null.
            JsonObject requestInfoObject = (JsonObject) parser.parse(contents);
            if (!requestInfoObject.has("ts") ||
                    !requestInfoObject.has("output") ||
                    !requestInfoObject.has("EXTRA_MAX_RESOLUTION") ||
                    !requestInfoObject.has("android.intent.extra.durationLimit") ||
                    !requestInfoObject.has("appType") ||
                    !"egg".equals(requestInfoObject.get("appType").getAsString().toLowerCase()) )
            {
                return null;
            }

            long ts = requestInfoObject.get("ts").getAsLong();
            String output = requestInfoObject.get("output").getAsString();
            // The current time is appended so each call yields a distinct output, e.g. "vid"
            // becomes "vid_12345".
            output+= "_" + System.currentTimeMillis();
            int EXTRA_MAX_RESOLUTION = requestInfoObject.get("EXTRA_MAX_RESOLUTION").getAsInt();
            int durationLimit = requestInfoObject.get("android.intent.extra.durationLimit").getAsInt();
            // ts is compared as epoch milliseconds. A request 400000 ms old exceeds 300000 and is
            // dropped, while a ts in the future gives a negative diff and passes.
            long diff = System.currentTimeMillis() - ts;
            if (diff > VP_RECORD_INFO_TIMEOUT) {
                return null;
            }

            bundle = new Bundle();
            bundle.putBoolean("EXTRA_IS_CONATIVE_MODE", true);
            bundle.putParcelable("output", Uri.parse(output));
            bundle.putInt("android.intent.extra.durationLimit", durationLimit);
            bundle.putInt("EXTRA_MAX_RESOLUTION", EXTRA_MAX_RESOLUTION);
        } catch (Exception e) {
            return null;
        }

        return bundle;
    }

    public static boolean isLineInstalled(Context context) {
        return isPackageInstalled("jp.naver.line.android", context.getPackageManager());
    }

    public static boolean sendVideoToLine(Context context, String sendFilePath) {
        try {
            // Encoding keeps slashes and spaces intact inside the vp_path value. URLEncoder turns
            // a space into '+'.
            String encodedPath = URLEncoder.encode(sendFilePath, "utf-8");
            String url = String.format("line://nv/profile/videoProfileUpload/vp_path=%s", encodedPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // This throws if no activity handles the line scheme, and the catch then reports
            // false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Only the outcome of the lookup matters here. NameNotFoundException means the package
            // is absent.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
