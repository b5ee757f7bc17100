/*
 * Keeps the app's mask catalogue and user-made masks, and hands out file locations for captured
 * media. A single instance, made by the first getInstance call, loads categories from
 * PreferenceManager and sets up private content folders. updateContents then fetches the catalogue
 * JSON through RestApiCaller, deletes folders of masks no longer listed, marks which masks are on
 * disk, and saves the new categories. downloadMask fills the masks folder and createUserMask fills
 * the user_masks folder; updateContents reads the first and empties the second. Static helpers
 * build timestamped file names in shared external folders that are created when the class loads.
 */
package com.linecorp.egg.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;

import com.linecorp.egg.R;
import com.linecorp.egg.core.net.FileHelper;
import com.linecorp.egg.core.net.RestApiCaller;
import com.linecorp.egg.model.Category;
import com.linecorp.egg.model.Mask;
import com.linecorp.egg.model.PhotoMask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvider {

    public static final String CONTENTS_DIR_NAME = "contents";
    /**
     * Also used as the key of the masks object in the contents JSON read by updateContents.
     */
    public static final String MASKS_DIR_NAME = "masks";
    public static final String USER_MASKS_DIR_NAME = "user_masks";
    public static final String EFFECTS_DIR_NAME = "effects";


    private static ContentProvider mInstance = null;
    /**
     * Temporary captures go to an egg folder at the external storage root; saved pictures and
     * videos go to egg folders under the public Pictures and Movies folders.
     */
    private static final File TEMP_DIR = new File(Environment.getExternalStorageDirectory(), "egg");
    private static final File PICTURE_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "egg");
    private static final File VIDEO_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "egg");
    static {
        // create temp, picture, video directory
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        }
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        }
        if (!TEMP_DIR.exists()) {
            TEMP_DIR.mkdirs();
        }
        if (!PICTURE_DIR.exists()) {
            PICTURE_DIR.mkdirs();
        }
        if (!VIDEO_DIR.exists()) {
            VIDEO_DIR.mkdirs();
        }
    }

    private Context mContext;
    private boolean mIsDebugMode = false;
    private File mMaskDir;
    private File mUserMaskDir;
    private List<Category> mCategoryList;
    private List<PhotoMask> mUserMaskList;

    private ContentProvider(Context context) {
        mContext = context;
        mCategoryList = PreferenceManager.getCategories(context);
        // The built-in My category is appended in memory after loading, so the list holds the
        // stored categories plus this one at the end.
        mCategoryList.add(Category.MyCategory);
        mUserMaskList = new ArrayList<>();
        mIsDebugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        initialize(context);
    }

    public static synchronized ContentProvider getInstance(Context context) {
        // The Context from the first call is kept for the life of the process; later calls get the
        // same instance whatever context they pass.
        if (mInstance == null) {
            mInstance = new ContentProvider(context);
        }
        return mInstance;
    }

    private void initialize(Context context) {
        //contents
        File contentDir = context.getDir(CONTENTS_DIR_NAME, Context.MODE_PRIVATE);
        if (!contentDir.exists()) {
            contentDir.mkdirs();
        }

        //masks
        mMaskDir = new File(contentDir, MASKS_DIR_NAME);
        if (!mMaskDir.exists()) {
            mMaskDir.mkdirs();
        }

        //user masks
        mUserMaskDir = new File(contentDir, USER_MASKS_DIR_NAME);
        if (!mUserMaskDir.exists()) {
            mUserMaskDir.mkdirs();
        }

        // video
        File videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }

        // picture
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
    }

    /**
     * Returns false only when the response JSON lacks the expected masks or categories fields; a
     * null response, such as a failed request, still returns true after clearing the in-memory
     * user masks.
     */
    public boolean updateContents() {
        int deviceGrade = PreferenceManager.getDeviceGrade(mContext);
        JSONObject responseJson = RestApiCaller.getContentsJson(deviceGrade);
        if (responseJson != null) {
            try {
                // masks
                JSONArray categoryJsonArray = responseJson.getJSONObject(ContentProvider.MASKS_DIR_NAME).getJSONArray("categories");
                // Masks are collected first, keyed by uid, so categories can refer to the shared
                // Mask objects through maskMap.
                HashMap<String, Mask> maskMap = parseMaskJsonObject(categoryJsonArray);
                List<Category> categoryList = parseCategoryJsonArray(categoryJsonArray, maskMap);

                List<Mask> maskList = new ArrayList<>();
                for(String uid : maskMap.keySet()) {
                    maskList.add(maskMap.get(uid));
                }


                //삭제된 mask 제거
                List<Mask> savedMaskList = new ArrayList<>();
                for(Category category : mCategoryList) {
                    savedMaskList.addAll(category.getMasks());
                }

                for(Mask mask : savedMaskList) {
                    if(!maskList.contains(mask)) {
                        FileHelper.deleteDir(new File(mMaskDir, mask.getUid()));
                    }
                }

                //현재 다운로드받은 이펙트 상태로 업데이트
                List<String> masksDownloaded = getLocalMaskDirList();
                for(Mask mask : maskList) {
                    // A mask counts as downloaded when a folder named by its uid exists, which is
                    // where downloadMask saves it.
                    mask.setDownloaded(masksDownloaded.contains(mask.getUid()));
                }

                mCategoryList = categoryList;
                PreferenceManager.setCategories(mContext, mCategoryList);
                // My category is appended after setCategories is called, the same way the
                // constructor appends it after loading.
                mCategoryList.add(Category.MyCategory);
                mUserMaskList = new ArrayList<>();

                // On a successful update all user mask folders are deleted and recreated empty,
                // matching the cleared mUserMaskList.
                FileHelper.deleteDir(mUserMaskDir);
                if (!mUserMaskDir.exists()) {
                    mUserMaskDir.mkdirs();
                }

            } catch (JSONException e) {
                return false;
            }

        } else {
            mUserMaskList = new ArrayList<>();
        }
        return true;
    }

    private HashMap<String, Mask> parseMaskJsonObject(JSONArray categoryJsonArray) {
        HashMap<String, Mask> masks = new HashMap<>();
        try {
            // A mask that fails to load is skipped; an error reading a category's contents array
            // ends the loop, keeping the masks gathered so far. A uid seen twice keeps the later
            // mask.
            for (int i = 0; i < categoryJsonArray.length(); i++) {
                JSONArray jsonArray = categoryJsonArray.getJSONObject(i).getJSONArray("contents");
                for (int j = 0; j < jsonArray.length(); j++) {
                    try {
                        Mask mask = Mask.load(jsonArray.getJSONObject(j), RestApiCaller.URL_MASK_THUMBNAIL_FORMAT);
                        masks.put(mask.getUid(), mask);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return masks;
    }

    private List<Category> parseCategoryJsonArray(JSONArray categoryJsonArray, HashMap<String, Mask> maskMap) {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < categoryJsonArray.length(); i++) {
            try {
                // A category that fails to load is left out; the others are kept in order.
                categories.add(Category.load(categoryJsonArray.getJSONObject(i), maskMap));
            } catch (Exception e) {
            }
        }
        return categories;
    }

    private List<String> getLocalMaskDirList() {
        return Arrays.asList(mMaskDir.list());
    }


    private List<String> getLocalUserMaskDirList() {
        String[] list = mUserMaskDir.list();
        // list() gives null when the folder is missing or unreadable, so an empty list is returned
        // then.
        if (list != null) {
            return Arrays.asList(list);
        } else {
            return new ArrayList<>();
        }
    }


    public List<Category> getCategories() {
        return mCategoryList;
    }

    /**
     * Linear search by uid; returns null when no user mask made in this session matches.
     */
    public PhotoMask getUserMasks(String uid) {
        PhotoMask photoMask = null;
        for (PhotoMask mask : mUserMaskList) {
            if (mask.getUid().equals(uid)) {
                photoMask = mask;
                break;
            }
        }
        return photoMask;
    }

    public static File createTempVideoFileName() {
        return new File(TEMP_DIR, System.currentTimeMillis() + ".mp4");
    }

    public static File createTempImageFileName() {
        return new File(TEMP_DIR, System.currentTimeMillis() + ".png");
    }

    /**
     * Recreates the folder if it was removed after class load.
     */
    private static File getPictureDir() {
        if (!PICTURE_DIR.exists()) {
            PICTURE_DIR.mkdirs();
        }
        return PICTURE_DIR;
    }

    private static File getVideoDir() {
        if (!VIDEO_DIR.exists()) {
            VIDEO_DIR.mkdirs();
        }
        return VIDEO_DIR;
    }

    public static File createVideoFile() {
        return new File(getVideoDir(), System.currentTimeMillis() + ".mp4");
    }

    public static File createImageFile() {
        return new File(getPictureDir(), System.currentTimeMillis() + ".png");
    }

    public void downloadMask(Mask mask, RestApiCaller.DownloadHandler callback) {
        // The target is named by the mask uid, the same name updateContents uses to detect and
        // delete downloaded masks.
        File maskFile = new File(mMaskDir, mask.getUid());
        RestApiCaller.downloadMaskAsync(mask, maskFile, callback);
    }

    public PhotoMask createUserMask(Context context, PhotoMask photoMask, float[] uv, Bitmap texture) {
        String uvJson = Arrays.toString(uv);

        // User mask directory named after the hash of the cover image path
        String md5 = Md5.hash(photoMask.getCoverImage().toString());
        File userMaskFile = new File(mUserMaskDir, md5);
        if (!userMaskFile.exists()) {
            userMaskFile.mkdirs();
        }

        // Write uv, texture and metadata to dir
        try {
            // Writes three files in order: the uv array as text such as "[0.1, 0.2]", the texture
            // as PNG bytes, and the bundled metadata resource. Any failure jumps to the catch.
            if (!FileHelper.writeToFile(new File(userMaskFile, "face.skinuv"), uvJson)) {
                throw new Exception("skinuv fail");
            }

            byte[] bytes = bitmapToByteArray(texture);
            if(!FileHelper.writeToFile(new File(userMaskFile, "face.texture"), bytes)) {
                throw new Exception("texture fail");
            }

            try(InputStream inputStream = context.getResources().openRawResource(R.raw.metadata)) {
                byte[] metadata = new byte[inputStream.available()];
                inputStream.read(metadata);
                if(!FileHelper.writeToFile(new File(userMaskFile, "metadata.json"), metadata)) {
                    throw new Exception("metadata fail");
                }
            }

            // The mask is listed only after all three files are written; on failure its folder is
            // deleted and null is returned.
            mUserMaskList.add(photoMask);
        } catch (Exception e) {
            FileHelper.deleteDir(userMaskFile);
            photoMask = null;
        }

        return photoMask;
    }

    /**
     * A user mask from an imported face: the thumbnail is kept as the mask's cover image, and the
     * mask is stored as createUserMask above stores a photo's.
     */
    public PhotoMask createUserMask(Context context, float[] uv, Bitmap texture, Bitmap thumbnail) {
        // The thumbnail goes to the temp folder as PNG; failing to write it returns null before
        // any user mask folder is made.
        File coverFile = createTempImageFileName();
        if (!FileHelper.writeToFile(coverFile, bitmapToByteArray(thumbnail))) {
            return null;
        }
        // The face area spans the whole thumbnail in unit coordinates.
        RectF faceArea = new RectF(0, 0, 1, 1);
        return createUserMask(context, new PhotoMask(coverFile.getAbsolutePath(), faceArea, 0), uv, texture);
    }

    private static byte[] bitmapToByteArray(Bitmap bitmap){
        byte[] bitmapBytes = null;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // Quality 100 is passed, and PNG is lossless. Any exception leaves the result null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmapBytes = stream.toByteArray();
        } catch (Exception e) {
        }
        return bitmapBytes;
    }
}
