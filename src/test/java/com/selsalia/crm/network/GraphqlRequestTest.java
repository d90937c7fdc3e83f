/*
 * Robolectric tests of GraphqlRequest against a local echo server built on the JDK's HttpServer.
 * send() builds a POST with two form params and a token header, runs it, and waits for the
 * listener. It records the response or error type and whether the callback ran on the test's own
 * thread. One test checks the query string, the form encoding and the header; the other maps a
 * 401, a non-JSON body, a closed port and a missing network to error types.
 */
package com.selsalia.crm.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selsalia.crm.CrmTestBase;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GraphqlRequestTest extends CrmTestBase {
    private HttpServer echo;
    /**
     * Slot 0 holds the JSONObject response or the ErrorType; slot 1 holds whether the callback ran
     * on the calling thread.
     */
    private final Object[] result = new Object[2];

    @Before
    public void startEcho() throws Exception {
        // Port 0 makes the system choose a free port; at() reads it back.
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /text answers a non-JSON body, /401 an empty object with status 401, and any other
            // path echoes the raw query, the request body and the token header as JSON.
            byte[] body = (path.equals("/text") ? "<html>" : path.equals("/401") ? "{}" : new JSONObject(Map.of("query", ex.getRequestURI().getQuery(),
                    "form", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    "token", ex.getRequestHeaders().getFirst("token"))).toString()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.equals("/401") ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
    }

    @After
    public void stopEcho() {
        echo.stop(0);
    }

    private Object send(String url) throws Exception {
        Thread main = Thread.currentThread();
        // Both slots are cleared so the wait below is for this call's answer, not a previous one.
        result[0] = result[1] = null;
        new GraphqlRequest.RequestBuilder(new URL(url), new GraphqlRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                result[1] = Thread.currentThread() == main;
                result[0] = response;
            }

            @Override
            public void onError(String message, ErrorType type) {
                result[1] = Thread.currentThread() == main;
                result[0] = type;
            }
        }, RuntimeEnvironment.getApplication()).setMethod("POST").addParam("token", "t 1&x").addParam("password", "a=b")
                .addHeader("token", "abc").build().execute();
        waitFor(() -> result[0] != null);
        // The callback must have run on the same thread that called send.
        assertEquals(true, result[1]);
        return result[0];
    }

    private String at(String path) {
        return "http://127.0.0.1:" + echo.getAddress().getPort() + path;
    }

    @Test
    public void sendsQueryFormAndHeaderAndAnswersOnTheMainThread() throws Exception {
        JSONObject got = (JSONObject) send(at("/api?api=graphql&query={ get_record(module: \"Contacts\", id: 12) { id } }&action=x"));
        // The query string reaches the server unchanged, braces and quotes included.
        assertEquals("api=graphql&query={ get_record(module: \"Contacts\", id: 12) { id } }&action=x", got.getString("query"));
        // Form values are URL-encoded: in "t 1&x" the space becomes + and & becomes %26, and in
        // "a=b" the = becomes %3D.
        assertEquals("token=t+1%26x&password=a%3Db", got.getString("form"));
        assertEquals("abc", got.getString("token"));
    }

    @Test
    public void mapsFailuresToErrorTypes() throws Exception {
        assertEquals(ErrorType.AUTHENTICATION_ERROR, send(at("/401")));
        assertEquals(ErrorType.JSON_ERROR, send(at("/text")));
        int closed;
        // Binding and then closing a socket yields a port with nothing listening. The refused
        // connection must map to TIMED_OUT.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(ErrorType.TIMED_OUT, send("http://127.0.0.1:" + closed + "/"));
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the request reports UNKNOWN_ERROR even though the echo
        // server is reachable.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(ErrorType.UNKNOWN_ERROR, send(at("/")));
    }
}
