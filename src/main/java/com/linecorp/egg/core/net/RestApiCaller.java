/*
 * Fetches data from the content server over HttpURLConnection. open builds each request and turns
 * any non-200 answer into an IOException. getContentsJson turns that exception into a null result,
 * and downloadMaskAsync turns it into a failed download. downloadMaskAsync runs download and unzip
 * on a worker thread. It reports the start, each whole-percent step and the outcome to the handler
 * through the main looper.
 */
package com.linecorp.egg.core.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linecorp.egg.Settings;
import com.linecorp.egg.model.Mask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Calls to the content server at Settings.SERVICE_API_DOMAIN: the contents list for a device
 * grade, mask thumbnails and mask archives.
 */
public class RestApiCaller {
    private static final String TAG = "RestApiCaller";

    /**
     * Reports a download's progress; every call arrives on the main thread.
     */
    public interface DownloadHandler {
        void onStart();
        void onChanged(int percent);
        void onStopped(boolean success);
    }

    /** The cover image URL of a mask; the placeholder takes the mask uid. */
    public static final String URL_MASK_THUMBNAIL_FORMAT = Settings.SERVICE_API_DOMAIN + "/masks/%s/thumbnail.png";

    /**
     * Lets the worker thread post handler callbacks to the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.SERVICE_API_DOMAIN + path).openConnection();
        // Allows 10 s to connect and 30 s between reads; a timeout surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request and waits for the status line, so the server has
        // answered by the time this check runs.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
        }
        return connection;
    }

    /** The server's contents JSON for the device grade, or null when it can't be had. */
    public static JSONObject getContentsJson(int deviceGrade) {
        // Any failure, such as a non-200 answer, an I/O error or malformed JSON, is logged and
        // becomes null.
        try {
            HttpURLConnection connection = open("/contents?deviceGrade=" + deviceGrade);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileHelper.copy(in, out);
                // The whole body is buffered in memory and then parsed as UTF-8.
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "contents not fetched: " + e);
            return null;
        }
    }

    /**
     * Downloads the mask's archive on a worker thread and unpacks it into maskDir, so that
     * maskDir/metadata.json exists. A failed download leaves no folder behind.
     */
    public static void downloadMaskAsync(final Mask mask, final File maskDir, final DownloadHandler handler) {
        // onStart is posted before the worker starts, so on the main looper it runs ahead of every
        // onChanged and onStopped the worker posts.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    File archive = download("/masks/" + mask.getUid() + ".zip", maskDir, handler);
                    unzip(archive, maskDir);
                    archive.delete();
                    // Success requires an unpacked metadata.json; an archive that unpacks without
                    // it counts as a failure.
                    success = new File(maskDir, "metadata.json").exists();
                } catch (IOException e) {
                    Log.w(TAG, "mask " + mask.getUid() + " not downloaded: " + e);
                }
                if (!success) {
                    // On failure, maskDir is removed together with whatever was unpacked into it.
                    FileHelper.deleteDir(maskDir);
                }
                final boolean result = success;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStopped(result);
                    }
                });
            }
        }, "MaskDownload").start();
    }

    private static File download(String path, File maskDir, final DownloadHandler handler) throws IOException {
        HttpURLConnection connection = open(path);
        // The archive is written beside maskDir rather than inside it, for example masks/abc.zip
        // for masks/abc, so unpacking into maskDir does not touch it.
        File archive = new File(maskDir.getParentFile(), maskDir.getName() + ".zip");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
            // getContentLength gives -1 when the server sends no length; percent then stays 0 and
            // no onChanged is posted.
            long total = connection.getContentLength();
            long done = 0;
            int lastPercent = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // For example, with total 200000 and done 8192, 8192 * 100 / 200000 = 4. done is a
                // long, so done * 100 cannot overflow.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // A callback is posted only when the whole percent changes, not once per buffer
                // read.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onChanged(percent);
                        }
                    });
                }
            }
        } finally {
            // The streams are closed by try-with-resources before this finally block, and
            // disconnect runs even when a read or write throws.
            connection.disconnect();
        }
        return archive;
    }

    private static void unzip(File archive, File targetDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can come before its folder
                // entry, or the archive may have no folder entries at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // copy stops at the end of the current entry, because ZipInputStream's read
                    // returns -1 at each entry boundary.
                    FileHelper.copy(zip, out);
                }
            }
        }
    }
}
