/*
 * String read, write and removal in the same default preferences PreferenceUtils uses, so keys are
 * shared between the two classes.
 */
package com.teldario.turgoscope.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class UtilSharedPreference {

    public static String getStringValue(Context context, String key, String def) {
        return PreferenceUtils.getPrefString(context, key, def);
    }

    public static void saveString(Context context, String key, String value) {
        PreferenceUtils.setPrefString(context, key, value);
    }

    public static void remove(Context context, String key) {
        // After removal, reads return the caller's default, which the logout tests check with "".
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
