/*
 * Static wrappers that start activities by class or by intent, optionally finishing the caller or
 * asking for a result under a request code.
 */
package com.teldario.turgoscope.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class IntentUtils {

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    public static void startActivityAndFinish(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
        // finish() after startActivity drops the caller from the back stack once the new activity
        // has been requested.
        activity.finish();
    }

    public static void finish(Activity activity) {
        activity.finish();
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        // A null bundle is allowed and simply adds no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
