/*
 * Keeps one shared wrapper around a private preferences file named dby_paas_sdk, reading and
 * writing string, boolean, int and long values by key. Getters return the given default when the
 * key is absent, and each setter and remove opens a fresh editor and commits at once.
 */
package com.lanberio.duobeiyunpaasdemo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtils {
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private static SharePreUtils instance;

    private SharePreUtils(Context context) {
        preferences = context.getSharedPreferences("dby_paas_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; only the first call's
     * context is kept, and later contexts are ignored.
     */
    public static synchronized SharePreUtils getInstance(Context context) {
        if (null == instance) {
            instance = new SharePreUtils(context);
        }
        return instance;
    }

    public String getValue(String key, String returnOnNull) {
        return preferences.getString(key, returnOnNull);
    }

    public boolean getValue(String key, boolean returnOnNull) {
        return preferences.getBoolean(key, returnOnNull);
    }

    /**
     * As with the other getters, a key stored under a different type makes the preferences lookup
     * throw ClassCastException rather than return the default.
     */
    public int getValue(String key, int returnOnNull) {
        return preferences.getInt(key, returnOnNull);
    }

    public long getValue(String key, long returnOnNull) {
        return preferences.getLong(key, returnOnNull);
    }

    /**
     * commit() writes synchronously and returns only after the change is stored, so the next
     * getValue sees the new value.
     */
    public void setValue(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setValue(String key, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setValue(String key, int value) {
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setValue(String key, long value) {
        editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void remove(String key) {
        editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }


}
