package com.selsalia.crm.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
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

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NameGeocoderShadow.class)
public class NearLocationTest extends CrmTestBase {

    private static void place(String address, double latitude) {
        Address found = new Address(Locale.GERMANY);
        found.setLatitude(latitude);
        found.setLongitude(11.6);
        NameGeocoderShadow.PLACES.put(address, found);
    }

    @Test
    public void mapMarksModuleRecordsNearTheFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        place("Street 1, Munich, 80331, Germany", 48.1);
        place("Hauptstrasse 5, Freising, 85354, Germany", 48.4);

        HomeActivity home = startHome();
        ((Toolbar) openModule(home, "Contacts").getView().findViewById(R.id.recordlister_toolbar)).getMenu()
                .performIdentifierAction(R.id.map, 0);
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        shadowOf(locations).simulateLocation(fix);

        NearLocationFragment near = (NearLocationFragment) home.getSupportFragmentManager().findFragmentByTag("NearLocationFragment");
        MapView map = near.getView().findViewById(R.id.map);
        waitFor(() -> map.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, near.progressBar.getVisibility());
        Map<String, Double> markers = new TreeMap<>();
        for (MarkerOptions marker : map.getMap().getMarkers()) markers.put(marker.getTitle(), marker.getPosition().latitude);
        assertEquals("{Ana Rao=48.1, Ben Okafor=48.4}", markers.toString());
    }
}
