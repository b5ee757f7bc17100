/*
 * Drives video recording through MainActivity's record toggle, with cameras added by Host and the
 * window's surfaces shown. setUp waits for the capture button to be enabled before any test clicks
 * record. Four tests cover how starting a recording disables the capture and about buttons and the
 * add-user-mask entry, and how a failure, a stopped engine, a completion callback or a pause each
 * end it. The last test checks TimerButton on its own.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.widget.ToggleButton;

import com.linecorp.egg.model.Mask;
import com.linecorp.egg.ui.TimerButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Kept so a test can drive the lifecycle itself, such as pausing in the middle of a recording.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ToggleButton mRec;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.addCameras();
        // setup() takes the activity through create, start and resume, so it is fully showing when
        // the test begins.
        mController = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        mActivity = mController.get();
        Host.showSurfaces(mActivity.getWindow().getDecorView());
        Host.waitFor(() -> mActivity.findViewById(R.id.btnCapture).isEnabled());
        mRec = (ToggleButton) mActivity.findViewById(R.id.btnRec);
    }

    @Test
    public void aRecordingThatFailsSaysSoAndUnchecksTheButton() throws Exception {
        mRec.performClick();
        assertTrue(mRec.isChecked());
        assertFalse(mActivity.findViewById(R.id.btnCapture).isEnabled());
        assertFalse(mActivity.findViewById(R.id.imgBtnAbout).isEnabled());
        // AddUserMask is a shared static object, so this disabled state is visible to any other
        // code that reads it.
        assertFalse(Mask.AddUserMask.isEnabled());

        // Robolectric's codecs have no names, so the sound encoder can't be set up and the
        // recording fails to start: the app's failure path.
        Host.waitFor(() -> {
            // Feeds a camera frame on each pass until a toast appears, since the recording fails
            // only once frames arrive.
            Host.cameraFrame(mActivity);
            return ShadowToast.getLatestToast() != null;
        });
        assertEquals(mActivity.getString(R.string.EGG_RECORD_FAIL), ShadowToast.getTextOfLatestToast());
        // The toggle is enabled again only after the failure has been handled, so wait for that
        // before reading its checked state.
        Host.waitFor(mRec::isEnabled);
        assertFalse(mRec.isChecked());
        assertFalse(Host.engineView(mActivity).isRecording());
        assertTrue(mActivity.findViewById(R.id.btnCapture).isEnabled());
        assertTrue(mActivity.findViewById(R.id.imgBtnAbout).isEnabled());
    }

    @Test
    public void aRecordingTheEngineRefusesLeavesTheButtonsUsable() throws Exception {
        Host.engineView(mActivity).stop();
        Host.waitFor(() -> !Host.engineView(mActivity).isStarted());
        mRec.performClick();
        // With the engine stopped the click is refused at once: the toggle does not stay checked
        // and nothing is disabled.
        assertFalse(mRec.isChecked());
        assertTrue(mRec.isEnabled());
        assertTrue(mActivity.findViewById(R.id.btnCapture).isEnabled());
        assertTrue(mActivity.findViewById(R.id.imgBtnAbout).isEnabled());
    }

    @Test
    public void aFinishedRecordingOpensTheVideoShareScreenWithTheLastMask() throws Exception {
        Mask cat = new Mask("cat", "Cat", "cover", true, false, false, "", 0);
        mActivity.setMask(cat);
        mRec.performClick();
        // Calls the completion callback directly with success and a path; the share screen then
        // receives that path and the mask set before recording.
        mActivity.onRecordComplete(true, "/sdcard/egg/1.mp4");
        Host.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("/sdcard/egg/1.mp4", share.getStringExtra("EXTRA_VIDEO_FILE_PATH"));
        assertEquals(cat, share.getParcelableExtra("EXTRA_LAST_SELECTION_MASK"));
    }

    @Test
    public void pausingWhileRecordingStopsItWithoutAShareScreen() throws Exception {
        mRec.performClick();
        // Pausing unchecks the toggle, so a completion that arrives afterwards must not open the
        // share screen.
        mController.pause();
        assertFalse(mRec.isChecked());
        mActivity.onRecordComplete(true, "/sdcard/egg/1.mp4");
        Host.waitFor(() -> true);
        // Nothing may have been started, even after the wait that follows the completion.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void theTimerButtonUnchecksItselfAtItsMaximum() throws Exception {
        // TimerButton needs only a context, so a plain Activity hosts it.
        final TimerButton timer = new TimerButton(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        final boolean[] stopped = {false};
        timer.setOnCheckedChangeListener((button, checked) -> stopped[0] = !checked);
        // With a maximum of 1000 the button unchecks itself when the limit is reached, and
        // getRecordingTime then reports 1.
        timer.setMaxTime(1000);
        timer.setChecked(true);
        Host.waitFor(() -> stopped[0]);
        assertEquals(1, timer.getRecordingTime());
    }
}
