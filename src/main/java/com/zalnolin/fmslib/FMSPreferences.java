package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Named preference files of the application. The name is the SharedPreferences file name as it
 * stands, so other code may open the same file directly.
 */
public class FMSPreferences {
    public static String DEFAULT_PREFERENCES_NAME = "FMSPreferences";

    private static SharedPreferences preferences(String name) {
        return FMSApplication.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is missing.
     */
    public static String preferenceString(String name, String key) {
        return preferences(name).getString(key, "");
    }

    public static boolean preferenceBoolean(String name, String key) {
        return preferences(name).getBoolean(key, false);
    }

    public static long preferenceLong(String name, String key) {
        return preferences(name).getLong(key, 0);
    }

    public static boolean preferenceExists(String name, String key) {
        return preferences(name).contains(key);
    }

    public static void setPreferenceString(String name, String key, String value) {
        preferences(name).edit().putString(key, value).apply();
    }

    public static void setPreferenceBoolean(String name, String key, boolean value) {
        preferences(name).edit().putBoolean(key, value).apply();
    }

    public static void setPreferenceLong(String name, String key, long value) {
        preferences(name).edit().putLong(key, value).apply();
    }

    public static void removePreference(String name, String key) {
        preferences(name).edit().remove(key).apply();
    }

    public static void clearPreferences(String name) {
        preferences(name).edit().clear().apply();
    }

    /**
     * The keys of the file that match the regular expression as a whole.
     */
    public static Set<String> keysMatching(String name, String regex) {
        Set<String> keys = new HashSet<String>();
        for (String key : preferences(name).getAll().keySet()) {
            if (key.matches(regex)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
