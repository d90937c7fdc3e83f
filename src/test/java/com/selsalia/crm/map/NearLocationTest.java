/*
 * Robolectric tests of the Contacts map. Record addresses are resolved through NameGeocoderShadow
 * and one GPS fix is simulated. map() grants the location permission up front or answers the
 * activity's request, enables GPS, and registers fake geocoder results. It then opens the Contacts
 * list, triggers the map menu item, waits for a location listener and delivers the fix. It returns
 * the map once it is visible and the progress bar is gone. markers() renders the markers as a
 * sorted title-to-latitude map for comparison.
 */
package com.selsalia.crm.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selsalia.crm.CrmTestBase;
import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.NameGeocoderShadow;
import com.selsalia.crm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NameGeocoderShadow.class)
public class NearLocationTest extends CrmTestBase {

    /**
     * Longitude is fixed at 11.6, so only the latitude tells two places apart, and markers()
     * compares latitudes only.
     */
    private static void place(String address, double latitude) {
        Address found = new Address(Locale.GERMANY);
        found.setLatitude(latitude);
        found.setLongitude(11.6);
        // PLACES is static and keyed by address, so a second put for the same address replaces the
        // first.
        NameGeocoderShadow.PLACES.put(address, found);
    }

    /** LocationManager as on a device: a request without the location permission throws. */
    @Implements(LocationManager.class)
    public static class DeviceLocationManager extends ShadowLocationManager {
        @Implementation
        protected void requestSingleUpdate(Criteria criteria, LocationListener listener, Looper looper) {
            // Checks the permission when the request is made, so a request sent before the
            // permission is granted fails as on a device.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            super.requestSingleUpdate(criteria, listener, looper);
        }
    }

    /** Opens the Contacts map, answers the permission request if one comes, and gives one fix; the map view. */
    private MapView map(boolean askPermission) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without askPermission, the permission is granted before the map opens, so no request is
        // expected.
        if (!askPermission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        place("Street 1, Munich, 80331, Germany", 48.1);
        place("Hauptstrasse 5, Freising, 85354, Germany", 48.4);

        HomeActivity home = startHome();
        ((Toolbar) openModule(home, "Contacts").getView().findViewById(R.id.recordlister_toolbar)).getMenu()
                .performIdentifierAction(R.id.map, 0);
        if (askPermission) {
            // Waits for the activity's request, grants the permission, then delivers the result by
            // hand as the system dialog would.
            waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // simulateLocation only reaches listeners already registered, so the fix is sent after the
        // fragment has asked for an update.
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        shadowOf(locations).simulateLocation(fix);

        NearLocationFragment near = (NearLocationFragment) home.getSupportFragmentManager().findFragmentByTag("NearLocationFragment");
        MapView map = near.getView().findViewById(R.id.map);
        waitFor(() -> map.getVisibility() == View.VISIBLE);
        // Once the map is visible, the progress bar must already be hidden.
        assertEquals(View.GONE, near.progressBar.getVisibility());
        return map;
    }

    private static String markers(MapView map) {
        // TreeMap orders entries by title, so toString is stable whatever order the markers were
        // added in, for example "{A=48.1, B=48.4}". Markers with equal titles collapse into one
        // entry.
        Map<String, Double> markers = new TreeMap<>();
        for (MarkerOptions marker : map.getMap().getMarkers()) markers.put(marker.getTitle(), marker.getPosition().latitude);
        return markers.toString();
    }

    @Test
    public void mapMarksModuleRecordsNearTheFix() throws Exception {
        // The counter is static and is reset before the run. It must stay zero, meaning no
        // geocoding ran on the main thread.
        NameGeocoderShadow.mainThreadCalls = 0;
        assertEquals("{Ana Rao=48.1, Ben Okafor=48.4}", markers(map(false)));
        assertEquals("geocoded on the main thread", 0, NameGeocoderShadow.mainThreadCalls);
    }

    /**
     * Adds DeviceLocationManager so the first location request depends on the permission that
     * map(true) grants only after the activity asks.
     */
    @Test
    @Config(shadows = {NameGeocoderShadow.class, DeviceLocationManager.class})
    public void firstRunAsksPermissionAndAFailedLookupSkipsOnlyItsMarker() throws Exception {
        // A failing lookup for the second address must drop only that marker. The finally block
        // empties the static set so later tests are not affected.
        NameGeocoderShadow.FAILING.add("Hauptstrasse 5, Freising, 85354, Germany");
        try {
            assertEquals("{Ana Rao=48.1}", markers(map(true)));
        } finally {
            NameGeocoderShadow.FAILING.clear();
        }
    }
}
