/* A small stand-in for MPAndroidChart, written for this project because no registry here serves it. */
package com.github.mikephil.charting.data;

public abstract class ChartData<S extends DataSet<?>> {
    private final S[] dataSets;

    protected ChartData(S[] dataSets) {
        this.dataSets = dataSets;
    }

    public S getDataSetByIndex(int index) {
        return dataSets[index];
    }

    public int getDataSetCount() {
        return dataSets.length;
    }
}
