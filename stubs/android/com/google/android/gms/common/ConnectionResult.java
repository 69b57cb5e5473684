// Stand-in for Google Play services (com.google.android.gms:play-services-base), the device's host
// program, which cannot be had here. Only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
