/*
 * Stands in for the runtime-permission library the app imports, which no package registry serves.
 * It is a small stand-in written from the app's calls: request checks each permission; when all
 * are granted it calls onGranted, otherwise it asks an Activity for the missing ones and calls
 * onDenied with them.
 */
package com.mylhyl.acp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Acp {

    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
        listener.onDenied(missing);
    }
}
