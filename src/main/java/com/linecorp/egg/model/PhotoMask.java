/*
 * Mask built from a user photo: the file path serves as the cover, the face area and orientation
 * are kept, and its metadata lives under the user masks directory.
 */
package com.linecorp.egg.model;

import android.graphics.RectF;

import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.Md5;

public class PhotoMask extends Mask {

    private RectF mFaceArea;
    private int mOrientation;

    public PhotoMask(String filePath, RectF faceArea, int orientation) {
        // Uid and name both come from Md5.hash of the path; the mask starts as downloaded with
        // update date 0, so isNew is false.
        super(Md5.hash(filePath), Md5.hash(filePath), filePath, true, true, true, "Empty", 0);
        mFaceArea = faceArea;
        mOrientation = orientation;
    }

    public RectF getFaceArea() {
        return mFaceArea;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public String getMetaFilePath() {
        return String.format("%s/%s/metadata.json", ContentProvider.USER_MASKS_DIR_NAME, mUid);
    }

    @Override
    public String getNickName() {
        return "UserMask";
    }
}
