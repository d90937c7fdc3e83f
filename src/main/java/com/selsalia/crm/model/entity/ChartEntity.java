/*
 * Holds a chart's title and its data as strings, exposed only through getters.
 */
package com.selsalia.crm.model.entity;

public class ChartEntity {


    private String chartTitle;
    private String chartData;

    public String getChartTitle() {
        return chartTitle;
    }

    public String getChartData() {
        return chartData;
    }
}
