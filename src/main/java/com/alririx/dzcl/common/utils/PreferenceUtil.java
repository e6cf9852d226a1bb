/*
 * Static wrapper over the app's default SharedPreferences. init stores the instance, after which
 * the get methods read a key with a caller-supplied default and the commit methods write one key
 * at a time. Every other method goes through the field set by init, so init must run before any
 * read or write.
 */
package com.alririx.dzcl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用设置的读写，保存在默认的 SharedPreferences 中。
 */
public class PreferenceUtil {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void commitString(String key, String value) {
        // commit writes synchronously before returning, so a read that follows, or a later launch,
        // sees the new value.
        preferences.edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void commitInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
