/*
 * A caller fills a RequestBuilder and calls build, then execute. execute checks connectivity and
 * either posts UNKNOWN_ERROR or starts a new thread that runs run. run re-encodes the URL, sets
 * the method and headers, writes a form body only for POST, and maps the status code to an
 * ErrorType. Each run posts exactly one listener call through mainHandler. The request keeps a
 * reference to its builder instead of a copy, so later builder calls change a request that has not
 * yet run.
 */
package com.selsalia.crm.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request run on a background thread. The listener is called on the main thread with the
 * whole response body as a JSONObject, or with an ErrorType.
 */
public class GraphqlRequest {
    private final RequestBuilder builder;
    /**
     * Bound to the main looper, so both listener methods run on the UI thread whichever thread
     * produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GraphqlRequest(RequestBuilder builder) {
        this.builder = builder;
    }

    public void execute() {
        if (!isConnected()) {
            mainHandler.post(() -> builder.listener.onError("No connection", ErrorType.UNKNOWN_ERROR));
            return;
        }
        // Each execute starts its own thread, so calling execute twice sends the request twice.
        new Thread(this::run).start();
    }

    private boolean isConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager) builder.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // If the connectivity lookup itself throws, the request is attempted anyway rather
            // than reported as offline.
            return true;
        }
    }

    private void run() {
        // TIMED_OUT is the starting value, so both an exception before a response and any non-2xx
        // code other than 401 or 403 end up reported as TIMED_OUT.
        ErrorType type = ErrorType.TIMED_OUT;
        String message;
        try {
            URL url = builder.url;
            // The query strings carry raw spaces, quotes and braces; URI quotes them and keeps & and =.
            // URI also quotes every %, so the escapes that callers made (%26 for a & in a value)
            // are put back as they were.
            URL encoded = new URL(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), null).toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
            HttpURLConnection connection = (HttpURLConnection) encoded.openConnection();
            // The timeouts are 15 s to connect and 30 s per read; when one expires an exception is
            // thrown and reported as TIMED_OUT.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(builder.method);
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Form params are written only for POST; with GET or any other method the values given
            // to addParam are not sent.
            if ("POST".equals(builder.method)) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : builder.params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // Keys and values are form-encoded and null values are sent as empty strings.
                    // For example, the pair "a b" and "x&y" becomes a+b=x%26y.
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                // This is set after the caller's headers, so it replaces any Content-Type given
                // through addHeader.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            int code = connection.getResponseCode();
            message = "HTTP " + code;
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                type = ErrorType.AUTHENTICATION_ERROR;
            } else if (code >= 200 && code < 300) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                }
                // The type is switched just before parsing, so a body that is not a JSON object,
                // such as "[1]" or an empty body, reaches the catch as JSON_ERROR. A failure while
                // reading the body happens earlier and stays TIMED_OUT.
                type = ErrorType.JSON_ERROR;
                JSONObject response = new JSONObject(bytes.toString("UTF-8"));
                mainHandler.post(() -> builder.listener.onResponse(response));
                return;
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null to the listener.
            message = String.valueOf(e.getMessage());
        }
        // The values are copied into finals so the lambda can capture them.
        final ErrorType errorType = type;
        final String errorMessage = message;
        mainHandler.post(() -> builder.listener.onError(errorMessage, errorType));
    }

    public interface ResponseListener {
        void onResponse(JSONObject response);

        void onError(String message, ErrorType type);
    }

    public static class RequestBuilder {
        private final URL url;
        private final ResponseListener listener;
        private final Context context;
        /**
         * Requests default to GET unless setMethod is called.
         */
        private String method = "GET";
        /**
         * LinkedHashMap keeps insertion order, so body fields are sent in the order they were
         * added. Adding the same name again replaces the value but keeps the first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();

        public RequestBuilder(URL url, ResponseListener listener, Context context) {
            this.url = url;
            this.listener = listener;
            this.context = context;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        /** A form field, sent url-encoded in the POST body. */
        public RequestBuilder addParam(String name, String value) {
            params.put(name, value);
            return this;
        }

        public RequestBuilder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public GraphqlRequest build() {
            return new GraphqlRequest(this);
        }
    }
}
