/*
 * Delegates the connectivity check to Tools.isNetworkConnected without further logic.
 */
package com.teldario.turgoscope.util;

import android.content.Context;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        return Tools.isNetworkConnected(context);
    }
}
