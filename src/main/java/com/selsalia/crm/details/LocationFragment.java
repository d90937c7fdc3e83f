/*
 * Shows one address on an embedded map. onCreateView reads the "Address" argument and the fallback
 * view. onViewCreated starts the MapView and requests the map, and onMapReady geocodes the address
 * on a worker thread. Back on the main thread, it either drops a marker at the first match or
 * hides the map and shows the fallback view. The remaining callbacks forward the fragment's
 * lifecycle to the MapView.
 */
package com.selsalia.crm.details;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selsalia.crm.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

public class LocationFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Kept from onMapReady so that the posted result handler can add the marker.
     */
    GoogleMap googleMap;

    public MapView mapView;
    View rootView;
    /**
     * Address text to geocode; it stays empty if the argument is absent.
     */
    String address = "";
    TextView invalidLocationView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            mapView = (MapView) view.findViewById(R.id.map);
            if (mapView != null) {
                // The MapView needs its own onCreate before getMapAsync. Passing null means no
                // saved map state is restored.
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        try {
            MapsInitializer.initialize(getContext());

            googleMap = map;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
            // The geocoder blocks on the network, so it runs on its own thread; the map and the
            // views are changed back on the main thread, where get() hands over its result or error.
            FutureTask<List<Address>> geocode = new FutureTask<>(() -> coder.getFromLocationName(address, 1));
            new Thread(() -> {
            // run() performs the lookup on this worker thread and stores the resulting list or
            // exception in the task, so get() below returns at once.
            geocode.run();
            // post runs the block on the main thread, where views and the map may be changed.
            mapView.post(() -> {
            List<Address> locList;

            try {

                // get() rethrows a geocoder failure wrapped in an ExecutionException, and the
                // catch turns it into the "Network Failed" message.
                locList = geocode.get();

                // When there is no match, the fallback view keeps its own text, and only the
                // visibility of the two views is swapped.
                if (locList == null || locList.size() == 0) {
                    mapView.setVisibility(View.GONE);
                    invalidLocationView.setVisibility(View.VISIBLE);

                } else {
                    Address location = locList.get(0);

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    LatLng finalLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    MarkerOptions marker = new MarkerOptions();
                    marker.position(finalLocation);

                    marker.title(address);
                    googleMap.addMarker(marker);
                    // Zoom level 15 centres the camera on the marker at street scale.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(finalLocation, 15));
                }
            } catch (Exception e) {
                e.printStackTrace();
                mapView.setVisibility(View.GONE);
                invalidLocationView.setText("Network Failed");
                invalidLocationView.setVisibility(View.VISIBLE);
            }
            });
            }).start();
        } catch (Exception e) {
            // Reached when the setup before the worker starts throws; it shows the same message as
            // a failed lookup.
            e.printStackTrace();
            mapView.setVisibility(View.GONE);
            invalidLocationView.setText("Network Failed");
            invalidLocationView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            rootView = inflater.inflate(R.layout.fragment_location, container, false);

            Bundle bundle = getArguments();

            if (bundle.getString("Address") != null) {
                address = bundle.getString("Address");
            }

            invalidLocationView = rootView.findViewById(R.id.invalidLocation);


        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView receives each of the fragment's lifecycle events, and every forwarding call
        // skips it when it was never found.
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed together with the fragment's view, which is the view it belongs
        // to.
        if (mapView != null) mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

}
