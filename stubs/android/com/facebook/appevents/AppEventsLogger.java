// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): app-activation events
// that the real SDK reports to Facebook's analytics. There is nowhere to report them here.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
