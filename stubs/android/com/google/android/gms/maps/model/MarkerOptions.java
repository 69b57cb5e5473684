// Stand-in for Google Maps (com.google.android.gms:play-services-maps): what a marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
