// Stand-in for Google Maps (com.google.android.gms:play-services-maps): answered once a map can
// be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
