/*
 * Runs the launcher and the camera screen under Robolectric against the stub content server. The
 * tests cover the coach flag the launcher passes, the categories and masks the server lists,
 * downloading a mask and a failed download, the mask menu and the back key, and the stored time a
 * mask stays selected. Each test first resets shared process state with Host.setUp, then registers
 * a back and a front camera. Most tests then go through startCamera, and they read list items only
 * after Host.laidOut has sized the RecyclerView, because a list with no size has no child views.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.egg.adapter.MaskAdapter;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.PreferenceManager;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.ui.MaskItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Screen under test, set by startCamera or by a test that builds its own controller.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Host.setUp clears ShadowCamera's camera info, so it must run before addCameras; swapping
        // the two calls would leave the device with no cameras.
        Host.setUp();
        Host.addCameras();
    }

    /**
     * Launches, builds MainActivity with the intent the launcher started, and then runs the main
     * looper until the capture button is enabled; this fails after ten seconds.
     */
    private void startCamera() throws Exception {
        mActivity = Host.startScreen(MainActivity.class, Host.launch());
        Host.waitFor(() -> mActivity.findViewById(R.id.btnCapture).isEnabled());
    }

    /**
     * Measures and lays the list out on a 2000 by 400 area at every call, so its children match
     * whatever the adapter holds after earlier clicks.
     */
    private RecyclerView list(int id) {
        return Host.laidOut((RecyclerView) mActivity.findViewById(id));
    }

    @Test
    public void theCameraScreenListsTheServersCategoriesAndMasks() throws Exception {
        Intent next = Host.launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // On the first launch the coach extra is true; the second launch below reads it with a
        // default of true, so a false result proves the extra is present and false.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_SHOW_COACH, false));
        assertFalse(Host.launch().getBooleanExtra(MainActivity.EXTRA_SHOW_COACH, true));

        mActivity = Host.startScreen(MainActivity.class, next);
        RecyclerView categories = list(R.id.recyclerCategory);
        assertEquals(3, categories.getChildCount());
        String[] names = {"Funny", "Cute", "Faces"};
        // Only the second category, "Cute", carries the new dot.
        boolean[] isNew = {false, true, false};
        for (int i = 0; i < 3; i++) {
            View item = categories.getChildAt(i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.txtViewTitle)).getText().toString());
            assertEquals(isNew[i], item.findViewById(R.id.imgViewNewDot).getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.imgDot).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.view_coach).getVisibility());

        final RecyclerView masks = list(R.id.recyclerMask);
        assertEquals(2, masks.getChildCount());
        // The thumbnail loads asynchronously, so the test waits for its drawable before writing
        // the screenshot.
        Host.waitFor(() -> ((ImageView) masks.getChildAt(0).findViewById(R.id.imgBtnItem)).getDrawable() != null);
        Host.printScreen(mActivity, new File("target/screens/launch.png"));
    }

    @Test
    public void tappingAMaskDownloadsAndThenAppliesIt() throws Exception {
        startCamera();
        final MaskItem cat = (MaskItem) list(R.id.recyclerMask).getChildAt(0);
        final Mask mask = ((MaskAdapter) list(R.id.recyclerMask).getAdapter()).getItem(0);
        assertEquals("cat", mask.getUid());

        cat.performClick();
        // Checked right after the click, before the looper runs, so the downloading state must be
        // set synchronously by the click.
        assertTrue(mask.isOnDownloading());
        Host.waitFor(mask::isDownloaded);
        // A downloaded mask lands in the app's contents directory under masks/<uid>/metadata.json.
        File metadata = new File(mActivity.getDir(ContentProvider.CONTENTS_DIR_NAME, 0), "masks/cat/metadata.json");
        assertTrue(metadata.exists());
        assertEquals(View.GONE, cat.findViewById(R.id.imgViewDownload).getVisibility());

        // A second click on the now-downloaded item selects it, and no toast appears because
        // nothing failed.
        list(R.id.recyclerMask).getChildAt(0).performClick();
        assertEquals(mask, ((MaskAdapter) list(R.id.recyclerMask).getAdapter()).getSelectedItem());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aMaskTheServerLacksFailsToDownload() throws Exception {
        startCamera();
        ((View) list(R.id.recyclerCategory).getChildAt(1)).performClick();
        final Mask ghost = ((MaskAdapter) list(R.id.recyclerMask).getAdapter()).getItem(1);
        assertEquals("ghost", ghost.getUid());

        list(R.id.recyclerMask).getChildAt(1).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mActivity.getString(R.string.EGG_CONTENT_DOWNLOAD_FAIL), ShadowToast.getTextOfLatestToast());
        assertFalse(ghost.isDownloaded());
        // A failed download must leave no folder for the mask behind.
        assertFalse(new File(mActivity.getDir(ContentProvider.CONTENTS_DIR_NAME, 0), "masks/ghost").exists());
    }

    @Test
    public void theMaskMenuOpensClosesAndBackClosesItFirst() throws Exception {
        startCamera();
        ToggleButton menu = (ToggleButton) mActivity.findViewById(R.id.tglBtnMask);
        menu.performClick();
        assertTrue(menu.isChecked());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layoutContent).getVisibility());
        // Advances the main looper clock by 300 ms so timed work from opening the menu runs before
        // the panel's position is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View lists = mActivity.findViewById(R.id.viewContent);
        int[] at = new int[2];
        lists.getLocationOnScreen(at);
        // The panel must lie vertically inside the decor view: its top at or below 0, and its
        // bottom at or above the window's height.
        assertTrue(at[1] >= 0 && at[1] + lists.getHeight() <= mActivity.getWindow().getDecorView().getHeight());

        mActivity.findViewById(R.id.viewGradient).performClick();
        assertFalse(menu.isChecked());

        menu.performClick();
        // While the menu is open, back only closes it and the screen stays open.
        mActivity.onBackPressed();
        assertFalse(menu.isChecked());
        assertFalse(mActivity.isFinishing());

        ToggleButton rec = (ToggleButton) mActivity.findViewById(R.id.btnRec);
        // While recording is on, back turns it off instead of leaving.
        rec.setChecked(true);
        mActivity.onBackPressed();
        assertFalse(rec.isChecked());
        assertFalse(mActivity.isFinishing());

        // The waiting dialog blocks back; only once it is hidden does back finish the screen.
        mActivity.showWaitingDialog();
        mActivity.onBackPressed();
        assertFalse(mActivity.isFinishing());
        mActivity.hideWaitingDialog();
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void maskTimeIsStoredAndSentInTheBackground() throws Exception {
        // Keeps the controller so that the test can pause and stop the screen itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launch()).setup();
        mActivity = controller.get();
        Host.showSurfaces(mActivity.getWindow().getDecorView());
        Host.waitFor(() -> mActivity.findViewById(R.id.btnCapture).isEnabled());
        long before = System.currentTimeMillis();
        mActivity.setMask(new Mask("cat", "Cat", "cover", true, false, false, "", 0));
        // About 1.6 s pass with the mask selected; a stored value of at least 2 means the time is
        // rounded up, and with an elapsed time near 1.65 s, round gives 2, so exactly 2 passes.
        Thread.sleep(1600);

        controller.pause();
        long elapsed = System.currentTimeMillis() - before;
        HashMap<String, Integer> stored = PreferenceManager.getMaskSelectDurationMap(mActivity);
        int seconds = stored.get("Cat");
        assertTrue(seconds >= 2 && seconds <= Math.round(elapsed / 1000f));

        controller.stop();
        // Stopping the screen empties the stored durations, so the map reads as null.
        assertNull(PreferenceManager.getMaskSelectDurationMap(mActivity));
    }
}
