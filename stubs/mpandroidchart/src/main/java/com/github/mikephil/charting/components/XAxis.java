/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves.
 * The chart's x axis: whether the labels are drawn under the bars.
 */
package com.github.mikephil.charting.components;

public class XAxis {

    private boolean drawLabels = true;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
