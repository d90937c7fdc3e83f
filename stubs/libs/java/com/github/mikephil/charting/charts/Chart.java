/* A small stand-in for MPAndroidChart, written for this project because no registry here serves it. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

/** Keeps the data it is given and draws it plainly: the no-data text, a legend and the description. */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected T data;
    private String noDataText = "No chart data available.";
    private Description description = new Description();
    private final Legend legend = new Legend();
    private float minOffset = 15f;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /** Labels shown in the legend, coloured like the first data set. */
    protected abstract String[] legendLabels();

    protected abstract void drawData(Canvas canvas, RectF area);

    protected static int color(DataSet<?> set, int index) {
        int[] colors = set.getColors();
        return colors[index % colors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = paint.getTextSize() * 1.5f;
        paint.setColor(Color.DKGRAY);
        if (data == null || data.getDataSetCount() == 0) {
            if (noDataText != null) {
                canvas.drawText(noDataText, (getWidth() - paint.measureText(noDataText)) / 2, getHeight() / 2f, paint);
            }
            return;
        }
        if (description != null && description.isEnabled() && description.getText() != null) {
            // The description goes at the top right here, while MPAndroidChart draws it at the
            // bottom right of the chart by default.
            canvas.drawText(description.getText(), getWidth() - minOffset - paint.measureText(description.getText()), minOffset + h, paint);
        }
        // Legend entries take their colours from the first data set only, by position;
        // MPAndroidChart builds one entry per data set, with stack labels for stacked sets.
        String[] labels = legend.isEnabled() ? legendLabels() : new String[0];
        float[] xs = new float[labels.length];
        int[] rows = new int[labels.length];
        int row = 0;
        float x = minOffset;
        for (int i = 0; i < labels.length; i++) {
            float w = h + paint.measureText(String.valueOf(labels[i])) + h / 2;
            if (legend.isWordWrapEnabled() && x > minOffset && x + w > getWidth() - minOffset) {
                row++;
                x = minOffset;
            }
            xs[i] = x;
            rows[i] = row;
            x += w;
        }
        float bottom = getHeight() - minOffset - (labels.length > 0 ? (row + 1) * h : 0);
        DataSet<?> set = data.getDataSetByIndex(0);
        for (int i = 0; i < labels.length; i++) {
            float y = bottom + (rows[i] + 1) * h;
            paint.setColor(color(set, i));
            canvas.drawRect(xs[i], y - h / 2, xs[i] + h / 2, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(labels[i]), xs[i] + h, y, paint);
        }
        drawData(canvas, new RectF(minOffset, minOffset + h, getWidth() - minOffset, bottom));
    }
}
