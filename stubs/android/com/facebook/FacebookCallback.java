// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): the answer to a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
