/*
 * Stands in for the push-service client the app imports, which no package registry serves. It is
 * a small stand-in written from the app's calls: it makes one random registration id per install
 * and keeps it in the SharedPreferences file "jpush"; no messages are ever delivered.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "jpush";
    private static final String KEY_ID = "registration_id";

    public static void init(Context context) {
        getRegistrationID(context);
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public static void onResume(Context context) {
        // The stand-in has no session to track.
    }

    public static void onPause(Context context) {
        // The stand-in has no session to track.
    }
}
