/*
 * Robolectric tests that drive the home screen's Caldroid calendar and its event list against the
 * stub server set up by CrmTestBase. Each test first calls open(), which fills the home, caldroid,
 * calendar and list fields that marker, row and titles read, and waits until the list shows at
 * least two events. The tests check day markers, the month title, today's events, deleting with
 * cancel and confirm, pull-to-refresh of an empty day, and opening the add, detail and edit
 * fragments with the right arguments.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends CrmTestBase {
    /**
     * Taken once per test instance; every day used below comes from withDayOfMonth, so all checked
     * dates stay in the current month.
     */
    private final LocalDate today = LocalDate.now();
    private HomeActivity home;
    private CaldroidFragment caldroid;
    private EventCalendarListener calendar;
    private RecyclerView list;

    private void open() throws Exception {
        home = startHome();
        caldroid = (CaldroidFragment) home.getSupportFragmentManager().findFragmentById(R.id.caldroid_container);
        calendar = (EventCalendarListener) caldroid.getCaldroidListener();
        list = home.findViewById(R.id.eventlister_recycler_view);
        // The adapter and its rows arrive asynchronously; two rows matches the two events the
        // first test expects for today.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
    }

    /**
     * Converts a day to a Date at local midnight, the form passed to Caldroid's date conversion
     * and to onSelectDate.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private Drawable marker(int day) {
        // The background drawable Caldroid holds for that day of the current month; null means the
        // day carries no marker.
        return caldroid.getBackgroundForDateTimeMap().get(CalendarHelper.convertDateToDateTime(date(today.withDayOfMonth(day))));
    }

    private ViewGroup row(int i) {
        // Measuring and laying out at a fixed 1000x2000 before each lookup makes the RecyclerView
        // bind view holders, so a row's views can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return (ViewGroup) list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Each entry is "label start-end", for example "Kick-off call 09:00-09:30", in adapter order.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.eventLabel)).getText() + " " + ((TextView) row(i).findViewById(R.id.startDate)).getText()
                    + "-" + ((TextView) row(i).findViewById(R.id.endDate)).getText());
        }
        return titles;
    }

    /**
     * Waits for the fragment with that tag, then checks it was opened for the Calendar module and
     * the given record id (null for a new record).
     */
    private void assertOpened(String tag, String recordId) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals("Calendar", f.getArguments().getString("ModuleName"));
        assertEquals(recordId, f.getArguments().getString("RecordId"));
    }

    @Test
    public void marksDaysWithEventsAndListsToday() throws Exception {
        open();
        // Picks a day with events (3, or 20 when today is the 3rd) and one expected to be empty
        // (10, or 11 when today is the 10th), so neither is today.
        int other = today.getDayOfMonth() == 3 ? 20 : 3, empty = today.getDayOfMonth() == 10 ? 11 : 10;
        waitFor(() -> marker(other) != null);
        assertEquals(R.drawable.event_indicator, shadowOf(marker(other)).getCreatedFromResId());
        assertNull(marker(empty));
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + today.getYear(), home.getSupportActionBar().getTitle());
        List<String> titles = titles();
        assertEquals("Kick-off call 09:00-09:30", titles.get(0));
        assertEquals("Lead meeting 14:00-15:00", titles.get(titles.size() - 1));
        String day = today.withDayOfMonth(empty).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // A month result reporting count 0 for the empty day, in dd-MM-yyyy form, must leave that
        // day without a marker.
        calendar.onMonthEventsLoaded(new JSONArray().put(new JSONObject().put("count", 0).put("date", day)), false);
        assertNull(marker(empty));
    }

    @Test
    public void deletesChosenDaysEventAfterConfirmAndRefreshShowsEmptyDay() throws Exception {
        open();
        // Uses the 20th, or the 3rd when today is the 20th; each of these days has one event,
        // named in the next assertion.
        int day = today.getDayOfMonth() == 20 ? 3 : 20;
        // Selecting a day replaces today's events in the list with that day's events.
        calendar.onSelectDate(date(today.withDayOfMonth(day)), null);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList(day == 20 ? "Contract review 11:00-11:30" : "Site visit 10:00-12:00"), titles());
        row(0).findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancelling, settle gives any stray request time to answer, so the unchanged count
        // proves nothing was deleted.
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        row(0).findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        View noRecord = home.findViewById(R.id.noRecord);
        // Right after the delete the empty-state view is still hidden; it only appears once a
        // refresh reloads the now empty day.
        assertEquals(View.GONE, noRecord.getVisibility());
        // The refresh listener has no public getter, so the private mListener field is read to
        // fire onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.eventRefresh))).onRefresh();
        waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
    }

    @Test
    public void addsOpensAndEditsEvents() throws Exception {
        open();
        CalendarFragment fragment = (CalendarFragment) home.getSupportFragmentManager().findFragmentByTag("CalendarFragment");
        // The add item from the calendar toolbar is handed straight to the fragment's menu
        // handler.
        fragment.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.calendar_toolbar)).getMenu().findItem(R.id.add_event));
        assertOpened("AddFragment", null);
        home.onBackPressed();
        waitFor(() -> home.findViewById(R.id.eventlister_recycler_view) != null);
        // Going back rebuilds the calendar screen, so the list is looked up again and waited on
        // before rows are read.
        list = home.findViewById(R.id.eventlister_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        ViewGroup first = row(0);
        // The row's second child opens the event's details; its edit button then opens the edit
        // form, both for record 28.
        first.getChildAt(1).performClick();
        assertOpened("RecordDetailsFragment", "28");
        first.findViewById(R.id.editRecord).performClick();
        assertOpened("EditFragment", "28");
    }
}
