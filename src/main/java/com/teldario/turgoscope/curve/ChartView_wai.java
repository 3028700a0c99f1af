/*
 * Draws the three reading curves, high pressure, low pressure and pulse, on top of the
 * ChartView_lei grid. The first and last y labels give the top and bottom values, and each reading
 * is clamped into that range and turned into a y coordinate within the shared margins. Points sit
 * in the middle of equal columns, one per reading. Under each column the date and time are printed
 * below the lowest of its three dots.
 */
package com.teldario.turgoscope.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

// Reading curves (high, low, pulse) drawn over the ChartView_lei grid.
public class ChartView_wai extends View {

    /**
     * Curve colours in column order: high, low, pulse.
     */
    private static final int[] COLORS = {Color.rgb(229, 57, 53), Color.rgb(30, 136, 229), Color.rgb(67, 160, 71)};

    private ArrayList<PointBean> points;
    private ArrayList<String> yLabels;
    private int width;
    private int height;
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView_wai(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(8 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void SetInfo(ArrayList<PointBean> points, int width, int height, ArrayList<String> yLabels) {
        this.points = points;
        this.width = width;
        this.height = height;
        this.yLabels = yLabels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two y labels are needed, because the first and last give the scale's top and
        // bottom.
        if (points == null || points.isEmpty() || yLabels == null || yLabels.size() < 2) {
            return;
        }
        int w = width > 0 ? width : getWidth();
        int h = height > 0 ? height : getHeight();
        float left = ChartView_lei.MARGIN_LEFT * density;
        float top = ChartView_lei.MARGIN_TOP * density;
        float right = w - ChartView_lei.MARGIN_RIGHT * density;
        float bottom = h - ChartView_lei.MARGIN_BOTTOM * density;
        // Both labels must parse as numbers, and the first is the larger one, matching
        // ChartView_lei, which draws the first label at the top.
        float max = Float.parseFloat(yLabels.get(0));
        float min = Float.parseFloat(yLabels.get(yLabels.size() - 1));
        // One column per point, e.g. 4 points over 280 px give 70 px columns.
        float step = (right - left) / points.size();

        // Columns: 0 high, 1 low, 2 pulse.
        float[][] ys = new float[3][points.size()];
        for (int i = 0; i < points.size(); i++) {
            PointBean p = points.get(i);
            int[] values = {p.getHigh_press(), p.getLow_press(), p.getHeart()};
            for (int k = 0; k < 3; k++) {
                // Clamping keeps dots inside the plot. With labels from 200 down to 40, a value of
                // 120 lands halfway between top and bottom, and 250 is drawn at the top.
                float v = Math.max(min, Math.min(max, values[k]));
                ys[k][i] = top + (max - v) / (max - min) * (bottom - top);
            }
        }
        for (int k = 0; k < 3; k++) {
            linePaint.setColor(COLORS[k]);
            for (int i = 0; i < points.size(); i++) {
                // Column centres: with a 70 px step the points fall at 35, 105, 175 and 245 px
                // past the left margin, and each segment joins a point to the previous one.
                float x = left + (i + 0.5f) * step;
                if (i > 0) {
                    canvas.drawLine(x - step, ys[k][i - 1], x, ys[k][i], linePaint);
                }
                canvas.drawCircle(x, ys[k][i], 3 * density, linePaint);
            }
        }
        for (int i = 0; i < points.size(); i++) {
            float x = left + (i + 0.5f) * step;
            // A larger y is lower on screen, so the labels start 12 dp below the lowest dot, with
            // the time 10 dp under the date.
            float y = Math.max(ys[0][i], Math.max(ys[1][i], ys[2][i])) + 12 * density;
            canvas.drawText(points.get(i).getData(), x, y, textPaint);
            canvas.drawText(points.get(i).getTime(), x, y + 10 * density, textPaint);
        }
    }
}
