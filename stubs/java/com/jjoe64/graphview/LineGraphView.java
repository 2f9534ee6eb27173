// Stand-in for GraphView 3.x's LineGraphView (not served here): draws each series as a line through its points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Unlike GraphView's LineGraphView, no background fill can be set; series are drawn as plain line
 * segments.
 */
public class LineGraphView extends GraphView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style,
                              float left, float top, float width, float height,
                              double minX, double diffX, double minY, double diffY) {
        linePaint.setColor(style.color);
        linePaint.setStrokeWidth(style.thickness);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < values.length; i++) {
            float x = left + (float) (diffX == 0 ? 0 : (values[i].valueX - minX) / diffX * width);
            float y = top + height - (float) (diffY == 0 ? 0 : (values[i].valueY - minY) / diffY * height);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
