/*
 * Searches every module on the server at once and lists the hits grouped by module. Typing
 * schedules a search one second after the last change; the search posts a GraphQL global_search
 * query and builds groupNames, childData and a new SearchResultsAdapter from the answer. The host
 * activity, taken in onAttach, supplies the server address and token and receives the adapter's
 * requests to open or edit a record. A delete goes from the adapter through confirmDelete to
 * deleteRecord, which removes the row from childData. An authentication error offers a token
 * refresh, after which a search is sent again.
 */
package com.selsalia.crm.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;
import com.selsalia.crm.SessionAccess;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchFragment extends Fragment {

    /**
     * The host activity seen as the search callback, set in onAttach; it is the source of the base
     * URL and token for every request.
     */
    private GlobalSearchFragment.GlobalSearchListener listener;
    /**
     * The same host cast to HomeActivity, used only for its drawer in onOptionsItemSelected.
     */
    private HomeActivity activity;
    private EditText searchBox;
    private ImageView clearButton;
    /**
     * Replaced on each answer that has results; null until the first such answer.
     */
    private SearchResultsAdapter adapter;
    private ExpandableListView resultsList;
    /**
     * Module names in answer order; group i of the list is groupNames.get(i), which is also its
     * key in childData.
     */
    List<String> groupNames;
    /**
     * Records per module name. The adapter receives this very map, so a removal here is what the
     * list shows after notifyDataSetChanged.
     */
    HashMap<String, JSONArray> childData;
    private TextView noRecordText;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set when a delete is confirmed and never cleared; the delete callbacks dismiss it and show a
     * toast only when it is non-null.
     */
    private ProgressDialog progressDialog = null;
    /** Holds the one pending search; each change of the text replaces it. */
    private final Handler searchHandler = new Handler();

    /**
     * Posts a delete_record mutation for one record. When data.delete_record is "true", the record
     * at groupPosition and childPosition is removed from childData and the list is redrawn. The
     * positions are used as they were when the row was drawn.
     */
    private void deleteRecord(String id, String module, int groupPosition, int childPosition) {
        try {
            String baseUrl = this.listener.getBaseUrl();

            // Module and id go into the URL's mutation text; the token is added separately through
            // the builder below.
            URL graphqlUrl = new URL(baseUrl + "/api/graphql/index.php?api=graphql&query=mutation { delete_record(module: \"" + module + "\", id: " + id + ") }&module=" + module);

            GraphqlRequest.RequestBuilder connector = new GraphqlRequest.RequestBuilder(graphqlUrl, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A body without data.delete_record counts as a failed delete.
                        JSONObject data = response.optJSONObject("data");
                        String result = data == null ? "" : data.optString("delete_record");
                        // The progress dialog comes from confirmDelete, so this toast pairs with
                        // the Yes press that started the delete.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), result.equals("true") ? R.string.deleted_successfully : R.string.deleted_failed, Toast.LENGTH_SHORT).show();
                        }

                        if (result.equals("true")) {
                            Log.d("delete", result);

                            // Removal by index from the array the adapter renders. For example,
                            // group 1, child 2 drops the third record of the second module.
                            childData.get(groupNames.get(groupPosition)).remove(childPosition);

                            // No new adapter is needed, since the adapter reads this same map.
                            adapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.deleted_failed, Toast.LENGTH_SHORT).show();
                    }
                    // On a rejected token the prompt can store a new one, but the delete is not
                    // sent again; the user has to repeat it.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                listener.setToken(newToken);
                            }
                        }).show();
                    }

                }
            }, getContext());

            connector.setMethod("POST");
            connector.addParam("token", this.listener.getToken());

            GraphqlRequest request = connector.build();

            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends one global_search query and, on an answer with results, replaces groupNames, childData
     * and the adapter. It runs after the typing delay, on pull-to-refresh, and again with the same
     * text after a token refresh.
     */
    private void globalSearch(String searchString) {
        try {
            String baseUrl = this.listener.getBaseUrl();

            // Escape the value so it cannot break out of the GraphQL string literal, then for the
            // URL's query, so that a & or # in it stays in the value
            String escapedSearch = Uri.encode(searchString.replace("\\", "\\\\").replace("\"", "\\\""));

            // For the text a"b the value becomes a\"b and then a%5C%22b, which decodes back to
            // a\"b inside the quoted argument.
            URL graphqlUrl = new URL(baseUrl + "/api/graphql/index.php?api=graphql&query={ global_search(value: \"" + escapedSearch + "\") { results { module data { label crmid } } } }&action=global_search");

            GraphqlRequest.RequestBuilder connector = new GraphqlRequest.RequestBuilder(graphqlUrl, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getJSONObject throws on a missing key, so an answer lacking
                        // data.global_search.results is only printed by the catch below and the
                        // screen is left unchanged.
                        JSONObject data = response.getJSONObject("data");
                        JSONObject results = data.getJSONObject("global_search");
                        JSONArray resultsArray = results.getJSONArray("results");

                        // An empty answer shows the no-record text and hides the list and the
                        // keyboard. groupNames, childData and adapter still hold the previous
                        // results.
                        if(resultsArray.length() == 0) {
                            noRecordText.setText(getString(R.string.no_record_found));
                            noRecordText.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                            resultsList.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } else {
                            // New collections for each answer; the old adapter keeps the old ones
                            // and is replaced below.
                            groupNames = new ArrayList<>();
                            childData = new HashMap<>();
                            for (int i = 0; i < resultsArray.length(); i++) {
                                JSONObject moduleBox = resultsArray.getJSONObject(i);
                                //Get the data from module object
                                JSONArray dataArray = moduleBox.getJSONArray("data");

                                // Index i keeps the server's order, and the module name is also
                                // the childData key for the same records.
                                groupNames.add(i, moduleBox.getString("module"));

                                childData.put(moduleBox.getString("module"), dataArray);
                            }

                            adapter = new SearchResultsAdapter(
                                    getContext(),
                                    groupNames,
                                    childData,
                                    GlobalSearchFragment.this,
                                    listener
                            );

                            resultsList.setAdapter(adapter);
                            resultsList.setVisibility(View.VISIBLE);
                            // Only the first module opens expanded. This branch runs only when the
                            // array has at least one entry, so group 0 exists.
                            resultsList.expandGroup(0);
                            swipeRefresh.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    swipeRefresh.setRefreshing(false);
                    // After a new token is obtained, the same search is sent again.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(getContext(), new AuthErrorHandler.TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String newToken) {
                                listener.setToken(newToken);
                                // Resends the same text once the refreshed token is stored.
                                globalSearch(searchString);
                            }
                        }).show();
                    } else {
                        // Other failures show the search-failed text and leave the list as it was.
                        noRecordText.setText(R.string.search_failed);
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                }
            }, getContext());

            connector.setMethod("POST");
            connector.addParam("token", this.listener.getToken());

            GraphqlRequest request = connector.build();

            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the watcher that turns typing into delayed searches. It is called from
     * onActivityCreated, after onCreateView has bound every view it uses.
     */
    private void bindSearchWatcher() {
        this.searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            @Override
            public void onTextChanged(final CharSequence text, int start,
                                      int before, int count) {

                try {
                    // Cancels the search scheduled by an earlier change, also when the text is now
                    // empty.
                    searchHandler.removeCallbacksAndMessages(null);
                    // Text set while the box lacks focus does not start a search.
                    if (!text.toString().equals("") && searchBox.hasFocus()) {
                        noRecordText.setVisibility(View.GONE);
                        clearButton.setColorFilter(Color.WHITE);
                        swipeRefresh.setRefreshing(true);
                        resultsList.setVisibility(View.GONE);

                        // Each change schedules its own search 1000 ms later, in place of the
                        // search still pending.
                        searchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Searches the text captured at this change. Typing "a" then "ab"
                                // within a second sends only "ab".
                                globalSearch(text.toString());

                            }
                        }, 1000);

                    } else {
                        // Empty text only drops the pending search and resets the clear button
                        // and hint. Results already on screen stay as they are.
                        clearButton.setColorFilter(Color.GRAY);
                        searchBox.setHint(getString(R.string.type_for_search));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Entry point for the adapter's delete icon. On Yes a blocking progress dialog opens before
     * deleteRecord sends the mutation. The module name is the dialog's message, and the positions
     * pass through unchanged.
     */
    public void confirmDelete(final String recordID, final String moduleName, final int groupPosition, final int childPosition) {

        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            // set title
            alertDialogBuilder.setTitle(getString(R.string.areYouSureWantToDelete));
            alertDialogBuilder.setMessage(moduleName);
            // set positive button: Yes message
            alertDialogBuilder.setPositiveButton(getString(R.string.yes),new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {

                        // Indeterminate and not cancelable, so it stays until a delete callback
                        // dismisses it.
                        progressDialog=ProgressDialog.show(getActivity(),"", getString(R.string.deleting_please_wait), true,false);

                        deleteRecord(recordID, moduleName, groupPosition, childPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // set negative button: Cancel
            alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter reads this on each row draw to mark matches. It returns the box's current text,
     * which may differ from the text that produced the results.
     */
    public String getSearchText() {
        return this.searchBox.getText().toString();
    }

    /**
     * Runs after onCreateView, so the views are bound. It sets up the toolbar, attaches the
     * watcher, restores earlier results and shows a notice when offline.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getView() != null) {
                // A missing IsTablet key reads as false. On a tablet, the up arrow switched on
                // below is switched off again.
                Boolean isTablet = getArguments().getBoolean("IsTablet");

                Toolbar toolbar = getView().findViewById(R.id.globalSearch_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
                ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (isTablet) {
                    ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }

                this.bindSearchWatcher();
                // A rebuilt view gets the kept adapter back, so the last results reappear without
                // a new search.
                if (this.adapter != null) {
                    this.resultsList.setAdapter(this.adapter);
                    this.resultsList.setVisibility(View.VISIBLE);
                }

                // The offline notice hides the list, but the watcher stays bound and typing still
                // schedules searches.
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (!isConnected) {
                    this.noRecordText.setText(R.string.no_offline_support_available);
                    this.noRecordText.setVisibility(View.VISIBLE);
                    this.resultsList.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the host as listener and as HomeActivity. For any other host, the RuntimeException
     * thrown here is caught and printed right below, so listener stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof GlobalSearchFragment.GlobalSearchListener) {
                listener = (GlobalSearchFragment.GlobalSearchListener) context;
                activity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the toolbar's home button reach onOptionsItemSelected.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_global_search, container, false);

        try {
            this.searchBox = view.findViewById(R.id.search_edittext);
            this.clearButton = view.findViewById(R.id.close);
            this.resultsList = view.findViewById(R.id.expandableListView);
            this.noRecordText = view.findViewById(R.id.noRecord);
            this.swipeRefresh = view.findViewById(R.id.swipeRefresh);

            // Pull-to-refresh searches the box's current text at once, with no delay and no check
            // for empty text or focus.
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh() {
                    globalSearch(searchBox.getText().toString());
                }
            });

            // Gray marks an empty box; the watcher turns it white when text is typed.
            this.clearButton.setColorFilter(Color.GRAY);

            this.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearButton.setColorFilter(Color.GRAY);
                    searchBox.setHint(getString(R.string.type_for_search));
                    // Setting the empty text fires the watcher too, which drops any search still
                    // pending.
                    searchBox.setText("");
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The home button toggles the host activity's left drawer.
                    if (this.activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        this.activity.drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        this.activity.drawerLayout.openDrawer(Gravity.LEFT);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every item, home included, still goes on to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides the session access it extends, the host must open a record for viewing or for
     * editing. The adapter calls both with the record's id, module name and label.
     */
    public interface GlobalSearchListener extends SessionAccess {
        void openEditFragment(String recordId, String moduleName, String label);

        void openRecordDetails(String recordId, String moduleName, ModuleViewState moduleViewState, String label);
    }
}
