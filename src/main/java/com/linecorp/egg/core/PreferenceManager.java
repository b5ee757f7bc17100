package com.linecorp.egg.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.egg.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's stored settings: the device grade, the categories last received from the server, and
 * the time each mask stayed selected. Lists and maps are stored as Gson JSON.
 */
public class PreferenceManager {
    private static final String PREF_NAME = "egg";
    private static final String KEY_DEVICE_GRADE = "deviceGrade";
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_MASK_SELECT_DURATION = "maskSelectDuration";
    private static final int DEFAULT_DEVICE_GRADE = 1;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getDeviceGrade(Context context) {
        return getPreferences(context).getInt(KEY_DEVICE_GRADE, DEFAULT_DEVICE_GRADE);
    }

    /** A new, modifiable list; empty when nothing is stored. */
    public static List<Category> getCategories(Context context) {
        String json = getPreferences(context).getString(KEY_CATEGORIES, null);
        List<Category> categories = null;
        if (json != null) {
            categories = new Gson().fromJson(json, new TypeToken<ArrayList<Category>>() {}.getType());
        }
        return categories != null ? categories : new ArrayList<Category>();
    }

    public static void setCategories(Context context, List<Category> categories) {
        getPreferences(context).edit().putString(KEY_CATEGORIES, new Gson().toJson(categories)).commit();
    }

    /** The stored seconds per mask name, or null when none are stored. */
    public static HashMap<String, Integer> getMaskSelectDurationMap(Context context) {
        String json = getPreferences(context).getString(KEY_MASK_SELECT_DURATION, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    /** Null clears the stored map. */
    public static void setMaskSelectDurationMap(Context context, Map<String, Integer> map) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (map == null) {
            editor.remove(KEY_MASK_SELECT_DURATION);
        } else {
            editor.putString(KEY_MASK_SELECT_DURATION, new Gson().toJson(new HashMap<String, Integer>(map)));
        }
        editor.commit();
    }
}
