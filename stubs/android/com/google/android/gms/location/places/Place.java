// Stand-in for Google Play services Places (com.google.android.gms:play-services-places): a
// place chosen in the place picker.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
