/*
 * Stand-in for the face tracker library (not served by any registry), with the members the app
 * calls. activate() is the library's licence check: this stand-in refuses every key, and a tracker
 * that is not activated finds no face and gives no shape, pose or scale.
 */
package com.uls.multifacetrackerlib;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

public class UlsMultiTracker {
    public enum UlsTrackerInterfaceType { NV21_BYTEARRAY }

    public enum ImageDataType { ARGB, NV21 }

    private static final String TAG = "UlsMultiTracker";

    private final int mMaxFaces;
    private boolean mActivated;
    private UlsTrackerMode mMode = UlsTrackerMode.TRACK_FACE;

    public UlsMultiTracker(Context context, int maxFaces, UlsTrackerInterfaceType type) {
        mMaxFaces = maxFaces;
    }

    /** The licence check: no key is accepted here. */
    public boolean activate(String key) {
        mActivated = false;
        Log.w(TAG, "activation refused");
        return mActivated;
    }

    public boolean initialise() {
        return mActivated;
    }

    public void dispose() {
        mActivated = false;
    }

    public void setSticky(boolean sticky) {
    }

    public void setHighPrecision(boolean highPrecision) {
    }

    public void setTrackMode(UlsTrackerMode mode) {
        mMode = mode;
    }

    public void resetTracker(int index) {
    }

    public boolean findFacesAndAdd(byte[] data, int width, int height, int rotation, ImageDataType type) {
        return false;
    }

    public void addFaces(RectF[] faces, int[] rotations) {
    }

    /** The number of faces tracked in the frame, at most the tracker's maximum. */
    public int update(byte[] data, int width, int height, ImageDataType type) {
        return 0;
    }

    public float[] getShape(int index) {
        return null;
    }

    public float[] getTranslationInImage(int index) {
        return null;
    }

    public float[] getRotationAngles(int index) {
        return null;
    }

    public float getScaleInImage(int index) {
        return 0f;
    }
}
