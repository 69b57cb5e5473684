// Stand-in for the Facebook SDK (com.facebook:facebook-android-sdk 4.x): tells its subclass when
// the current token changes (login or logout). It tracks from construction, as the real one does.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    // Weak, so a screen that is gone does not stay reachable through its tracker.
    private static final List<WeakReference<AccessTokenTracker>> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(new WeakReference<>(this));
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (WeakReference<AccessTokenTracker> reference : new ArrayList<>(trackers)) {
            AccessTokenTracker tracker = reference.get();
            if (tracker == null) {
                trackers.remove(reference);
            } else {
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        }
    }
}
