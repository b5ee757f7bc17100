/*
 * Checks how notices from the stub notice server appear as dialogs and banners. The camera screen
 * shows each unread notice in turn and records its id as read. A second notice waits while one is
 * open, and the open dialog survives recreation. The about screen's menu entries open their boards
 * and links, and share screens show a banner only after notices are fetched. Host.setUp resets
 * LanDialogFactory's queue and showing flag and the banner map, so dialogs do not carry over from
 * one test to the next.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.egg.dialog.AlertDialogFragment;
import com.linecorp.egg.dialog.LanDialogFactory;
import com.linecorp.egg.dialog.WebViewDialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.naver.common.android.notice.notification.model.NotificationData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Returns the first fragment whose dialog is currently showing, or null when none is; the
     * recreation test relies on that null.
     */
    private static DialogFragment shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static String title(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.txtViewTitle)).getText().toString();
    }

    private static void click(DialogFragment dialog, int button) throws Exception {
        dialog.getDialog().findViewById(button).performClick();
        // A condition that is already true makes waitFor idle the main looper once, so the
        // dismissal and any next queued dialog are posted before the next check.
        Host.waitFor(() -> true);
    }

    private static Set<String> readIds(FragmentActivity activity) {
        // Copies the notice preferences' read_ids set into a new HashSet, so later comparisons
        // never touch the stored set.
        return new HashSet<>(activity.getSharedPreferences("line_notice", 0).getStringSet("read_ids", new HashSet<String>()));
    }

    @Test
    public void theCameraScreenShowsEachUnreadNoticeInTurn() throws Exception {
        // Built with an empty intent rather than through the launcher; the dialogs appear once the
        // screen has fetched its notices.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        Host.waitFor(() -> shownDialog(main) != null);

        DialogFragment update = shownDialog(main);
        assertEquals("Update available", title(update));
        click(update, R.id.btnPositive);
        // The update dialog's positive button starts an activity whose data is the store page of
        // the app.
        assertEquals("market://details?id=com.linecorp.egg", shadowOf(main).getNextStartedActivity().getDataString());

        DialogFragment system = shownDialog(main);
        assertEquals("Welcome", title(system));
        // A system notice shows only the positive button.
        assertEquals(View.GONE, system.getDialog().findViewById(R.id.btnNegative).getVisibility());
        click(system, R.id.btnPositive);

        DialogFragment linked = shownDialog(main);
        assertEquals("Event", title(linked));
        // A notice with a link labels its positive button with EGG_MOVE and opens the board path.
        assertEquals(main.getString(R.string.EGG_MOVE), ((TextView) linked.getDialog().findViewById(R.id.btnPositive)).getText().toString());
        click(linked, R.id.btnPositive);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/notice/board/event"));

        // The next dialog is a web page dialog, closed through its close image button.
        DialogFragment page = shownDialog(main);
        assertTrue(page instanceof WebViewDialogFragment);
        click(page, R.id.imgBtnClose);

        Set<String> read = new HashSet<>();
        for (String id : new String[] {"101", "102", "103", "104"}) {
            read.add(id);
        }
        // After these four dialogs, exactly the four ids 101 to 104 are recorded as read.
        assertEquals(read, readIds(main));

        DialogFragment banner = shownDialog(main);
        assertTrue(banner instanceof AlertDialogFragment);
        List<?> queue = queue();
        int queued = queue.size();
        // Asking to show notices again and refetching them must not grow the queue, so notices
        // already queued or read are not added twice.
        LanDialogFactory.showNotices(true, main, main.getSupportFragmentManager());
        Host.fetchNotices();
        Host.waitFor(() -> true);
        assertEquals(queued, queue.size());
        // Four more dialogs follow, three with empty titles and then "Something new", and each is
        // closed with the positive button.
        for (String expected : new String[] {"", "", "", "Something new"}) {
            DialogFragment shown = shownDialog(main);
            assertEquals(expected, title(shown));
            click(shown, R.id.btnPositive);
        }
        DialogFragment forceUpdate = shownDialog(main);
        assertEquals("Update required", title(forceUpdate));
        assertEquals(View.VISIBLE, forceUpdate.getDialog().findViewById(R.id.btnPositive).getVisibility());
        // The dialogs shown after the first four add no ids to the read set.
        assertEquals(read, readIds(main));
    }

    @Test
    public void aNewNoticeWaitsForTheOpenOneAndADialogOutlivesARecreation() throws Exception {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        FragmentActivity activity = about.get();
        for (String title : new String[] {"First", "Second"}) {
            // The id is the title's length, "First" giving 5 and "Second" giving 6, so the two
            // notices differ.
            String json = "{\"id\":" + title.length() + ",\"type\":\"system\",\"title\":\"" + title + "\",\"body\":\"-\"}";
            LanDialogFactory.showNotice(activity, activity.getSupportFragmentManager(), NotificationData.fromJson(new JSONObject(json)));
            Host.waitFor(() -> true);
        }
        // Only one dialog is shown, because the second notice waits for the first to close.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        click(shownDialog(activity), R.id.btnPositive);
        assertEquals("Second", title(shownDialog(activity)));

        // The recreated screen restores the open dialog fragment, still showing "Second"; once
        // that is closed, none remains.
        about.recreate();
        DialogFragment kept = shownDialog(about.get());
        assertEquals("Second", title(kept));
        click(kept, R.id.btnPositive);
        assertNull(shownDialog(about.get()));
    }

    /**
     * Reads LanDialogFactory's private static queue by reflection; it is the same list that
     * Host.setUp clears.
     */
    private static List<?> queue() throws Exception {
        java.lang.reflect.Field field = LanDialogFactory.class.getDeclaredField("mQueue");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    @Test
    public void theAboutScreenOpensBoardsLinksAndItsBanner() throws Exception {
        // Fetched first so the about screen has banner data when it is created.
        Host.fetchNotices();
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("version 3.0.0", ((TextView) about.findViewById(R.id.txtViewVersion)).getText().toString());

        String[][] boards = {
                {"menuNotice", "/notice/board/notice"}, {"menuFaq", "/notice/board/help"},
                {"menuTerm", "/notice/board/terms/egg_terms"},
                {"menuLicense", "/notice/board/terms/egg_opensource_android"},
                {"menuPrivecyPolicy", "https://terms.app.example/rules"},
                {"menuSupport", "https://contact.app.example/serviceId/11584"},
                {"menuPartnership", "http://partner.app.example"},
                {"menuEvaluation", "market://details?id=com.linecorp.egg"},
                {"menuUpdate", "market://details?id=com.linecorp.egg"}};
        for (String[] board : boards) {
            // Menu views are looked up by resource name, so each first entry must match a layout
            // id.
            about.findViewById(about.getResources().getIdentifier(board[0], "id", about.getPackageName())).performClick();
            // Some entries start their activity through the application and others through the
            // screen, so the application is checked first.
            Intent intent = shadowOf(about.getApplication()).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(about).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(board[0], intent.getDataString().contains(board[1]));
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune")) {
            // A click on the about screen must have been logged under the checked tag.
            logged |= item.msg.contains("Click_About");
        }
        assertTrue(logged);

        final ImageView banner = (ImageView) about.findViewById(R.id.imgViewBanner);
        // The banner's background color comes from the banner data and is set before its image
        // loads.
        assertEquals(0xFF3366CC, ((ColorDrawable) banner.getBackground()).getColor());
        Host.waitFor(() -> banner.getDrawable() != null);
        banner.performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("/notice/board/about-banner"));
    }

    @Test
    public void shareScreensShowTheShareBannerAndATapOpensIt() throws Exception {
        File video = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        video.createNewFile();
        Intent intent = new Intent().putExtra("EXTRA_VIDEO_FILE_PATH", video.getPath());

        VideoProfileConfirmActivity plain = Robolectric.buildActivity(VideoProfileConfirmActivity.class, intent).setup().get();
        plain.findViewById(R.id.imgViewBanner).performClick();
        // Before notices are fetched, a tap on this screen's banner starts nothing.
        assertNull(shadowOf(plain).getNextStartedActivity());

        Host.fetchNotices();
        VideoShareActivity share = Robolectric.buildActivity(VideoShareActivity.class, intent).setup().get();
        ImageView banner = (ImageView) share.findViewById(R.id.imgViewBanner);
        assertEquals(0xFFCC6633, ((ColorDrawable) banner.getBackground()).getColor());
        banner.performClick();
        assertTrue(shadowOf(share).getNextStartedActivity().getDataString().endsWith("/notice/board/share-banner"));

        VideoProfileConfirmActivity confirm = Robolectric.buildActivity(VideoProfileConfirmActivity.class, intent).setup().get();
        confirm.findViewById(R.id.imgViewBanner).performClick();
        // After the fetch, a newly built confirm screen's banner starts an activity.
        assertNotNull(shadowOf(confirm).getNextStartedActivity());
    }
}
