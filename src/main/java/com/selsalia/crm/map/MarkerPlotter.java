package com.selsalia.crm.map;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Places one marker per entry of locations on NearLocationFragment's map view. Each key becomes
 * the marker title, and each value is the address text that gets geocoded.
 */
public class MarkerPlotter implements OnMapReadyCallback
{
    private NearLocationFragment  fragment;
    private HashMap<String, String> locations = new HashMap<>();

    MarkerPlotter(NearLocationFragment fragment, HashMap<String, String> locations)
    {
        this.fragment = fragment;

        this.locations= locations;
        if (fragment.mapView != null) {


                fragment.mapView.onCreate(null);
                fragment.mapView.onResume();
                // onMapReady runs later on this object and reads locations, so the map must be
                // assigned above before this call.
                fragment.mapView.getMapAsync(this);

        }else
        {
            // unable to get map
            Log.d("mapview","null");

        }



    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            MapsInitializer.initialize(fragment.getContext());
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            Geocoder coder = new Geocoder(fragment.getContext(), Locale.getDefault());
            // The geocoder blocks on the network, so the entries are looked up on their own thread;
            // the map and the views are changed back on the main thread.
            new Thread(() -> {
            List<Address> address ;

            try {
                for (Map.Entry<String, String> entry : locations.entrySet())
                {

                    String text = entry.getKey();
                    // At most one match is requested. An entry with no match, or whose lookup
                    // fails, is skipped and gets no marker.
                    try {
                        address = coder.getFromLocationName(entry.getValue(), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (address == null || address.size() == 0) {

                    }
                    else {

                        Address location = address.get(0);

                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        LatLng finalLocation = new LatLng(location.getLatitude(), location.getLongitude());

                        MarkerOptions marker = new MarkerOptions();
                        marker.position(finalLocation);

                        marker.title(text);
                        fragment.mapView.post(() -> {
                        googleMap.addMarker(marker);
                        // The camera moves to each marker in turn, so it ends on whichever entry
                        // the HashMap yields last, and HashMap order is unspecified.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(finalLocation, 10));
                        });
                    }
                }

                // Reached only after the whole loop finishes.
                fragment.mapView.post(() -> {
                fragment.progressBar.setVisibility(View.GONE);
                fragment.mapView.setVisibility(View.VISIBLE);
                });

            }catch (Exception e) {
                e.printStackTrace();
            }
            }).start();

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
