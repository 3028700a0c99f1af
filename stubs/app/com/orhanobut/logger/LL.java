/*
 * Stands in for the logging helper the app imports from a library that no package registry
 * serves. It is a small stand-in written from the app's calls: e, i and json send the text to
 * android.util.Log under the tag "LL", and json pretty-prints the text when it parses as JSON.
 */
package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LL {

    private static final String TAG = "LL";

    private LL() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void json(String json) {
        String text = json;
        try {
            String t = json.trim();
            if (t.startsWith("{")) {
                text = new JSONObject(t).toString(2);
            } else if (t.startsWith("[")) {
                text = new JSONArray(t).toString(2);
            }
        } catch (Exception e) {
            // Not JSON: logged as is.
        }
        Log.d(TAG, String.valueOf(text));
    }
}
