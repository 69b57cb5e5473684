// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x), a sign-in service that
// cannot be had here. Only the members the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The real SDK reads its app id and the stored session here. The stand-in keeps its session in
     * memory (AccessToken), so there is nothing to load.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
