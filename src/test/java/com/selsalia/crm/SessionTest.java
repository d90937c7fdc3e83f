/*
 * Robolectric tests of the signed-in session in HomeActivity. A stored login is reused by
 * LoginActivity until logout clears the stored tables. An expired token is renewed for both list
 * and search requests. A notification intent opens a record when the activity is created and again
 * when it is already running, and the Support entry starts a view intent. The helpers find views
 * by their exact displayed text, walking the window's decor view, and click the nearest ancestor
 * that has a click listener.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selsalia.crm.model.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends CrmTestBase {

    /**
     * Depth-first search in child index order that returns the first TextView, or subclass such as
     * a Button, whose text equals text exactly, or null. When two views show the same text, the
     * one earlier in the tree wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The ViewGroup check sits in the loop condition, so leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shows(HomeActivity home, String text) {
        return find(home.getWindow().getDecorView(), text) != null;
    }

    private static void click(HomeActivity home, String text) {
        // The match is often a bare label inside a clickable row, so the loop below climbs parents
        // until one has a click listener. If the text is not shown, view is null and the loop
        // throws.
        View view = find(home.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static HomeActivity open(Intent intent) {
        // setup() drives the activity through create, start and resume. Waiting for the Contacts
        // entry lets callers start from a screen whose texts are already in the tree.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> shows(home, "Contacts"));
        return home;
    }

    private static int rows(SupportSQLiteDatabase db, String table) {
        // Counts every row of the table. The cursor is closed by try-with-resources, and only
        // constant table names are passed in.
        try (Cursor c = db.query("SELECT * FROM " + table)) {
            return c.getCount();
        }
    }

    @Test
    public void storedLoginResumesUntilLogoutClearsIt() {
        String token = LoginTest.logIn().getStringExtra("TOKEN");
        // A fresh LoginActivity with a stored login must forward straight to an intent that
        // carries the same token, without a new login.
        Intent resumed = LoginTest.started(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals(token, resumed.getStringExtra("TOKEN"));
        HomeActivity home = open(resumed);
        // A second Room instance on the same database name lets the test read and write the app's
        // tables. allowMainThreadQueries is needed because the test queries on the main thread.
        AppDatabase room = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "vibe_database")
                .allowMainThreadQueries().build();
        SupportSQLiteDatabase db = room.getOpenHelper().getWritableDatabase();
        // Seeds one drawer row and one chart row, so the count after logout proves logout also
        // empties these tables and not only Users.
        db.execSQL("INSERT INTO DrawerEntity (id, drawerMenus) VALUES ('DrawerMenu', '[]')");
        db.execSQL("INSERT INTO ChartEntity (chartTitle, chartData) VALUES ('LeadsBySource', '{}')");
        click(home, "Logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout is confirmed through the dialog's positive button first, and only then must
        // LoginActivity be the started screen.
        assertEquals(LoginActivity.class.getName(), LoginTest.started(home).getComponent().getClassName());
        // The sum of three non-negative counts is zero only when all three tables are empty.
        assertEquals(0, rows(db, "Users") + rows(db, "DrawerEntity") + rows(db, "ChartEntity"));
        String again = LoginTest.logIn().getStringExtra("TOKEN");
        // A new login after logout must yield a different token, and that token must be the first
        // row stored in Users.
        assertNotEquals(token, again);
        assertEquals(again, room.getUserDao().getFirst().getToken());
    }

    @Test
    public void expiredTokenIsRenewedAndTheListLoads() {
        HomeActivity home = open(LoginTest.logIn());
        settle();
        String token = home.getToken();
        // After the server invalidates tokens, the Contacts list must still load a contact and the
        // activity's token must differ from the one captured before.
        server.expireTokens();
        click(home, "Contacts");
        waitFor(() -> shows(home, "Ana Rao"));
        assertNotEquals(token, home.getToken());
        // The global search is sent again with the new token.
        server.expireTokens();
        ((ViewGroup) home.findViewById(R.id.calendar).getParent()).getChildAt(2).performClick();
        // The clicked view is the third child, index 2, of the calendar view's parent, which opens
        // the search screen; the test waits until its list exists.
        waitFor(() -> home.findViewById(R.id.expandableListView) != null);
        ExpandableListView results = home.findViewById(R.id.expandableListView);
        EditText box = home.findViewById(R.id.search_edittext);
        box.requestFocus();
        box.setText("alp");
        // Advances the main looper's clock by one second so delayed work posted by the text change
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals("Alpine Tours GmbH", results.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void notificationOpensTheRecordAtCreateAndWhenRunning() {
        LoginTest.logIn();
        Intent notify = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("NotifyClicked", true)
                .putExtra("id", "12").putExtra("module", "Contacts").putExtra("label", "Ana Rao");
        // Covers the first case: the notification extras arrive in the intent that creates the
        // activity, and the record's email text must appear with RecordDetailsFragment attached.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, notify).setup();
        HomeActivity home = controller.get();
        waitFor(() -> shows(home, "ana@alpine.example"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("RecordDetailsFragment"));
        // Covers the second case: newIntent delivers a second notification, for another record and
        // module, to the already running activity.
        controller.newIntent(new Intent(notify).putExtra("id", "16").putExtra("module", "Leads").putExtra("label", "Eva Lind"));
        waitFor(() -> shows(home, "eva@lind.example"));
    }

    @Test
    public void supportOpensTheSupportPage() throws Exception {
        HomeActivity home = startHome();
        click(home, "Support");
        // The click must start an ACTION_VIEW intent for the support page, read back through the
        // shadow activity's started-intent queue.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.crmvendor.example/support", browser.getDataString());
    }
}
