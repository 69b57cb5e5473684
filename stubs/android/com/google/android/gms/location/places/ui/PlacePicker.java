// Stand-in for Google Play services Places (com.google.android.gms:play-services-places): the
// place picker, a screen of the device's host program that cannot be had here. The intent it
// builds names that screen; whoever answers it (a test, through the activity result) puts the
// chosen point into the result intent as double extras EXTRA_LATITUDE and EXTRA_LONGITUDE, e.g.
//   new Intent().putExtra(PlacePicker.EXTRA_LATITUDE, -6.2).putExtra(PlacePicker.EXTRA_LONGITUDE, 106.8)
// and getPlace reads the place back from there.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    /**
     * Null when the result intent carries no place.
     */
    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * The host program is always present here, so neither exception is thrown.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
        }
    }
}
