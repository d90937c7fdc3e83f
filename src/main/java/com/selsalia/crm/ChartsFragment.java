/*
 * Shows four dashboard charts built from widget data that the server returns for GraphQL
 * widget_info queries, using the base URL and token supplied by the hosting activity. Each load
 * method first resets its chart to a loading message, then POSTs the query with the token. On a
 * reply, a populate method turns each data entry's count and label into bar, stacked-bar or pie
 * entries. Failures replace the chart's no-data text, while an authentication error leads, once a
 * new token arrives, to storing it and reloading every chart. Loading starts once the view exists
 * and again from the refresh menu item, and onAttach must have set the listener before then.
 */
package com.selsalia.crm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartsFragment extends Fragment {
    /**
     * Supplies the base URL and token for every request and receives refreshed tokens; assigned in
     * onAttach.
     */
    private ChartsListener listener;
    /**
     * Shared description used only by the pie chart; its text is set to empty before each full
     * load so no description label is drawn.
     */
    Description chartDescription = new Description();

    /**
     * Same object as listener, kept as HomeActivity so the menu handler can reach its drawer.
     */
    private HomeActivity activity;
    public ChartsFragment() {

    }

    /**
     * Fetches one widget for a plain bar chart; the chart is reset before the request so old bars
     * never stay visible while new data loads.
     */
    private void loadBarChart(BarChart barChart, String graphql, String label) {
        try {
            setupBarChart(barChart);
            // The query is appended to the base URL as a path and query string, so the base URL
            // must not end with a slash that would double up.
            URL url = new URL(this.listener.getBaseUrl() + graphql);
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    populateBarChart(response, label, barChart);
                }

                @Override
                public void onError(String error, ErrorType type) {
                    // On an authentication error every chart is reloaded with the new token, not
                    // only this one, since all four requests sent the same token.
                    if (type == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                listener.setToken(token);
                                loadAllCharts();
                            }
                        }).show();
                    }
                    else {
                        // Any other error keeps the cleared chart and shows this text instead of
                        // the loading message; invalidate redraws it.
                        barChart.setNoDataText("Network error occured.Please refresh...");
                        barChart.invalidate();
                    }
                }
            }, getContext());
            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Chart of lead counts per source, drawn with one bar per data entry.
     */
    private void loadLeadsBySource(){
        try {
            // getView() is non-null only after onCreateView, so this must not run earlier in the
            // lifecycle.
            BarChart barChart = (BarChart) getView().findViewById(R.id.leads_by_source);
            String graphql = "/api/graphql/index.php?api=graphql&query={ widget_info(name: \"LeadsBySource\") { data { count value label } } }&action=widget_info";
            String label = "Leads Source";
            this.loadBarChart(barChart, graphql, label);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same flow as the source chart, but for the LeadsByStatus widget.
     */
    private void loadLeadsByStatus(){
        try {
            BarChart barChart = (BarChart) getView().findViewById(R.id.leads_by_status);
            String graphql = "/api/graphql/index.php?api=graphql&query={ widget_info(name: \"LeadsByStatus\") { data { count value label } } }&action=widget_info";
            String label = "Leads Status";
            this.loadBarChart(barChart, graphql, label);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds its own request rather than using loadBarChart because the reply becomes a single
     * stacked bar that needs different setup and parsing.
     */
    private void loadGroupedBySalesStage(){
        try {
            BarChart barChart = (BarChart) getView().findViewById(R.id.grouped_sales_stage);
            setupGroupedBarChart(barChart);
            String graphql = "/api/graphql/index.php?api=graphql&query={ widget_info(name: \"GroupedBySalesStage\") { data { count value label } } }&action=widget_info";
            URL url = new URL(this.listener.getBaseUrl() + graphql);
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    populateGroupedBarChart(response, barChart);
                }

                @Override
                public void onError(String error, ErrorType errorType) {
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                listener.setToken(token);
                                loadAllCharts();
                            }
                        }).show();
                    }
                    else {
                        barChart.setNoDataText("Network error occured.Please refresh...");
                        barChart.invalidate();
                    }
                }
            }, getContext());

            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts the reply's data.widget_info.data array into one bar per entry: x is the entry
     * index and y is its count. For example, [{count 3, label Web}, {count 5, label Email}] gives
     * bars (0,3) and (1,5), labelled Web and Email.
     */
    private void populateBarChart(JSONObject response, String label,BarChart barChart) {
        try {
            JSONArray dataArray= response.getJSONObject("data").getJSONObject("widget_info").getJSONArray("data");
            if(dataArray!= null){
                List<BarEntry> chartData = new ArrayList<>();
                // An empty array leaves chartData empty, so only the "Empty ..." text is shown and
                // no data is set.
                if(dataArray.length() == 0){
                    barChart.setNoDataText("Empty ...");
                    barChart.invalidate();
                }
                for(int i = 0;i<dataArray.length(); i++){
                    JSONObject object = dataArray.getJSONObject(i);
                    int value = object.getInt("count");
                    if(object != null) chartData.add(new BarEntry(i, value));
                }
                if(!chartData.isEmpty()){
                    // The formatter reads labels from the same array later, at draw time, so it
                    // keeps its own reference.
                    final JSONArray finalDataArray = dataArray;

                    BarDataSet barDataSet = new BarDataSet(chartData, label);
                    BarData barData = new BarData(barDataSet);
                    // Bars 0.9 wide on unit spacing leave a small gap between neighbours.
                    barData.setBarWidth(0.9f);
                    // x-axis labels come from the "label" field of the entry at the same index
                    barChart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                        @Override
                        public String getAxisLabel(float value, AxisBase axis) {
                            try{
                                // Axis values are rounded back to entry indices, e.g. 1.0 maps to
                                // index 1; an index outside the array throws, which is caught here
                                // and yields no label.
                                JSONObject object = finalDataArray.getJSONObject(Math.round(value));
                                if(object!= null){
                                    String label = object.getString("label");

                                    if(label!= null){
                                        return label;
                                    }
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });

                    barChart.setData(barData);
                    // Pads the x range by half a bar so the first and last bars are not cut off at
                    // the chart edges.
                    barChart.setFitBars(true);
                    barChart.invalidate();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            // A reply without the widget data, or an entry without a count, fails like a request.
            barChart.setNoDataText("Network error occured.Please refresh...");
            barChart.invalidate();
        }
    }

    /**
     * Common setup for the single-series bar charts; clear() drops any previous data so the
     * loading text is shown.
     */
    private void setupBarChart(BarChart barChart){
        try {
            barChart.invalidate();
            barChart.clear();
            barChart.setNoDataText("Loading data ...");
            barChart.getAxisRight().setEnabled(false);
            // Granularity 1 keeps axis steps at whole numbers, which matches integer counts and
            // makes every x label fall on an entry index.
            barChart.getAxisLeft().setGranularity(1f);
            barChart.getXAxis().setGranularity(1f);
            Description chartDescription = new Description();
            // An empty description stops the chart from drawing its default description label.
            chartDescription.setText("");
            barChart.setDescription(chartDescription);
            // Places category labels under the bars rather than above them.
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts all four requests one after another without waiting; each finishes independently and
     * updates only its own chart.
     */
    private void loadAllCharts(){
        try {
            loadGroupedBySalesStage();
            loadGroupedBySalesPerson();
            loadLeadsByStatus();
            loadLeadsBySource();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Turns each data entry into a pie slice sized by count and named by label; the names appear
     * in the legend because entry labels are switched off in setupPieChart.
     */
    private void populatePieChart(JSONObject response, PieChart pieChart) {
        try {
            JSONArray dataArray= response.getJSONObject("data").getJSONObject("widget_info").getJSONArray("data");
            if(dataArray!= null){
                ArrayList<PieEntry> chartData = new ArrayList<>();
                if(dataArray.length() == 0){
                    pieChart.setNoDataText("Empty ...");
                    pieChart.invalidate();
                }
                for(int i = 0;i<dataArray.length(); i++){
                    JSONObject object = dataArray.getJSONObject(i);
                    // An entry without count or label throws here, so the catch below shows the
                    // error text instead of a partial pie.
                    int value = object.getInt("count");
                    String label = object.getString("label");
                    chartData.add(new PieEntry(value, label));
                }
                if(!chartData.isEmpty()){
                    PieDataSet pieDataSet = new PieDataSet(chartData, "");
                    // Slices take these colours in order.
                    pieDataSet.setColors(Color.rgb(106, 167, 134), Color.rgb(53, 194, 209), Color.rgb(64, 89, 128), Color.rgb(149, 165, 124), Color.rgb(217, 184, 162), Color.rgb(191, 134, 134), Color.rgb(179, 48, 80), Color.rgb(207, 248, 246), Color.rgb(148, 212, 212), Color.rgb(136, 180, 187), Color.rgb(118, 174, 175), Color.rgb(42, 109, 130), Color.rgb(217, 80, 138), Color.rgb(254, 149, 7), Color.rgb(254, 247, 120));
                    pieChart.setData(new PieData(pieDataSet));
                    pieChart.setDescription(chartDescription);
                    pieChart.invalidate();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            pieChart.setNoDataText("Network error occured.Please refresh...");
            pieChart.invalidate();
        }

    }
    /**
     * Packs all counts into one stacked bar at x = 0, with one segment per entry. For counts 4, 2
     * and 7 the bar is 13 high with three segments, and the labels go to the legend as stack
     * labels.
     */
    private void populateGroupedBarChart(JSONObject response, BarChart barChart) {
        try {
            JSONArray dataArray= response.getJSONObject("data").getJSONObject("widget_info").getJSONArray("data");
            if(dataArray!= null){
                // Both arrays are sized from the reply so segment i and label i always refer to
                // the same entry.
                float[] toReturn=new float[dataArray.length()];
                String labels[] = new String[dataArray.length()];
                if(dataArray.length() == 0){
                    barChart.setNoDataText("Empty ...");
                    barChart.invalidate();
                }
                for(int i = 0;i<dataArray.length(); i++){
                    JSONObject object = dataArray.getJSONObject(i);
                    int value = object.getInt("count");
                    String label = object.getString("label");
                    if(object != null && label!= null){
                        toReturn[i] = value;
                        labels[i] = label;
                    }
                }
                // With an empty reply both arrays have length 0, so only the "Empty ..." text
                // remains.
                if(toReturn.length > 0 && labels.length > 0){
                    // a single stacked bar holding all counts
                    ArrayList<BarEntry> chartData = new ArrayList<>();
                    chartData.add(new BarEntry(0F, toReturn));
                    BarDataSet barDataSet = new BarDataSet(chartData,"");
                    barDataSet.setStackLabels(labels);
                    barDataSet.setColors(Color.rgb(207, 248, 246), Color.rgb(148, 212, 212), Color.rgb(136, 180, 187), Color.rgb(118, 174, 175), Color.rgb(42, 109, 130), Color.rgb(217, 80, 138), Color.rgb(254, 149, 7), Color.rgb(254, 247, 120), Color.rgb(106, 167, 134), Color.rgb(53, 194, 209), Color.rgb(64, 89, 128), Color.rgb(149, 165, 124), Color.rgb(217, 184, 162), Color.rgb(191, 134, 134), Color.rgb(179, 48, 80));
                    BarData barData = new BarData(barDataSet);
                    barData.setBarWidth(0.9f);
                    barChart.setData(barData);
                    barChart.setFitBars(true);
                    barChart.setDrawGridBackground(false);
                    // Removes the default padding so the single bar uses the full chart area.
                    barChart.setMinOffset(0f);
                    barChart.invalidate();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            // A missing count or label, or a reply of another shape, ends here and shows the same
            // text as a network failure.
            barChart.setNoDataText("Network error occured.Please refresh...");
            barChart.invalidate();
        }

    }
    /**
     * Prepares the sales-person pie: slice names are hidden on the slices and the legend wraps,
     * since there can be many names.
     */
    private void setupPieChart(PieChart pieChart){
        try {
            pieChart.clear();
            pieChart.getLegend().setWordWrapEnabled(true);
            pieChart.setDrawEntryLabels(false);
            pieChart.setNoDataText("Loading data ...");
            Description chartDescription = new Description();
            chartDescription.setText("");
            pieChart.setMinOffset(0f);
            pieChart.setDescription(chartDescription);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Like setupBarChart, but the legend wraps to fit the stack labels and the x-axis position is
     * left unchanged.
     */
    private void setupGroupedBarChart(BarChart barChart){
        try {
            barChart.clear();
            barChart.getLegend().setWordWrapEnabled(true);
            barChart.setNoDataText("Loading data ...");
            barChart.getAxisRight().setEnabled(false);
            barChart.getAxisLeft().setGranularity(1f);
            barChart.getXAxis().setGranularity(1f);
            Description chartDescription = new Description();
            chartDescription.setText("");
            barChart.setDescription(chartDescription);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches the per-sales-person totals for the pie chart; error handling matches the other
     * loaders, including reloading every chart after a token refresh.
     */
    public void loadGroupedBySalesPerson(){
        try {
            PieChart pieChart = (PieChart) getView().findViewById(R.id.grouped_sales_person);
            setupPieChart(pieChart);
            String graphql = "/api/graphql/index.php?api=graphql&query={ widget_info(name: \"GroupedBySalesPerson\") { data { count value label } } }&action=widget_info";
            URL url = new URL(this.listener.getBaseUrl() + graphql);
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    populatePieChart(response, pieChart);
                }

                @Override
                public void onError(String error, ErrorType errorType) {
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                listener.setToken(token);
                                loadAllCharts();
                            }
                        }).show();
                    }
                    else {
                        pieChart.setNoDataText("Network error occured.Please refresh...");
                        pieChart.invalidate();
                    }
                }
            }, getContext());

            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The hosting activity must implement this; it adds no methods beyond the session accessors.
     */
    interface ChartsListener extends SessionAccess {}

    /**
     * The view already exists here, so the toolbar and charts can be found by id and loading can
     * start.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Toolbar toolbar = getView().findViewById(R.id.chart_toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_menu);
            toolbar.setTitle("Charts");
            ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            chartDescription.setText("");
            this.loadAllCharts();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Both listener and activity are set only when the context implements ChartsListener, and they
     * then refer to the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof ChartsListener) {
                listener = (ChartsListener) context;
                activity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's options menu and item callbacks are not used.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.charts_option_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragement_chart, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The navigation icon toggles the activity's left drawer instead of navigating up.
                if (activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    activity.drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    activity.drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.refresh_chart:
                // Refresh clears the shared description and refetches all four charts from
                // scratch.
                chartDescription.setText("");
                this.loadAllCharts();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
