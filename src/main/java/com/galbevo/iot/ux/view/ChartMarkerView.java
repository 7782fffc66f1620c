/*
 * Marker popup for an MPAndroidChart chart that shows the highlighted entry's x and y values in
 * two text views, drawn centred above the touched point. The y value is always printed with two
 * decimals; the x value goes through an optional axis formatter set by the caller, or uses the
 * same two-decimal format.
 */
package com.galbevo.iot.ux.view;

import android.content.Context;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Locale;

public class ChartMarkerView extends MarkerView {
    private final TextView tvX;
    private final TextView tvY;
    private IAxisValueFormatter xValueFormatter;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvX = findViewById(R.id.tv_x);
        tvY = findViewById(R.id.tv_y);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvY.setText(String.format(Locale.getDefault(), "%.2f", e.getY()));
        if (xValueFormatter == null) {
            // Without a formatter, x prints like y in the default locale, e.g. 3.456 becomes
            // "3.46" (the decimal separator follows the locale).
            tvX.setText(String.format(Locale.getDefault(), "%.2f", e.getX()));
        } else {
            // The formatter gets a null axis, so any formatter used here must not depend on one.
            tvX.setText(xValueFormatter.getFormattedValue(e.getX(), null));
        }
        // The base call comes after both texts are set, so the marker is measured with the new
        // content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker left by half its width and up by its full height, so it sits centred
        // above the point; e.g. a 120x60 marker gives (-60, -60), using integer division.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    public void setXValueFormatter(IAxisValueFormatter formatter) {
        this.xValueFormatter = formatter;
    }
}
