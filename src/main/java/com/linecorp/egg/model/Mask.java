/*
 * Describes a face mask, with its uid, name, cover image, download state, effect settings and
 * update time, and drives its own content download. downloadContent hands the mask to
 * ContentProvider as both the item and the download handler, so onStart, onChanged and onStopped
 * land here and are forwarded to an optional DownloadHandler and an optional one-shot
 * DownloadEventListener. Parcelling writes and reads the fields in one fixed order; listeners and
 * the in-progress flag are not parcelled. Empty, AddUserMask and LoadingMask are built-in
 * placeholders that use drawable ids as covers.
 */
package com.linecorp.egg.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.egg.R;
import com.linecorp.egg.core.ContentProvider;
import com.linecorp.egg.core.net.RestApiCaller;
import com.linecorp.egg.core.net.RestApiCaller.DownloadHandler;

import org.json.JSONObject;

public class Mask implements RestApiCaller.DownloadHandler, Parcelable {

    private static final String KEY_UID = "uid";
    private static final String KEY_NAME = "name";
    private static final String KEY_UPDATE_DATE = "updateDate";
    private static final String KEY_EFFECT_ENABLED = "effectEnabled";
    private static final String KEY_EFFECT_UID = "effectUid";

    public static final Mask Empty = new Mask("Empty", "Empty", R.drawable.ic_none, true, false, true, "", 0);

    public static final AddUserMask AddUserMask = new AddUserMask("AddUserMask", "AddUserMask", R.drawable.ic_add_mask, true, false, true, "", 0);
    public static final Mask LoadingMask = new Mask("LoadingMask", "LoadingMask", R.drawable.ic_add_mask, true, false, true, "", 0);

    /**
     * Fixed once at class load as now minus 7 days: 1000*60*60*24*7 = 604,800,000 ms, which fits
     * in an int.
     */
    public static final long NewBaseTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);

    protected String mUid;
    private Object mCoverImage;
    private boolean mIsDownloaded;
    private boolean mIsOptional;
    private String mName;
    private boolean mEffectEnabled = false;
    private String mEffectUid;
    private DownloadHandler mDownloadListener;
    private long mUpdateDate;

    /**
     * Set when a download starts and cleared at the end of onStopped.
     */
    private boolean mOnDonwloading = false;

    /**
     * Cleared right after its onCompleted call, so it fires once per download.
     */
    private DownloadEventListener<Mask> mDownloadEventListener = null;

    /**
     * Reads fields in the same order writeToParcel writes them; booleans travel as 1 or 0.
     */
    public Mask(Parcel parcel) {
        mUid = parcel.readString();
        mCoverImage = parcel.readValue(Object.class.getClassLoader());
        mIsDownloaded = parcel.readInt() == 1 ? true : false;
        mIsOptional = parcel.readInt() == 1 ? true : false;
        mName = parcel.readString();
        mEffectEnabled = parcel.readInt() == 1 ? true : false;
        mEffectUid = parcel.readString();
        mUpdateDate = parcel.readLong();
    }

    public Mask(String uid, String name, Object coverImage, boolean isDownloaded, boolean optional, boolean effectEnabled, String effectUid, long updateDate) {
        mUid = uid;
        mCoverImage = coverImage;
        mIsDownloaded = isDownloaded;
        mIsOptional = optional;
        mName = name;
        mEffectEnabled = effectEnabled;
        mEffectUid = effectUid;
        mUpdateDate = updateDate;
    }

    public Object getCoverImage() {
        return mCoverImage;
    }

    public void setDownloaded(boolean state) {
        mIsDownloaded = state;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public boolean isOptional() {
        return mIsOptional;
    }

    public String getName() {
        return mName;
    }


    /**
     * Falls back to the name when no uid was given.
     */
    public String getUid() {
        return mUid == null ? mName : mUid;
    }

    public boolean effectEnabled() {
        return mEffectEnabled;
    }

    public String getEffectUid() {
        return mEffectUid;
    }

    public String getNickName() {
        return getName();
    }

    /**
     * filePathBeforeUid is a format string whose %s is replaced by the uid to form the cover path,
     * e.g. "masks/%s/cover.png" with uid "m1" gives "masks/m1/cover.png". effectUid becomes null
     * when absent, while other missing keys throw. Loaded masks start as not downloaded and not
     * optional.
     */
    public static Mask load(JSONObject jObj, String filePathBeforeUid) throws Exception {
        String uid = jObj.getString(KEY_UID);
        String name = jObj.getString(KEY_NAME);
        String cover = String.format(filePathBeforeUid, uid);
        boolean effectEnabled = jObj.getBoolean(KEY_EFFECT_ENABLED);
        String effectUid = jObj.optString(KEY_EFFECT_UID, null);
        long updateDate = jObj.getLong(KEY_UPDATE_DATE);
        return new Mask(uid, name, cover, false, false, effectEnabled, effectUid, updateDate);
    }

    @Override
    public boolean equals(Object o) {
        // Two masks are equal only when they are of the same class and both have non-null uids
        // that match.
        return (o.getClass() == this.getClass() &&
                    mUid != null &&
                    ((Mask)o).mUid != null ?
                mUid.equals(((Mask)o).mUid) : false);
    }

    /**
     * Builds the path inside the masks directory from the raw uid.
     */
    public String getMetaFilePath() {
        return String.format("%s/%s/metadata.json", ContentProvider.MASKS_DIR_NAME, mUid);
    }

    public void setDownloadListener(DownloadHandler listener) {
        mDownloadListener = listener;
    }

    /**
     * Starts a download when the mask is already downloaded or no download is running;
     * ContentProvider reports back through this object's handler methods.
     */
    public synchronized void downloadContent(Context context) {
        if (isDownloaded() == true || mOnDonwloading == false) {
            mOnDonwloading = true;
            ContentProvider.getInstance(context).downloadMask(this, this);
        }
    }

    /**
     * Uses the same check; the listener is stored only when a download starts, and it replaces any
     * earlier one.
     */
    public synchronized void downloadContent(Context context, DownloadEventListener<Mask> listener) {
        if (isDownloaded() == true || mOnDonwloading == false) {
            mOnDonwloading = true;
            mDownloadEventListener = listener;
            ContentProvider.getInstance(context).downloadMask(this, this);
        }
    }

    public boolean isOnDownloading() {
        return mOnDonwloading;
    }

    /**
     * New means not yet downloaded and updated after NewBaseTime.
     */
    public boolean isNew() {
        return !isDownloaded() && mUpdateDate > NewBaseTime;
    }

    @Override
    public void onStart() {
        if (mDownloadListener != null) {
            mDownloadListener.onStart();
        }
        if (mDownloadEventListener != null) {
            mDownloadEventListener.onStarted();
        }
    }

    @Override
    public void onChanged(int value) {
        if (mDownloadListener != null) {
            mDownloadListener.onChanged(value);
        }
    }

    /**
     * The downloaded flag follows the result, so a failed download marks the mask not downloaded;
     * the in-progress flag is cleared last, after the listeners run.
     */
    @Override
    public void onStopped(boolean success) {
        setDownloaded(success);
        if (mDownloadListener != null) {
            mDownloadListener.onStopped(success);
        }
        if (mDownloadEventListener != null) {
            mDownloadEventListener.onCompleted(success, this);
            mDownloadEventListener = null;
        }
        mOnDonwloading = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mUid);
        parcel.writeValue(mCoverImage);
        parcel.writeInt(mIsDownloaded ? 1 : 0);
        parcel.writeInt(mIsOptional ? 1 : 0);
        parcel.writeString(mName);
        parcel.writeInt(mEffectEnabled ? 1 : 0);
        parcel.writeString(mEffectUid);
        parcel.writeLong(mUpdateDate);

    }

    public static final Parcelable.Creator<Mask> CREATOR = new Parcelable.Creator<Mask>() {

        @Override
        public Mask createFromParcel(Parcel parcelIn) {
            return new Mask(parcelIn);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }

    };

    /**
     * Adds an enabled flag, which is parcelled after the base fields.
     */
    public static class AddUserMask extends Mask implements Parcelable {

        private boolean mEnabled = true;

        public AddUserMask(String uid, String name, Object coverImage, boolean isDownloaded, boolean optional, boolean effectEnabled, String effectUid, long updateDate) {
            super(uid, name, coverImage, isDownloaded, optional, effectEnabled, effectUid, updateDate);
            mEnabled = true;
        }

        /**
         * Reads the base fields first, matching writeToParcel, which appends mEnabled after them.
         */
        public AddUserMask(Parcel parcel) {
            super(parcel);
            mEnabled = parcel.readInt() == 1 ? true : false;

        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(mEnabled ? 1 : 0);
        }

        public static final Parcelable.Creator<Mask.AddUserMask> CREATOR = new Parcelable.Creator<Mask.AddUserMask>() {

            @Override
            public Mask.AddUserMask createFromParcel(Parcel parcelIn) {
                return new Mask.AddUserMask(parcelIn);
            }

            @Override
            public Mask.AddUserMask[] newArray(int size) {
                return new Mask.AddUserMask[size];
            }

        };

        public void setEnabled(boolean enable) {
            mEnabled = enable;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

}
