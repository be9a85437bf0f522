package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginResult (the Facebook SDK cannot be had here).
 */
public class LoginResult {

    /**
     * Only the token is kept, unlike the Facebook SDK's LoginResult, which also lists the granted
     * and denied permissions.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
