/* A small stand-in for MPAndroidChart, written for this project because no registry here serves it. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** Draws each entry as a slice, optionally with its label on it. */
public class PieChart extends Chart<PieData> {
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawEntryLabels(boolean drawEntryLabels) {
        this.drawEntryLabels = drawEntryLabels;
    }

    @Override
    protected String[] legendLabels() {
        PieDataSet set = data.getDataSetByIndex(0);
        String[] labels = new String[set.getEntryCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = set.getEntries().get(i).getLabel();
        return labels;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSetByIndex(0);
        float total = 0;
        for (PieEntry e : set.getEntries()) total += e.getValue();
        if (total <= 0) return;
        float r = Math.min(area.width(), area.height()) / 2;
        RectF oval = new RectF(area.centerX() - r, area.centerY() - r, area.centerX() + r, area.centerY() + r);
        float start = -90;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntries().get(i);
            float sweep = e.getValue() / total * 360;
            paint.setColor(color(set, i));
            // Slices reach the centre and show no values, whereas MPAndroidChart draws a centre
            // hole and each slice's value text by default.
            canvas.drawArc(oval, start, sweep, true, paint);
            if (drawEntryLabels && e.getLabel() != null) {
                double mid = Math.toRadians(start + sweep / 2);
                paint.setColor(Color.WHITE);
                canvas.drawText(e.getLabel(), oval.centerX() + (float) Math.cos(mid) * r * 0.6f - paint.measureText(e.getLabel()) / 2, oval.centerY() + (float) Math.sin(mid) * r * 0.6f, paint);
            }
            start += sweep;
        }
    }
}
