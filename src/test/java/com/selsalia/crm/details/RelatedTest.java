/*
 * Robolectric tests of the Related tab in a record's details. They cover the relation spinner,
 * deleting a related row with confirmation, editing it and opening it, paging in steps of 20, an
 * empty relation, a retry after an offline page failure, and pull-to-refresh restarting at page
 * one. related() starts home, opens the record, waits for SummaryFragment, opens the Related tab
 * and selects a relation through showRelated and choose. rows() then forces a layout of the
 * recycler so its row views exist and reads each row's label; rowView() finds a button inside the
 * row with a given label.
 */
package com.selsalia.crm.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsalia.crm.CrmTestBase;
import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;
import com.selsalia.crm.model.ModuleViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelatedTest extends CrmTestBase {

    /** Opens the record's Related tab and picks the relation labelled relation. */
    private HomeActivity related(String module, String id, String relation) throws Exception {
        HomeActivity home = startHome();
        home.openRecordDetails(id, module, new ModuleViewState(module, module), id);
        // The Related action is clicked only once the summary fragment is attached.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("SummaryFragment") != null);
        showRelated(home, relation);
        return home;
    }

    private static void showRelated(HomeActivity home, String relation) {
        home.findViewById(R.id.action_related).performClick();
        waitFor(() -> home.findViewById(R.id.related_spinner) != null);
        choose(home, relation);
    }

    private static void choose(HomeActivity home, String relation) {
        Spinner spinner = home.findViewById(R.id.related_spinner);
        // Selects only when the item differs from the current selection, without animation. If
        // relation is not in the spinner, nothing is selected and the wait below never succeeds.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(relation) && i != spinner.getSelectedItemPosition()) spinner.setSelection(i, false);
        // Waits until the selected view displays the relation label, so the caller sees the newly
        // chosen relation.
        waitFor(() -> relation.equals(((TextView) spinner.getSelectedView()).getText().toString()));
    }

    /** The labels of the related list's rows, after laying it out. */
    private static List<String> rows(HomeActivity home) {
        RecyclerView recycler = home.findViewById(R.id.recordlister_recycler_view);
        // Measures and lays out the recycler at a fixed 480 by 800 so its children match the
        // current adapter data. Only rows that fit in that area are returned, not every adapter
        // item.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) labels.add(((TextView) recycler.getChildAt(i).findViewById(R.id.recordLabel)).getText().toString());
        return labels;
    }

    private static View rowView(HomeActivity home, String label, int id) {
        RecyclerView recycler = home.findViewById(R.id.recordlister_recycler_view);
        // indexOf gives -1 for an absent label; getChildAt(-1) then returns null and findViewById
        // throws.
        return recycler.getChildAt(rows(home).indexOf(label)).findViewById(id);
    }

    /** Adds n contacts of the account straight through the server's save mutation. */
    private void addContacts(int n, String accountId) throws Exception {
        // One token is fetched and reused for all n mutations.
        String token = token();
        for (int i = 0; i < n; i++) {
            // Each mutation creates a contact named X GuestN linked to accountId. The response
            // must contain a process key.
            assertTrue(graphql(token, "mutation { process(data : {firstname : \"X\", lastname : \"Guest" + i + "\", account_id : \"" + accountId + "\"} , module : \"Contacts\") }").has("process"));
        }
    }

    @Test
    public void listsDeletesEditsAndOpensRelatedRecords() throws Exception {
        HomeActivity home = related("Accounts", "10", "Contacts");
        Spinner spinner = home.findViewById(R.id.related_spinner);
        List<Object> relations = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) relations.add(spinner.getItemAtPosition(i));
        // A null comparator sorts by natural order, so the check ignores the spinner's item order.
        relations.sort(null);
        assertEquals(List.of("Contacts", "Opportunities", "Quotes"), relations);
        waitFor(() -> rows(home).equals(List.of("Ana Rao", "Ben Okafor")));

        rowView(home, "Ben Okafor", R.id.deleteRecord).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog's message is the label of the row being deleted.
        assertEquals("Ben Okafor", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        settle();
        // Before the positive button is pressed, both rows must still be listed.
        assertEquals(List.of("Ana Rao", "Ben Okafor"), rows(home));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(home).equals(List.of("Ana Rao")));

        rowView(home, "Ana Rao", R.id.editRecord).performClick();
        waitFor(() -> home.inputFields.containsKey("lastname"));
        assertEquals("Rao", home.inputFields.get("lastname").getText().toString());
        // The edit screen receives the remaining contact's record id, 12, in its arguments.
        assertEquals("12", home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments().getString("RecordId"));
        home.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("SummaryFragment") != null);
        // After popping back to the summary, the Related tab and relation are selected again
        // before the list is read.
        showRelated(home, "Contacts");
        waitFor(() -> rows(home).equals(List.of("Ana Rao")));

        rowView(home, "Ana Rao", R.id.recordLabel).performClick();
        waitFor(() -> "Ana Rao".equals(String.valueOf(((Toolbar) home.findViewById(R.id.recorddetails_toolbar)).getTitle())));
        Fragment details = home.getSupportFragmentManager().findFragmentByTag("RecordDetailsFragment");
        assertEquals("Contacts", details.getArguments().getString("ModuleName"));
        assertEquals("12", details.getArguments().getString("RecordId"));
    }

    @Test
    public void pagingAppendsAndEmptyRelationShowsNoRecord() throws Exception {
        // With 21 added contacts, the account's relation holds 22 rows, as the wait for 22 below
        // shows. The first page holds 20, and scrolling to the end appends the last 2.
        addContacts(21, "11");
        HomeActivity home = related("Accounts", "11", "Contacts");
        RecyclerView recycler = home.findViewById(R.id.recordlister_recycler_view);
        waitFor(() -> !rows(home).isEmpty() && recycler.getAdapter().getItemCount() == 20);
        // A scroll far beyond the content reaches the end of the list, which triggers the next
        // page.
        recycler.scrollBy(0, 100000);
        waitFor(() -> recycler.getAdapter().getItemCount() == 22);

        // The Quotes relation of this account has no rows, so the list empties and the no-record
        // text shows.
        choose(home, "Quotes");
        TextView none = home.findViewById(R.id.noRecord);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No record found", none.getText().toString());
        assertEquals(0, recycler.getAdapter().getItemCount());
    }

    @Test
    public void failedNextPageLoadsOnNextScrollAndRefreshStartsAtPageOne() throws Exception {
        addContacts(21, "11");
        HomeActivity home = related("Accounts", "11", "Contacts");
        RecyclerView recycler = home.findViewById(R.id.recordlister_recycler_view);
        waitFor(() -> !rows(home).isEmpty() && recycler.getAdapter().getItemCount() == 20);
        // Offline, the page-two request fails and the no-record view becomes visible while the 20
        // rows stay in the adapter.
        setOnline(false);
        recycler.scrollBy(0, 100000);
        waitFor(() -> home.findViewById(R.id.noRecord).getVisibility() == View.VISIBLE);
        setOnline(true);
        // Scrolling up a little and then to the end again triggers another load. Reaching 22 shows
        // page two is requested again rather than skipped.
        recycler.scrollBy(0, -100);
        recycler.scrollBy(0, 100000);
        waitFor(() -> recycler.getAdapter().getItemCount() == 22);

        // Reads SwipeRefreshLayout's private listener field by reflection so the refresh listener
        // can be called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.recordRefresh))).onRefresh();
        waitFor(() -> recycler.getAdapter().getItemCount() == 20);
        // Settling and checking again shows no later page is appended after the refresh reset the
        // list to page one's 20 rows.
        settle();
        assertEquals(20, recycler.getAdapter().getItemCount());
    }
}
