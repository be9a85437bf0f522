package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (the Facebook SDK cannot be had here): the token of a
 * sign-in on the stand-in login screen and the user it belongs to.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * The token is kept only in memory here; the SDK also persists the current token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
