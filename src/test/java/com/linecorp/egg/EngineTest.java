/*
 * Robolectric tests of the main camera screen and its engine view: start-up, the no-camera and
 * no-library dialogs, shutter capture, the filter button, face count reports, stop and restart,
 * camera switching and mask loading. Tests reach PlatformViewAndroid through Host.engineView, read
 * or set its private fields by reflection, and feed frames with Host.cameraFrame inside the waits
 * that expect engine work to finish.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;

import com.linecorp.egg.model.Mask;
import com.linecorp.witmaskcore.PlatformViewAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private MainActivity mActivity;

    /**
     * Unlike CaptureRequestTest, no cameras are added here, so the no-camera test can see the open
     * fail; the other tests add them through startCamera.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Adds cameras, opens MainActivity and waits for the shutter to enable, which these tests take
     * as the camera running.
     */
    private void startCamera() throws Exception {
        Host.addCameras();
        mActivity = Host.startScreen(MainActivity.class, new Intent());
        Host.waitFor(() -> mActivity.findViewById(R.id.btnCapture).isEnabled());
    }

    @Test
    public void theCameraStartsOnceTheSurfaceExists() throws Exception {
        startCamera();
        assertTrue(mActivity.findViewById(R.id.btnRec).isEnabled());
        assertFalse(mActivity.findViewById(R.id.waitingDialog).isShown());
        assertTrue(Host.engineView(mActivity).isStarted());
    }

    @Test
    public void withoutACameraTheFailedDialogEndsTheScreen() throws Exception {
        // No cameras were added, so opening one fails and the failure dialog appears; its positive
        // button ends the screen.
        mActivity = Host.startScreen(MainActivity.class, new Intent());
        AlertDialog dialog = (AlertDialog) Host.dialogSaying(mActivity.getString(R.string.EGG_FAIL_OPEN_CAMERA));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(mActivity::isFinishing);
    }

    @Test
    public void withoutTheEngineLibraryTheNotSupportedDialogEndsTheScreen() throws Exception {
        // Sets Utils.sLibraryLoaded to false so Utils.isSupportedNativeLibrary reports no engine
        // library; the finally block sets it back to true whatever happens.
        Field loaded = Class.forName("com.linecorp.witmaskcore.Utils").getDeclaredField("sLibraryLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        try {
            Host.addCameras();
            mActivity = Host.startScreen(MainActivity.class, new Intent());
            AlertDialog dialog = (AlertDialog) Host.dialogSaying(mActivity.getString(R.string.EGG_DEVICE_NOT_SUPPORTED_YET));
            dialog.dismiss();
            Host.waitFor(mActivity::isFinishing);
        } finally {
            loaded.set(null, true);
        }
    }

    @Test
    public void theShutterWritesThePhotoAndOpensTheShareScreen() throws Exception {
        startCamera();
        mActivity.findViewById(R.id.btnCapture).performClick();
        // The shutter stays disabled from the click until the capture is done, and is enabled
        // again by the end.
        assertFalse(mActivity.findViewById(R.id.btnCapture).isEnabled());
        Host.waitFor(() -> {
            Host.cameraFrame(mActivity);
            return shadowOf(mActivity).peekNextStartedActivity() != null;
        });
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ImageShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("EXTRA_IMAGE_FILE_PATH");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, enough to check the saved photo is 810 by 1440.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(810, options.outWidth);
        assertEquals(1440, options.outHeight);
        assertTrue(mActivity.findViewById(R.id.btnCapture).isEnabled());
    }

    @Test
    public void aFailedCaptureSaysSoAndEnablesTheShutter() throws Exception {
        startCamera();
        // The failure is reported straight to the completion callback, without a real capture.
        mActivity.onCaptureComplete(false, "/nowhere.png", 0x200);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mActivity.getString(R.string.EGG_CAPTURE_FAIL), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.findViewById(R.id.btnCapture).isEnabled());
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void theFilterButtonWaitsForTheEngine() throws Exception {
        startCamera();
        // The filter button disables itself until enough frames have been fed for it to come back.
        mActivity.findViewById(R.id.imgBtnFilter).performClick();
        assertFalse(mActivity.findViewById(R.id.imgBtnFilter).isEnabled());
        Host.waitFor(() -> {
            Host.cameraFrame(mActivity);
            return mActivity.findViewById(R.id.imgBtnFilter).isEnabled();
        });
    }

    @Test
    public void theFaceCountIsReportedOnlyWhenItChanges() throws Exception {
        startCamera();
        PlatformViewAndroid view = Host.engineView(mActivity);
        final PlatformViewAndroid.PlatformViewHandler app = view.handler;
        final List<Object> counts = new CopyOnWriteArrayList<>();
        // Wraps the screen's handler in a proxy that records every onFaceCountChanged argument and
        // forwards each call to the original handler, so the screen behaves as before.
        view.handler = (PlatformViewAndroid.PlatformViewHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlatformViewAndroid.PlatformViewHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onFaceCountChanged")) {
                        counts.add(args[0]);
                    }
                    return method.invoke(app, args);
                });
        for (int i = 0; i < 3; i++) {
            mActivity.findViewById(R.id.imgBtnFilter).performClick();
            Host.waitFor(() -> {
                Host.cameraFrame(mActivity);
                return mActivity.findViewById(R.id.imgBtnFilter).isEnabled();
            });
        }
        // Three filter changes over the test frames may produce at most one report.
        assertTrue(counts.size() <= 1);
    }

    @Test
    public void aStoppedEngineAnswersStopSyncAndACutShortCaptureBlocksNoLaterOne() throws Exception {
        startCamera();
        final PlatformViewAndroid view = Host.engineView(mActivity);
        // A capture is asked for and the engine stopped before any frame can serve it.
        view.capture("/sdcard/never.png");
        view.stop();
        Host.waitFor(() -> !view.isStarted());
        // stopSync runs on its own daemon thread and is given 5 seconds, so a hang fails the
        // assertion instead of blocking the test run.
        Thread stopper = new Thread(view::stopSync);
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());

        // After restarting, the shutter must still reach the share screen, showing the cut-short
        // capture left nothing pending.
        view.start(mActivity, 1);
        Host.waitFor(view::isStarted);
        mActivity.findViewById(R.id.btnCapture).performClick();
        Host.waitFor(() -> {
            Host.cameraFrame(mActivity);
            return shadowOf(mActivity).peekNextStartedActivity() != null;
        });
    }

    @Test
    public void switchingTheCameraOpensTheOtherOne() throws Exception {
        startCamera();
        // The screen starts on camera 1; the rotate button should open camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        mActivity.findViewById(R.id.imgBtnCameraRotate).performClick();
        Host.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        Host.waitFor(() -> {
            // The private mCameraRotatating flag is read by reflection until the switch has
            // finished.
            Field rotating = PlatformViewAndroid.class.getDeclaredField("mCameraRotatating");
            rotating.setAccessible(true);
            return !rotating.getBoolean(Host.engineView(mActivity));
        });
        assertTrue(Host.engineView(mActivity).isStarted());
    }

    @Test
    public void aDownloadedMaskGoesToTheEngineAndEmptyClearsIt() throws Exception {
        startCamera();
        Field request = PlatformViewAndroid.class.getDeclaredField("mMaskLoadRequest");
        request.setAccessible(true);
        Mask mask = new Mask("cat", "Cat", "cover", true, false, false, "", 0);

        // Selecting the mask queues its metadata path under masks/ as the load request; once
        // frames let the engine take it, the field holds the marker ##EMPTY##.
        mActivity.setMask(mask);
        assertEquals("masks/cat/metadata.json", request.get(Host.engineView(mActivity)));
        Host.waitFor(() -> {
            Host.cameraFrame(mActivity);
            return "##EMPTY##".equals(request.get(Host.engineView(mActivity)));
        });

        // Mask.Empty clears the request to null instead.
        mActivity.setMask(Mask.Empty);
        assertEquals(null, request.get(Host.engineView(mActivity)));
    }
}
