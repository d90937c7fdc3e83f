package com.selsalia.crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsalia.crm.database.DatabaseProvider;
import com.selsalia.crm.stubserver.StubCrmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts a fresh stand-in CRM server for each test and points the app at it. */
public abstract class CrmTestBase {
    protected StubCrmServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        // The app keeps one database per process; each Robolectric test has its own data directory.
        Field instance = DatabaseProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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

    /** Takes the device's network away or gives it back, as GraphqlRequest checks it. */
    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets pending requests answer for a while, for checks that something did not happen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A form POST straight to the server; its JSON answer. */
    private JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A token from the server's login endpoint, as LoginActivity gets one. */
    protected String token() throws Exception {
        return post("/api/login.php", "username=admin&password=admin").getString("token");
    }

    /** A GraphQL request straight to the server, for store changes and checks outside the app; its data. */
    protected JSONObject graphql(String token, String query) throws Exception {
        return post("/api/graphql/index.php?api=graphql", "token=" + token + "&query=" + URLEncoder.encode(query, "UTF-8")).getJSONObject("data");
    }

    /** The intent LoginActivity.launchHome starts HomeActivity with. */
    protected Intent homeIntent() throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("USERNAME", "admin").putExtra("URL", baseUrl).putExtra("TOKEN", token());
    }

    /** HomeActivity as LoginActivity.launchHome starts it, with the drawer menu loaded. */
    protected HomeActivity startHome() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, homeIntent()).setup();
        HomeActivity home = controller.get();
        waitFor(() -> home.findViewById(R.id.section_holder) != null
                && ((android.view.ViewGroup) home.findViewById(R.id.section_holder)).getChildCount() > 0);
        return home;
    }

    /** Taps the module's button in the drawer and waits for its record list to show rows. */
    protected RecordListerFragment openModule(HomeActivity home, String label) {
        ViewGroup sections = home.findViewById(R.id.section_holder);
        View button = null;
        for (View v : sections.getTouchables()) {
            TextView text = v.findViewById(R.id.module_label);
            if (text != null && text.getText().toString().equals(label)) button = v;
        }
        button.performClick();
        waitFor(() -> list(home) != null && list(home).isVisible() && label.equals(String.valueOf(home.getSupportActionBar().getTitle()))
                && !rows(list(home)).isEmpty()
                && !((SwipeRefreshLayout) list(home).getView().findViewById(R.id.recordRefresh)).isRefreshing());
        return list(home);
    }

    protected static RecordListerFragment list(HomeActivity home) {
        return (RecordListerFragment) home.getSupportFragmentManager().findFragmentByTag("RecordListerFragment");
    }

    /** The labels of the list's rows, as laid out on screen. */
    protected static List<String> rows(RecordListerFragment list) {
        RecyclerView recycler = list.getView().findViewById(R.id.recordlister_recycler_view);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) labels.add(((TextView) recycler.getChildAt(i).findViewById(R.id.recordLabel)).getText().toString());
        return labels;
    }
}
