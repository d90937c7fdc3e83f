/* A small stand-in for MPAndroidChart, written for this project because no registry here serves it. */
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x;
    private final float y;
    private final float[] yVals;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
        this.yVals = null;
    }

    /** A stacked entry; its y is the sum of the segments. */
    public BarEntry(float x, float[] yVals) {
        float sum = 0;
        for (float v : yVals) sum += v;
        this.x = x;
        this.y = sum;
        this.yVals = yVals;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float[] getYVals() {
        return yVals;
    }
}
