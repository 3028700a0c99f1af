/*
 * Reads and writes typed values in the app's default SharedPreferences, fetched again on each
 * call, and stores whole objects by Java-serializing them and saving the bytes as a Base64 string.
 * Writes use apply(), so they change the in-memory store at once and reach disk later. Readers get
 * the supplied default when a key is absent.
 */
package com.teldario.turgoscope.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PreferenceUtils {

    private static SharedPreferences sp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getPrefBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static int getPrefInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static void setPrefInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static String getPrefString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static void setPrefString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void clearPreference(Context context) {
        // Removes every key in the default preferences, including objects stored by
        // setObjectToShare.
        sp(context).edit().clear().apply();
    }

    // Java-serialized object stored as a Base64 string; null when missing or unreadable.
    public static Object getObjectFromShare(Context context, String key) {
        String s = sp(context).getString(key, null);
        if (s == null) {
            return null;
        }
        try {
            // Decodes with Base64.DEFAULT, the same flag setObjectToShare uses when encoding.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void setObjectToShare(Context context, Object object, String key) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            // The object and everything it references must be Serializable; otherwise writeObject
            // throws and nothing is stored.
            out.writeObject(object);
            // Closing first flushes the stream, so baos holds the complete serialized bytes before
            // they are encoded.
            out.close();
            sp(context).edit().putString(key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
