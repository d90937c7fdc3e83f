/*
 * Robolectric tests for the home drawer: the signed-in user's name, its three sections, opening
 * module lists, collapsing and reopening a section, and retrying after the menu fails to load.
 * section indexes section_holder's children, and tapHeader taps a section header, then advances
 * the main looper's clock so the collapse or expand finishes before heights are read.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends CrmTestBase {

    private static View section(HomeActivity home, int i) {
        return ((ViewGroup) home.findViewById(R.id.section_holder)).getChildAt(i);
    }

    private static void tapHeader(HomeActivity home, int i) {
        section(home, i).findViewById(R.id.section).performClick();
        // Advances the looper one second so the section's collapse or expand finishes before its
        // height is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsUserAndSectionsAndOpensModules() throws Exception {
        HomeActivity home = startHome();
        waitFor(() -> "Admin User".equals(((TextView) home.findViewById(R.id.username)).getText().toString()));
        ViewGroup sections = home.findViewById(R.id.section_holder);
        assertEquals(3, sections.getChildCount());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) labels[i] = ((TextView) section(home, i).findViewById(R.id.section_label)).getText().toString();
        assertEquals(Arrays.asList("Marketing", "Sales", "MORE"), Arrays.asList(labels));
        View marketing = section(home, 0).findViewById(R.id.section_modules_holder);
        assertEquals(View.VISIBLE, marketing.getVisibility());
        // MORE starts collapsed while Marketing is open; tapHeader(home, 2) opens MORE so the
        // Services button can be found.
        assertEquals(View.GONE, section(home, 2).findViewById(R.id.section_modules_holder).getVisibility());

        assertEquals(Arrays.asList("Baltic Travel Ltd", "Alpine Tours GmbH"), rows(openModule(home, "Accounts")));
        tapHeader(home, 2);
        assertEquals(Arrays.asList("City Tour", "Airport Transfer"), rows(openModule(home, "Services")));
        ViewGroup row = (ViewGroup) ((ViewGroup) list(home).getView().findViewById(R.id.recordlister_recycler_view)).getChildAt(0);
        // Tapping the first row's second child moves away from the list; reopening Accounts
        // afterwards must show its rows again.
        row.getChildAt(1).performClick();
        waitFor(() -> !list(home).isVisible());
        assertEquals(Arrays.asList("Baltic Travel Ltd", "Alpine Tours GmbH"), rows(openModule(home, "Accounts")));

        // Height taken while expanded; collapsing sets the layout height to 0 and expanding again
        // must restore exactly this value.
        int open = marketing.getHeight();
        tapHeader(home, 0);
        assertEquals(0, marketing.getLayoutParams().height);
        tapHeader(home, 0);
        assertEquals(open, marketing.getLayoutParams().height);
    }

    @Test
    public void tryAgainLoadsMenuAfterError() throws Exception {
        // Going offline before the activity is built makes the menu load fail and show the error
        // view; once back online, Try Again loads the three sections and hides it.
        setOnline(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent()).setup().get();
        View error = home.findViewById(R.id.errorView);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        setOnline(true);
        home.findViewById(R.id.tryAgain).performClick();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.section_holder)).getChildCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }
}
