// Stand-in for Google Maps (com.google.android.gms:play-services-maps): options for a new map.
package com.google.android.gms.maps;

public class GoogleMapOptions {

    private boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
