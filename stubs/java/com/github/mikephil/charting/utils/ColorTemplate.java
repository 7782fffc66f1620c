// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /** The holo blue of Android's old themes. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
