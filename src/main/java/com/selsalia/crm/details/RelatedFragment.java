/*
 * Shows the records related to one parent record, for a related module the user picks in a
 * spinner, as a paged list of swipe-to-reveal rows with open, edit and delete actions.
 * onCreateView reads the parent module, record id, spinner menu and shared ModuleViewState from
 * the arguments, and onActivityCreated then wires the spinner and the scroll listener. Picking a
 * module resets paging and clears the cached columns, so refreshRecords first fetches the module's
 * name fields with get_schema, caches them in the state, then calls loadRelatedRecords to post a
 * get_related_records query for the current page. Scrolling to the end while moreRecords is true
 * raises page and appends the next page's rows. Row actions, the base URL and the token all go
 * through the host's OnRelatedActionListener.
 */
package com.selsalia.crm.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.selsalia.crm.R;
import com.selsalia.crm.SessionAccess;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Rows currently listed; null before the first load and after resetPaging, grown in place by
     * later pages and shrunk by a successful delete.
     */
    private JSONArray records;
    /**
     * Replaced by a new adapter whenever a first page arrives; later pages reuse it with the
     * appended records.
     */
    private RelatedAdapter adapter;
    private OnRelatedActionListener listener;
    /**
     * 1-based page number sent to the server; the scroll listener raises it before a request and a
     * failed request lowers it again.
     */
    private int page = 1;
    /**
     * Module name taken from the value side of spinnerMenu; used in every query and handed to the
     * listener for row actions.
     */
    private String relatedModule;
    private String moduleName;
    /**
     * Last moreRecords flag returned by the server; the scroll listener loads another page only
     * while it is true.
     */
    private boolean moreRecords = false;
    private TextView noRecordText;
    private ProgressBar loadMoreProgress;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from the moment the scroll listener asks for a page until that page's response or
     * failure is handled.
     */
    private boolean loadingMore;
    /**
     * Shown while a delete is running and dismissed in both delete callbacks.
     */
    ProgressDialog progressDialog = null;
    private String recordId;
    /**
     * Comes from the arguments and caches the related columns and name fields, so later pages and
     * swipe refreshes can skip the schema request.
     */
    private ModuleViewState moduleState;
    private Spinner spinner;
    /**
     * Maps each spinner label (key) to a module name (value); the empty default is replaced when
     * the arguments carry a menu.
     */
    private Map<String, String> spinnerMenu = new HashMap<>();

    public RelatedFragment(){ }

    /**
     * Lists the keys of spinnerMenu as spinner labels; because it is a HashMap, their order is not
     * the order they were put in. An empty map gives an empty spinner, so no selection ever starts
     * a load.
     */
    private void setupSpinner() {
        try {
            List<String> options = new ArrayList();
            if(spinnerMenu.size() > 0) {
                Iterator it = spinnerMenu.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    options.add((String) pair.getKey());
                }
            }

            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(),
                    R.layout.related_text, R.id.related_text_id, options);
            spinner.setAdapter(adapter);

            // Spinner also reports its initial selection once laid out, so the first module's
            // records are loaded from here too.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    // The selected view is the row shown in the closed spinner; its text is
                    // painted white.
                    TextView textView = (TextView) view.findViewById(R.id.related_text_id);
                    textView.setTextColor(Color.WHITE);
                    String selectedItem = (String) parent.getSelectedItem();
                    // Turns the chosen label into the module name used by the queries.
                    relatedModule = spinnerMenu.get(selectedItem);
                    resetPaging();
                    // Clearing the cached columns and name fields makes refreshRecords fetch the
                    // schema of the newly chosen module instead of reusing the previous module's
                    // columns.
                    moduleState.setRelatedColumns("");
                    moduleState.setRelatedNameFields(new JSONArray());
                    refreshRecords();
                    // Qualified with RelatedFragment.this because the local ArrayAdapter named
                    // adapter would otherwise be meant; the fragment's list adapter is re-attached
                    // here, and the response later installs a fresh one.
                    recyclerView.setAdapter(RelatedFragment.this.adapter);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to page 1 and drops the rows; clearing the adapter's records makes getItemCount
     * return 0, so the list empties at once. The cached columns in moduleState are left as they
     * are.
     */
    private void resetPaging() {
        try {
            page = 1;
            records = null;
            loadingMore = false;
            moreRecords = false;
            if(adapter != null && recyclerView != null) {
                adapter.clearRecords();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Contract the host activity must meet; through SessionAccess it also supplies getBaseUrl,
     * getToken and setToken as used in this class.
     */
    public interface OnRelatedActionListener extends SessionAccess {
        public void openEditFragment(String recordId, String modulename, String label);
        public void openRecordDetails(String recordId, String modulename, ModuleViewState state, String recordTitle);
    }

    /**
     * Posts a delete_record mutation carried in the URL, with the token as a POST parameter, for
     * the record at the given list position.
     */
    private void deleteRecord(final String id, String moduleName, final int position) {
        try {
            URL baseUrl = new URL(listener.getBaseUrl()+"/api/graphql/index.php?api=graphql&query=mutation { " +
                    "delete_record(module: \""+ moduleName +"\", id: "+ id +") }&module="+ moduleName);

            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(baseUrl, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        JSONObject data = response.getJSONObject("data");
                        String recordStatus = data.getString("delete_record");
                        // The server answers with a string; any value other than "true" leaves the
                        // list unchanged, and the dialog is only dismissed.
                        if(recordStatus.equals("true")) {
                            records.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Rows after the removed one are rebound, so their click listeners
                            // capture their new positions; for example, deleting position 2 of 5
                            // leaves 4 records and rebinds from 2 on.
                            adapter.notifyItemRangeChanged(position, records.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String response, ErrorType errorType) {
                    // The progress dialog is closed on every error; only an authentication error
                    // goes further, offering a new token that is stored through the listener, and
                    // the delete is not retried.
                    ProgressDialog pd = progressDialog;
                    if(pd != null) pd.dismiss();

                    // Handle authentication error
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getActivity(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                listener.setToken(newToken);
                            }
                        }).show();
                    }
                }
            }, getActivity());

            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * defaultColumns is the list of columns to fetch after id, and names is the list of name
     * fields the adapter builds titles from. For example, names ["firstname","lastname"] gives
     * defaultColumns " firstname lastname", so each record is asked for as { id  firstname
     * lastname }.
     */
    private void loadRelatedRecords(final String defaultColumns, final JSONArray names){
        try {
            noRecordText.setVisibility(View.GONE);
            URL baseUrl = new URL(listener.getBaseUrl()+"/api/graphql/index.php?api=graphql&query={ get_related_records(" +
                    "module: \""+ moduleName +"\", " +
                    "id: "+ recordId +", " +
                    "related_module: \""+ relatedModule +"\", " +
                    "page: "+ page +" ) " +
                    "{ related_records " +
                    "{ id "+ defaultColumns +" } " +
                    "moreRecords } }&related_module="+ relatedModule +"&action=get_related_records");
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(baseUrl, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d("related records", response.toString()+ "records");
                        JSONObject data = response.getJSONObject("data");
                        JSONObject related_records = data.getJSONObject("get_related_records");
                        // Stored before the rows are handled, so the scroll listener sees whether
                        // another page exists.
                        moreRecords = related_records.getBoolean("moreRecords");
                        // Without name fields the rows could not be titled, so the response is not
                        // shown.
                        if(names != null && names.length() > 0) {
                            JSONArray recordsArray = related_records.getJSONArray("related_records");
                            if (recordsArray != null && recordsArray.length() > 0) {
                                // A later page is appended into the same JSONArray the adapter
                                // holds; a first page, or one arriving with no earlier records,
                                // replaces the array and gets a new adapter.
                                if(page > 1 && records != null && adapter != null) {
                                    for (int i = 0; i < recordsArray.length(); i++) {
                                        records.put(recordsArray.get(i));
                                    }
                                    adapter.setRecords(records);
                                    adapter.notifyDataSetChanged();
                                    // Clearing loadingMore re-enables the scroll trigger.
                                    loadingMore = false;
                                } else {
                                    records = recordsArray;
                                    // A new adapter also brings a fresh ViewBinderHelper, so no
                                    // swipe state carries over from an earlier list.
                                    adapter = new RelatedAdapter(records, names);
                                    recyclerView.setAdapter(adapter);
                                }
                                refreshLayout.setRefreshing(false);
                                loadMoreProgress.setVisibility(View.GONE);
                            } else {
                                // An empty page also clears loadingMore, so the scroll trigger
                                // works again.
                                loadMoreProgress.setVisibility(View.GONE);
                                loadingMore = false;
                                // An empty later page leaves the rows already shown.
                                if (records == null || records.length() == 0) noRecordText.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        refreshLayout.setRefreshing(false);
                        loadMoreProgress.setVisibility(View.GONE);
                        noRecordText.setVisibility(View.VISIBLE);
                        // A failed next page is asked for again on the next scroll.
                        if (loadingMore) page--;
                        loadingMore = false;
                    }
                }

                @Override
                public void onError(String response, ErrorType errorType) {
                        // Any request error stops both progress indicators and shows the
                        // no-records text.
                        refreshLayout.setRefreshing(false);
                        loadMoreProgress.setVisibility(View.GONE);
                        noRecordText.setVisibility(View.VISIBLE);
                        // A failed next page is asked for again on the next scroll.
                        if (loadingMore) page--;
                        loadingMore = false;
                }
            }, getActivity());

            request.setMethod("POST");
            request.addParam("token", listener.getToken());
            request.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            loadMoreProgress.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } finally {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The cached columns are used only when both the name fields and the column string are
     * non-empty; otherwise the module's schema is fetched first and loading continues from its
     * response.
     */
    private void refreshRecords() {
        try {
            refreshLayout.setRefreshing(true);
            noRecordText.setVisibility(View.GONE);
            if (moduleState.getRelatedNameFields().length() > 0 &&
                    !moduleState.getRelatedColumns().equals("")) {
                loadRelatedRecords(moduleState.getRelatedColumns(), moduleState.getRelatedNameFields());
            } else {
                // The query asks only for nameFields of the related module.
                URL baseUrl = new URL(listener.getBaseUrl()+"/api/graphql/index.php?api=graphql&query=" +
                "{ get_schema(module: \""+ relatedModule +"\") { nameFields } }&module="
                        + relatedModule + "&action=describe");
                GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(baseUrl, new GraphqlRequest.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("related names", response.toString());

                            JSONObject data = response.getJSONObject("data");
                            JSONObject schema = data.getJSONObject("get_schema");
                            JSONArray names = schema.getJSONArray("nameFields");
                            moduleState.setRelatedNameFields(names);
                            // Each name gets a leading space, so ["subject"] becomes " subject",
                            // ready to go after id in the record query.
                            String defaultColumns = "";
                            for (int i=0; i< names.length(); i++) {
                                defaultColumns += " " + names.getString(i);
                            }
                            // Caching both values lets the next page and swipe refreshes go
                            // straight to loadRelatedRecords.
                            moduleState.setRelatedColumns(defaultColumns);
                            loadRelatedRecords(defaultColumns, names);
                        } catch (Exception e) {
                            e.printStackTrace();
                            refreshLayout.setRefreshing(false);
                            noRecordText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(String response, ErrorType errorType) {

                        // Handle authentication error
                        if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                            AuthErrorHandler.create(getActivity(), new AuthErrorHandler.TokenRefreshCallback() {
                                @Override
                                public void onTokenRefreshed(String newToken) {
                                    listener.setToken(newToken);
                                }
                            }).show();
                        } else {
                            // An unknown error replaces the no-records text with an offline
                            // notice; other errors just show the text as it stands.
                            if (errorType == ErrorType.UNKNOWN_ERROR) {
                                noRecordText.setVisibility(View.VISIBLE);
                                noRecordText.setText("No offline support available");
                            } else {
                                noRecordText.setVisibility(View.VISIBLE);
                            }
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, getActivity());

                request.setMethod("POST");
                request.addParam("token", listener.getToken());
                request.build().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scroll listener drives paging; setHasFixedSize tells the RecyclerView that its size does
     * not depend on how many rows the adapter holds.
     */
    private void setupScrollListener() {
        try {
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Blocks further page requests until the requested page has arrived or failed.
                    if (loadingMore) return;
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // Triggers once the last row is visible; for example, 20 rows with 8 on screen
                    // starting at row 12 gives 8 + 12 = 20, which reaches the total.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount && moreRecords) {
                        loadingMore = true; // Set loading in progress flag
                        loadMoreProgress.setVisibility(View.VISIBLE); // Show progress bar
                        // Fetch more records by incrementing page
                        page++;
                        // With cached columns this goes straight to loadRelatedRecords using the
                        // raised page.
                        refreshRecords();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreateView, so the spinner, list and spinnerMenu read from the arguments are
     * all ready when they are wired here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            setupSpinner();
            setupScrollListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is set only when the host context implements OnRelatedActionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof RelatedFragment.OnRelatedActionListener) {
                listener = (RelatedFragment.OnRelatedActionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so each row can reach the fragment's listener, relatedModule,
     * moduleState and progressDialog.
     */
    public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.RelatedViewHolder> {
        private JSONArray records;
        private JSONArray names;
        /**
         * Keeps each row's swipe open or closed state, keyed by the position string given in
         * onBindViewHolder.
         */
        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        RelatedAdapter(JSONArray records, JSONArray names) {
            this.records = records;
            this.names = names;
        }

        @Override
        public void onBindViewHolder(final RelatedViewHolder viewHolder, final int position) {
            try {
                final JSONObject record =  records.getJSONObject(position);
                final TextView txtRecordLabel = (TextView) viewHolder.swipeLayout.findViewById(R.id.recordLabel);
                String recordTitle = "";
                if (names.length() >= 2) {
                    recordTitle = record.getString(names.getString(0)) + " " +
                            record.getString(names.getString(1));
                } else {
                    recordTitle = record.getString(names.getString(0));
                }
                txtRecordLabel.setText(recordTitle);
                // Opening details passes the shared moduleState and the title as shown.
                txtRecordLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            listener.openRecordDetails(record.getString("id"), relatedModule, moduleState,
                                    txtRecordLabel.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                final ImageButton editButton = (ImageButton) viewHolder.swipeLayout.findViewById(R.id.editRecord);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String recordId = record.getString("id");
                            listener.openEditFragment(recordId, relatedModule, txtRecordLabel.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Delete first asks for confirmation with the row title as the message; Yes shows
                // a non-cancelable, indeterminate progress dialog and calls deleteRecord with the
                // position captured at bind time.
                final ImageButton deleteButton = (ImageButton) viewHolder.swipeLayout.findViewById(R.id.deleteRecord);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                        build.setTitle("Are you sure want to delete?");
                        build.setMessage(txtRecordLabel.getText());
                        build.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    progressDialog = ProgressDialog.show(getContext(), "", "Deleting. Please wait...", true, false);
                                    deleteRecord(record.getString("id"), relatedModule, position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = build.create();
                        alertDialog.show();
                    }
                });
            } catch (Exception e) {
                // A missing field makes getString throw, which skips the rest of the binding; the
                // swipe binding below still runs because it is outside the try.
                e.printStackTrace();
            }

            viewBinderHelper.bind(viewHolder.swipeLayout, String.valueOf(position));
        }

        @Override
        public RelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The record layout's root must be a SwipeRevealLayout for this cast to succeed.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.record, parent, false);
            RelatedViewHolder recordViewHolder = new RelatedViewHolder((SwipeRevealLayout) v);
            return recordViewHolder;
        }

        /**
         * Stores the array reference, so rows the fragment appends to that same array appear after
         * a notify.
         */
        void setRecords(JSONArray records) {
            this.records = records;
        }

        @Override
        public int getItemCount() {
            return (records == null) ? 0 : records.length();
        }

        /**
         * Clearing names as well as records leaves nothing to bind until a new adapter is built.
         */
        void clearRecords() {
            this.records = null;
            this.names = null;
        }

        class RelatedViewHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout swipeLayout;

            RelatedViewHolder(SwipeRevealLayout v) {
                super(v);
                this.swipeLayout = v;
            }
        }
    }

    /**
     * Collects the views and reads the arguments; moduleState stays null when the arguments do not
     * carry it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_related, container, false);
        try {
            spinner = view.findViewById(R.id.related_spinner);
            recyclerView = view.findViewById(R.id.recordlister_recycler_view);
            layoutManager = new LinearLayoutManager(getActivity());
            // use a linear layout manager
            recyclerView.setLayoutManager(layoutManager);
            loadMoreProgress = view.findViewById(R.id.load_more_progressbar);
            noRecordText = view.findViewById(R.id.noRecord);
            refreshLayout = view.findViewById(R.id.recordRefresh);

            Bundle args = getArguments();
            // A menu in the arguments replaces the empty default map.
            if (args.getSerializable("SpinnerMenu") != null) {
                spinnerMenu = (HashMap<String, String>) args.getSerializable("SpinnerMenu");
            }
            // The record id and module name are taken only when both are present.
            if (args.getString("ModuleName") != null &&
                    args.getString("RecordId") != null) {
                recordId = getArguments().getString("RecordId");
                moduleName = getArguments().getString("ModuleName");
            }

            if(args.getSerializable("JOFORCE_MODULE") != null) {
                moduleState = (ModuleViewState) getArguments().getSerializable("JOFORCE_MODULE");
            }

            // Swipe-to-refresh starts again from page 1 through resetPaging and keeps the cached
            // columns.
            refreshLayout.setOnRefreshListener(() -> { resetPaging(); refreshRecords(); });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }


}
