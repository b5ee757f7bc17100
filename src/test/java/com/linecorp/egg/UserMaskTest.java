/*
 * Tests the user-mask flow: the Faces category in MainActivity that scans a gallery folder, the
 * photo import screen LoadImageActivity and the shooting screen MaskShootActivity. setUp writes
 * two blank 64x48 PNGs into a "gallery" folder under the cache directory, giving them different
 * modification times. Each test points Host at that folder, or at none, before starting a screen.
 * The photos hold no faces, and the tests follow the paths where none is found. The Faces list
 * keeps only the add entry, OK stays disabled, the shutter never enables and no media scan is
 * broadcast.
 */
package com.linecorp.egg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.linecorp.egg.adapter.AlbumAdapter;
import com.linecorp.egg.adapter.MaskAdapter;
import com.linecorp.egg.model.Mask;
import com.linecorp.witmaskcore.PlatformViewAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserMaskTest {
    private File mGallery;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.addCameras();
        // Recreated under the app's cache directory for each test; the scan, the album and the
        // recent-image button all read from it.
        mGallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
        mGallery.mkdirs();
        for (String name : new String[] {"old.png", "new.png"}) {
            File photo = new File(mGallery, name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // new.png gets the later time (2000000000000 ms against 1000000000000 ms since the
            // epoch), and the import test expects it right after the shoot tile.
            photo.setLastModified(name.equals("new.png") ? 2000000000000L : 1000000000000L);
        }
    }

    private MainActivity startCamera() throws Exception {
        // The provider's contents are refreshed before each start; the screen is ready once the
        // capture button is enabled.
        com.linecorp.egg.core.ContentProvider.getInstance(RuntimeEnvironment.getApplication()).updateContents();
        final MainActivity camera = Host.startScreen(MainActivity.class, new Intent());
        Host.waitFor(() -> camera.findViewById(R.id.btnCapture).isEnabled());
        return camera;
    }

    private static MaskAdapter selectFaces(MainActivity camera) {
        RecyclerView categories = Host.laidOut((RecyclerView) camera.findViewById(R.id.recyclerCategory));
        // The Faces category is taken as the last child of the laid-out category row; clicking it
        // fills the mask list, whose adapter is returned.
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        return (MaskAdapter) ((RecyclerView) camera.findViewById(R.id.recyclerMask)).getAdapter();
    }

    @Test
    public void theFacesCategoryScansTheGalleryAndFindsNoFace() throws Exception {
        Host.setGallery(mGallery);
        final MainActivity camera = startCamera();
        camera.setMask(new Mask("cat", "Cat", "cover", true, false, false, "", 0));
        final MaskAdapter faces = selectFaces(camera);
        Field request = PlatformViewAndroid.class.getDeclaredField("mMaskLoadRequest");
        request.setAccessible(true);
        // Read through reflection, the engine holds no mask load request after Faces is chosen,
        // although a cat mask was set just before.
        assertNull(request.get(Host.engineView(camera)));
        assertEquals(Mask.AddUserMask, faces.getItem(0));
        // The add entry stays first, and once the scan finds no face the list settles at that
        // single entry.
        Host.waitFor(() -> faces.getItemCount() == 1);
        assertNull(ShadowToast.getLatestToast());

        ((ToggleButton) camera.findViewById(R.id.btnRec)).setChecked(true);
        selectFaces(camera);
        View add = Host.laidOut((RecyclerView) camera.findViewById(R.id.recyclerMask)).getChildAt(0);
        // While recording, the add entry is drawn dimmed at alpha 0.7, within a tolerance of 0.01.
        assertEquals(0.7f, add.findViewById(R.id.imgBtnItem).getAlpha(), 0.01f);
    }

    @Test
    public void withoutAGalleryUserMasksAreNotSupported() throws Exception {
        Host.setGallery(null);
        final MainActivity camera = startCamera();
        final MaskAdapter faces = selectFaces(camera);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Without a gallery a not-supported toast appears, and the list still ends with only the
        // add entry.
        assertEquals(camera.getString(R.string.EGG_USERMASK_NOT_SUPPORT), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> faces.getItemCount() == 1);
    }

    @Test
    public void shootingANewUserMaskFindsNoFaceAndShowsTheHint() throws Exception {
        Host.setGallery(mGallery);
        final MainActivity camera = startCamera();
        selectFaces(camera);
        // Tapping the add entry starts a shot: capture and record are disabled while the waiting
        // dialog shows.
        Host.laidOut((RecyclerView) camera.findViewById(R.id.recyclerMask)).getChildAt(0).performClick();
        assertFalse(camera.findViewById(R.id.btnCapture).isEnabled());
        assertFalse(camera.findViewById(R.id.btnRec).isEnabled());
        assertTrue(camera.findViewById(R.id.waitingDialog).isShown());

        Host.waitFor(() -> {
            // Frames are fed until the capture button is enabled again, which marks the end of the
            // shot.
            Host.cameraFrame(camera);
            return camera.findViewById(R.id.btnCapture).isEnabled();
        });
        // No face: the photo is not handed to the media scanner for the Faces list.
        assertTrue(shadowOf(camera.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(camera.findViewById(R.id.btnRec).isEnabled());
        assertFalse(camera.findViewById(R.id.waitingDialog).isShown());
        // The list is unchanged, because no photo with a face was added.
        assertEquals(Mask.AddUserMask, ((MaskAdapter) ((RecyclerView) camera.findViewById(R.id.recyclerMask)).getAdapter()).getItem(0));
    }

    @Test
    public void thePhotoImportScreenFindsNoFaceInTheFirstPhoto() throws Exception {
        Host.setGallery(mGallery);
        final LoadImageActivity load = Robolectric.buildActivity(LoadImageActivity.class).setup().get();
        RecyclerView album = Host.laidOut((RecyclerView) load.findViewById(R.id.recyclerAlbum));
        AlbumAdapter adapter = (AlbumAdapter) album.getAdapter();
        // Three tiles: the shoot tile first, then the two photos.
        assertEquals(3, adapter.getItemCount());
        assertEquals(Integer.valueOf(R.drawable.item_album_shoot), adapter.getItem(0));
        assertTrue(album.getChildAt(0).findViewById(R.id.imgViewAlbum).isActivated());
        // The first photo tile starts selected, and it holds new.png, the later of the two.
        assertTrue(album.getChildAt(1).findViewById(R.id.imgViewAlbum).isSelected());
        assertEquals(new File(mGallery, "new.png").getPath(), adapter.getItem(1));

        Host.waitFor(() -> ((ImageView) load.findViewById(R.id.imageView)).getDrawable() != null);
        // OK is dimmed below full alpha and stays disabled once the loaded photo shows no face;
        // the face-area view is visible.
        Host.waitFor(() -> load.findViewById(R.id.imgBtnOk).getAlpha() < 1f);
        assertFalse(load.findViewById(R.id.imgBtnOk).isEnabled());
        assertEquals(View.VISIBLE, load.findViewById(R.id.viewFaceArea).getVisibility());

        album.getChildAt(0).performClick();
        // The shoot tile opens MaskShootActivity and finishes the import screen.
        assertEquals(MaskShootActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertTrue(load.isFinishing());

        LoadImageActivity again = Robolectric.buildActivity(LoadImageActivity.class).setup().get();
        again.findViewById(R.id.imgBtnClose).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void anUnreadablePhotoIsPassedOverByTheScanAndTheImport() throws Exception {
        File broken = new File(mGallery, "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("no image".getBytes());
        }
        // The unreadable file gets the latest time of the three.
        broken.setLastModified(3000000000000L);
        Host.setGallery(mGallery);
        selectFaces(startCamera());
        // Waits for a log line under the "FACE" tag that reads exactly "3/3"; the gallery now
        // holds three files.
        Host.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FACE")) {
                if (item.msg.equals("3/3")) {
                    return true;
                }
            }
            return false;
        });

        LoadImageActivity load = Robolectric.buildActivity(LoadImageActivity.class).setup().get();
        // The import screen's dialog must have closed before its state is checked.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(load.findViewById(R.id.imgBtnOk).isEnabled());
        RecyclerView album = Host.laidOut((RecyclerView) load.findViewById(R.id.recyclerAlbum));
        // Rebinding the rows makes their selection states current before the third tile is
        // clicked.
        album.getAdapter().notifyDataSetChanged();
        album.getChildAt(2).performClick();
        assertTrue(album.getChildAt(1).findViewById(R.id.imgViewAlbum).isSelected());
    }

    @Test
    public void theShootScreenWaitsForAFace() throws Exception {
        Host.setGallery(mGallery);
        final MaskShootActivity shoot = Host.startScreen(MaskShootActivity.class, new Intent());
        Host.waitFor(() -> Host.engineView(shoot).isStarted());
        View view = Host.engineView(shoot);
        // The engine view is laid out square, its width equal to its height.
        assertEquals(view.getLayoutParams().width, view.getLayoutParams().height);
        assertFalse(shoot.findViewById(R.id.btnShutter).isEnabled());
        assertEquals(View.VISIBLE, shoot.findViewById(R.id.txtViewMessage).getVisibility());
        Host.cameraFrame(shoot);
        // A frame reaches the screen and the recent-image button gets a thumbnail, yet the shutter
        // stays disabled.
        Host.waitFor(() -> ((ImageView) shoot.findViewById(R.id.imgBtnRecentImage)).getDrawable() != null);
        assertFalse(shoot.findViewById(R.id.btnShutter).isEnabled());

        shoot.findViewById(R.id.imgBtnCameraRotate).performClick();
        // Rotating switches the opened camera to id 0.
        Host.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);

        shoot.findViewById(R.id.imgBtnRecentImage).performClick();
        // The recent-image button opens LoadImageActivity and finishes the shooting screen.
        assertEquals(LoadImageActivity.class.getName(), shadowOf(shoot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shoot.isFinishing());

        MaskShootActivity again = Robolectric.buildActivity(MaskShootActivity.class).setup().get();
        again.findViewById(R.id.imgBtnClose).performClick();
        assertTrue(again.isFinishing());
    }
}
