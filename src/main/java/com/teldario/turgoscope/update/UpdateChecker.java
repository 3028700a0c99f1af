/*
 * Offers an update by comparing the saved newest version with this app's version name, part by
 * part. The saved value is read from preferences under WebserviceUtils.NEW_VERSION, so the dialog
 * can only appear after that key has been stored. A version name that cannot be read comes back
 * blank. Any part that is not a number counts as 0.
 */
package com.teldario.turgoscope.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.teldario.turgoscope.R;
import com.teldario.turgoscope.upload.WebserviceUtils;
import com.teldario.turgoscope.util.PreferenceUtils;

/**
 * Shows the new-version dialog when the newest version the server named (saved by
 * WebserviceUtils.getCode at start) is above this app's.
 */
public class UpdateChecker {

    public static void checkForDialog(Activity activity) {
        String newVersion = PreferenceUtils.getPrefString(activity, WebserviceUtils.NEW_VERSION, "");
        if (isNewer(newVersion, getVersionName(activity))) {
            // The dialog only informs; its single button has no listener and just closes it.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.getString(R.string.update_msg, newVersion))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Returns a blank name instead of throwing when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares dotted version numbers part by part, e.g. "1.10" is newer than "1.9".
     */
    static boolean isNewer(String version, String current) {
        // Missing trailing parts count as 0, so "1.2" against "1.2.0" is equal and not newer,
        // while "2.0" against "1.9.5" is newer at the first part.
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /**
     * Trimmed before parsing; a part such as "3-beta" fails to parse and counts as 0.
     */
    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
