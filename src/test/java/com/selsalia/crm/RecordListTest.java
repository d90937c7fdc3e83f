/*
 * Exercises the Contacts record list fragment under Robolectric: filters, sorting, favourites,
 * paging, search, delete and error recovery. Each test opens the list through CrmTestBase and then
 * acts through the toolbar menu, the search box, row buttons or the refresh listener. It then
 * waits until the rows read back from the list change. Records are added or changed on the backend
 * through graphql mutations before the list is loaded or refreshed.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.selsalia.crm.model.ModuleViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest extends CrmTestBase {
    /**
     * The Contacts rows in the list's default order with the unchanged test data, newest first.
     */
    private static final List<String> LATEST = Arrays.asList("Dan Weber", "Clara Diaz", "Ben Okafor", "Ana Rao");

    /** The Contacts list on a touch screen, where the search box takes focus only when tapped. */
    private RecordListerFragment contacts() throws Exception {
        // In touch mode the search box is not focused on its own, so it takes focus only when a
        // test requests it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return openModule(startHome(), "Contacts");
    }

    private static Menu menu(RecordListerFragment list) {
        return ((Toolbar) list.getView().findViewById(R.id.recordlister_toolbar)).getMenu();
    }

    /** Picks a toolbar menu item and waits until the rows differ from before. */
    private static List<String> choose(RecordListerFragment list, int id) {
        List<String> before = rows(list);
        // performIdentifierAction triggers the item as a tap on it would.
        menu(list).performIdentifierAction(id, 0);
        // The wait ends only on a non-empty list that differs from the snapshot, so this helper
        // suits only items that change the rows.
        waitFor(() -> !rows(list).isEmpty() && !rows(list).equals(before));
        return rows(list);
    }

    /** Pull to refresh: SwipeRefreshLayout calls its listener when the user lets go. */
    private static SwipeRefreshLayout pull(RecordListerFragment list) throws Exception {
        SwipeRefreshLayout layout = list.getView().findViewById(R.id.recordRefresh);
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection and
        // called directly, which does what releasing a pull does.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        return layout;
    }

    private static RecyclerView recycler(RecordListerFragment list) {
        return list.getView().findViewById(R.id.recordlister_recycler_view);
    }

    @Test
    public void listsWithFiltersAndRefreshes() throws Exception {
        RecordListerFragment list = contacts();
        assertEquals(LATEST, rows(list));
        // Custom views sit in a submenu: item 1 is the checked Show all view, and item 2 a filter
        // matching one contact.
        Menu views = menu(list).findItem(R.id.custom_views).getSubMenu();
        assertEquals("Show all", views.findItem(1).getTitle());
        assertTrue(views.findItem(1).isChecked());
        assertEquals(Arrays.asList("Ana Rao"), choose(list, 2));
        // Creates a fifth contact on the backend; it shows only after the refresh, at the top as
        // the newest record.
        graphql(token(), "mutation { process(data : {firstname : \"Zoe\", lastname : \"Park\"} , module : \"Contacts\" ) }");
        pull(list);
        waitFor(() -> rows(list).size() == 5);
        assertEquals("Zoe Park", rows(list).get(0));
    }

    @Test
    public void pagesOnScrollInListAndFavouritesAndSortStartsAgain() throws Exception {
        String token = token();
        // 101 new starred contacts plus the four existing ones give 105 records, more than the
        // first page of 100.
        for (int i = 0; i < 101; i++) graphql(token, "mutation { process(data : {firstname : \"P\", lastname : \"" + i + "\", starred : \"1\"} , module : \"Contacts\" ) }");
        RecordListerFragment list = contacts();
        RecyclerView recycler = recycler(list);
        assertEquals(100, recycler.getAdapter().getItemCount());
        // Scrolling far past the end loads the next page, bringing the count to 105; the load-more
        // progress bar must be hidden afterwards.
        recycler.scrollBy(0, 100000);
        waitFor(() -> recycler.getAdapter().getItemCount() == 105);
        assertEquals(View.GONE, list.getView().findViewById(R.id.load_more_progressbar).getVisibility());
        assertEquals("Ana Rao", choose(list, R.id.sort_atoz).get(0));
        // A new sort starts again from the first page of 100.
        assertEquals(100, recycler.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Ana Rao", "Clara Diaz"), choose(list, R.id.favourite).subList(0, 2));
        recycler(list).scrollBy(0, 100000);
        waitFor(() -> recycler(list).getAdapter().getItemCount() >= 103);
        // Favourites are the 101 new starred contacts plus the two starred existing ones, 103 in
        // all; after settle the count must be exactly that, with no extra rows loaded.
        settle();
        assertEquals(103, recycler(list).getAdapter().getItemCount());
        choose(list, R.id.favourite); // the mode is static: leave it for later tests
    }

    @Test
    public void sortsByEachMenuItem() throws Exception {
        // Updating contact 12 moves it to the top of the default order and to the end of
        // oldest-first, so each sort gives a distinct order.
        graphql(token(), "mutation { process(data : {firstname : \"Ana\"} , module : \"Contacts\" , id : 12 ) }");
        RecordListerFragment list = contacts();
        assertEquals(Arrays.asList("Ana Rao", "Dan Weber", "Clara Diaz", "Ben Okafor"), rows(list));
        assertEquals(Arrays.asList("Ben Okafor", "Clara Diaz", "Dan Weber", "Ana Rao"), choose(list, R.id.sort_oldest));
        assertEquals(Arrays.asList("Ana Rao", "Ben Okafor", "Clara Diaz", "Dan Weber"), choose(list, R.id.sort_atoz));
        assertEquals(Arrays.asList("Dan Weber", "Clara Diaz", "Ben Okafor", "Ana Rao"), choose(list, R.id.sort_ztoa));
        assertEquals(Arrays.asList("Ana Rao", "Dan Weber", "Clara Diaz", "Ben Okafor"), choose(list, R.id.sort_latest));
    }

    @Test
    public void starShowsFavouritesAndBack() throws Exception {
        RecordListerFragment list = contacts();
        // Two of the four contacts are starred; choosing favourites again switches back to the
        // full list.
        assertEquals(Arrays.asList("Clara Diaz", "Ana Rao"), choose(list, R.id.favourite));
        assertEquals(LATEST, choose(list, R.id.favourite));
    }

    private static void search(RecordListerFragment list, String text) {
        EditText box = list.getView().findViewById(R.id.search_edittext);
        box.requestFocus();
        box.setText(text);
        // Advancing the main looper's clock by a second lets a search posted with a delay after
        // typing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the row's delete button and answers the confirmation; returns the record it names. */
    private static String delete(RecordListerFragment list, int row, int button) {
        rows(list);
        // Rows are addressed by their position among the RecyclerView's current child views.
        recycler(list).getChildAt(row).findViewById(R.id.deleteRecord).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message names the record, and the helper returns it.
        String name = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        return name;
    }

    @Test
    public void searchesAndCancelRestores() throws Exception {
        RecordListerFragment list = contacts();
        search(list, "ok");
        waitFor(() -> rows(list).equals(Arrays.asList("Ben Okafor")));
        list.getView().findViewById(R.id.search_cancel).performClick();
        // Cancel restores the full list without any wait.
        assertEquals(LATEST, rows(list));
        // Cancelled before the search starts: it never runs.
        EditText box = list.getView().findViewById(R.id.search_edittext);
        box.requestFocus();
        box.setText("ok");
        list.getView().findViewById(R.id.search_cancel).performClick();
        // Idling past the delay after cancelling checks that the pending search was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(LATEST, rows(list));
    }

    @Test
    public void deleteAsksFirstFromListAndSearchRows() throws Exception {
        RecordListerFragment list = contacts();
        assertEquals("Ben Okafor", delete(list, 2, Dialog.BUTTON_NEGATIVE));
        // The negative button keeps the record; settle lets any reload finish before the rows are
        // compared.
        settle();
        assertEquals(LATEST, rows(list));
        assertEquals("Ben Okafor", delete(list, 2, Dialog.BUTTON_POSITIVE));
        waitFor(() -> rows(list).equals(Arrays.asList("Dan Weber", "Clara Diaz", "Ana Rao")));
        search(list, "rao");
        waitFor(() -> rows(list).equals(Arrays.asList("Ana Rao")));
        // Deleting from the search results empties them. Cancelling the search and refreshing then
        // shows the two remaining contacts.
        delete(list, 0, Dialog.BUTTON_POSITIVE);
        waitFor(() -> rows(list).isEmpty());
        list.getView().findViewById(R.id.search_cancel).performClick();
        SwipeRefreshLayout refresh = pull(list);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(Arrays.asList("Dan Weber", "Clara Diaz"), rows(list));
    }

    @Test
    public void errorShowsErrorLayoutAndTryAgainRecovers() throws Exception {
        RecordListerFragment list = contacts();
        // While offline, the refresh fails and the error layout shows. Back online, try again must
        // hide it and restore the full list.
        setOnline(false);
        pull(list);
        View error = list.getView().findViewById(R.id.errorLayout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        setOnline(true);
        list.getView().findViewById(R.id.tryAgain).performClick();
        waitFor(() -> error.getVisibility() == View.GONE && rows(list).equals(LATEST));
        // A module that the server does not know: its filters come back as an error reply.
        ((HomeActivity) list.getActivity()).onModuleSelected(new ModuleViewState("Vendors", "Vendors"));
        // The unknown module's filters come back as an error reply, so the error layout shows
        // again.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
    }
}
