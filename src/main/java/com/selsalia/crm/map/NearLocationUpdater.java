/*
 * onLocationChanged builds a nearby_records query from the module name and the fix's latitude and
 * longitude, and sends it as a POST. The response's records are folded into a label-to-address map
 * before plotting. On an authentication error, the new token is stored and the same location is
 * run through onLocationChanged again, so the request is rebuilt with the fresh token. The three
 * provider and status callbacks do nothing.
 */
package com.selsalia.crm.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.selsalia.crm.R;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives NearLocationFragment's single location fix, asks the server for the module's records
 * near it, points the fragment's mapView at the layout's map and hands the records'
 * labels and addresses to MarkerPlotter, which geocodes and marks them.
 */
class NearLocationUpdater implements LocationListener {
    private final NearLocationFragment fragment;

    NearLocationUpdater(NearLocationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Module name and coordinates are written straight into the query text, using Java's
            // default double formatting.
            URL url = new URL(fragment.listener.getBaseUrl() + "/api/graphql/index.php?api=graphql&query={ nearby_records(module: \"" + fragment.moduleName + "\", latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude() + ") { records { id label address } } }&action=nearby_records");
            GraphqlRequest.RequestBuilder request = new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Marker title -> address; records sharing a label keep the last address.
                        JSONArray records = response.getJSONObject("data").getJSONObject("nearby_records").getJSONArray("records");
                        HashMap<String, String> locations = new HashMap<>();
                        for (int i = 0; i < records.length(); i++) {
                            locations.put(records.getJSONObject(i).getString("label"), records.getJSONObject(i).getString("address"));
                        }
                        // The map view is looked up only when the reply arrives. If the fragment
                        // has no view by then, the exception is caught below and nothing is
                        // plotted.
                        fragment.mapView = fragment.getView().findViewById(R.id.map);
                        // The new MarkerPlotter is not kept in any field.
                        new MarkerPlotter(fragment, locations);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    // Errors of any other type are ignored, and nothing is shown to the user.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        AuthErrorHandler.create(fragment.getContext(), newToken -> {
                            fragment.listener.setToken(newToken);
                            // Each retry is a full new request, so a repeated authentication
                            // failure shows the dialog again.
                            onLocationChanged(location);
                        }).show();
                    }
                }
            }, fragment.getContext());
            request.setMethod("POST");
            // Here the token goes as a request parameter rather than a "token" header.
            request.addParam("token", fragment.listener.getToken());
            request.build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Required below API 29, where LocationListener has no defaults for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
