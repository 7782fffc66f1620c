// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;

/** A view from a layout, shown over a selected value. */
public class MarkerView extends RelativeLayout {
    private WeakReference<Chart> chartRef;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) {
        chartRef = new WeakReference<>(chart);
    }

    /** Subclasses set their texts first; the marker then takes the size they need. */
    public void refreshContent(Entry e, Highlight highlight) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker sits relative to the value's point. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }
}
