package com.selsalia.crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selsalia.crm.stubserver.StubCrmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts a fresh stand-in CRM server for each test and points the app at it. */
public abstract class CrmTestBase {
    protected StubCrmServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = StubCrmServer.start(0);
        baseUrl = "http://127.0.0.1:" + server.getPort() + "/crm";
        System.setProperty("crm.url", baseUrl + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; requests and Room tasks finish on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests answer for a while, for checks that something did not happen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A token from the server's login endpoint, as LoginActivity gets one. */
    protected String token() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/api/login.php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=admin&password=admin".getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("token");
    }

    /** HomeActivity as LoginActivity.launchHome starts it, with the drawer menu loaded. */
    protected HomeActivity startHome() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("USERNAME", "admin").putExtra("URL", baseUrl).putExtra("TOKEN", token());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = controller.get();
        waitFor(() -> home.findViewById(R.id.section_holder) != null
                && ((android.view.ViewGroup) home.findViewById(R.id.section_holder)).getChildCount() > 0);
        return home;
    }
}
