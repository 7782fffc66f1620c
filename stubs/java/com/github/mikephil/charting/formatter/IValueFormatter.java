// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Turns an entry's value into the label drawn at it. */
public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
