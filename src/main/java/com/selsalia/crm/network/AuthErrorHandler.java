/*
 * Runs two asynchronous steps in a chain. show loads the stored login through LoadUserTask, and
 * refresh posts that login's username and password as form fields to the login endpoint under the
 * stored base URL through GraphqlRequest. The response's token field reaches onTokenRefreshed on
 * the main thread. A bad URL, a missing token or any request error ends the chain with at most a
 * printed stack trace, and the callback is then never called.
 */
package com.selsalia.crm.network;

import android.content.Context;

import com.selsalia.crm.R;
import com.selsalia.crm.model.LoadUserTask;
import com.selsalia.crm.model.User;

import org.json.JSONObject;

import java.net.URL;

/**
 * Gets a new token after an authentication error: logs in again with the stored login (Users
 * table: url, username, password) and hands the token to the callback. Does nothing more when no
 * login is stored or the login fails.
 */
public class AuthErrorHandler {
    private final Context context;
    private final TokenRefreshCallback callback;

    private AuthErrorHandler(Context context, TokenRefreshCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static AuthErrorHandler create(Context context, TokenRefreshCallback callback) {
        return new AuthErrorHandler(context, callback);
    }

    /**
     * Nothing is displayed here; show only starts the user load, and onEmpty ends the chain when
     * no login is stored.
     */
    public void show() {
        LoadUserTask.create(new LoadUserTask.LoadCallback() {
            @Override
            public void onLoaded(User login) {
                refresh(login);
            }

            @Override
            public void onEmpty() {
            }
        }, context).execute();
    }

    private void refresh(User login) {
        try {
            // The endpoint resource is appended to the stored base URL as plain text; a malformed
            // result throws here and is caught below.
            URL url = new URL(login.getUrl() + context.getString(R.string.login_endpoint));
            new GraphqlRequest.RequestBuilder(url, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getString throws when the response has no "token" key, so in that case
                        // the callback is skipped.
                        callback.onTokenRefreshed(response.getString("token"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Every error, including a second authentication error, is dropped, so a failed
                // refresh cannot start another refresh from here.
                @Override
                public void onError(String message, ErrorType type) {
                }
            }, context).setMethod("POST")
                    .addParam("username", login.getUsername())
                    .addParam("password", login.getPassword())
                    .build().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface TokenRefreshCallback {
        void onTokenRefreshed(String newToken);
    }
}
