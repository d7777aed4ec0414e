/*
 * Writes and checks entries of the app's default SharedPreferences.
 */
package com.selretro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences.
 */
public class PrefsUtil {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes to disk before returning, so it blocks the calling thread.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static boolean hasKey(Context context, String key) {
        // True for any stored value, a stored false included.
        return getPrefs(context).contains(key);
    }
}
