/*
 * Checks that external storage is mounted, builds the app's turgoscope folder path on it, and
 * names image files after the current time in milliseconds.
 */
package com.teldario.turgoscope.util;

import android.os.Environment;

public class SDCardPath {

    // The storage state when external storage is mounted, else null.
    public static String checkSDCard() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ? state : null;
    }

    public static String getFilePath(String state) {
        return Environment.getExternalStorageDirectory().getPath() + "/turgoscope";
    }

    public static String getImagePath() {
        // Only a file name, with no directory; two calls in the same millisecond return the same
        // name.
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }
}
