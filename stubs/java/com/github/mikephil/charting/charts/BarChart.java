// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * One bar per entry, 0.85 x-units wide, from 0 to its value, with the value (through the set's
 * formatter) at its end when the set draws values.
 */
public class BarChart extends Chart<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    /** Bars grow upwards here and to the right in HorizontalBarChart. */
    protected boolean isHorizontal() {
        return false;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area, float xMin, float xMax, float yMin, float yMax) {
        float lo = Math.min(0f, yMin);
        float hi = Math.max(0f, yMax);
        float xLo = xMin - 0.5f;
        float xHi = xMax + 0.5f;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // room for the value labels at the bars' ends
        RectF bars = new RectF(area);
        if (isHorizontal()) {
            bars.right -= 32 * scaledDensity;
        } else {
            bars.top += 16 * scaledDensity;
        }
        int index = 0;
        for (BarDataSet set : getData().getDataSets()) {
            for (BarEntry e : set.getValues()) {
                RectF r;
                float endX, endY;
                if (isHorizontal()) {
                    // x runs from the bottom up, the value from the left
                    float top = scale(e.getX() + 0.425f, xLo, xHi, bars.bottom, bars.top);
                    float bottom = scale(e.getX() - 0.425f, xLo, xHi, bars.bottom, bars.top);
                    float zero = scale(0f, lo, hi, bars.left, bars.right);
                    float end = scale(e.getY(), lo, hi, bars.left, bars.right);
                    r = new RectF(Math.min(zero, end), top, Math.max(zero, end), bottom);
                    endX = r.right + 4 * scaledDensity;
                    endY = (top + bottom) / 2;
                } else {
                    float left = scale(e.getX() - 0.425f, xLo, xHi, bars.left, bars.right);
                    float right = scale(e.getX() + 0.425f, xLo, xHi, bars.left, bars.right);
                    float zero = scale(0f, lo, hi, bars.bottom, bars.top);
                    float end = scale(e.getY(), lo, hi, bars.bottom, bars.top);
                    r = new RectF(left, Math.min(zero, end), right, Math.max(zero, end));
                    endX = (left + right) / 2;
                    endY = r.top - 4 * scaledDensity;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(r, paint);
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getY(), e, index, null)
                            : String.valueOf(e.getY());
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize() * scaledDensity);
                    paint.setTextAlign(isHorizontal() ? Paint.Align.LEFT : Paint.Align.CENTER);
                    canvas.drawText(text, endX, isHorizontal() ? endY + paint.getTextSize() / 3 : endY, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
            index++;
        }
    }
}
