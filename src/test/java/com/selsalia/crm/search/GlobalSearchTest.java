/*
 * Robolectric tests of the global search screen. open() taps the search entry, the third child of
 * the calendar view's parent, and keeps the activity and result list in fields. search() types
 * into the search box and advances the looper clock so the typed text triggers a search. results()
 * flattens the grouped adapter into a string, and firstChildRow() lays out the list to reach the
 * first result row. The tests cover the no-result state, grouping by module, opening and editing a
 * result, and deleting with cancel, confirm and a server-side failure.
 */
package com.selsalia.crm.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsalia.crm.CrmTestBase;
import com.selsalia.crm.HomeActivity;
import com.selsalia.crm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest extends CrmTestBase {
    private HomeActivity home;
    private ExpandableListView list;

    private void open() throws Exception {
        home = startHome();
        ((ViewGroup) home.findViewById(R.id.calendar).getParent()).getChildAt(2).performClick();
        waitFor(() -> home.findViewById(R.id.search_edittext) != null);
        list = home.findViewById(R.id.expandableListView);
    }

    private void search(String text) {
        EditText box = home.findViewById(R.id.search_edittext);
        box.requestFocus();
        box.setText(text);
        // Advances the main looper's clock by one second so delayed work posted by the text change
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String results() {
        // Renders each group as "Group: child child;", so a group with no children reads
        // "Accounts:;".
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            s.append(a.getGroup(g)).append(':');
            for (int c = 0; c < a.getChildrenCount(g); c++) s.append(' ').append(a.getChild(g, c));
            s.append(';');
        }
        return s.toString();
    }

    private View firstChildRow() {
        // Lays out at 1000 by 2000 so rows exist. Child 0 is the first group's header and child 1
        // its first child row, which holds while that group is expanded.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(1);
    }

    private void assertOpened(String tag, String module, String recordId) {
        // Waits for the fragment by tag, then checks that its arguments name the expected module
        // and record.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(module, f.getArguments().getString("ModuleName"));
        assertEquals(recordId, f.getArguments().getString("RecordId"));
    }

    @Test
    public void findsRecordsGroupedByModuleAndOpensAndEditsThem() throws Exception {
        // Creates an account whose name holds an &, so the lowercase query "sun & s" must still
        // reach the server intact and find it.
        graphql(token(), "mutation { process(data : {accountname : \"Sun & Sea\"} , module : \"Accounts\" ) }");
        open();
        TextView noRecord = home.findViewById(R.id.noRecord);
        search("zzz");
        waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_record_found), noRecord.getText().toString());
        search("sun & s");
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Accounts: Sun & Sea;", results());
        search("alp");
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // A later match hides the no-record text again.
        assertEquals(View.GONE, noRecord.getVisibility());
        assertEquals("Accounts: Alpine Tours GmbH;Potentials: Alps Group Trip;Quotes: Alps Trip Quote;", results());
        View row = firstChildRow();
        assertEquals("Alpine Tours GmbH", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
        // Tapping the title area opens the details of Accounts record 10, and the same row's edit
        // button opens its edit screen.
        row.findViewById(R.id.title_layout).performClick();
        assertOpened("RecordDetailsFragment", "Accounts", "10");
        row.findViewById(R.id.editRecord).performClick();
        assertOpened("EditFragment", "Accounts", "10");
    }

    @Test
    public void deletesResultAfterConfirm() throws Exception {
        open();
        search("baltic");
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Accounts: Baltic Travel Ltd;Potentials: Baltic Cruise;", results());
        firstChildRow().findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button, nothing is deleted and the results stay the same.
        settle();
        assertEquals("Accounts: Baltic Travel Ltd;Potentials: Baltic Cruise;", results());
        firstChildRow().findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the child row goes but its group header stays with no children until
        // the next refresh.
        waitFor(() -> "Accounts:;Potentials: Baltic Cruise;".equals(results()));
        assertEquals(home.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly. After the refresh, the empty Accounts group is gone.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefresh))).onRefresh();
        waitFor(() -> "Potentials: Baltic Cruise;".equals(results()));
        // Deleted meanwhile elsewhere: the server answers false.
        graphql(token(), "mutation { delete_record(module: \"Potentials\", id: 21) }");
        firstChildRow().findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting a record already removed by the mutation above must show deleted_failed and
        // leave the results as they were.
        waitFor(() -> home.getString(R.string.deleted_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Potentials: Baltic Cruise;", results());
    }
}
