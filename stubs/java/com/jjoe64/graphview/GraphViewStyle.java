// Stand-in for GraphView 3.x's GraphViewStyle (not served here): colours, text size and label count of a graph.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    int gridColor = Color.DKGRAY;
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;
    float textSize = 30f;
    int numHorizontalLabels;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    /** 0 leaves the count to the graph (five labels). */
    public void setNumHorizontalLabels(int count) {
        numHorizontalLabels = count;
    }
}
