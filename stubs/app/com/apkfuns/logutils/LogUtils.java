/*
 * Stands in for the second logging library the app imports, which no package registry serves.
 * It is a small stand-in written from the app's calls: e and i send the text to android.util.Log
 * under the tag "LogUtils", and json hands the text to Logger.json for pretty-printing.
 */
package com.apkfuns.logutils;

import android.util.Log;

import com.orhanobut.logger.Logger;

public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void json(String json) {
        Logger.json(json);
    }
}
