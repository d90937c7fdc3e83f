/*
 * Handles the reply to a get_filters request for one module. It reads the Mine, Shared and Others
 * filter groups and gives them to both the fragment and the module state. It then has the options
 * menu rebuilt, selects the "All" filter and starts loading that module's records. An
 * authentication error opens the re-login dialog with a FiltersReauthCallback; any other error
 * shows the fragment's error layout.
 */
package com.selsalia.crm;

import android.util.Log;
import android.view.View;

import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import org.json.JSONArray;
import org.json.JSONObject;

class FiltersCallback implements GraphqlRequest.ResponseListener {
    final RecordListerFragment fragment;
    final ModuleViewState module;

    FiltersCallback(RecordListerFragment fragment, ModuleViewState module) {
        this.fragment = fragment;
        this.module = module;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("filter json", response.toString());
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject filters = data.getJSONObject("get_filters");
            JSONArray mine, shared, others;
            // If the server leaves a group out or sends it as a non-array, that group becomes
            // empty, so one bad group does not fail the whole reply.
            try {
                mine = filters.getJSONArray("Mine");
            } catch (Exception e) {
                mine = new JSONArray();
            }
            try {
                shared = filters.getJSONArray("Shared");
            } catch (Exception e) {
                shared = new JSONArray();
            }
            try {
                others = filters.getJSONArray("Others");
            } catch (Exception e) {
                others = new JSONArray();
            }

            // The fragment's filterArrays feeds the custom views submenu, and onPrepareOptionsMenu
            // does nothing while it is still null.
            fragment.setFilterArrays(mine, shared, others);

            module.setFilters(mine, shared, others);
            // Rebuilding the menu lets onPrepareOptionsMenu add the new filters.
            fragment.getActivity().invalidateOptionsMenu();
            // select the "All" filter
            module.setFilterId(fragment.findAllFilterId(module.getFilters()));
            // Records load only after the filter id is set, because the records request sends it
            // as filter_id. With no "All" or "Alle" filter, findAllFilterId gives 0.
            fragment.loadModuleRecords();
            fragment.loader.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            // A reply without data.get_filters, such as a server error, fails like onError does.
            fragment.errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String error, ErrorType type) {
        if (type == ErrorType.AUTHENTICATION_ERROR) {
            // A new token from the AuthErrorHandler repeats this filters request for the
            // same module.
            AuthErrorHandler.create(fragment.getContext(), new FiltersReauthCallback(this)).show();
        } else {
            fragment.errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
