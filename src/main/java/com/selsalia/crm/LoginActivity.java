/*
 * Handles sign-in. On every resume, LoadUserTask looks for a stored user: if one exists the home
 * screen opens straight away, otherwise onEmpty reveals the login form. A login tap checks that
 * username and password are not empty, swaps the button text for a progress bar, and posts the
 * credentials through GraphqlRequest to the login endpoint. A returned token is saved with the
 * credentials by InsertUserTask, whose callback launches HomeActivity with the session as extras.
 * Errors restore the button and show a dialog whose message and buttons depend on the error type.
 */
package com.selsalia.crm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.selsalia.crm.model.InsertUserTask;
import com.selsalia.crm.model.LoadUserTask;
import com.selsalia.crm.model.User;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import java.net.URL;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements LoadUserTask.LoadCallback {


    /**
     * The view is read on each call, so every caller sees the current text.
     */
    public String getUsername() {
        EditText usernameEditText = (EditText) findViewById(R.id.username);
        return usernameEditText.getText().toString();
    }

    public String getPassword() {
        EditText passwordEditText = (EditText) findViewById(R.id.password);
        return passwordEditText.getText().toString();
    }

    private void showUsernameError(String message) {
        try {
            EditText usernameEditText = (EditText) findViewById(R.id.username);
            usernameEditText.setError(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPasswordError(String message) {
        try {
            EditText passwordEditText = (EditText) findViewById(R.id.password);
            passwordEditText.setError(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUrlError(String message) {
        try {
            EditText urlEditText = (EditText) findViewById(R.id.url);
            urlEditText.setError(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(View v) {
        try {
            // Hides the loader shown while the stored user was being looked up.
            findViewById(R.id.loader).setVisibility(View.GONE);
            // Validation stops at the first empty field, so only one error is shown at a time.
            if (getUsername().isEmpty()) {
                showUsernameError(getResources().getString(R.string.not_empty));
                return;
            }
            if (getPassword().isEmpty()) {
                showPasswordError(getResources().getString(R.string.not_empty));
                return;
            }
            Button loginButton = (Button) findViewById(R.id.login_button);
            loginButton.setText("");
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            attemptLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void attemptLogin() {
        try {
            Button loginButton = (Button) findViewById(R.id.login_button);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // The server address comes from the crm.url system property, with a built-in default
            // when the property is unset.
            final String url = System.getProperty("crm.url", "https://crm.touroperator.example");
            String baseUrl=url;
            // charAt(25) throws for an address shorter than 26 characters. That lands in the outer
            // catch, which shows the URL error and sends no request.
            if(url.charAt(25)=='/'){
                baseUrl=url.substring(0,25);
            }
            // A malformed result makes new URL throw, which is also reported as a URL error.
            URL loginUrl = new URL(baseUrl + getString(R.string.login_endpoint));
            final String serverUrl = baseUrl;

            GraphqlRequest.RequestBuilder requestBuilder = new GraphqlRequest.RequestBuilder(loginUrl, new GraphqlRequest.ResponseListener() {
                @Override
                public void onResponse(JSONObject responseJson) {
                    try {
                        // getString throws when the response has no token key. The catch logs it
                        // and no user is stored.
                        String token = responseJson.getString("token");
                        if (token != null) {
                            User user = new User(serverUrl, getUsername(), getPassword(), token);
                            // InsertUserTask hands the saved user to its callback, and only then
                            // does launchHome run.
                            InsertUserTask.create(saved -> launchHome(saved), user, getApplicationContext()).execute();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, ErrorType errorType) {
                    loginButton.setText(R.string.login);
                    progressBar.setVisibility(View.GONE);
                    String errorMessage;
                    // Each error type gets its own message. Timeouts and unknown errors fall into
                    // the retryable group below.
                    if (errorType == ErrorType.TIMED_OUT) {
                        errorMessage = "Looks like network error or server downs";
                    }
                    else if (errorType == ErrorType.AUTHENTICATION_ERROR) {
                        errorMessage = "Please check username and password";
                    }
                    else if (errorType == ErrorType.JSON_ERROR) {
                        errorMessage = "Please check the url";
                    }
                    else {
                        errorMessage = "Something went wrong.please try again";
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setCancelable(true);
                    // Authentication and URL errors get only an Ok button. Every other type gets
                    // Try Again, which restarts the request with fresh input, and Cancel.
                    if (errorType == ErrorType.AUTHENTICATION_ERROR || errorType == ErrorType.JSON_ERROR) {
                        alertDialog.setPositiveButton("Ok", (dialog, which) -> dialog.cancel());
                    }
                    else {
                        alertDialog.setPositiveButton("Try Again", (dialog, which) -> {
                            loginButton.setText("");
                            progressBar.setVisibility(View.VISIBLE);
                            attemptLogin();
                        });
                        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                    }

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // Centres the negative button inside the dialog's button bar.
                    Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    btn.setLayoutParams(layoutParams);
                }
            }, getApplicationContext());

            // The username and password are sent as request parameters on a POST.
            requestBuilder.setMethod("POST");
            requestBuilder.addParam("username", getUsername());
            requestBuilder.addParam("password", getPassword());
            GraphqlRequest graphqlRequest = requestBuilder.build();
            graphqlRequest.execute();
        } catch (Exception e) {
            showUrlError(getResources().getString(R.string.check_url));
        }

    }

    @Override
    public void onEmpty() {
        // Called when no stored user exists: the loader is hidden and the form is shown.
        findViewById(R.id.loader).setVisibility(View.GONE);
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Login);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen while a user is stored goes straight
        // to the home screen again.
        LoadUserTask.create(this, getApplicationContext()).execute();
    }

    @Override
    public void onLoaded(User user) {
        // A stored user skips the form entirely.
        launchHome(user);
    }

    private void launchHome(User user) {
        try {
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            // These are the three extras HomeActivity.onCreate checks for, and it takes the
            // session only when all three are present.
            intent.putExtra("USERNAME", user.getUsername());
            intent.putExtra("TOKEN", user.getToken());
            intent.putExtra("URL", user.getUrl());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
