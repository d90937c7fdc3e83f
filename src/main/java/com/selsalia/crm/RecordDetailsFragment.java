/*
 * Shows one CRM record on a screen with bottom-navigation tabs for Summary, Details, Related and,
 * for Contacts and Leads only, Location. Each tab is drawn by swapping a child fragment into
 * R.id.fragment_container. Startup runs loadSchema, which either reuses field maps cached in the
 * shared ModuleViewState or fetches a get_schema GraphQL response and sorts its fields in
 * parseSchema. fetchRecord then asks for just those columns, and onRecordLoaded stores the record
 * and calls showTab. Network errors either start a token refresh that retries the request or show
 * the error layout with a try-again button.
 */
package com.selsalia.crm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selsalia.crm.details.DetailsFragment;
import com.selsalia.crm.details.LocationFragment;
import com.selsalia.crm.details.RelatedFragment;
import com.selsalia.crm.details.SummaryFragment;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host that is a HomeActivity implementing OnFragmentInteractionListener. Its arguments
 * must carry ModuleName, RecordId, Label, IsTablet and the serialized ModuleViewState.
 */
public class RecordDetailsFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    BottomNavigationView bottomNavigation;
    ProgressBar loader;
    OnFragmentInteractionListener listener;
    LinearLayout errorLayout;
    private TextView errorMessage, tryAgainButton;
    private Boolean isTablet;
    /**
     * Cache shared with other screens through the fragment arguments. loadSchema and
     * loadRelatedModules read it, it is written after a schema or relation fetch, and it is passed
     * on to RelatedFragment.
     */
    private ModuleViewState moduleCache;
    private HomeActivity homeActivity;
    /**
     * currentTab starts at "Summary" and showTab updates it, so the try-again button re-renders
     * the last tab chosen. recordId goes unquoted into the get_record query.
     */
    private String moduleName, recordId, currentTab = "Summary", recordLabel;
    /**
     * Holds the latest get_record payload and stays empty until the first fetch completes. A tab
     * drawn before then has every lookup fail, so every entry is skipped.
     */
    private JSONObject recordJson = new JSONObject();
    /**
     * Absorbs the first bottom-navigation selection; the loadSchema chain started in onCreateView
     * produces the first render instead.
     */
    private Boolean firstSelection = true;
    /**
     * Each of these maps is keyed by module name. summaryFields and headerFields map a display
     * label to a column name, typeFields maps label to column for every other field (the Details
     * tab), and fieldTypes maps label to the field's type name.
     */
    private HashMap<String, Map<String, String>> summaryFields = new HashMap<>();
    private HashMap<String, Map<String, String>> headerFields = new HashMap<>();
    private HashMap<String, Map<String, String>> typeFields = new HashMap<>();
    private HashMap<String, Map<String, String>> fieldTypes = new HashMap<>();
    /**
     * Maps module name to a map of relation label to module_name, as returned by
     * get_module_relations.
     */
    private HashMap<String, Map<String, String>> relatedModules = new HashMap<>();

    /**
     * Nothing in this class ever fills this object, so every emptyJson.has(key) check below is
     * false and each value is read from the record JSON.
     */
    private JSONObject emptyJson = new JSONObject();

    /**
     * Turns label-to-column pairs into label-to-value pairs for the Details tab. A column missing
     * from data throws inside the loop and only that entry is dropped, so the result can be
     * smaller than other_details.
     */
    private void showDetails(JSONObject data, Map<String, String> other_details, Map<String, String> field_types) {
        Map<String, String> other = new HashMap<>();
        try {
            // With no detail fields, no fragment is shown and the loader started by showTab stays
            // visible.
            if (other_details.size() > 0) {
                for (Map.Entry elem : other_details.entrySet()
                ) {
                    try {
                        String label = (String) elem.getKey();
                        String key = (String) elem.getValue();
                        other.put(label, emptyJson.has(key) ? emptyJson.getString(key) : data.getString(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Others", String.valueOf(other));
                showDetailsFragment(other, field_types);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the five mailing address columns, each with a leading space; a missing column is
     * skipped without affecting the rest. For example, street "1 Main St" and city "Springfield"
     * with the other three absent give " 1 Main St Springfield". With all five absent the address
     * is an empty string.
     */
    private void showAddress(JSONObject data, Map<String, String> type_details, Map<String, String> summary_details) {
        String address = "";
        try {
            address += " " + data.getString("mailingstreet");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            address += " " + data.getString("mailingcity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            address += " " + data.getString("mailingstate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            address += " " + data.getString("mailingcountry");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            address += " " + data.getString("mailingzip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLocationFragment(address);
    }

    /**
     * Resolves the summary and header label-to-column maps against the record the same way as
     * showDetails, dropping any column the record lacks. Unlike showDetails, this method shows the
     * Summary fragment even when both maps are empty.
     */
    private void showSummary(JSONObject data, Map<String, String> summary_details, Map<String, String> header_details, Map<String, String> field_types) {
        Map<String, String> summary = new HashMap<>();
        Map<String, String> header = new HashMap<>();
        try {
            if (summary_details.size() > 0) {
                for (Map.Entry elem : summary_details.entrySet()
                ) {
                    try {
                        String label = (String) elem.getKey();
                        String key = (String) elem.getValue();
                        summary.put(label, emptyJson.has(key) ? emptyJson.getString(key) : data.getString(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Summary", String.valueOf(summary));
            }
            if (header_details.size() > 0) {
                for (Map.Entry elem : header_details.entrySet()
                ) {
                    try {
                        String label = (String) elem.getKey();
                        String key = (String) elem.getValue();
                        header.put(label, emptyJson.has(key) ? emptyJson.getString(key) : data.getString(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Header", String.valueOf(header));
            }
            showSummaryFragment(summary, header, field_types);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the container content with a DetailsFragment that gets the label-to-value map under
     * "Other" and the label-to-type map under "Type".
     */
    private void showDetailsFragment(Map<String, String> other, Map<String, String> field_types) {
        try {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            Fragment fragment = new DetailsFragment();
            View container = getActivity().findViewById(R.id.fragment_container);
            // Without the container view the replace is skipped, but the empty transaction is
            // still committed and the loader is still hidden.
            if (container != null) {
                transaction.replace(R.id.fragment_container, fragment, "DetailsFragment");
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("Other", (Serializable) other);
            bundle.putSerializable("Type", (Serializable) field_types);
            fragment.setArguments(bundle);
            transaction.commit();
            // The loader is hidden once the transaction is committed, not when the child fragment
            // has drawn.
            loader.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view) {
    }

    /**
     * Sorts the get_schema fields into three label-to-column maps and one label-to-type map for
     * the current module, stores them here and in moduleCache, then requests the record with those
     * columns. Each field goes into exactly one of summary, header or details; summaryfield wins
     * when both flags are true.
     */
    final void parseSchema(JSONObject data) {
        try {
            Map<String, String> summary_details, header_details, details, type_details;
            summary_details = new HashMap<>();
            header_details = new HashMap<>();
            details = new HashMap<>();
            type_details = new HashMap<>();

            JSONArray fields = data.getJSONObject("data").getJSONObject("get_schema").getJSONArray("fields");

            if (fields == null) {
                return;
            } else {
                try {
                    // An unreadable entry aborts the whole parse
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject field = fields.getJSONObject(i);
                        // Fields lacking either flag key are left out of all four maps, so their
                        // columns are never requested.
                        if (field.has("summaryfield") && field.has("headerfield")) {
                            // A flag that is present but cannot be read as a boolean stays false,
                            // which sends the field to header or details instead.
                            Boolean summaryfield = false;
                            Boolean headerfield = false;
                            try {
                                summaryfield = field.getBoolean("summaryfield");
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                            try {
                                headerfield = field.getBoolean("headerfield");
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }

                            try {
                                String columnname = field.getString("name");
                                String label = field.getString("label");
                                JSONObject type = field.getJSONObject("type");
                                String typeName = type.getString("name");

                                // The maps are keyed by label, so when two fields share a label
                                // only the last one seen is kept, in every map.
                                type_details.put(label, typeName);

                                if (summaryfield) {
                                    summary_details.put(label, columnname);
                                } else if (headerfield) {
                                    header_details.put(label, columnname);
                                } else {
                                    details.put(label, columnname);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The maps go under moduleName in the instance maps, which showTab reads. The
                    // whole set is also handed to moduleCache so that a later loadSchema for this
                    // module can take the cached branch.
                    summaryFields.put(moduleName, summary_details);
                    headerFields.put(moduleName, header_details);
                    typeFields.put(moduleName, details);
                    fieldTypes.put(moduleName, type_details);
                    moduleCache.setValueMaps(summaryFields, headerFields, typeFields, fieldTypes);

                    // Passes currentTab rather than the tab given to loadSchema. fetchRecord uses
                    // that argument only when it retries after a token refresh.
                    fetchRecord(currentTab, summary_details, header_details, details, type_details);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the record for later tab switches and renders whichever tab is current. showTab takes
     * its field maps from the per-module instance maps, which parseSchema or loadSchema filled
     * before the fetch.
     */
    final void onRecordLoaded(JSONObject data, Map<String, String> summary_details, Map<String, String> header_details, Map<String, String> details, Map<String, String> type_details) {
        try {
            recordJson = data;
            showTab(currentTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts loading a record. The cached branch skips the schema request; the network branch ends
     * in parseSchema. Either way fetchRecord follows, and show is what an authentication retry
     * passes back in.
     */
    final void loadSchema(String show) {
        try {
            // A cache hit needs the module in all three of these maps. The getters feed the
            // summary, header, details and type maps in the order they are read below.
            if (moduleCache.getFieldChoices().containsKey(moduleName) && moduleCache.getLookupValues().containsKey(moduleName) && moduleCache.getPicklistValues().containsKey(moduleName)) {
                Map<String, String> details, summary_details, header_details, type_details;
                summary_details = moduleCache.getFieldChoices().get(moduleName);
                header_details = moduleCache.getLookupValues().get(moduleName);
                details = moduleCache.getPicklistValues().get(moduleName);
                type_details = moduleCache.getRelatedValues().get(moduleName);

                summaryFields.put(moduleName, summary_details);
                headerFields.put(moduleName, header_details);
                typeFields.put(moduleName, details);
                fieldTypes.put(moduleName, type_details);

                fetchRecord(show, summary_details, header_details, details, type_details);
            } else {
                try {

                    // The GraphQL query travels in the URL query string with the module name
                    // inserted twice. The request is sent as POST with the session token as a
                    // header.
                    URL url = new URL(listener.getBaseUrl() +
                            "/api/graphql/index.php?api=graphql&query={ get_schema(module: \"" + moduleName + "\")" +
                            " { createable updateable fields { name label headerfield summaryfield editable nullable mandatory " +
                            " default type { name refersTo defaultValue format picklistValues { label value } } } } }" +
                            "&module=" + moduleName + "&action=describe");

                    GraphqlRequest.RequestBuilder req = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                parseSchema(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error, ErrorType errorType) {
                            // An authentication failure opens the refresh handler. The new token
                            // is saved through the listener and the same show value is passed back
                            // into loadSchema.
                            if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                                AuthErrorHandler authHandler = AuthErrorHandler.create(getContext(),
                                        new AuthErrorHandler.TokenRefreshCallback() {
                                            @Override
                                            public void onTokenRefreshed(String newToken) {
                                                // Update the token
                                                listener.setToken(newToken);
                                                // Retry the request
                                                loadSchema(show);
                                            }
                                        });
                                authHandler.show();
                            } else if (loader.getVisibility() == View.VISIBLE) {
                                loader.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, getContext());
                    req.setMethod("POST");
                    req.addHeader("token", listener.getToken());
                    req.build().execute();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests only the columns named in the three label-to-column maps, space-separated in the
     * get_record selection set. For example, summary {First Name: firstname} and header {Owner:
     * assigned_user_id} with empty details give " firstname assigned_user_id". Order within each
     * map follows HashMap iteration. type_details only travels through to onRecordLoaded.
     */
    private void fetchRecord(String show, Map<String, String> summary_details, Map<String, String> header_details, Map<String, String> details, Map<String, String> type_details) {
        try {
            String[] summaryfields = summary_details.values().toArray(new String[0]);
            String[] headerfields = header_details.values().toArray(new String[0]);
            String[] otherfields = details.values().toArray(new String[0]);

            StringBuilder fieldString = new StringBuilder();
            for (String field : summaryfields) {
                fieldString.append(" ").append(field);
            }
            for (String field : headerfields) {
                fieldString.append(" ").append(field);
            }
            for (String field : otherfields) {
                fieldString.append(" ").append(field);
            }

            URL url = new URL(listener.getBaseUrl() + "/api/graphql/index.php?api=graphql&query={ get_record(module: \"" + moduleName + "\", id: " + recordId + ") { " +
                    fieldString +
                    " } }&action=get_record&module=" + moduleName);

            Log.d("Fields", fieldString.toString());

            GraphqlRequest.RequestBuilder req = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The record object sits under data.get_record. A response without it is
                        // logged and nothing is rendered, so the loader stays up.
                        JSONObject data = response.getJSONObject("data").getJSONObject("get_record");
                        onRecordLoaded(data, summary_details, header_details, details, type_details);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error, ErrorType errorType) {
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        // An authentication failure here retries from loadSchema rather than from
                        // fetchRecord, so the schema step runs again before this request is
                        // repeated.
                        AuthErrorHandler authHandler = AuthErrorHandler.create(getContext(),
                                new AuthErrorHandler.TokenRefreshCallback() {
                                    @Override
                                    public void onTokenRefreshed(String newToken) {
                                        // Update the token
                                        listener.setToken(newToken);
                                        // Retry the request
                                        loadSchema(show);
                                    }
                                });
                        authHandler.show();
                    } else if (loader.getVisibility() == View.VISIBLE) {
                        loader.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }, getContext());
            req.setMethod("POST");
            req.addHeader("token", listener.getToken());
            req.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the module's maps from the instance maps, shows the loader and stores the tab before
     * rendering, so onRecordLoaded and the try-again button return to it. Each branch hides the
     * loader once its fragment is shown; a name that matches no case leaves the loader showing.
     */
    private void showTab(String name) {
        Map<String, String> summary = summaryFields.get(moduleName);
        Map<String, String> header = headerFields.get(moduleName);
        Map<String, String> details = typeFields.get(moduleName);
        Map<String, String> type_details = fieldTypes.get(moduleName);
        loader.setVisibility(View.VISIBLE);
        currentTab = name;
        switch (name) {
            case "Summary":
                showSummary(recordJson, summary, header, type_details);
                break;
            case "Details":
                showDetails(recordJson, details, type_details);
                break;
            case "Related":
                loadRelatedModules();
                break;
            case "Location":
                // Location reads the mailing columns straight from recordJson, so they appear only
                // if parseSchema put those columns into the fetched field list.
                showAddress(recordJson, details, summary);
                break;
        }
    }

    /**
     * Shows a LocationFragment with the joined address under "Address". A missing container is
     * handled the same way as in the other show methods.
     */
    private void showLocationFragment(String address) {
        try {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            Fragment fragment = new LocationFragment();
            View container = getActivity().findViewById(R.id.fragment_container);
            if (container != null) {
                transaction.replace(R.id.fragment_container, fragment, "LocationFragment");
            }
            Bundle bundle = new Bundle();
            bundle.putString("Address", address);
            fragment.setArguments(bundle);
            transaction.commit();
            loader.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a RelatedFragment with the label-to-module map, the module name, the record id and the
     * shared moduleCache. It then hides the loader and any error view.
     */
    private void showRelatedFragment(Map<String, String> other) {
        try {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            Fragment fragment = new RelatedFragment();
            View container = getActivity().findViewById(R.id.fragment_container);
            if (container != null) {
                transaction.replace(R.id.fragment_container, fragment, "RelatedFragment");
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("SpinnerMenu", (Serializable) other);
            bundle.putString("ModuleName", moduleName);
            bundle.putString("RecordId", recordId);
            bundle.putSerializable("JOFORCE_MODULE", moduleCache);
            fragment.setArguments(bundle);
            transaction.commit();
            loader.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves the Related tab from moduleCache when this module's relations were fetched before.
     * Otherwise it requests get_module_relations, builds a label-to-module_name map, stores it per
     * module in relatedModules and the cache, and shows RelatedFragment.
     */
    private void loadRelatedModules() {
        try {
            if (moduleCache.getDependentValues().containsKey(moduleName)) {
                showRelatedFragment(moduleCache.getDependentValues().get(moduleName));
            } else {
                final Map<String, String> relations = new HashMap<>();
                URL url = new URL(listener.getBaseUrl() +
                        "/api/graphql/index.php?api=graphql&query={ get_module_relations(module: \"" + moduleName +
                        "\") { relations { module_name label } } }" +
                        "&action=get_module_relations&module=" + moduleName);
                GraphqlRequest.RequestBuilder req = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray related = response.getJSONObject("data").getJSONObject("get_module_relations").getJSONArray("relations");
                            // An empty relation list stores nothing and shows no fragment. The
                            // loader from showTab keeps spinning, and a later visit asks the
                            // server again.
                            if (related != null && (related.length() > 0)) {
                                for (int i = 0; i < related.length(); i++) {
                                    JSONObject relation = related.getJSONObject(i);
                                    // Labels are the keys, so when two relations share a label the
                                    // later module_name is kept.
                                    relations.put(relation.getString("label"), relation.getString("module_name"));
                                }
                                relatedModules.put(moduleName, relations);
                                moduleCache.setDependentValues(relatedModules);
                                showRelatedFragment(relations);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error, ErrorType errorType) {
                        if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                            AuthErrorHandler authHandler = AuthErrorHandler.create(getContext(),
                                    new AuthErrorHandler.TokenRefreshCallback() {
                                        @Override
                                        public void onTokenRefreshed(String newToken) {
                                            // Update the token
                                            listener.setToken(newToken);
                                            // Retry the request
                                            loadRelatedModules();
                                        }
                                    });
                            authHandler.show();
                        } else if (errorType == ErrorType.UNKNOWN_ERROR) {
                            errorMessage.setText("No offline support available");
                            errorMessage.setTextColor(Color.RED);
                            tryAgainButton.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                        } else if (loader.getVisibility() == View.VISIBLE) {
                            loader.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, getContext());
                req.setMethod("POST");
                req.addHeader("token", listener.getToken());
                req.build().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a SummaryFragment with the summary and header label-to-value maps plus the
     * label-to-type map, then hides the loader and any error view.
     */
    private void showSummaryFragment(Map<String, String> summary, Map<String, String> header, Map<String, String> field_types) {
        try {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            Fragment fragment = new SummaryFragment();
            View container = getActivity().findViewById(R.id.fragment_container);
            if (container != null) {
                transaction.replace(R.id.fragment_container, fragment, "SummaryFragment");
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("Summary", (Serializable) summary);
            bundle.putSerializable("Header", (Serializable) header);
            bundle.putSerializable("Type", (Serializable) field_types);
            fragment.setArguments(bundle);
            transaction.commit();
            loader.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each resume selects the Summary item, which reaches onNavigationItemSelected. The first
     * time, firstSelection absorbs it; later times re-render Summary from the stored record.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            bottomNavigation.setSelectedItemId(R.id.action_summary);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the container before rendering, so the old tab disappears even when the new one ends
     * up showing nothing.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean triggered = false;

        try {
            item.setChecked(true);
            // The current child fragment is removed in its own committed transaction, separate
            // from the one the show methods commit.
            if (getParentFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(getParentFragmentManager().findFragmentById(R.id.fragment_container));
                transaction.commit();
            }
            // Returns true without rendering. The initial content comes from the loadSchema chain
            // started in onCreateView.
            if (firstSelection) {
                firstSelection = false;
                return true;
            }
            // The item's string form is matched against the names in showTab's switch. Menu titles
            // must therefore read exactly Summary, Details, Related or Location.
            showTab(String.valueOf(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a real tab switch the method returns false, while the first selection returns
        // true.
        return triggered;
    }

    /**
     * The toolbar shows the record label with a white title and a back arrow and is installed as
     * the activity's action bar. The soft keyboard is closed when the screen opens.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.recorddetails_toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setTitle(recordLabel);
            ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the host both as the session listener and as the HomeActivity whose drawer is locked.
     * If the host lacks the interface, the RuntimeException below is caught and printed by the
     * enclosing catch, so listener stays null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            if (context instanceof RecordDetailsFragment.OnFragmentInteractionListener) {
                listener = (RecordDetailsFragment.OnFragmentInteractionListener) context;
                homeActivity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * moduleCache comes from the arguments here, before onCreateView, which needs it at once
     * through loadSchema.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            moduleCache = (ModuleViewState) getArguments().getSerializable("JOFORCE_MODULE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, reads the record arguments and starts the loading chain. Every step sits in
     * one try block, so a failure partway, such as missing arguments, stops there and the view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_record_details, container, false);
            bottomNavigation = (BottomNavigationView) view.findViewById(R.id.record_details_bottomnavigation);
            loader = (ProgressBar) view.findViewById(R.id.loader);
            errorLayout = (LinearLayout) view.findViewById(R.id.errorLayout);
            errorMessage = (TextView) view.findViewById(R.id.error_message);
            tryAgainButton = (TextView) view.findViewById(R.id.tryAgain);
            moduleName = getArguments().getString("ModuleName");
            recordId = getArguments().getString("RecordId");

            recordLabel = getArguments().getString("Label");
            isTablet = getArguments().getBoolean("IsTablet");
            loader.setVisibility(View.VISIBLE);

            // Location is offered only for Contacts and Leads; other modules lose that menu item.
            if(!(moduleName.equals("Contacts") || moduleName.equals("Leads")))
            {
                bottomNavigation.getMenu().removeItem(R.id.action_location);
            }
            disableShiftMode(bottomNavigation);

            bottomNavigation.setOnNavigationItemSelectedListener(this);

            // Try again repeats the step that failed: the relation request for the Related tab, or
            // the schema-and-record chain for any other tab.
            tryAgainButton.setOnClickListener(v->{
                if (currentTab.equals("Related")){
                    loadRelatedModules();
                }
                else{
                    loadSchema(currentTab);
                }
            });

            // On phones the navigation drawer is locked closed while this screen is shown;
            // onDetach unlocks it.
            if(!isTablet) {
                homeActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // currentTab is still "Summary" at this point.
            loadSchema(currentTab);
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Undoes the phone-only drawer lock set in onCreateView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if(!isTablet) {
                homeActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's up arrow acts as back; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    try {
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Declares no methods of its own. getBaseUrl, getToken and setToken, used on listener here,
     * come from SessionAccess.
     */
    interface OnFragmentInteractionListener extends SessionAccess {
    }


}
