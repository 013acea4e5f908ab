// Stand-in for the Facebook SDK's LoginButton (sign-in service): a click starts the sign-in screen
// for a result that its CallbackManager reads.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private ArrayList<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SDK sends the click through LoginManager into its own sign-in flow. Here a
                // bare ACTION_LOGIN intent carrying the read permissions is started.
                Intent intent = new Intent(CallbackManager.ACTION_LOGIN)
                        .putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS, readPermissions);
                ((Activity) getContext()).startActivityForResult(intent, CallbackManager.REQUEST_CODE);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }
}
