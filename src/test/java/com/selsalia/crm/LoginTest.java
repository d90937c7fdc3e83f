package com.selsalia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.room.Room;

import com.selsalia.crm.model.AppDatabase;
import com.selsalia.crm.model.OfflineOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CrmTestBase {

    private LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        return login;
    }

    private void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logsInAndOpensHome() {
        LoginActivity login = startLogin();
        submit(login, "admin", "admin");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("admin", started[0].getStringExtra("USERNAME"));
        OfflineOperation stored = Room.databaseBuilder(login, AppDatabase.class, "vibe_database")
                .allowMainThreadQueries().build().getOperationDao().getFirst();
        assertEquals(started[0].getStringExtra("TOKEN"), stored.getReferenceValues());
        assertEquals(started[0].getStringExtra("URL"), stored.getModuleName());
        assertEquals("admin", stored.getOperation());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        waitFor(() -> "Admin User".equals(((TextView) home.findViewById(R.id.username)).getText().toString()));
    }

    @Test
    public void emptyUsernameShowsNotEmptyError() {
        LoginActivity login = startLogin();
        submit(login, "", "admin");
        assertEquals(login.getString(R.string.not_empty), ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
