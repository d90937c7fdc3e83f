/*
 * Robolectric tests for the charts screen against the stub server. open() reaches the screen
 * through the drawer and waits until all four charts hold data. bars, stack and pie flatten each
 * chart's first data set into a string for plain text comparison, and each returns null while its
 * chart has no data. noDataText reads the message a chart shows in place of data. The second test
 * changes records on the server through GraphQL, refreshes, and then stops the server to see the
 * network error text.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends CrmTestBase {
    private HomeActivity home;

    private ChartsFragment open() throws Exception {
        home = startHome();
        ((ViewGroup) home.findViewById(R.id.calendar).getParent()).getChildAt(1).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ChartFragment") != null
                && pie() != null && bars(R.id.leads_by_source) != null && bars(R.id.leads_by_status) != null && stack() != null);
        return (ChartsFragment) home.getSupportFragmentManager().findFragmentByTag("ChartFragment");
    }

    private String bars(int id) {
        BarChart chart = home.findViewById(id);
        if (chart.getData() == null) return null;
        // Builds "dataset label, category=count, ...", turning each entry's x into its category
        // name through the x-axis formatter and its y into an int.
        StringBuilder s = new StringBuilder(chart.getData().getDataSetByIndex(0).getLabel());
        for (BarEntry e : chart.getData().getDataSetByIndex(0).getEntries()) {
            s.append(", ").append(chart.getXAxis().getValueFormatter().getAxisLabel(e.getX(), chart.getXAxis())).append('=').append((int) e.getY());
        }
        return s.toString();
    }

    private String stack() {
        BarChart chart = home.findViewById(R.id.grouped_sales_stage);
        if (chart.getData() == null) return null;
        BarDataSet set = chart.getData().getDataSetByIndex(0);
        // Stack labels, then the first entry's stacked values, then the entry count, for example
        // "[Negotiation, Prospecting][1.0, 2.0]1".
        return Arrays.toString(set.getStackLabels()) + Arrays.toString(set.getEntries().get(0).getYVals()) + set.getEntryCount();
    }

    private String pie() {
        PieChart chart = home.findViewById(R.id.grouped_sales_person);
        if (chart.getData() == null) return null;
        StringBuilder s = new StringBuilder();
        // Each slice as "name=value", separated by spaces; trim drops the last space.
        for (PieEntry e : chart.getData().getDataSetByIndex(0).getEntries()) s.append(e.getLabel()).append('=').append((int) e.getValue()).append(' ');
        return s.toString().trim();
    }

    private String noDataText(int id) {
        try {
            // The chart's no-data message is read from its private field by reflection.
            Field f = Chart.class.getDeclaredField("noDataText");
            f.setAccessible(true);
            return (String) f.get(home.findViewById(id));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void refresh(ChartsFragment charts) {
        // Refresh is triggered by passing the toolbar's refresh item straight to the fragment.
        charts.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.chart_toolbar)).getMenu().findItem(R.id.refresh_chart));
    }

    private void delete(String module, int id) throws Exception {
        // Deletes through GraphQL with a fresh token, outside the app, and asserts the server
        // answered true.
        assertTrue(graphql(token(), "mutation { delete_record(module: \"" + module + "\", id: " + id + ") }").getBoolean("delete_record"));
    }

    @Test
    public void showsLeadAndSalesCharts() throws Exception {
        open();
        assertEquals("Leads Source, Cold Call=1, Trade Show=1, Web Site=2", bars(R.id.leads_by_source));
        assertEquals("Leads Status, Contacted=1, New=1, Qualified=2", bars(R.id.leads_by_status));
        assertEquals("[Negotiation, Prospecting][1.0, 2.0]1", stack());
        assertEquals("Admin User=2 Sam Sales=1", pie());
    }

    @Test
    public void refreshShowsNewEmptyAndFailedResults() throws Exception {
        ChartsFragment charts = open();
        // Removing leads 16 to 19 leaves no leads, so both lead charts show "Empty ..."; removing
        // potential 22 drops one count from Admin User and Prospecting.
        for (int id = 16; id <= 19; id++) delete("Leads", id);
        delete("Potentials", 22);
        refresh(charts);
        waitFor(() -> "Admin User=1 Sam Sales=1".equals(pie()) && "[Negotiation, Prospecting][1.0, 1.0]1".equals(stack())
                && "Empty ...".equals(noDataText(R.id.leads_by_source)) && "Empty ...".equals(noDataText(R.id.leads_by_status)));
        assertNull(bars(R.id.leads_by_source));
        assertNull(bars(R.id.leads_by_status));
        // With the server gone, every request fails, so all four charts show the error text and
        // the pie loses its data.
        server.stop();
        refresh(charts);
        String error = "Network error occured.Please refresh...";
        waitFor(() -> error.equals(noDataText(R.id.leads_by_source)) && error.equals(noDataText(R.id.leads_by_status))
                && error.equals(noDataText(R.id.grouped_sales_stage)) && error.equals(noDataText(R.id.grouped_sales_person)));
        assertNull(pie());
    }
}
