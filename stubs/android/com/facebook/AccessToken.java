// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): the signed-in user's
// token. The stand-in's login makes the token itself; the current one lives in memory only.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Null when nobody is signed in (before the first login, or after a logout).
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Set by LoginManager on login (a new token) and on logout (null); every live
     * AccessTokenTracker hears of the change, as with the real SDK.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
    }
}
