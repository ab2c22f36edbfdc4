// Stands in for the host shell's com.galtenor.lebian.preferences.PreferencesHelper, which the
// plug-in reaches by reflection through PreferencesHelperBridge. Each category is one
// SharedPreferences file and each key one entry in it; the files are opened with
// MODE_MULTI_PROCESS and written with commit(), because BGService runs in its own process.
package com.galtenor.lebian.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class PreferencesHelper {

    private PreferencesHelper() {
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(Context context, String category) {
        return context.getSharedPreferences(category, Context.MODE_MULTI_PROCESS);
    }

    public static int getInt(Context context, String category, String key, int defVal) {
        return prefs(context, category).getInt(key, defVal);
    }

    public static long getLong(Context context, String category, String key, long defVal) {
        return prefs(context, category).getLong(key, defVal);
    }

    public static String getString(Context context, String category, String key, String defVal) {
        return prefs(context, category).getString(key, defVal);
    }

    public static boolean getBoolean(Context context, String category, String key, boolean defVal) {
        return prefs(context, category).getBoolean(key, defVal);
    }

    /**
     * Every value as a String (String.valueOf): the callers parse numbers back out of it.
     */
    public static Map<String, String> getAll(Context context, String category) {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context, category).getAll().entrySet()) {
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }

    public static void putInt(Context context, String category, String key, int value) {
        prefs(context, category).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String category, String key, long value) {
        prefs(context, category).edit().putLong(key, value).commit();
    }

    public static void putString(Context context, String category, String key, String value) {
        prefs(context, category).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String category, String key, boolean value) {
        prefs(context, category).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String category, String key) {
        prefs(context, category).edit().remove(key).commit();
    }

    public static void clear(Context context, String category) {
        prefs(context, category).edit().clear().commit();
    }
}
