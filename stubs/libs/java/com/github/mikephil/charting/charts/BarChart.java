/* A small stand-in for MPAndroidChart, written for this project because no registry here serves it. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Draws each entry as a bar (stacked entries as coloured segments) with its x-axis label below. */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    /**
     * Neither y axis is ever drawn here, so settings made through these getters have no effect;
     * MPAndroidChart draws both axes with labels by default.
     */
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /**
     * Stored but never read; MPAndroidChart pads the x range by half a bar per side so edge bars
     * show whole.
     */
    private boolean fitBars;
    /**
     * Starts true here, whereas MPAndroidChart leaves the grid background off unless it is
     * enabled.
     */
    private boolean drawGridBackground = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    @Override
    protected String[] legendLabels() {
        BarDataSet set = data.getDataSetByIndex(0);
        return set.getStackLabels().length > 0 ? set.getStackLabels() : new String[] { set.getLabel() };
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (BarEntry e : data.getDataSetByIndex(s).getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        if (xAxis.isEnabled()) area.bottom -= paint.getTextSize() * 1.5f;
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        float slot = area.width() / (maxX - minX + 1);
        float scale = area.height() / (maxY > 0 ? maxY : 1);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntries().get(i);
                float center = area.left + (e.getX() - minX + 0.5f) * slot;
                float half = slot * data.getBarWidth() / 2;
                float[] values = e.getYVals() != null ? e.getYVals() : new float[] { e.getY() };
                float top = area.bottom;
                for (int k = 0; k < values.length; k++) {
                    paint.setColor(color(set, e.getYVals() != null ? k : i));
                    canvas.drawRect(center - half, top - values[k] * scale, center + half, top, paint);
                    top -= values[k] * scale;
                }
                String label = xAxis.isEnabled() ? xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis) : null;
                if (label != null) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(label, center - paint.measureText(label) / 2, area.bottom + paint.getTextSize() * 1.2f, paint);
                }
            }
        }
    }
}
