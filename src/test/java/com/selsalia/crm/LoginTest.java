/*
 * Robolectric tests of LoginActivity against the stub server. startLogin waits for the form,
 * submit fills both fields and taps login, and started polls for the intent the activity launched.
 * The tests check that a good login stores the user in the Room database and starts HomeActivity
 * with matching extras, that an empty username is rejected locally, that a second tap starts home
 * only once, and that wrong credentials and a stopped server each show their own dialog.
 */
package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.room.Room;

import com.selsalia.crm.model.AppDatabase;
import com.selsalia.crm.model.User;
import com.selsalia.crm.stubserver.StubCrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CrmTestBase {

    static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        return login;
    }

    static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    static Intent started(android.app.Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps the
        // value found inside the lambda.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Logs in as admin through the form; returns the intent that opens HomeActivity. */
    static Intent logIn() {
        LoginActivity login = startLogin();
        submit(login, "admin", "admin");
        return started(login);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog has been shown; String.valueOf turns the CharSequence message into
        // a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void logsInAndOpensHome() {
        Intent started = logIn();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("admin", started.getStringExtra("USERNAME"));
        // Opens the same Room database by name, allowing main-thread queries, to compare the first
        // stored user with the intent's extras.
        User stored = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "vibe_database")
                .allowMainThreadQueries().build().getUserDao().getFirst();
        assertEquals(started.getStringExtra("TOKEN"), stored.getToken());
        assertEquals(started.getStringExtra("URL"), stored.getUrl());
        assertEquals("admin", stored.getUsername());
        // Starting home with that intent must load and show the user's full name.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        waitFor(() -> "Admin User".equals(((TextView) home.findViewById(R.id.username)).getText().toString()));
    }

    @Test
    public void emptyUsernameShowsNotEmptyError() {
        LoginActivity login = startLogin();
        submit(login, "", "admin");
        // The empty username fails validation on the spot: no activity starts, the button keeps
        // its login label and the progress bar stays hidden.
        assertEquals(login.getString(R.string.not_empty), ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.login_button)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void secondTapWhileLoggingInOpensHomeOnce() {
        LoginActivity login = startLogin();
        submit(login, "admin", "admin");
        // A second tap while the first login is still running; after the first start, settle lets
        // pending work finish and no second intent may appear.
        login.findViewById(R.id.login_button).performClick();
        started(login);
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsAndUnreachableServerShowTheirDialogs() throws Exception {
        LoginActivity login = startLogin();
        submit(login, "admin", "wrong");
        waitFor(() -> "Please check username and password".equals(dialogMessage()));
        // The port is kept so the server can restart where the app still points, letting Try Again
        // succeed and open home.
        int port = server.getPort();
        server.stop();
        submit(login, "admin", "admin");
        waitFor(() -> "Looks like network error or server downs".equals(dialogMessage()));
        Button tryAgain = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Try Again", tryAgain.getText().toString());
        server = StubCrmServer.start(port);
        tryAgain.performClick();
        assertEquals(HomeActivity.class.getName(), started(login).getComponent().getClassName());
    }
}
