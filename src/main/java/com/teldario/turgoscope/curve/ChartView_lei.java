/*
 * Draws a chart's background: one horizontal grid line per y label, a vertical axis on the left,
 * and the x labels spread along the bottom. SetInfo stores the labels and size and asks for a
 * redraw, and nothing is drawn until both label lists are set. The y labels go top to bottom in
 * list order. ChartView_wai maps values with the same margins and reads its bounds from the same
 * first and last y labels.
 */
package com.teldario.turgoscope.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Chart axes: y labels as horizontal grid lines, x labels along the bottom.
public class ChartView_lei extends View {

    // Margins in dp, shared with ChartView_wai so the curve lines up with the grid.
    public static final int MARGIN_LEFT = 36;
    public static final int MARGIN_TOP = 16;
    public static final int MARGIN_RIGHT = 16;
    public static final int MARGIN_BOTTOM = 28;

    private List<String> xLabels;
    private ArrayList<String> yLabels;
    private int width;
    private int height;
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView_lei(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(10 * density);
    }

    /**
     * A width or height of 0 or less makes onDraw use the view's own size instead.
     */
    public void SetInfo(List<String> xLabels, ArrayList<String> yLabels, int width, int height) {
        this.xLabels = xLabels;
        this.yLabels = yLabels;
        this.width = width;
        this.height = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (xLabels == null || yLabels == null) {
            return;
        }
        int w = width > 0 ? width : getWidth();
        int h = height > 0 ? height : getHeight();
        float left = MARGIN_LEFT * density;
        float top = MARGIN_TOP * density;
        float right = w - MARGIN_RIGHT * density;
        float bottom = h - MARGIN_BOTTOM * density;

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Labels are spaced evenly from top to bottom, e.g. 5 labels over 400 px give a step of
        // 100 px. A single label gives a step of 0, so it sits at the top.
        float stepY = yLabels.size() > 1 ? (bottom - top) / (yLabels.size() - 1) : 0;
        for (int i = 0; i < yLabels.size(); i++) {
            float y = top + i * stepY;
            canvas.drawLine(left, y, right, y, linePaint);
            // Right-aligned 4 dp left of the axis; adding a third of the text size moves the
            // baseline down so the text sits roughly centred on its line.
            canvas.drawText(yLabels.get(i), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
        }
        // The vertical axis is drawn after the grid lines so it is painted over them.
        canvas.drawLine(left, top, left, bottom, linePaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        // Unlike the y labels, the first and last x labels sit on the left and right edges of the
        // plot area.
        float stepX = xLabels.size() > 1 ? (right - left) / (xLabels.size() - 1) : 0;
        for (int i = 0; i < xLabels.size(); i++) {
            canvas.drawText(xLabels.get(i), left + i * stepX, bottom + 14 * density, textPaint);
        }
    }
}
