/*
 * Wraps one private SharedPreferences file with string and boolean writers and three typed
 * readers. Each write is committed at once, and integers are kept as strings that the int reader
 * parses back.
 */
package com.pririra.global.demo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 * Numbers such as mdn_size are stored as text and read back with getValue(key, int).
 */
public class FCCPreference {

    private static final String PREFERENCE_NAME = "fcc_preference";

    private SharedPreferences preferences;

    public FCCPreference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        // commit() writes synchronously and returns a success flag, which is ignored here; the
        // boolean writer below behaves the same way.
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getValue(String key, int defValue) {
        String value = preferences.getString(key, null);
        // Only a missing key yields defValue. A stored string that is not a decimal integer, such
        // as "4a", makes parseInt throw NumberFormatException instead.
        return (value == null) ? defValue : Integer.parseInt(value);
    }
}
