/*
 * Waits for the device's location, and holds the map view and loader that MarkerPlotter later
 * updates. onAttach stores the host, which must implement NearLocationListener. onCreateView reads
 * the module name, shows the progress bar and calls requestLocationUpdates, and onActivityCreated
 * runs later and titles the toolbar with that name. requestLocationUpdates warns when neither GPS
 * nor network location is on, and asks for fine-location permission if it is missing. Once
 * permission is held, it requests a single fix delivered to a NearLocationUpdater, and
 * onRequestPermissionsResult calls it again after permission is granted.
 */
package com.selsalia.crm.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;
import com.selsalia.crm.SessionAccess;

/**
 * Shows a loader, asks for one location fix and holds the map view that MarkerPlotter draws on.
 * The host context must implement NearLocationListener.
 */
public class NearLocationFragment extends Fragment {

    private HomeActivity activity;
    public  NearLocationListener listener;
    /**
     * Read by MarkerPlotter, which starts it, draws markers on it and shows it once every lookup
     * has run.
     */
    public  MapView mapView;
    private NearLocationUpdater locationListener;
    public LocationManager locationManager;
    public String moduleName;
    /**
     * Shown in onCreateView and hidden by MarkerPlotter after the last entry is processed.
     */
    public  ProgressBar progressBar ;


    /**
     * Adds nothing beyond SessionAccess, so the host only has to meet that contract.
     */
    public interface NearLocationListener extends SessionAccess
    {

    }

    private void requestLocationUpdates() {

        try {

            // The criteria ask for a fine, low-power fix without altitude, bearing or speed, and
            // requestSingleUpdate uses them to choose a provider.
            Criteria criteria = new Criteria();

            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

            // A new updater is created on every call, including the retry after permission is
            // granted.
            locationListener = new NearLocationUpdater(this);
            locationManager =  (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if(locationManager!=null) {

                Boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // The dialog only offers the settings screen; the method goes on to the permission
                // check and the request in either case.
                if(!isGpsEnabled && !isNetworkEnabled) {
                    // no location provider is enabled
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Setting Dialog Message
                    builder.setMessage("Please activate location in your phone");
                    // Setting Positive "Turn On" Button
                    builder.setPositiveButton("Turn On",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system location settings so that the user can turn
                                    // a provider on.
                                    Intent gpsOptionsIntent = new Intent(  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(gpsOptionsIntent,0);
                                }
                            });

                    // Setting Negative "Cancel" Button
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });

                    // Showing Alert Message
                    builder.create().show();
                }
            }

            // The permission request is asynchronous. If permission is not yet granted, the update
            // is requested once it is, from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 0 is passed back to onRequestPermissionsResult, which does not
                // check it.
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
                return;
            }

            // A null looper delivers the callback on the calling thread's looper, which here is
            // the main thread.
            locationManager.requestSingleUpdate(criteria, locationListener, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission requested. A
        // denial makes no further request and leaves the loader visible.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Both the view and the host are needed: one to find the toolbar, the other to install
            // it as the action bar.
            if(getView() != null && getActivity() != null) {
                Toolbar toolbar = getView().findViewById(R.id.nearlocation_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                // moduleName was set in onCreateView, which runs before this callback; without the
                // argument the title is null.
                toolbar.setTitle(moduleName);

                ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
                ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Lets onOptionsItemSelected receive taps on the toolbar's up arrow.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a NearLocationListener, or not a HomeActivity, leads to an
            // exception that the catch below only prints, and listener and activity stay null.
            if (context instanceof NearLocationListener) {
                listener = (NearLocationListener) context;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_near_location, container, false);

        try {
            // With no arguments this line throws, and the catch skips both the loader and the
            // location request.
            moduleName = getArguments().getString("ModuleName");

             progressBar = rootView.findViewById(R.id.loader);
             progressBar.setVisibility(View.VISIBLE);

            requestLocationUpdates();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
