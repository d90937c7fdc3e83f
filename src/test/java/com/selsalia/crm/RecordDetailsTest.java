/*
 * Drives HomeActivity's record details screen under Robolectric against the records of the test
 * backend. Each test opens a record and waits for its summary rows. It then reads rows, taps their
 * icons or switches tabs. Rows are found by their label text and read by position inside them.
 * Icon taps are checked through the intent the shadow activity records as started next. Geocoding
 * goes through NameGeocoderShadow, whose static tables a test fills before opening the location
 * tab.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selsalia.crm.model.ModuleViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Registering the shadow makes Robolectric answer Geocoder.getFromLocationName in these tests from
 * NameGeocoderShadow's table instead of a network lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NameGeocoderShadow.class)
public class RecordDetailsTest extends CrmTestBase {

    /**
     * Reuses the given activity, so a test can open several records in a row. It returns only once
     * the summary tab has built at least one row, the sign that the record has loaded.
     */
    private static HomeActivity open(HomeActivity home, String module, String id, String label) {
        home.openRecordDetails(id, module, new ModuleViewState(module, label), label);
        waitFor(() -> summaryShown(home));
        return home;
    }

    /**
     * A null layout means the summary fragment is not showing yet, and an empty one that the
     * record has not arrived; both count as not shown.
     */
    private static boolean summaryShown(HomeActivity home) {
        ViewGroup summary = home.findViewById(R.id.summaryLayout);
        return summary != null && summary.getChildCount() > 0;
    }

    /**
     * Clicks the bottom navigation item and waits until the fragment with that tag exists and has
     * created its view, since the activity's findViewById cannot reach the tab's layout before
     * then.
     */
    private static void tab(HomeActivity home, int item, String shownTag) {
        home.findViewById(item).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(shownTag) != null
                && home.getSupportFragmentManager().findFragmentByTag(shownTag).getView() != null);
    }

    /** The row [label/value column, icon strip] whose label reads label. */
    private static ViewGroup row(View root, String label) {
        // Each direct child of root is one row; a child that is not laid out as a ViewGroup whose
        // first child is a ViewGroup starting with a TextView makes the casts throw
        // ClassCastException.
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ViewGroup r = (ViewGroup) ((ViewGroup) root).getChildAt(i);
            if (((TextView) ((ViewGroup) r.getChildAt(0)).getChildAt(0)).getText().toString().equals(label)) return r;
        }
        // Naming the label in the failure shows a renamed or missing field directly in the test
        // report.
        throw new AssertionError("no row " + label);
    }

    /**
     * The value is the second TextView in the row's label/value column; empty fields read "no
     * value", as the second test checks.
     */
    private static String value(ViewGroup row) {
        return ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /**
     * Icon indexes count within the row's icon strip. In these tests, 0 copies the value. For a
     * phone row, 1 dials and 2 texts. For email and website rows, 1 opens the matching app.
     */
    private static Intent tap(HomeActivity home, ViewGroup row, int icon) {
        ((ViewGroup) row.getChildAt(1)).getChildAt(icon).performClick();
        // Returns null when the tap started no activity, as with the copy icon, whose result is
        // checked through the clipboard and the toast instead.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void showsSummaryDetailsAndStartsActions() throws Exception {
        HomeActivity home = open(startHome(), "Contacts", "12", "Ana Rao");
        // The header layout holds fields outside the summary; the related account shows there as
        // its id, 10.
        View summary = home.findViewById(R.id.summaryLayout), header = home.findViewById(R.id.headerLayout);
        assertEquals("Ana Rao", ((Toolbar) home.findViewById(R.id.recorddetails_toolbar)).getTitle().toString());
        assertEquals("Ana", value(row(summary, "First Name")));
        assertEquals("10", value(row(header, "Account Name")));
        Intent dial = tap(home, row(summary, "Office Phone"), 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 89 111", dial.getDataString());
        assertEquals("sms:+49 89 111", tap(home, row(summary, "Office Phone"), 2).getDataString());
        assertEquals("mailto:ana@alpine.example", tap(home, row(summary, "Email"), 1).getDataString());
        // The copy icon starts no activity, so its result is read from the clipboard's first item
        // and the latest toast.
        tap(home, row(summary, "Last Name"), 0);
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Rao", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        tab(home, R.id.action_details, "DetailsFragment");
        View details = home.findViewById(R.id.detailsLayout);
        assertEquals("Munich", value(row(details, "Mailing City")));
        Intent web = tap(home, row(details, "Website"), 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ana.example", web.getDataString());
    }

    @Test
    public void emptyValuesShowNoValueWithoutActions() throws Exception {
        HomeActivity home = open(startHome(), "Contacts", "15", "Dan Weber");
        ViewGroup phone = row(home.findViewById(R.id.summaryLayout), "Office Phone");
        assertEquals("no value", value(phone));
        // An empty value leaves the icon strip with no children, so no dial, text or browse intent
        // can be started from it.
        assertEquals(0, ((ViewGroup) phone.getChildAt(1)).getChildCount());
        tab(home, R.id.action_details, "DetailsFragment");
        ViewGroup web = row(home.findViewById(R.id.detailsLayout), "Website");
        assertEquals("no value", value(web));
        assertEquals(0, ((ViewGroup) web.getChildAt(1)).getChildCount());
    }

    @Test
    public void locationTabMarksGeocodedAddress() throws Exception {
        // These coordinates come back from the shadow's lookup; the marker and the camera must
        // show exactly them.
        Address found = new Address(Locale.getDefault());
        found.setLatitude(48.137);
        found.setLongitude(11.575);
        // The key must match the text passed to getFromLocationName character for character,
        // leading space included, or the shadow returns an empty list and no marker appears.
        String address = " Street 1 Munich Bavaria Germany 80331";
        NameGeocoderShadow.PLACES.put(address, found);
        // The counter is static and keeps counts from earlier tests, so it is zeroed before the
        // lookup this test checks.
        NameGeocoderShadow.mainThreadCalls = 0;
        HomeActivity home = open(startHome(), "Contacts", "12", "Ana Rao");
        tab(home, R.id.action_location, "LocationFragment");
        GoogleMap map = ((MapView) home.findViewById(R.id.map)).getMap();
        waitFor(() -> map.getMarkers().size() == 1);
        // A non-zero count means the blocking lookup ran on the main looper's thread.
        assertEquals("geocoded on the main thread", 0, NameGeocoderShadow.mainThreadCalls);
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals(address, marker.getTitle());
        assertEquals("48.137,11.575", marker.getPosition().latitude + "," + marker.getPosition().longitude);
        assertEquals(marker.getPosition(), map.getCameraTarget());
    }

    @Test
    public void locationTabOnlyForContactsAndLeadsAndUnknownAddressShowsNotFound() throws Exception {
        // Accounts get no location tab, so findViewById returns null for its menu item.
        HomeActivity home = open(startHome(), "Accounts", "10", "Alpine Tours GmbH");
        assertNull(home.findViewById(R.id.action_location));
        // This lead's address is not in the shadow's table, so the lookup returns an empty list
        // and the tab shows the not-found text with the map hidden.
        open(home, "Leads", "19", "Hugo Lenz");
        tab(home, R.id.action_location, "LocationFragment");
        TextView invalid = home.findViewById(R.id.invalidLocation);
        waitFor(() -> invalid.getVisibility() == View.VISIBLE);
        assertEquals("Location not found", invalid.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.map).getVisibility());
    }

    @Test
    public void offlineShowsErrorAndTryAgainReloads() throws Exception {
        HomeActivity home = startHome();
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline part.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A null active network makes the record load fail, so the error layout shows instead of
        // the summary.
        network.setActiveNetworkInfo(null);
        home.openRecordDetails("12", "Contacts", new ModuleViewState("Contacts", "Contacts"), "Ana Rao");
        waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        network.setActiveNetworkInfo(online);
        // Try again repeats the load with the network restored; the summary must appear and the
        // error layout be hidden.
        home.findViewById(R.id.tryAgain).performClick();
        waitFor(() -> summaryShown(home));
        assertEquals(View.GONE, home.findViewById(R.id.errorLayout).getVisibility());
    }
}
