/*
 * Stands in for the runtime-permission library the app imports, which no package registry serves.
 * It is a small stand-in written from the app's calls: request checks each permission; when all
 * are granted it calls onGranted at once, otherwise it starts its see-through Prompt activity
 * (declared in the app's manifest, as the library's own manifest would add it), which asks the
 * user for the missing ones and waits for the answer: onGranted when all are allowed, onDenied
 * with the refused ones.
 */
package com.mylhyl.acp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Acp {

    private static AcpListener waiting;
    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        waiting = listener;
        Intent intent = new Intent(context, Prompt.class).putStringArrayListExtra("permissions", missing);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Prompt extends Activity {
        private List<String> permissions;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            permissions = getIntent().getStringArrayListExtra("permissions");
            if (savedInstanceState == null) {
                requestPermissions(permissions.toArray(new String[0]), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            List<String> refused = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permission);
                }
            }
            finish();
            AcpListener listener = waiting;
            waiting = null;
            if (refused.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied(refused);
            }
        }
    }
}
