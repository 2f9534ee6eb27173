/*
 * Static helpers that read and write strings in one private SharedPreferences file named by
 * kTCSharedPreferencesName.
 */
package com.zentatix.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the library's private preferences file.
 */
public class TCSharedPreferences {

    /**
     * @return the stored value, or "" when nothing is stored under the key
     */
    public static String retrieveInfoFromSharedPreferences(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TCConstants.kTCSharedPreferencesName, Context.MODE_PRIVATE);
        // A missing key and a stored "" look the same to callers.
        return preferences.getString(key, "");
    }

    public static void saveInfoToSharedPreferences(String value, String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TCConstants.kTCSharedPreferencesName, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, unlike apply.
        preferences.edit().putString(key, value).commit();
    }
}
