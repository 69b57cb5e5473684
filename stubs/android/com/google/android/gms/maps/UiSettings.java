// Stand-in for Google Maps (com.google.android.gms:play-services-maps): the map's controls.
package com.google.android.gms.maps;

/**
 * Stores the flag only; shows no button.
 */
public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
