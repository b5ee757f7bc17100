/*
 * Robolectric tests of how the app answers other apps' requests: image and video capture intents,
 * the square profile video screen, the launcher's hand-off to it, and the profile confirm screen.
 * Screens are started through Host or Robolectric, driven by clicks or by calling their completion
 * callbacks directly, and judged by result codes, result intents, toasts and broadcasts read from
 * Robolectric shadows.
 */
package com.linecorp.egg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.linecorp.egg.ui.TimerButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureRequestTest {
    /**
     * Runs before every test, so each one starts from a fresh Host setup with cameras already
     * added.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.addCameras();
    }

    /**
     * The action may be null, as the profile tests pass it; with a null output no EXTRA_OUTPUT is
     * added, so the screen must hand its result back in the result intent rather than a file.
     */
    private static Intent request(String action, File output) {
        Intent intent = new Intent(action);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        }
        return intent;
    }

    /**
     * A path inside the app's own data directory, which the image and video tests use as an output
     * the screen must not write to.
     */
    private static File appDataFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name);
    }

    /**
     * Reads TimerButton's private mMaxTime from the record button by reflection. The video test
     * expects 3000 for a duration limit of 1 and 300000 for a limit of 1000, so the requested
     * limit is held between those two values.
     */
    private static long maxTime(Activity activity) throws Exception {
        Field field = TimerButton.class.getDeclaredField("mMaxTime");
        field.setAccessible(true);
        return field.getLong(activity.findViewById(R.id.btnRec));
    }

    /**
     * Runs one image request end to end: start the screen, wait for the shutter to enable, press
     * it, then wait for the screen to finish. Asserts RESULT_OK and returns the result intent,
     * which is null when the photo went to the requested output.
     */
    private static Intent shoot(Intent request) throws Exception {
        final ImageCaptureMainActivity camera = Host.startScreen(ImageCaptureMainActivity.class, request);
        Host.waitFor(() -> camera.findViewById(R.id.btnCapture).isEnabled());
        camera.findViewById(R.id.btnCapture).performClick();
        // A camera frame is fed on every check, so the capture started by the click has frames to
        // complete from.
        Host.waitFor(() -> {
            Host.cameraFrame(camera);
            return camera.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent();
    }

    /**
     * Four output cases: a file on external storage is written and no intent comes back; no output
     * returns a bitmap in the data extra; an output inside app data is left unwritten and data is
     * returned instead; a content URI receives the bytes.
     */
    @Test
    public void anImageRequestGetsThePhotoInItsOutputOrAsData() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "request.bmp");
        assertNull(shoot(request(MediaStore.ACTION_IMAGE_CAPTURE, output)));
        assertTrue(output.length() > 0);

        Bitmap data = shoot(request(MediaStore.ACTION_IMAGE_CAPTURE, null)).getParcelableExtra("data");
        assertEquals(810, data.getWidth());

        File inside = appDataFile("private.bmp");
        assertTrue(shoot(request(MediaStore.ACTION_IMAGE_CAPTURE, inside)).hasExtra("data"));
        assertFalse(inside.exists());

        Uri content = Uri.parse("content://media/external/images/media/7");
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        // Registering the stream makes the shadow content resolver collect whatever the screen
        // writes to that URI, so its size can be checked.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(content, written);
        assertNull(shoot(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, content)));
        assertTrue(written.size() > 0);
    }

    @Test
    public void closingAnImageRequestDeletesTheFileAndCancels() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "request.bmp");
        // Created first so the test can see that closing deletes it.
        output.createNewFile();
        ImageCaptureMainActivity camera = Host.startScreen(ImageCaptureMainActivity.class, request(MediaStore.ACTION_IMAGE_CAPTURE, output));
        camera.findViewById(R.id.imgBtnClose).performClick();
        assertTrue(camera.isFinishing());
        assertFalse(output.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void aVideoRequestGetsItsFileAndTheDurationLimit() throws Exception {
        // Limit 1 with no output: the record time is capped at 3000, and the result is a data URI
        // under the public Movies directory.
        Intent plain = request(MediaStore.ACTION_VIDEO_CAPTURE, null).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1);
        VideoCaptureMainActivity camera = Host.startScreen(VideoCaptureMainActivity.class, plain);
        assertEquals(3000, maxTime(camera));
        // The completion callback is called directly; no recording runs.
        camera.onRecordComplete(true, null);
        Host.waitFor(camera::isFinishing);
        Uri movie = shadowOf(camera).getResultIntent().getData();
        assertTrue(movie.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()));

        File output = new File(Environment.getExternalStorageDirectory(), "request.mp4");
        // Limit 1000 with an output file: the cap becomes 300000, and the result is RESULT_OK with
        // no result intent.
        Intent withOutput = request(MediaStore.ACTION_VIDEO_CAPTURE, output).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1000);
        camera = Host.startScreen(VideoCaptureMainActivity.class, withOutput);
        assertEquals(300000, maxTime(camera));
        camera.onRecordComplete(true, output.getPath());
        Host.waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertNull(shadowOf(camera).getResultIntent());

        // An output inside app data makes the screen finish with RESULT_CANCELED already during
        // setup, so it is built straight through Robolectric and checked at once.
        camera = Robolectric.buildActivity(VideoCaptureMainActivity.class, request(MediaStore.ACTION_VIDEO_CAPTURE, appDataFile("v.mp4"))).setup().get();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void theLineProfileVideoIsSquareAndGoesBackToLine() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "profile.mp4");
        // Max resolution 2000 gives a 1024 by 1024 recording and 100 gives 320 by 320, so the
        // square side is held between 320 and 1024.
        Intent intent = request(null, output).putExtra(VideoProfileMainActivity.EXTRA_MAX_RESOLUTION, 2000);
        VideoProfileMainActivity profile = Host.startScreen(VideoProfileMainActivity.class, intent);
        assertEquals(new Point(1024, 1024), profile.getVideoRecordingSize());
        profile.onRecordComplete(true, output.getPath());
        Host.waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        intent = request(null, output).putExtra(VideoProfileMainActivity.EXTRA_MAX_RESOLUTION, 100)
                .putExtra(VideoProfileMainActivity.EXTRA_IS_CONATIVE_MODE, true);
        profile = Host.startScreen(VideoProfileMainActivity.class, intent);
        assertEquals(new Point(320, 320), profile.getVideoRecordingSize());
        // With activity checking on, starting an unresolvable intent throws, so the hand-back to
        // LINE fails and the not-found toast shows; the file still goes to the media scanner as
        // the first broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        profile.onRecordComplete(true, output.getPath());
        Host.waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.EGG_SHARE_NOT_FOUND_LINE), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(profile.getApplication()).getBroadcastIntents().get(0).getAction());

        assertTrue(Robolectric.buildActivity(VideoProfileMainActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void theLauncherOpensTheProfileScreenForAFreshLineRequest() throws Exception {
        File request = new File(Environment.getExternalStorageDirectory(), "/Android/data/jp.naver.line.android/cache/vp/vp_record_info.json");
        request.getParentFile().mkdirs();
        // ts takes a millisecond timestamp and appType the app tag; the limit of 10 comes back as
        // the duration extra of the next intent.
        String json = "{\"ts\":%d,\"output\":\"/sdcard/vp\",\"EXTRA_MAX_RESOLUTION\":480,"
                + "\"android.intent.extra.durationLimit\":10,\"appType\":\"%s\"}";
        try (FileWriter writer = new FileWriter(request)) {
            writer.write(String.format(json, System.currentTimeMillis(), "EGG"));
        }
        Intent next = Host.launch();
        assertEquals(VideoProfileMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(VideoProfileMainActivity.EXTRA_IS_CONATIVE_MODE, false));
        assertEquals(10, next.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));

        try (FileWriter writer = new FileWriter(request)) {
            // A ts ten minutes old (10 * 60 * 1000 ms) counts as stale and the launcher falls back
            // to MainActivity; so does an appType other than EGG.
            writer.write(String.format(json, System.currentTimeMillis() - 10 * 60 * 1000, "EGG"));
        }
        assertEquals(MainActivity.class.getName(), Host.launch().getComponent().getClassName());
        try (FileWriter writer = new FileWriter(request)) {
            writer.write(String.format(json, System.currentTimeMillis(), "other"));
        }
        assertEquals(MainActivity.class.getName(), Host.launch().getComponent().getClassName());
    }

    @Test
    public void theProfileConfirmScreenConfirmsOrCancels() throws Exception {
        Intent intent = new Intent().putExtra(VideoProfileConfirmActivity.EXTRA_VIDEO_FILE_PATH, "/sdcard/vp.mp4");
        VideoProfileConfirmActivity confirm = Robolectric.buildActivity(VideoProfileConfirmActivity.class, intent).setup().get();
        // START means the video view was told to play once setup finished.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) confirm.findViewById(R.id.videoView)).getCurrentVideoState());
        confirm.findViewById(R.id.imgBtnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        confirm = Robolectric.buildActivity(VideoProfileConfirmActivity.class, intent).setup().get();
        confirm.findViewById(R.id.imgBtnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertTrue(confirm.isFinishing());

        confirm = Robolectric.buildActivity(VideoProfileConfirmActivity.class, intent).setup().get();
        confirm.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());

        // Without a video path the confirm screen finishes at once.
        assertTrue(Robolectric.buildActivity(VideoProfileConfirmActivity.class).setup().get().isFinishing());
    }
}
