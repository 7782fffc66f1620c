// Stand-in for the chart library com.github.mikephil.charting (MPAndroidChart, 3.0 API), which is not
// served here. Only the members the app calls; it keeps what it is given and draws it plainly.
package com.github.mikephil.charting.components;

/** The list of data set labels with their colours, drawn under the chart. */
public class Legend extends ComponentBase {
    public enum LegendForm {
        LINE
    }

    public enum LegendVerticalAlignment {
        BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT
    }

    public enum LegendOrientation {
        HORIZONTAL
    }

    private LegendForm form;
    private LegendVerticalAlignment verticalAlignment;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendOrientation orientation;
    private boolean drawInside;
    private float formSize = 8f;
    private float xEntrySpace = 6f;
    private float formToTextSpace = 5f;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setFormToTextSpace(float space) {
        formToTextSpace = space;
    }
}
