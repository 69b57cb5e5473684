// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): the SDK's sign-in
// screen (com.facebook.FacebookActivity, which an app using the SDK declares in its manifest).
// There is no Facebook here, so the user always approves: it answers RESULT_OK at once, and
// LoginManager then makes the token.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
