// Stand-in for GraphView 3.x's GraphViewSeries (not served here): a named set of points drawn in one style.
package com.jjoe64.graphview;

public class GraphViewSeries {
    final String description;
    final GraphViewSeriesStyle style;
    final GraphView.GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style != null ? style : new GraphViewSeriesStyle();
        this.values = values;
    }

    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
        public int thickness = 3;

        public GraphViewSeriesStyle() {
        }

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }
}
