/*
 * Builds a full-width dialog pinned to the bottom from R.layout.view_actionsheet, collects choices
 * through chained calls, and turns them into text rows only when show() runs. builder() must be
 * called first, because setCancelable, setCanceledOnTouchOutside and show use the dialog and row
 * container it creates. Tapping a row passes its 1-based position to that row's listener and then
 * dismisses the dialog, while the cancel view only dismisses.
 */
package com.teldario.turgoscope.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldario.turgoscope.R;

import java.util.ArrayList;
import java.util.List;

// Bottom sheet with a list of choices and a cancel button.
public class ActionSheetDialog {

    private final Context context;
    private Dialog dialog;
    private LinearLayout llItems;
    /**
     * Choices in insertion order; show() reads them to create the rows.
     */
    private final List<SheetItem> items = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // With a null parent the root's layout width and height are not applied; the window layout
        // set below decides the size.
        View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
        llItems = (LinearLayout) view.findViewById(R.id.ll_sheet_items);
        view.findViewById(R.id.tv_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned further down in builder(), before the view can be shown and
                // clicked.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.no_title);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Pins the window to the bottom of the screen at full width, with its height following the
        // rows.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        items.add(new SheetItem(name, color, listener));
        return this;
    }

    public void show() {
        // 14 dp in pixels, e.g. 28 px at density 2.0, used as the top and bottom padding of each
        // row.
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final SheetItem item = items.get(i);
            // Positions are 1-based: the first item added reports which = 1.
            final int index = i + 1;
            TextView tv = new TextView(context);
            tv.setText(item.name);
            // Each enum constant holds a "#RRGGBB" string that parseColor accepts.
            tv.setTextColor(Color.parseColor(item.color.getName()));
            // setTextSize with one argument is in sp.
            tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, pad, 0, pad);
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own listener is called with its position first, then the sheet
                    // closes.
                    item.listener.onClick(index);
                    dialog.dismiss();
                }
            });
            // Each row spans the container width and wraps its own height.
            llItems.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public enum SheetItemColor {
        /**
         * name holds the hex colour text, not the constant's name.
         */
        Blue("#037BFF"), Red("#FD4A2E");

        private final String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Holds a row's text, colour and click listener until show() builds its view.
     */
    private static class SheetItem {
        final String name;
        final SheetItemColor color;
        final OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }
}
