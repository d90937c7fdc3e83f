/*
 * Shows the records of one module in a swipeable list, with filter and sort menus, page-by-page
 * loading, a search mode, a favourites (starred) mode and a reference mode in which a tap returns
 * the record to the caller. Loading is a chain of requests: loadFilters fetches the filter groups,
 * and FiltersCallback picks the "All" filter and calls loadModuleRecords. That method fetches the
 * module's name fields through get_schema unless the module already holds them, and loadRecords
 * then fetches pages of up to 100 records. The fields records, hasMore, page, fieldNames and
 * adapter are shared by every mode, and entering search or favourites keeps the current list in
 * savedRecords or favouriteRecords for restoring on leaving. Each request is a POST carrying the
 * session token, and an authentication error in every request but the favourites one opens a
 * re-login dialog that restarts the chain at loadFilters.
 */
package com.selsalia.crm;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListerFragment extends Fragment {

    /**
     * The hosting activity, set in onAttach. Every request takes its base URL and token from it,
     * and row taps and the add button navigate through it.
     */
    RecordListener listener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar loadMoreProgress;
    private SwipeRefreshLayout refreshLayout;
    private RecordAdapter adapter;
    /**
     * The list the adapter shows. Page 1 and a new search replace it, later pages append to it,
     * deleteRecord removes from it, and resetPaging sets it to null.
     */
    private JSONArray records;
    /**
     * Name fields whose values label each row. loadRecords sets it from its argument, and the
     * first entry becomes the module's display field used by the alphabetical sorts.
     */
    private JSONArray fieldNames;
    private HomeActivity homeActivity;
    /**
     * The scroll listener sets this when it asks for the next page, and it is cleared when a later
     * page is appended or paging is reset. While it is set, scrolling requests nothing more.
     */
    private boolean loadingMore;
    /**
     * The moreRecords flag from the last records or favourites page. The scroll listener asks for
     * another page only while it is true, and a search sets it false.
     */
    private boolean hasMore = false;
    private FloatingActionButton fab;
    /**
     * Opened by the delete confirmation and dismissed by either reply handler in deleteRecord.
     */
    private ProgressDialog progressDialog = null;
    /**
     * State of the shown module: its name, label, filter id, sort order and cached name fields.
     * FiltersCallback writes the filters and filter id, and loadFilters replaces the whole object.
     */
    private ModuleViewState module;
    /**
     * True when the list is opened to choose a record for another screen. Row taps then return the
     * record, and the edit button, the favourite item and the add button are hidden.
     */
    private Boolean isReference;
    /**
     * Read from the IsTablet argument; on a tablet the up button is not shown.
     */
    private Boolean isTablet;
    LinearLayout errorLayout;
    private TextView errorMessage;
    private TextView tryAgainButton;
    private LinearLayout recordsLayout;
    private View searchOverlay;
    private EditText searchEditText;
    private TextView searchCancel;
    /**
     * The list shown when the search box gained focus. cancelSearch puts it back, together with
     * savedHasMore.
     */
    private JSONArray savedRecords = new JSONArray();
    private boolean savedHasMore = false;
    /**
     * True from the moment the search box gains focus until cancelSearch or loadModuleRecords
     * clears it. While it is true, rows highlight the typed text and, outside favourites, use the
     * crmid key of search results instead of id.
     */
    private Boolean searching = false;
    /**
     * The last term sent by searchRecords; pull to refresh repeats it while searching.
     */
    private String searchQuery = "";
    /**
     * Put in front of every typed term when the delayed search runs.
     */
    private String searchPrefix = "";
    /** Holds the one pending search; each change of the text replaces it. */
    private final Handler searchHandler = new Handler();
    /**
     * Static, so the favourites mode is shared by every instance of this fragment in the process,
     * including a newly created one. loadFilters and onResume switch it off again.
     */
    private static Boolean showingFavourites = false;
    /**
     * The list shown before favourites mode was entered, with its hasMore flag on the next line.
     * toggleFavourites restores both when the mode is left.
     */
    private JSONArray favouriteRecords = new JSONArray();
    private boolean favouriteHasMore = false;
    /**
     * First fully visible row of the normal list. It is recorded only while neither searching nor
     * in favourites, and the list scrolls back to it when either mode is left.
     */
    private int scrollPosition = 0;
    /**
     * The options menu kept by onCreateOptionsMenu for later changes to the favourite icon and the
     * offline items; null until then.
     */
    private Menu menu;
    /**
     * Filter groups given by FiltersCallback, in the order Mine, Shared, Others; null until the
     * first reply.
     */
    private JSONArray[] filterArrays;
    /**
     * Page number for favourites requests, kept apart from page, which the normal list uses.
     */
    private int loadMorePage = 1;

    /**
     * Progress bar hidden in onCreateView and again once filters arrive.
     */
    ProgressBar loader;
    /**
     * Page number sent by loadRecords. Page 1 replaces the list, and any higher page appends to
     * it.
     */
    private int page = 1;
    private TextView noRecordView;

    /**
     * Both alphabetical orders sort by the module's display field, which a records reply sets to
     * the first name field. Any other order id, latest and oldest included, sorts by modifiedtime.
     */
    private String getSortField() {
        switch (module.getSortOrder()) {
            case R.id.sort_atoz:
            case R.id.sort_ztoa: {
                return module.getDisplayField();
            }
            default: return "modifiedtime";
        }
    }

    /**
     * A to Z and oldest sort ascending, and everything else, Z to A and latest included, sorts
     * descending. For example, sort_ztoa gives order_by the display field with sort_by desc, and
     * sort_oldest gives modifiedtime asc.
     */
    private String getSortDirection() {
        switch (module.getSortOrder()) {
            case R.id.sort_atoz:
            case R.id.sort_oldest: {
                return "asc";
            }
            default: return "desc";
        }
    }

    /**
     * Walks the groups in order and returns the numeric id of the first filter named "All" or
     * "Alle". The inner catch skips any entry that cannot be read or whose id is not a number.
     * With no match, or with arrays that cannot be iterated, the result is 0. Example: Mine
     * holding {id "12", name "Open"} and Shared holding {id "4", name "All"} gives 4.
     */
    final int findAllFilterId(JSONArray[] arrays) {
        try {
            for (JSONArray groupArray : arrays) {
                for (int j = 0; j < groupArray.length(); j++) {
                    try {
                        JSONObject object = groupArray.getJSONObject(j);
                        if (object.getString("name").equals("All") ||
                                object.getString("name").equals("Alle")) {
                            return Integer.valueOf(object.getString("id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Navigation callbacks the hosting activity must provide. getBaseUrl, getToken and setToken,
     * which every request uses, come from SessionAccess.
     */
    interface RecordListener extends SessionAccess {
        void openRecordDetails(String id, String module, ModuleViewState moduleInfo,
                               String recordName);
        void openAddFragment(String moduleName, String moduleLabel);
        void openEditFragment(String id, String module, String recordName);
        void selectReference(String id, String recordName);
        void selectProductPrice(String id, String recordName, String priceField, String price);
        void openMap(String module);
    }

    public RecordListerFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the module, the reference flag and the tablet flag into the arguments. onCreate reads
     * the first two back, and onActivityCreated reads the tablet flag. The module goes in as a
     * Serializable.
     */
    public static RecordListerFragment newInstance(ModuleViewState module, boolean reference, boolean isTablet) {
        RecordListerFragment fragment = new RecordListerFragment();
        Bundle args = new Bundle();
        args.putSerializable("RECORD_LISTER_JOFORCE_MODULE", module);
        args.putBoolean("Reference",reference);
        args.putBoolean("IsTablet", isTablet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds each record object to a swipe-reveal row. Tapping the front view opens the record or,
     * in reference mode, returns it, and the revealed buttons edit or delete it. The adapter holds
     * its own references to the records and field names, so a replaced list must reach it through
     * setRecords or a new adapter.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

        private JSONArray records;
        private JSONArray fieldNames;
        private final String moduleName;
        /**
         * Keeps each row's swipe state under the key passed to bind, here the row position.
         */
        private final ViewBinderHelper viewBinder = new ViewBinderHelper();

        class RecordViewHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout itemLayout;

            RecordViewHolder(SwipeRevealLayout v) {
                super(v);
                itemLayout = v;
            }
        }

        RecordAdapter(JSONArray records, JSONArray fieldNames, String moduleName) {
            super();
            this.records = records;
            this.fieldNames = fieldNames;
            this.moduleName = moduleName;
        }

        /**
         * Swaps in a list; callers follow it with notifyDataSetChanged.
         */
        void setRecords(JSONArray records) {
            this.records = records;
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            SwipeRevealLayout v = (SwipeRevealLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record, parent, false);
            return new RecordViewHolder(v);
        }

        /**
         * Fills the label and sets the tap, delete and edit handlers and the button visibility for
         * one row. Any failure, for example a record missing a name field, is caught and leaves
         * the rest of that row unbound.
         */
        @Override
        public void onBindViewHolder(RecordViewHolder holder, final int position) {
            try {
                final JSONObject jsonObject = records.getJSONObject(position);
                final TextView recordName = holder.itemLayout.findViewById(R.id.recordLabel);

                // With two or more name fields, the first two values are joined by a space, so
                // firstname "Ann" and lastname "Lee" give "Ann Lee"; further fields are not shown.
                // The text is parsed as HTML, so entities in stored values display as characters.
                if (fieldNames.length() >= 2) {
                    recordName.setText(Html.fromHtml(jsonObject.getString(fieldNames.getString(0)) + " " +
                            jsonObject.getString(fieldNames.getString(1))));
                } else {
                    recordName.setText(Html.fromHtml(jsonObject.getString(fieldNames.getString(0))));
                }

                // The first case-insensitive match of the typed text is coloured red. Example:
                // label "Ann Lee" and typed "lee" give a match at index 4, spanning 4 to 7.
                if (searching) {
                    String name = recordName.getText().toString();
                    String toFind = searchEditText.getText().toString().toLowerCase();
                    int wordstart = name.toLowerCase().indexOf(toFind);
                    if (wordstart != -1) {
                        Spannable wordtoSpan = new SpannableString(recordName.getText().toString());
                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), wordstart, wordstart + toFind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        recordName.setText(wordtoSpan);
                    }
                }

                // The front view is the row's second child. The delete and edit buttons sit under
                // it and show when the row is swiped.
                View frontLayout = holder.itemLayout.getChildAt(1);

                frontLayout.setOnClickListener((view) -> {
                    try {
                        // In reference mode a tap returns the record and then calls onBackPressed
                        // on getActivity() when that is non-null. Otherwise the tap opens the record's
                        // details.
                        if (isReference) {
                            if (moduleName.equals("Products") ||
                                    moduleName.equals("Services")) {
                                // Search results carry the record id as crmid, and listed rows
                                // carry it as id. For Products and Services, the row's unit_price
                                // is also returned as the value of the listprice field.
                                listener.selectProductPrice(jsonObject.getString(searching ? "crmid" : "id"),
                                        recordName.getText().toString(),
                                        "listprice",
                                        jsonObject.getString("unit_price"));
                            } else {
                                listener.selectReference(jsonObject.getString(searching ? "crmid" : "id"),
                                        recordName.getText().toString());
                            }

                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            // Favourites rows come from get_records and carry id, even while the
                            // search flag is still set; edit and delete follow the same rule.
                            if (searching && !showingFavourites) {
                                listener.openRecordDetails(jsonObject.getString("crmid"), module.getModuleName(), module,
                                        recordName.getText().toString());
                            } else {
                                listener.openRecordDetails(jsonObject.getString("id"), module.getModuleName(), module,
                                        recordName.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                ImageButton deleteRecord = holder.itemLayout.findViewById(R.id.deleteRecord);
                deleteRecord.setOnClickListener((view) -> {
                    AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(getContext());
                    alertDialog.setTitle(getString(R.string.areYouSureWantToDelete));
                    alertDialog.setMessage(recordName.getText());
                    // Confirming opens a non-cancelable progress dialog and calls deleteRecord
                    // with the position this row was bound at. The reply handler removes that
                    // position from the list.
                    alertDialog.setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) -> {
                        try {
                            progressDialog = ProgressDialog.show(getActivity(), "",
                                    getString(R.string.deleting_please_wait), true, false);
                            deleteRecord(jsonObject.getString(searching && !showingFavourites ? "crmid" : "id"), module.getModuleName(), position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.create().show();
                });


                ImageButton editRecord = holder.itemLayout.findViewById(R.id.editRecord);

                editRecord.setOnClickListener((view) -> {
                    try {
                        if (searching && !showingFavourites) {
                            listener.openEditFragment(jsonObject.getString("crmid"), module.getModuleName(),
                                    recordName.getText().toString());
                        } else {
                            listener.openEditFragment(jsonObject.getString("id"), module.getModuleName(),
                                    recordName.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // The add button's state is recomputed on every bind. The checks below run after
                // this one and win, so Users, reference lists and Quotes, Invoice and SalesOrder
                // all end with fab.hide(), like SMSNotifier.
                if (!module.getModuleName().equals("SMSNotifier")) {
                    fab.show();
                } else {
                    fab.hide();
                }

                // Users rows can be neither edited nor deleted here, and the add button is hidden.
                if (module.getModuleName().equals("Users")) {
                    fab.hide();
                    deleteRecord.setVisibility(View.GONE);
                    editRecord.setVisibility(View.GONE);
                }
                // In reference mode, delete stays available while edit is hidden.
                if (isReference) {
                    fab.hide();
                    editRecord.setVisibility(View.GONE);
                }
                // Quotes, Invoice and SalesOrder rows keep delete but lose edit.
                if (module.getModuleName().equals("Quotes") || module.getModuleName().equals("Invoice") || module.getModuleName().equals("SalesOrder")) {
                    fab.hide();
                    editRecord.setVisibility(View.GONE);
                }
                // Binding under the position key restores that row's open or closed swipe state
                // when the view is reused.
                viewBinder.bind(holder.itemLayout, String.valueOf(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list, as after clearRecords or before data arrives, counts as empty.
            return records == null ? 0 : records.length();
        }

        /**
         * Drops both references, so the row count is 0 until setRecords or a new adapter supplies
         * data.
         */
        void clearRecords() {
            records = null;
            this.fieldNames = null;
        }
    }

    /**
     * Sends a delete_record mutation for one record. Only an answer of "true" removes the row at
     * position from records and from the adapter; any other answer changes nothing. The id is
     * written unquoted into the mutation, and the module name is also sent as a URL parameter.
     */
    private void deleteRecord(String recordId, String moduleName, int position) {
        try {
            errorLayout.setVisibility(View.GONE);

            URL url = new URL(listener.getBaseUrl()
                    + "/api/graphql/index.php?api=graphql&query=mutation { " +
                    "delete_record(module: " + "\"" + moduleName + "\", id: " + recordId +
                    ") }" + "&module=" + moduleName);

            GraphqlRequest.RequestBuilder builder =
                    new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The progress dialog from the confirmation is dismissed on both
                                // success and error.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                JSONObject data = response.getJSONObject("data");
                                String message = data.getString("delete_record");

                                if (message.equals("true")) {
                                    records.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    // Example: deleting row 2 of 5 leaves 4 records. Row 2 is
                                    // animated out, and rows from 2 on are rebound, so their click
                                    // handlers capture their new positions.
                                    adapter.notifyItemRangeChanged(position, records.length());
                                    errorLayout.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error, ErrorType type) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // After a re-login the module reloads from its filters; the delete
                            // itself is not sent again.
                            if (type == ErrorType.AUTHENTICATION_ERROR) {
                                AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                                    @Override
                                    public void onTokenRefreshed(String newToken) {
                                        listener.setToken(newToken);
                                        loadFilters(module);
                                    }
                                }).show();
                            } else {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, getContext());

            builder.setMethod("POST");
            builder.addParam("token", listener.getToken());

            GraphqlRequest graphqlRequest = builder.build();
            graphqlRequest.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads page loadMorePage of up to 100 starred records (search_key starred, search_value 1)
     * with the current filter and sort. Page 1 replaces the list with a new adapter, and later
     * pages append. Rows are labelled with the fieldNames from an earlier records load; while that
     * is empty, a reply sets only hasMore. Any error, authentication included, only stops the
     * spinner.
     */
    private void loadFavourites() {
        try {
            refreshLayout.setRefreshing(true);

            URL url = new URL(listener.getBaseUrl()
                    + "/api/graphql/index.php?api=graphql&query={ " +
                    "get_records(module: " + "\"" + module.getModuleName() + "\" " +
                    "page: " + loadMorePage + " " +
                    "limit: 100 " + "order_by: " + "\"" + getSortField() + "\" " +
                    "sort_by: \"" + getSortDirection() + "\" " +
                    "filter_id: " + module.getFilterId() + " " +
                    "search_key: \"starred\" search_value: \"1\") { " +
                    "moreRecords records { id " + module.getNameFieldsQuery() + " } } }" +
                    "&module=" + module.getModuleName() + "&action=list");

            GraphqlRequest.RequestBuilder builder =
                    new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                JSONObject records_list = data.getJSONObject("get_records");
                                Boolean moreRecords = records_list.getBoolean("moreRecords");

                                hasMore = moreRecords;

                                if (fieldNames != null && fieldNames.length() > 0) {
                                    module.setDisplayField(fieldNames.getString(0));
                                    JSONArray records_array = records_list.getJSONArray("records");

                                    if (records_array != null) {
                                        // Appending needs an existing list and adapter; otherwise
                                        // even a later page starts a new list.
                                        if (loadMorePage > 1
                                                && records != null && adapter != null) {
                                            for (int index = 0; index < records_array.length(); index++) {
                                                records.put(records_array.get(index));
                                            }
                                            adapter.setRecords(records);
                                            adapter.notifyDataSetChanged();
                                            loadingMore = false;
                                        } else {
                                            records = records_array;
                                            adapter = new RecordAdapter(records, fieldNames,
                                                    module.getModuleName());
                                            recyclerView.setAdapter(adapter);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The spinner stops whether or not the reply could be read.
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(String error, ErrorType type) {
                            refreshLayout.setRefreshing(false);
                        }
                    }, getContext());

            builder.setMethod("POST");
            builder.addParam("token", listener.getToken());

            GraphqlRequest graphqlRequest = builder.build();
            graphqlRequest.execute();

        } catch (Exception e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requests page number page, up to 100 records, with the current sort and filter. It asks for
     * id plus nameFields, and unit_price as well for Products and Services. fieldNamesArray
     * becomes fieldNames when the reply arrives and labels the rows. Page 1, or a call with no
     * list or adapter yet, replaces the list and sets a new adapter; higher pages append and
     * notify.
     */
    private void loadRecords(String nameFields, JSONArray fieldNamesArray) {
        try {
            errorLayout.setVisibility(View.GONE);

            refreshLayout.setRefreshing(true);

            final String moduleName = module.getModuleName();

            URL url;

            if (moduleName.equals("Products") || moduleName.equals("Services")) {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ " +
                        "get_records(module: " + "\"" + moduleName + "\" " +
                        "page: " + page + " " +
                        "limit: 100 " + "order_by: " + "\"" + getSortField() + "\" " +
                        "sort_by: \"" + getSortDirection() + "\" " +
                        "filter_id: " + module.getFilterId() + ") { " +
                        "moreRecords records { id " + nameFields + " unit_price } } }" +
                        "&module=" + moduleName + "&action=list");
            } else {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ " +
                        "get_records(module: " + "\"" + moduleName + "\" " +
                        "page: " + page + " " +
                        "limit: 100 " + "order_by: " + "\"" + getSortField() + "\" " +
                        "sort_by: \"" + getSortDirection() + "\" " +
                        "filter_id: " + module.getFilterId() + ") { " +
                        "moreRecords records { id " + nameFields + " } } }" +
                        "&module=" + moduleName + "&action=list");
            }

            // For Users with the referenceUser or ownerUser reference type, get_users replaces the
            // list request, with groups only for ownerUser; its rows carry id and label.
            if (module.getModuleName().equals("Users") && module.getReferenceType().equals("referenceUser")) {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ get_users(groups: false) { response { id label } } }&action=get_users&module=Users");
            } else if (module.getModuleName().equals("Users") && module.getReferenceType().equals("ownerUser")) {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ get_users(groups: true) { response { id label } } }&action=get_users&module=Users");
            }

            Log.d("Module records", url.toString());

            GraphqlRequest.RequestBuilder builder =
                    new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject data, records_list = null;
                                Log.d("json", response.toString());

                                // get_users replies hold no moreRecords, so hasMore keeps its
                                // earlier value, and rows are labelled by label alone.
                                if (module.getModuleName().equals("Users")) {
                                    data = response.getJSONObject("data");
                                    records_list = data.getJSONObject("get_users");

                                    JSONArray fieldNamesArray = new JSONArray();
                                    fieldNamesArray.put("label");
                                    fieldNames = fieldNamesArray;

                                    if (fieldNames != null && fieldNames.length() > 0) {
                                        module.setDisplayField(fieldNames.getString(0));
                                        JSONArray records_array = records_list.getJSONArray("response");

                                        if (records_array == null) {
                                            Log.d("Records", "nil");
                                        } else {
                                            if (page > 1
                                                    && records != null && adapter != null) {
                                                for (int index = 0; index < records_array.length(); index++) {
                                                    records.put(records_array.get(index));
                                                }
                                                adapter.setRecords(records);
                                                adapter.notifyDataSetChanged();
                                                loadingMore = false;
                                            } else {
                                                records = records_array;
                                                adapter = new RecordAdapter(records, fieldNames,
                                                        moduleName);
                                                recyclerView.setAdapter(adapter);
                                            }
                                        }
                                    }
                                } else {
                                    data = response.getJSONObject("data");
                                    records_list = data.getJSONObject("get_records");

                                    // Taking the field names passed in keeps the labels in step
                                    // with the fields this request asked for.
                                    fieldNames = fieldNamesArray;
                                    Boolean moreRecords = records_list.getBoolean("moreRecords");

                                    hasMore = moreRecords;

                                    if (fieldNames != null && fieldNames.length() > 0) {
                                        // The first name field becomes the display field that the
                                        // alphabetical sorts order by in the next request.
                                        module.setDisplayField(fieldNames.getString(0));
                                        JSONArray records_array = records_list.getJSONArray("records");

                                        if (records_array != null) {
                                            // Example: after scrolling to the end, page 2 appends
                                            // up to 100 rows after the first 100. After a filter
                                            // change, page is 1 again and the reply replaces the
                                            // list.
                                            if (page > 1
                                                    && records != null && adapter != null) {
                                                for (int index = 0; index < records_array.length(); index++) {
                                                    records.put(records_array.get(index));
                                                }
                                                adapter.setRecords(records);
                                                adapter.notifyDataSetChanged();
                                                loadingMore = false;
                                            } else {
                                                records = records_array;
                                                adapter = new RecordAdapter(records, fieldNames,
                                                        moduleName);
                                                recyclerView.setAdapter(adapter);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that cannot be read, such as one without data, resets
                                // paging so the list empties. The lines after the catch still hide
                                // the spinners and the error layout.
                                resetPaging();
                            }
                            refreshLayout.setRefreshing(false);
                            loadMoreProgress.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String error, ErrorType type) {
                            // An authentication error opens the re-login dialog, and a new token
                            // restarts the chain from loadFilters. Other errors show the error
                            // layout.
                            refreshLayout.setRefreshing(false);
                            loadMoreProgress.setVisibility(View.GONE);
                            if (type == ErrorType.AUTHENTICATION_ERROR) {
                                AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                                    @Override
                                    public void onTokenRefreshed(String newToken) {
                                        listener.setToken(newToken);
                                        loadFilters(module);
                                    }
                                }).show();
                            } else {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, getContext());

            builder.setMethod("POST");
            builder.addParam("token", listener.getToken());

            GraphqlRequest graphqlRequest = builder.build();
            graphqlRequest.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a records load for the current module and leaves search mode. It reuses the name
     * fields cached on the module, or fetches them through get_schema. For owner, ownerUser and
     * Users, it fixes them to label and is_user without a request. The fields then go to
     * loadRecords. page is kept as the caller set it: 1 after loadFilters or applySort, or the
     * next page from the scroll listener.
     */
    final void loadModuleRecords() {
        try {
            // Clearing the text fires the text watcher, which drops any pending search and, since
            // the text is empty, schedules none.
            searchEditText.setText("");
            searchEditText.clearFocus();
            searching = false;
            searchCancel.setClickable(false);

            final String moduleName = module.getModuleName();

            refreshLayout.setRefreshing(true);

            //get module fields for listing
            if (module.getNameFieldsModule().equals(moduleName)) {
                if (module.getNameFields().length() > 0 && !module.getNameFieldsQuery().equals("")) {
                    loadRecords(module.getNameFieldsQuery(), module.getNameFields());
                }
            } else {
                URL url;

                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ " +
                        "get_schema(module: " + "\"" + moduleName + "\") { " +
                        "nameFields } }&module=" + moduleName + "&action=describe");

                Log.d("moduel", moduleName);

                if (moduleName.equals("owner") || moduleName.equals("ownerUser") || moduleName.equals("Users")) {
                    // Example: the fixed fields label and is_user give the query text " label
                    // is_user", each field led by a space, which is placed after id in the records
                    // request.
                    JSONArray object = new JSONArray("[\"label\", \"is_user\"]");
                    module.setNameFields(object, moduleName);
                    String nameFields = "";
                    for (int i = 0; i < object.length(); i++) {
                        nameFields += " " + object.getString(i);
                    }
                    module.setNameFieldsQuery(nameFields);

                    this.loadRecords(nameFields, object);
                } else {
                    Log.d("NameFields Url", url.toString());
                    GraphqlRequest.RequestBuilder builder =
                            new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String nameFields = "";
                                        JSONObject data = response.getJSONObject("data");
                                        JSONObject getSchema = data.getJSONObject("get_schema");
                                        JSONArray nameFieldsArray = getSchema.getJSONArray(
                                                "nameFields");
                                        // Caching under this module name lets the next call for
                                        // the same module skip the schema request.
                                        module.setNameFields(nameFieldsArray, moduleName);
                                        // Example: the name fields firstname and lastname build "
                                        // firstname lastname".
                                        for (int i = 0; i < nameFieldsArray.length(); i++) {
                                            nameFields += (" " + nameFieldsArray.getString(i));
                                        }
                                        module.setNameFieldsQuery(nameFields);
                                        fieldNames = nameFieldsArray;
                                        loadRecords(nameFields, nameFieldsArray);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(String error, ErrorType type) {
                                    // An authentication error opens the re-login dialog, and a new
                                    // token restarts the chain from loadFilters.
                                    if (type == ErrorType.AUTHENTICATION_ERROR) {
                                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                                            @Override
                                            public void onTokenRefreshed(String newToken) {
                                                listener.setToken(newToken);
                                                loadFilters(module);
                                            }
                                        }).show();
                                    } else {
                                        refreshLayout.setRefreshing(false);
                                        errorLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, getContext());

                    builder.setMethod("POST");
                    builder.addParam("token", listener.getToken());

                    GraphqlRequest graphqlRequest = builder.build();
                    graphqlRequest.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs global_search for the term within this module. The first result group's rows are shown
     * in a new adapter, labelled by label and identified by crmid. hasMore is set false, so search
     * results are not paged. With no rows, the list and the overlay stay as they are.
     */
    private void searchRecords(String search_term) {
        try {
            errorLayout.setVisibility(View.GONE);

            searchQuery = search_term;

            final String moduleName = module.getModuleName();

            // Escape the term for use inside a GraphQL string literal, then for the URL's query, so
            // that a & or # in it stays in the value
            String escapedTerm = Uri.encode(search_term.replace("\\", "\\\\").replace("\"", "\\\""));

            // Example: the term a"b becomes a\"b inside the string literal and a%5C%22b in the
            // URL.
            URL url;

            // Products and Services results also carry unit_price, which a reference pick sends as
            // the list price.
            if (moduleName.equals("Products") || moduleName.equals("Services")) {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ " +
                        "global_search(value: " + "\"" + escapedTerm + "\", searchModule: \"" + moduleName + "\") { " +
                        "results { module data { label crmid unit_price } } } }&action=global_search");
            } else {
                url = new URL(listener.getBaseUrl()
                        + "/api/graphql/index.php?api=graphql&query={ " +
                        "global_search(value: " + "\"" + escapedTerm + "\", searchModule: \"" + moduleName + "\") { " +
                        "results { module data { label crmid  } } } }&action=global_search");
            }

            Log.d("Search", url.toString());

            GraphqlRequest.RequestBuilder builder =
                    new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                JSONObject globalSearch = data.getJSONObject("global_search");
                                JSONArray results = globalSearch.getJSONArray("results");
                                // Only the first result group is read, since the search names a
                                // single module.
                                JSONObject globalSearchResultsObject = results.getJSONObject(0);
                                JSONArray records_array = globalSearchResultsObject.getJSONArray("data");
                                records = new JSONArray();

                                JSONArray fieldNamesArray = new JSONArray();
                                fieldNamesArray.put("label");

                                hasMore = false;

                                if (records_array != null) {
                                    if (records_array.length() > 0) {
                                        for (int index = 0; index < records_array.length(); index++) {
                                            records.put(records_array.get(index));
                                        }
                                        // The old adapter is emptied before it is replaced by one
                                        // built on the search rows.
                                        adapter.clearRecords();
                                        adapter = new RecordAdapter(records, fieldNamesArray,
                                                moduleName);
                                        recyclerView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // The overlay shown while the box has focus is hidden once
                                        // rows arrive.
                                        searchOverlay.setVisibility(View.GONE);
                                        loadMoreProgress.setVisibility(View.GONE);
                                        errorLayout.setVisibility(View.GONE);
                                    }
                                }

                                refreshLayout.setRefreshing(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error, ErrorType type) {
                            if (type == ErrorType.AUTHENTICATION_ERROR) {
                                AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                                    @Override
                                    public void onTokenRefreshed(String newToken) {
                                        listener.setToken(newToken);
                                        loadFilters(module);
                                    }
                                }).show();
                            } else {
                                //Show error
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, getContext());

            builder.setMethod("POST");
            builder.addParam("token", listener.getToken());

            GraphqlRequest graphqlRequest = builder.build();
            graphqlRequest.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When homeActivity.recordSaved is set, favourites mode is left and the module reloads from
     * its filters.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (homeActivity.recordSaved) {
            if (showingFavourites == true) {
                showingFavourites = false;
            }
            loadFilters(module);
        }
    }

    /**
     * Points this fragment at another module. Dropping the adapter makes onActivityCreated load
     * the module rather than reattach the old list.
     */
    void updateModule(ModuleViewState module, boolean reference, boolean isTablet) {
        this.module = module;
        this.isReference = reference;
        this.isTablet = isTablet;
        if (adapter != null) {
            adapter.clearRecords();
            adapter = null;
        }
    }

    /**
     * Sets up the toolbar, pull to refresh, paging, offline hiding and search. It then either
     * reattaches a kept adapter or starts loading: Users go straight through loadModuleRecords,
     * and other modules through loadFilters. It expects onCreate and onCreateView to have set
     * module and the views.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        LinearLayout linearLayout = null;
        try {
            View view = getView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Any open keyboard for this window is closed.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                Toolbar toolbar =
                        (Toolbar) view.findViewById(R.id.recordlister_toolbar);
                linearLayout = view.findViewById(R.id.linearLayout);

                toolbar.setTitleTextColor(Color.WHITE);
                // The menu icon opens the drawer, and the back arrow used in reference mode goes
                // back; onOptionsItemSelected handles both under android.R.id.home.
                toolbar.setNavigationIcon(R.drawable.ic_menu);

                if (isReference) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                }

                ((HomeActivity)getActivity()).setSupportActionBar(toolbar);
            }

            ActionBar actionBar =
                    ((HomeActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                isTablet = getArguments().getBoolean("IsTablet");

                if (module != null) {
                    ((HomeActivity)getActivity()).getSupportActionBar()
                            .setTitle(module.getLabel());
                }
                // Tablets show no up or menu button.
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (isTablet) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
            }

            //Refresh
            setupRefresh();

            //Scroll listener
            setupScrollListener();

            //Hide list controls if there is no network connection
            updateOfflineViews();

            // showingFavourites is static and may already be on, in which case the search box gets
            // no listeners.
            if (!showingFavourites) {
                //setup search
                setupSearch();
            }

            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            } else {
                // Users modules skip the filter step, and the view with id linearLayout is hidden
                // for them.
                if (module.getModuleName().equals("Users")) {
                    loadModuleRecords();
                    linearLayout.setVisibility(View.GONE);
                } else {
                    loadFilters(module);
                }
            }

            // Reference mode hides the add button here as well as on each bind.
            if (isReference) {
                fab.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no active network, stops the spinners and hides the records layout and the custom
     * views, sort, favourite and map menu items. It also runs from onPrepareOptionsMenu each time
     * the menu is prepared.
     */
    private void updateOfflineViews() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                refreshLayout.setRefreshing(false);
                loadMoreProgress.setVisibility(View.GONE);
                recordsLayout.setVisibility(View.GONE);
                menu.findItem(R.id.custom_views)
                        .setVisible(false);
                menu.findItem(R.id.sort)
                        .setVisible(false);
                menu.findItem(R.id.favourite)
                        .setVisible(false);
                menu.findItem(R.id.map)
                        .setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context becomes listener and homeActivity, cast to RecordListener and HomeActivity, only
     * when it implements DrawerFragment.DrawerListener. Any other context, or a failing cast, ends
     * in an exception that is caught and printed here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof DrawerFragment.DrawerListener) {
                listener = (RecordListener) context;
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
     * Called with the Mine, Shared and Others groups, in that order.
     */
    final void setFilterArrays(JSONArray... arrays) {
        filterArrays = arrays;
    }

    /**
     * Reads the module and the reference flag from the arguments and turns on the options menu
     * callbacks.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            module = (ModuleViewState) getArguments().getSerializable("RECORD_LISTER_JOFORCE_MODULE");
            isReference = getArguments().getBoolean("Reference");
            this.setHasOptionsMenu(true);

            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(
                    Context.DOWNLOAD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In favourites mode the star is tinted and the list hidden as the menu is built. This is
     * skipped when recordSaved is set, since onResume then leaves favourites, and in reference mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.record_lister_options_menu, menu);

        // The menu is kept for updateOfflineViews and toggleFavourites.
        this.menu = menu;

        if (showingFavourites && !homeActivity.recordSaved && !isReference) {
            recordsLayout.setVisibility(View.GONE);

            MenuItem favourite = this.menu.findItem(R.id.favourite);
            Drawable starDrawable = favourite.getIcon();
            // mutate gives this drawable its own state, so the tint does not reach other uses of
            // the same icon.
            starDrawable.mutate();
            starDrawable.setColorFilter(getResources().getColor(R.color.mail),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rebuilds the custom views submenu from filterArrays each time the menu is prepared. It
     * checks the current filter and sort order and applies the offline hiding again. Before the
     * first filters reply it does nothing.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            if (filterArrays == null) {
                return;
            }
            MenuItem customViews = menu.findItem(R.id.custom_views);
            MenuItem sort = menu.findItem(R.id.sort);
            menu.findItem(R.id.favourite).setVisible(true);
            if (isReference) {
                menu.findItem(R.id.favourite).setVisible(false);
            }
            customViews.setVisible(true);
            sort.setVisible(true);
            if (module.getModuleName().equals("Contacts") || module.getModuleName().equals("Leads")) {
                isReference.booleanValue();
            }

            // The entries of an earlier preparation are removed before they are added again.
            customViews.getSubMenu().removeGroup(R.id.custom_views_group);
            // Only the first "All" filter is added, as the default entry
            boolean allFilterAdded = false;
            for (JSONArray filters : filterArrays) {
                for (int i = 0; i < filters.length(); i++) {
                    try {
                        JSONObject filter = filters.getJSONObject(i);
                        if (!filter.getString("name").equals("All") &&
                                !filter.getString("name").equals("Alle")) {
                            // Filter ids become item ids, which onOptionsItemSelected reads back
                            // as the chosen filter. Other filters get order 1, and the "All" entry
                            // gets order 0 with the Show all label, so it comes first. Example:
                            // Mine with All (4) and Open (12) gives Show all, then Open.
                            customViews.getSubMenu().add(R.id.custom_views_group,
                                    Integer.valueOf(filter.getString("id")), 1,
                                    filter.getString("name"));
                        } else if (!allFilterAdded) {
                            customViews.getSubMenu().add(R.id.custom_views_group,
                                    Integer.valueOf(filter.getString("id")), 0,
                                    getString(R.string.show_all));
                            // A module whose filter id is still -1 takes this All filter as its
                            // selection.
                            if (module.getFilterId() == -1) {
                                module.setFilterId(Integer.valueOf(filter.getString("id")));
                            }
                            allFilterAdded = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The group is made exclusively checkable, so checking one filter unchecks the rest.
            customViews.getSubMenu().setGroupCheckable(R.id.custom_views_group, true, true);
            customViews.getSubMenu().findItem(module.getFilterId()).setChecked(true);
            sort.getSubMenu().findItem(module.getSortOrder()).setChecked(true);
            updateOfflineViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout and binds the views used elsewhere. It reads module, so onCreate must
     * already have restored it from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_record_lister, viewGroup, false);
        try {
            recyclerView = view.findViewById(R.id.recordlister_recycler_view);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            loadMoreProgress = view.findViewById(R.id.load_more_progressbar);
            recordsLayout=view.findViewById(R.id.linearLayout);
            searchOverlay = view.findViewById(R.id.search_overlay);
            searchEditText = view.findViewById(R.id.search_edittext);
            searchCancel = view.findViewById(R.id.search_cancel);
            noRecordView = view.findViewById(R.id.noRecord);
            searchCancel.setClickable(false);
            refreshLayout = view.findViewById(R.id.recordRefresh);
            fab = view.findViewById(R.id.fab);
            if (!module.getModuleName().equals("SMSNotifier")) {
                fab.show();
            } else {
                fab.hide();
            }
            fab.setOnClickListener((View v) -> {
                listener.openAddFragment(module.getModuleName(), module.getLabel());
            });
            errorLayout = view.findViewById(R.id.errorLayout);
            errorLayout = view.findViewById(R.id.errorLayout);
            errorMessage = view.findViewById(R.id.error_message);
            tryAgainButton = view.findViewById(R.id.tryAgain);
            // Try again restarts the whole load chain at loadFilters.
            tryAgainButton.setOnClickListener((View _view) -> {
                loadFilters(module);
            });
            loader = view.findViewById(R.id.loader);
            loader.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Filter items are matched by their group, because their item ids are server filter ids rather
     * than menu resources. Choosing a filter or a sort order resets paging and reloads. Favourite
     * toggles the mode, and map opens the module's map. Home goes back in reference mode and
     * otherwise opens or closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == R.id.custom_views_group) {
            module.setFilterId(menuItem.getItemId());
            return applySort(menuItem);
        }
        switch (menuItem.getItemId()) {
            case R.id.sort_latest:
            case R.id.sort_oldest:
            case R.id.sort_ztoa:
            case R.id.sort_atoz:
                    // The sort order is stored as the menu item's resource id, which getSortField
                    // and getSortDirection switch on.
                    module.setSortOrder(menuItem.getItemId());
                    return applySort(menuItem);
            case R.id.favourite:
                toggleFavourites();
                break;
            case R.id.map:
                listener.openMap(module.getModuleName());
                break;
            case android.R.id.home:
                if (isReference) {
                    getActivity().onBackPressed();
                } else {
                    if (homeActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                        homeActivity.drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        homeActivity.drawerLayout.openDrawer(Gravity.START);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Marks the item checked, clears the paging state and reloads records with the current filter
     * and sort. It returns true so the menu event counts as handled.
     */
    private boolean applySort(MenuItem item) {
        try {
            item.setChecked(true);
            resetPaging();
            loadModuleRecords();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the normal list to page 1 with no records and no page pending. The adapter is
     * emptied at once, so stale rows vanish before the reply arrives and builds a new adapter
     * through the page 1 path. loadMorePage is left alone.
     */
    private void resetPaging() {
        try {
            page = 1;
            records = null;
            loadingMore = false;
            hasMore = false;
            if (adapter != null && recyclerView != null) {
                adapter.clearRecords();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the load chain for module and ends favourites mode unless in reference mode. It shows
     * the records layout, resets page to 1 and shows the module's label as the title. It then
     * requests the Mine, Shared and Others filter groups, and FiltersCallback handles the reply.
     */
    void loadFilters(ModuleViewState module) {
        try {
            if (!isReference) {
                showingFavourites = false;
            }

            recordsLayout.setVisibility(View.VISIBLE);
            page = 1;

            errorLayout.setVisibility(View.GONE);

            refreshLayout.setRefreshing(true);

            // The module passed in replaces the current one, so a re-login or retry with the same
            // state reloads it.
            this.module = module;

            (((HomeActivity) getActivity()).getSupportActionBar()).setTitle(this.module.getLabel());

            String moduleName = module.getModuleName();

            URL url = new URL(listener.getBaseUrl()
                    + "/api/graphql/index.php?api=graphql&query={" +
                    " get_filters(module: " + "\"" + moduleName + "\")" +
                    " { Mine { id name default } Shared { id name default } Others { id name default } } }&action=filters");

            GraphqlRequest.RequestBuilder builder = new GraphqlRequest.RequestBuilder(url, new FiltersCallback(this, module), getContext());

            builder.setMethod("POST");
            builder.addParam("token", listener.getToken());

            GraphqlRequest graphqlRequest = builder.build();
            graphqlRequest.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the next page when the end of the list is reached and more pages exist. Example: with
     * 100 rows, 8 on screen and the first visible at 92, 8 + 92 >= 100, so page 2 is requested.
     */
    private void setupScrollListener() {
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
           @Override
           public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
               try {
                   // While a page is on its way, further scrolling requests nothing.
                   if (loadingMore) {
                       return;
                   }

                   int visibleItemCount = layoutManager.getChildCount();
                   int totalItemCount = layoutManager.getItemCount();
                   int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                   if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                       if (hasMore) {
                           loadingMore = true;
                           loadMoreProgress.setVisibility(View.VISIBLE);

                           // Favourites page through loadMorePage and loadFavourites. The normal
                           // list moves page on and goes through loadModuleRecords, which reuses
                           // the cached name fields.
                           if (showingFavourites) {
                               loadMorePage++;
                               loadFavourites();
                           } else {
                               page += 1;
                               loadModuleRecords();
                           }
                       }
                   }
                   // Only positions in the normal list are kept for restoring later.
                   if (!searching && !showingFavourites) {
                       scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager())
                               .findFirstCompletelyVisibleItemPosition();
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       });}

    /**
     * Wires the search box. Focus enters search mode: the current list and hasMore are saved, the
     * list is emptied and the overlay is shown. Losing focus only disables cancel and leaves
     * search mode on. Typing schedules the search, and cancel restores the saved list.
     */
    private void setupSearch() {
        searchEditText.setOnFocusChangeListener((view, hasFocus) -> {
            try {
                if (hasFocus) {
                    searching = true;
                    searchCancel.setClickable(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        searchCancel.setTextColor(getResources()
                                .getColor(R.color.white, null));
                    } else {
                        searchCancel.setTextColor(getResources().getColor(R.color.white));
                    }
                    // The list and paging flag saved next are what cancelSearch restores.
                    searchOverlay.setVisibility(View.VISIBLE);
                    //hide existing records
                    savedRecords = records;
                    savedHasMore = hasMore;
                    records = new JSONArray();
                    if (adapter != null) {
                        adapter.clearRecords();
                    }
                } else {
                    searchCancel.setClickable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Example: typing "a", "an" and "ann" within a second sends one search, for
                    // "ann".
                    searchHandler.removeCallbacksAndMessages(null);
                    if (!s.toString().equals("")) {
                        // The spinner shows only once the overlay is gone, that is, after a search
                        // has shown rows.
                        if (searchOverlay.getVisibility() == View.GONE) {
                            refreshLayout.setRefreshing(true);
                        }

                        // Each non-empty change schedules its own search 1 second later, with
                        // searchPrefix in front, in place of the search still pending. Empty
                        // text, as cancelSearch sets, never searches.
                        searchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchRecords(searchPrefix + s.toString());
                            }
                        }, 1000);//wait for 1sec before triggering api call
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void afterTextChanged(Editable e) {

            }
        });
        searchCancel.setOnClickListener((view) -> {
            //Show saved records
            cancelSearch();
        });
    }

    /**
     * Pull to refresh reloads whatever is shown: the normal list from its filters, favourites from
     * their first page, or search results by repeating searchQuery.
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(() -> {
            try {
                page = 1;

                if (!searching && !showingFavourites) {
                    loadFilters(module);
                } else {
                    if (showingFavourites) {
                        loadMorePage = 1;
                        loadFavourites();
                    } else {
                        searchRecords(searchQuery);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Leaves search mode: hides the overlay and keyboard and clears the box. When the saved list
     * has rows, it puts that list back with its hasMore flag, a new adapter labelled by fieldNames
     * and the saved scroll position.
     */
    private void cancelSearch() {
        try {
            searchOverlay.setVisibility(View.GONE);
            searchEditText.setText("");
            searchEditText.clearFocus();
            searching = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                searchCancel.setTextColor(getResources()
                        .getColor(R.color.white, null));
            } else {
                searchCancel.setTextColor(getResources().getColor(R.color.white));
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }

            // searching was just cleared, so the restore depends only on the saved list having
            // rows. An empty saved list leaves the current rows in place.
            if (!searching && savedRecords.length() > 0) {
                records = new JSONArray();
                records = savedRecords;
                hasMore = savedHasMore;

                adapter.clearRecords();
                // fieldNames still holds the module's name fields, because search rows are
                // labelled with a local label list.
                adapter = new RecordAdapter(records, fieldNames,
                        module.getModuleName());
                recyclerView.setAdapter(adapter);

                adapter.notifyDataSetChanged();

                layoutManager.scrollToPosition(scrollPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches favourites mode and tints the star to match. Entering keeps the current list in
     * favouriteRecords and loads page 1 of starred records. Leaving restores that list and its
     * hasMore flag. A kept adapter is rebuilt at once on the new list.
     */
    private void toggleFavourites() {
        showingFavourites = !showingFavourites;
        refreshLayout.setRefreshing(false);
        MenuItem favourite = this.menu.findItem(R.id.favourite);
        Drawable starDrawable = favourite.getIcon();
        starDrawable.mutate();

        JSONArray toSave = fieldNames;

        if (showingFavourites) {
            starDrawable.setColorFilter(getResources().getColor(R.color.mail),
                    PorterDuff.Mode.SRC_IN);
            recordsLayout.setVisibility(View.GONE);
            // The list shown now is kept to come back to when the mode is left.
            favouriteRecords = records;
            favouriteHasMore = hasMore;
            records = new JSONArray();
            loadMorePage = 1;
            loadFavourites();
        } else {
            starDrawable.setColorFilter(getResources().getColor(R.color.white),
                    PorterDuff.Mode.SRC_IN);
            recordsLayout.setVisibility(View.VISIBLE);
            records = new JSONArray();
            records = favouriteRecords;
            hasMore = favouriteHasMore;
            // While searching, rows are labelled by label, the one field that search results
            // carry.
            if (searching) {
                searchCancel.setClickable(true);

                toSave = new JSONArray();
                toSave.put("label");
            }
        }

        // Without an adapter nothing is rebuilt here; when favourites mode is entered, the page 1
        // reply still creates one.
        if (adapter != null) {
            adapter.clearRecords();
            adapter = new RecordAdapter(records, toSave, module.getModuleName());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // Only the normal list returns to its saved scroll position.
        if (!showingFavourites) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }
}
