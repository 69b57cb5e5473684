// Stand-in for Google Maps (com.google.android.gms:play-services-maps): a marker added to a map.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
