// Stand-in for Google Play services (com.google.android.gms:play-services-base): thrown when the
// host program is missing. The stand-in is always present.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
