/*
 * Tests the photo and video share screens, feeding them PNG files written into the folder where
 * the app keeps its temporary images. A share target is made present by installing its package
 * name on the shadow package manager. So each share button is exercised twice: first it shows a
 * not-found toast, then it starts an intent aimed at that package with the file as EXTRA_STREAM.
 * The photo test also covers saving to the pictures folder, logging under the "Tune" tag and
 * cleanup on destroy. The other tests cover a missing photo, video playback, a confirmation dialog
 * before one target and resolving a chat activity for video.
 */
package com.linecorp.egg;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.VideoView;

import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.model.Mask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The mask passed to the photo share screen as the last selection; its name "Cat" appears in
     * the logged usage line.
     */
    private static final Mask CAT = new Mask("cat", "Cat", "cover", true, false, false, "", 0);

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static File capture(String name) throws Exception {
        // Uses the parent folder of a new temp image name, which is the folder whose input photo
        // the share screen removes on destroy.
        File file = new File(ContentProvider.createTempImageFileName().getParentFile(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x60 PNG, also used as the "video" file by the video test.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void install(String packageName) {
        // The PackageInfo carries only the name, which is enough for these tests to treat that
        // target as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String toastAfterClick(android.app.Activity activity, int button) {
        // Resetting first keeps a toast from an earlier click from being read as this click's
        // toast.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // Returns null when the click showed no toast, which is how a successful share is told
        // apart from a not-found one.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePhotoShareScreenSavesAndSharesThePhoto() throws Exception {
        File photo = capture("photo.png");
        Intent intent = new Intent().putExtra("EXTRA_IMAGE_FILE_PATH", photo.getPath()).putExtra("EXTRA_LAST_SELECTION_MASK", CAT);
        ActivityController<ImageShareActivity> controller = Robolectric.buildActivity(ImageShareActivity.class, intent).setup();
        final ImageShareActivity share = controller.get();
        Host.waitFor(() -> ((ImageView) share.findViewById(R.id.imageView)).getDrawable() != null);
        // The mask usage is logged with the mask's display name once the photo has loaded.
        assertTrue(logged("Action_UseMask[Cat"));

        File pictures = ContentProvider.createImageFile().getParentFile();
        // Counting the folder's entries before and after shows that exactly one file was added by
        // saving.
        int before = pictures.list().length;
        share.findViewById(R.id.imgBtnDownload).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(share.getString(R.string.EGG_SHARE_IMAGE_SAVED), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, pictures.list().length);
        // The save is announced by a media-scanner broadcast whose data path locates the saved
        // copy; the matching length shows the photo was copied whole.
        Intent scan = shadowOf(share.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(photo.length(), saved.length());
        ShadowToast.reset();
        // A second save of the same photo shows the already-saved toast and adds no file.
        share.findViewById(R.id.imgBtnDownload).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(share.getString(R.string.EGG_SHARE_IMAGE_SAVED_ALREADY), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, pictures.list().length);

        // Each row gives the button id, the package that target needs and the toast shown while
        // that package is missing.
        Object[][] targets = {
                {R.id.imgBtnInstagram, "com.instagram.android", R.string.EGG_SHARE_NOT_FOUND_INSTAGRAM},
                {R.id.imgBtnQzone, "com.qzone", R.string.EGG_SHARE_NOT_FOUND_QZONE},
                {R.id.imgBtnWeibo, "com.sina.weibo", R.string.EGG_SHARE_NOT_FOUND_WEIBO},
                {R.id.imgBtnMoment, "com.tencent.mm", R.string.EGG_SHARE_NOT_FOUND_WECHAT}};
        for (Object[] target : targets) {
            assertEquals(share.getString((Integer) target[2]), toastAfterClick(share, (Integer) target[0]));
            install((String) target[1]);
            // No toast now means the click started a share, which is read back on the next lines.
            assertNull(toastAfterClick(share, (Integer) target[0]));
            Intent sent = shadowOf(share).getNextStartedActivity();
            assertEquals(target[1], sent.getPackage());
            assertEquals(photo.getPath(), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        }
        // These two targets still show their not-found toasts because their packages are never
        // installed here.
        assertEquals(share.getString(R.string.EGG_SHARE_NOT_FOUND_LINE), toastAfterClick(share, R.id.imgBtnLine));
        assertEquals(share.getString(R.string.EGG_SHARE_NOT_FOUND_FACEBOOK), toastAfterClick(share, R.id.imgBtnFacebook));
        share.findViewById(R.id.imgBtnMeipai).performClick();
        // Without its package this button opens the download URL from resources; after the install
        // it shares the photo instead.
        assertEquals(share.getString(R.string.meipai_download_url), shadowOf(share).getNextStartedActivity().getDataString());
        install("com.meitu.meipaimv");
        share.findViewById(R.id.imgBtnMeipai).performClick();
        assertEquals(photo.getPath(), ((android.net.Uri) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        share.findViewById(R.id.imgBtnTwitter).performClick();
        // %23 is the URL encoding of '#', so the link text starts with the #eggcamera tag.
        assertTrue(shadowOf(share).getNextStartedActivity().getDataString().contains("tweet?text=%23eggcamera"));
        assertTrue(logged("Action_SharePhoto[Twitter"));

        share.findViewById(R.id.imgBtnMore).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
        // The More button stays disabled while the chooser is open and is enabled again on resume.
        assertFalse(share.findViewById(R.id.imgBtnMore).isEnabled());
        controller.pause().resume();
        assertTrue(share.findViewById(R.id.imgBtnMore).isEnabled());

        controller.pause().stop().destroy();
        // Destroying the screen deletes the temporary photo but keeps the copy saved to pictures.
        assertFalse(photo.exists());
        assertTrue(saved.exists());
    }

    @Test
    public void aMissingPhotoClosesTheScreenAtOnceAndAFileUriIsAPath() throws Exception {
        Intent missing = new Intent().putExtra("EXTRA_IMAGE_FILE_PATH", "/nowhere/photo.png");
        // A path to a file that does not exist, or no path at all, makes the screen finish during
        // setup.
        assertTrue(Robolectric.buildActivity(ImageShareActivity.class, missing).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ImageShareActivity.class, new Intent()).setup().get().isFinishing());
        Intent uri = new Intent().putExtra("EXTRA_IMAGE_FILE_PATH", android.net.Uri.fromFile(capture("uri.png")).toString());
        assertFalse(Robolectric.buildActivity(ImageShareActivity.class, uri).setup().get().isFinishing());
    }

    @Test
    public void theVideoShareScreenLoopsTheVideoAndAsksBeforeWeibo() throws Exception {
        File video = capture("video.mp4");
        Intent intent = new Intent().putExtra("EXTRA_VIDEO_FILE_PATH", video.getPath());
        ActivityController<VideoShareActivity> controller = Robolectric.buildActivity(VideoShareActivity.class, intent).setup();
        final VideoShareActivity share = controller.get();
        ShadowVideoView player = shadowOf((VideoView) share.findViewById(R.id.videoView));
        // The video starts once setup ends and is paused by onPause.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        controller.resume();

        install("com.sina.weibo");
        share.findViewById(R.id.imgBtnWeibo).performClick();
        Host.waitFor(() -> true);
        // With the target installed the click starts nothing yet; a dialog asks first.
        assertNull(shadowOf(share).getNextStartedActivity());
        DialogFragment ask = null;
        // Keeps the last DialogFragment among the fragments; ask stays null if there is none.
        for (Fragment fragment : share.getSupportFragmentManager().getFragments()) {
            ask = fragment instanceof DialogFragment ? (DialogFragment) fragment : ask;
        }
        assertEquals(share.getString(R.string.EGG_SHARE_WEIBO_VIDEO), ((android.widget.TextView) ask.getDialog().findViewById(R.id.txtViewMessage)).getText().toString());
        // Confirming the dialog sends the share to the com.sina.weibo package.
        ask.getDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals("com.sina.weibo", shadowOf(share).getNextStartedActivity().getPackage());

        assertEquals(share.getString(R.string.EGG_SHARE_NOT_FOUND_LINE), toastAfterClick(share, R.id.imgBtnLine));
        ComponentName chats = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
        shadowOf(share.getPackageManager()).addActivityIfNotPresent(chats);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("video/*");
        shadowOf(share.getPackageManager()).addIntentFilterForActivity(chats, filter);
        share.findViewById(R.id.imgBtnLine).performClick();
        assertEquals(chats, shadowOf(share).getNextStartedActivity().getComponent());
    }
}
