/*
 * Checks how Mask and Category load from JSON, survive a Parcel and compare for equality. The mask
 * helper builds the smallest mask object these loads accept: a uid, the uid upper-cased as name,
 * updateDate 5 and effects on. Mask.load takes a format whose %s is filled with the uid to form
 * the cover image.
 */
package com.linecorp.egg.model;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static JSONObject mask(String uid) throws Exception {
        // For example mask("cat") gives uid "cat" and name "CAT".
        return new JSONObject().put("uid", uid).put("name", uid.toUpperCase()).put("updateDate", 5L)
                .put("effectEnabled", true);
    }

    @Test
    public void categoryKeepsKnownMasksInOrderAndSkipsBadEntries() throws Exception {
        HashMap<String, Mask> masks = new HashMap<>();
        masks.put("a", Mask.load(mask("a"), "u/%s"));
        masks.put("b", Mask.load(mask("b"), "u/%s"));
        // The contents mix known uid b, a bare string, an unknown uid and known uid a.
        JSONObject json = new JSONObject().put("uid", "c").put("name", "C").put("originName", "O")
                .put("contents", new JSONArray().put(new JSONObject().put("uid", "b")).put("bad")
                        .put(new JSONObject().put("uid", "unknown")).put(new JSONObject().put("uid", "a")));

        Category category = Category.load(json, masks);

        // Only b and a survive, in the order of the contents array rather than the map's order.
        assertEquals(2, category.getMasks().size());
        assertEquals("b", category.getMasks().get(0).getUid());
        assertEquals("a", category.getMasks().get(1).getUid());
    }

    @Test
    public void maskBuildsItsCoverFromTheFormat() throws Exception {
        Mask mask = Mask.load(mask("cat"), "http://server/masks/%s/thumbnail.png");
        assertEquals("http://server/masks/cat/thumbnail.png", mask.getCoverImage());
        // The metadata path comes from the uid alone, whatever the cover format.
        assertEquals("masks/cat/metadata.json", mask.getMetaFilePath());
        assertFalse(mask.isDownloaded());
    }

    @Test
    public void masksSurviveAParcelRoundTrip() throws Exception {
        Parcel parcel = Parcel.obtain();
        Mask.load(mask("cat"), "u/%s").writeToParcel(parcel, 0);
        // AddUserMask is a shared static object, so it is disabled only while being written and
        // enabled again at once; the parcel keeps the disabled state.
        Mask.AddUserMask.setEnabled(false);
        Mask.AddUserMask.writeToParcel(parcel, 0);
        Mask.AddUserMask.setEnabled(true);
        // Rewinding lets the two objects be read back in the order they were written.
        parcel.setDataPosition(0);

        Mask mask = Mask.CREATOR.createFromParcel(parcel);
        Mask.AddUserMask add = Mask.AddUserMask.CREATOR.createFromParcel(parcel);

        assertEquals("cat", mask.getUid());
        assertEquals("u/cat", mask.getCoverImage());
        assertTrue(mask.effectEnabled());
        assertEquals("AddUserMask", add.getUid());
        assertFalse(add.isEnabled());
        parcel.recycle();
    }

    @Test
    public void equalMasksHaveTheSameUidAndClass() throws Exception {
        Mask cat = Mask.load(mask("cat"), "u/%s");
        // These compare equal although their cover formats differ.
        assertEquals(cat, Mask.load(mask("cat"), "x/%s"));
        assertNotEquals(cat, Mask.load(mask("dog"), "u/%s"));
        // A plain Mask with the uid "AddUserMask" is still not equal to AddUserMask, because their
        // classes differ.
        assertNotEquals(new Mask("AddUserMask", "n", null, true, false, false, "", 0), Mask.AddUserMask);
    }
}
