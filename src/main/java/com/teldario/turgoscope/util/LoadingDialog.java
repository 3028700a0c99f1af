/*
 * An AlertDialog that inflates a layout chosen by the caller and writes the given message into its
 * tv_loading_msg text view when created.
 */
package com.teldario.turgoscope.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.teldario.turgoscope.R;

public class LoadingDialog extends AlertDialog {

    private final int layoutResId;
    private final String msg;

    public LoadingDialog(Context context, int layoutResId, String msg) {
        super(context);
        this.layoutResId = layoutResId;
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout passed to the constructor must contain R.id.tv_loading_msg, or the next line
        // fails on a null view.
        setContentView(layoutResId);
        ((TextView) findViewById(R.id.tv_loading_msg)).setText(msg);
    }
}
