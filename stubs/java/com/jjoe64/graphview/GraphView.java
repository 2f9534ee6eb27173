// Stand-in for GraphView 3.x's GraphView (not served here): a view that keeps its series, y bounds, labels
// and viewport, draws the grid and labels, and leaves drawing the series to its subclass. When scrollable,
// a horizontal drag moves the viewport within the data.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3.x library's GraphView is a LinearLayout that holds a separate vertical-label view beside
 * the content view; this stub is a single View that draws the title, labels, grid and series
 * itself.
 */
public abstract class GraphView extends View {
    protected final List<GraphViewSeries> series = new ArrayList<>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String title;
    private String[] verticalLabels;
    private String[] horizontalLabels;
    private boolean manualYAxis;
    private double manualMaxY;
    private double manualMinY;
    private double viewportStart;
    private double viewportSize;
    private boolean scrollable;
    private float lastTouchX;

    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    public void setVerticalLabels(String[] labels) {
        verticalLabels = labels;
        invalidate();
    }

    public void setHorizontalLabels(String[] labels) {
        horizontalLabels = labels;
        invalidate();
    }

    public void setManualYAxisBounds(double max, double min) {
        manualYAxis = true;
        manualMaxY = max;
        manualMinY = min;
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** Draws one series inside the graph area, given the x and y ranges the area shows. */
    protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style,
                                       float left, float top, float width, float height,
                                       double minX, double diffX, double minY, double diffY);

    private double minX() {
        double min = Double.MAX_VALUE;
        for (GraphViewSeries s : series) for (GraphViewData d : s.values) min = Math.min(min, d.valueX);
        return min == Double.MAX_VALUE ? 0 : min;
    }

    private double maxX() {
        double max = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) for (GraphViewData d : s.values) max = Math.max(max, d.valueX);
        return max == -Double.MAX_VALUE ? 0 : max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(style.textSize);
        float border = style.textSize;
        float titleHeight = title != null && !title.isEmpty() ? border : 0;
        float labelWidth = 0;
        String[] vLabels = verticalLabels != null ? verticalLabels : new String[0];
        for (String l : vLabels) labelWidth = Math.max(labelWidth, paint.measureText(l));
        float left = labelWidth + border / 2;
        float top = titleHeight + border / 2;
        float width = getWidth() - left - border / 2;
        float height = getHeight() - top - border * 1.5f;

        double minX = viewportSize > 0 ? viewportStart : minX();
        double diffX = viewportSize > 0 ? viewportSize : maxX() - minX;
        double minY = manualYAxis ? manualMinY : Double.MAX_VALUE;
        double maxY = manualYAxis ? manualMaxY : -Double.MAX_VALUE;
        if (!manualYAxis) {
            for (GraphViewSeries s : series) {
                for (GraphViewData d : s.values) {
                    minY = Math.min(minY, d.valueY);
                    maxY = Math.max(maxY, d.valueY);
                }
            }
            if (minY > maxY) {
                minY = 0;
                maxY = 0;
            }
        }

        if (titleHeight > 0) {
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2f, titleHeight, paint);
        }

        // vertical labels from top to bottom, a horizontal grid line at each
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < vLabels.length; i++) {
            float y = vLabels.length == 1 ? top : top + height * i / (vLabels.length - 1);
            paint.setColor(style.gridColor);
            canvas.drawLine(left, y, left + width, y, paint);
            paint.setColor(style.verticalLabelsColor);
            canvas.drawText(vLabels[i], labelWidth, y + style.textSize / 3, paint);
        }

        // horizontal labels from left to right, a vertical grid line at each
        String[] hLabels = horizontalLabels;
        if (hLabels == null) {
            int count = style.numHorizontalLabels > 0 ? style.numHorizontalLabels : 5;
            hLabels = new String[count];
            for (int i = 0; i < count; i++) {
                double x = count == 1 ? minX : minX + diffX * i / (count - 1);
                hLabels[i] = x == Math.rint(x) ? String.valueOf((long) x) : String.format("%.1f", x);
            }
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < hLabels.length; i++) {
            float x = hLabels.length == 1 ? left : left + width * i / (hLabels.length - 1);
            paint.setColor(style.gridColor);
            canvas.drawLine(x, top, x, top + height, paint);
            paint.setColor(style.horizontalLabelsColor);
            canvas.drawText(hLabels[i], x, top + height + style.textSize, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s.values, s.style, left, top, width, height, minX, diffX, minY, maxY - minY);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollable || viewportSize <= 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
            double shift = (lastTouchX - event.getX()) * viewportSize / getWidth();
            viewportStart = Math.max(minX(), Math.min(maxX() - viewportSize, viewportStart + shift));
            invalidate();
        }
        lastTouchX = event.getX();
        return true;
    }
}
