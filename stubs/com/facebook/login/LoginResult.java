// Stand-in for the Facebook SDK's LoginResult (sign-in service): what a successful sign-in gives.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Lacks the SDK's getAccessToken and permission getters.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
