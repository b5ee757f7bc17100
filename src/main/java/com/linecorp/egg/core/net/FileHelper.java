package com.linecorp.egg.core.net;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and writes for the content folders and the share screens.
 */
public class FileHelper {

    public static boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the file into what a content URI names, such as a capture request's output. */
    public static boolean copyFile(Context context, File source, Uri target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = context.getContentResolver().openOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Deletes the folder and everything in it; a missing folder is left as it is. */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    public static boolean writeToFile(File file, String text) {
        return text != null && writeToFile(file, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static boolean writeToFile(File file, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
