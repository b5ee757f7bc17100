/*
 * Models a named group of masks parsed from JSON, linking each listed content uid to a Mask from a
 * prebuilt uid map. load reads the uid, name and original name, then keeps only the contents whose
 * uid is in that map, in the order listed. hasNewItem lets callers flag a category that holds any
 * mask isNew reports as new.
 */
package com.linecorp.egg.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    private static final String KEY_NAME = "name";
    private static final String KEY_CONTENTS = "contents";
    private static final String KEY_UID = "uid";
    private static final String KEY_ORIGIN_NAME = "originName";

    /**
     * Shared instance with no uid or origin name, starting with an empty list of masks.
     */
    public static final Category MyCategory = new Category("Faces");

    private String mUid;
    private String mName;
    private String mOriginName;
    private List<Mask> mMasks;

    private Category(String name) {
        mName = name;
        mMasks = new ArrayList<Mask>();
    }

    private Category(String uid, String name, String originName, List<Mask> masks) {
        mUid = uid;
        mName = name;
        mOriginName = originName;
        mMasks = masks;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getOriginName() {
        return mOriginName;
    }

    /**
     * Returns the held list itself, so changes made through it show up in the category.
     */
    public List<Mask> getMasks() {
        return mMasks;
    }

    public void setMasks(List<Mask> masks) {
        mMasks = masks;
    }

    /**
     * An empty mask list gives false.
     */
    public boolean hasNewItem() {
        for (Mask mask : mMasks) {
            if (mask.isNew())
                return true;
        }
        return false;
    }

    /**
     * A missing uid, name, originName or contents key throws; a content entry that fails to parse
     * or names a uid absent from maskList is skipped.
     */
    public static Category load(JSONObject jObj, HashMap<String, Mask> maskList) throws Exception {
        String uid = jObj.getString(KEY_UID);
        String name = jObj.getString(KEY_NAME);
        String originName = jObj.getString(KEY_ORIGIN_NAME);

        JSONArray contentsArr = jObj.getJSONArray(KEY_CONTENTS);
        List<Mask> masks = new LinkedList<Mask>();
        for (int i = 0; i < contentsArr.length(); i++) {
            try {
                JSONObject content = contentsArr.getJSONObject(i);
                String contentUid = content.getString("uid");
                if (maskList.containsKey(contentUid)) {
                    masks.add(maskList.get(contentUid));
                }
            } catch (Exception e) {
            }
        }

        return new Category(uid, name, originName, masks);
    }
}
