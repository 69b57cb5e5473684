// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): routes the result of the
// Facebook login screen to the login callback registered on this manager. The host activity
// forwards its onActivityResult here.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    /**
     * Used by LoginManager.registerCallback; a later registration replaces the earlier one.
     */
    public void setLoginCallback(FacebookCallback<LoginResult> loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * True when the result belonged to a Facebook login (request code
     * LoginManager.REQUEST_CODE); the registered callback has then been answered.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        LoginManager.getInstance().onActivityResult(resultCode, data, loginCallback);
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
