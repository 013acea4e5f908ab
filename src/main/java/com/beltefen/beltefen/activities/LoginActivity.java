/*
 * Signs the user in with Facebook and then confirms the session with the web service before
 * closing. onCreate wires the login button to a callback manager, which onActivityResult must feed
 * so the button's callback fires; a token already held at startup skips the button and goes
 * straight to login(). login() posts the token to the web service through a Volley queue reused
 * across calls, showing a progress dialog that showErrorPopup or onPause dismisses. Any failure
 * shows one generic error dialog, after logging out of Facebook when the request was sent; success
 * simply finishes the activity, returning to whatever started it.
 */
package com.beltefen.beltefen.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.beltefen.beltefen.R;
import com.beltefen.beltefen.utils.memory.Definitions;
import com.beltefen.beltefen.utils.net.MBJsonObjectRequest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Tag set on every request so onPause can cancel all of them at once with cancelAll.
     */
    private static final String TAG = "LoginActivity";

    /**
     * FacebookSdk login button control.
     */
    private LoginButton _loginButton;

    /**
     * FacebookSdk callback manager.
     */
    private CallbackManager _callbackManager;

    /**
     * The access token of the current user.
     */
    private AccessToken _accessToken;

    /**
     * Volley request queue.
     */
    private RequestQueue _queue = null;

    /**
     * Progress dialog.
     */
    private ProgressDialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();

        _loginButton = (LoginButton) findViewById(R.id.login_button);
        // Created before registerCallback because the button reports results only through this
        // manager, which onActivityResult forwards to.
        _callbackManager = CallbackManager.Factory.create();

        _loginButton.registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Retrieve the access token.
                _accessToken = AccessToken.getCurrentAccessToken();

                // Check the login.
                login();
            }

            @Override
            public void onCancel() {
                // A cancelled login is treated the same as a failure: the user sees the error
                // dialog and stays on this screen.
                showErrorPopup();
            }

            @Override
            public void onError(FacebookException error) {
                showErrorPopup();
            }
        });

        List<String> plist = Arrays.asList(
                "email",
                "user_birthday",
                "user_location",
                "public_profile");

        // Read permissions are set here, before the user can tap the button, so they go with the
        // login request.
        _loginButton.setReadPermissions(plist);

        // Log in flow, retrieve the current access token.
        _accessToken = AccessToken.getCurrentAccessToken();

        // A token cached from an earlier session skips the button; without one the activity waits
        // for a tap.
        if (_accessToken != null) {
            login();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Null until the first login() call creates the queue lazily.
        if (_queue != null) {
            // Drops pending connect requests so their listeners do not finish the activity or open
            // dialogs while it is paused.
            _queue.cancelAll(TAG);
        }

        if (_progress != null && _progress.isShowing()) {
            _progress.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the Facebook login result never reaches the callback registered in
        // onCreate.
        _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void login() {

        // Kept in _progress so showErrorPopup and onPause can dismiss it; on success it is
        // dismissed by onPause when finish() pauses the activity.
        _progress = ProgressDialog.show(LoginActivity.this, getString(R.string.login_progress_title), getString(R.string.login_progress_message));


        JSONObject jsonBody = new JSONObject();
        try {
            // The body pairs the Facebook token with action "connect"; a JSONException from put
            // lands in the outer catch and shows the error dialog.
            jsonBody.put("facebook_token", _accessToken.getToken());
            jsonBody.put("action", "connect");

            MBJsonObjectRequest jsonRequest = new MBJsonObjectRequest(Request.Method.POST,
                    "http://www.sample-site.example/webservice/json/", jsonBody,
                    new Response.Listener<JSONObject>(){
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only a response whose code equals OK_CODE counts as success; a
                                // missing code, another value or a parse error falls through to
                                // logout and the error dialog.
                                if (response.has("code") && response.getInt("code") == Definitions.WEBSERVICE_CODE.OK_CODE.getValue()) {
                                    // Login o registro exitoso
                                    finish();

                                    // Returns early so the logout below runs only on failure.
                                    return;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            // Logging out clears the Facebook token, so the next start does not
                            // retry automatically with a token the server rejected.
                            LoginManager.getInstance().logOut();

                            showErrorPopup();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors are handled the same way as a rejected login.
                    LoginManager.getInstance().logOut();
                    showErrorPopup();
                }
            });

            jsonRequest.setTag(TAG);

            // Instantiate the RequestQueue.
            if (_queue == null) {
                _queue = Volley.newRequestQueue(this);
            }

            // Caching is off so each attempt reaches the server instead of reusing an earlier
            // answer.
            jsonRequest.setShouldCache(false);
            _queue.add(jsonRequest);

        } catch(JSONException e) {
            showErrorPopup();
        }
    }

    private void showErrorPopup() {
        // The progress dialog may already be gone, or never shown when the Facebook step itself
        // failed, hence both checks.
        if (_progress != null && _progress.isShowing()) {
            _progress.dismiss();
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.login_error_title))
                .setMessage(getString(R.string.login_error_message))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK button does nothing beyond closing the dialog, leaving the login
                    // button available for another try.
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
