package com.linecorp.egg;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.linecorp.witmaskcore.PlatformViewAndroid;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.naver.common.android.notice.LineNoticeConfig;
import stub.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: the content and notice server on this machine, a
 * front and a back camera, the display surface of the engine's view, a photo gallery made of the
 * images of a folder, and a print and PNG of the visible screen.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stub server, points the app at it and forgets the content of earlier runs. */
    public static void setUp() throws Exception {
        // The device has no Google ads identifier service: Facebook's background tasks that wait
        // for it, one per app start, are let go so that they don't fill AsyncTask's pool.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.toString(thread.getValue()).contains("GoogleAdServiceConnection.getBinder")) {
                thread.getKey().interrupt();
            }
        }
        String url = ContentServer.get().getUrl();
        Settings.SERVICE_API_DOMAIN = url;
        LineNoticeConfig.setServerUrl(url);
        java.lang.reflect.Field instance = com.linecorp.egg.core.ContentProvider.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowCamera.clearCameraInfo();
        // The app keeps these for the life of its process; each test is a new start.
        java.lang.reflect.Field started = BaseActivity.class.getDeclaredField("startCount");
        started.setAccessible(true);
        started.set(null, 0);
        java.lang.reflect.Field glide = com.bumptech.glide.Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
        java.lang.reflect.Field queue = com.linecorp.egg.dialog.LanDialogFactory.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        ((java.util.List<?>) queue.get(null)).clear();
        java.lang.reflect.Field showing = com.linecorp.egg.dialog.LanDialogFactory.class.getDeclaredField("mIsShowingNotices");
        showing.setAccessible(true);
        showing.set(null, false);
        java.lang.reflect.Field banners = jp.naver.common.android.notice.LineNotice.class.getDeclaredField("sBanners");
        banners.setAccessible(true);
        banners.set(null, new java.util.HashMap<>());
    }

    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Fires the callbacks a display fires when the surface of each SurfaceView under root exists. */
    public static void showSurfaces(View root) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1440);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                showSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** Builds and resumes the screen, then shows the display surface of its engine view. */
    public static <T extends Activity> T startScreen(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        showSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    public static PlatformViewAndroid engineView(Activity activity) {
        return (PlatformViewAndroid) ((ViewGroup) activity.findViewById(R.id.cameraContainer)).getChildAt(0);
    }

    /** Signals a new camera frame the way the camera's SurfaceTexture does. */
    public static void cameraFrame(Activity activity) throws Exception {
        java.lang.reflect.Field field = PlatformViewAndroid.class.getDeclaredField("mCameraThread");
        field.setAccessible(true);
        ((android.graphics.SurfaceTexture.OnFrameAvailableListener) field.get(engineView(activity))).onFrameAvailable(null);
    }

    /** Fetches the notices and banners from the notice server, as the camera screen does. */
    public static void fetchNotices() throws Exception {
        final boolean[] done = {false};
        jp.naver.common.android.notice.LineNotice.getNotices(true, (success, result) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Waits for the shown AppCompat alert dialog with that message. */
    public static android.app.Dialog dialogSaying(String message) throws Exception {
        final android.app.Dialog[] found = new android.app.Dialog[1];
        waitFor(() -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                TextView text = (TextView) dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the launcher, waits until it finishes, and answers the screen it opened. */
    public static Intent launch() throws Exception {
        final Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(launch::isFinishing);
        return shadowOf(launch).getNextStartedActivity();
    }

    /** Lays the list out on a wide area, so that its items exist as child views. */
    public static android.support.v7.widget.RecyclerView laidOut(android.support.v7.widget.RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 400);
        return list;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The gallery: MediaStore's images are the image files of the folder, newest first; with no
     * folder the device has no media provider to answer.
     */
    public static void setGallery(final File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Gallery.class).create(info).get().folder = folder;
    }

    public static class Gallery extends ContentProvider {
        File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (folder == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = folder.listFiles();
            java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            int id = 0;
            for (File file : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Images.Media.DATA: row[i] = file.getAbsolutePath(); break;
                        case MediaStore.Images.Media._ID: row[i] = ++id; break;
                        default: row[i] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Prints each visible view of the screen and saves the screen as a PNG. */
    public static void printScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(root, "", out);
        System.out.print(out);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (!view.isEnabled()) {
            out.append(" disabled");
        }
        if (view instanceof Checkable && ((Checkable) view).isChecked()) {
            out.append(" checked");
        }
        if (view.isSelected()) {
            out.append(" selected");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
