// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

/** Entries drawn as a line through the points. */
public class LineDataSet extends DataSet<Entry> {
    public enum Mode {
        CUBIC_BEZIER
    }

    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawFilled;
    private int fillAlpha = 85;
    private int fillColor;
    private Drawable fillDrawable;
    private Mode mode;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** In dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
