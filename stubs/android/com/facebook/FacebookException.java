// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): the SDK's unchecked
// error type. Only the members the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(Throwable throwable) {
        super(throwable);
    }
}
