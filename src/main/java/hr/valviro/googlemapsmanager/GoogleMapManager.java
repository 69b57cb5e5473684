package hr.valviro.googlemapsmanager;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;

/**
 * Puts a map fragment into a GoogleMapLayout and hands out its map:
 * getDefault(ctx).init(fm, layout, options).setOnMapReadyCallback(callback).
 */
public class GoogleMapManager {

    private static GoogleMapManager defaultInstance;

    private SupportMapFragment mapFragment;

    public static GoogleMapManager getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new GoogleMapManager();
        }
        return defaultInstance;
    }

    /**
     * Reuses the map fragment the layout already holds; otherwise a new one made with the given
     * options is attached (the layout commits it asynchronously).
     */
    public GoogleMapManager init(FragmentManager fragmentManager, GoogleMapLayout googleMapLayout, GoogleMapOptions googleMapOptions) {
        if (googleMapLayout.isLoaded(fragmentManager)) {
            mapFragment = googleMapLayout.getMapFragment(fragmentManager);
        } else {
            mapFragment = googleMapLayout.init(fragmentManager, SupportMapFragment.newInstance(googleMapOptions));
        }
        return this;
    }

    /**
     * The callback gets the map of the fragment set up by the last init, once it is ready.
     */
    public GoogleMapManager setOnMapReadyCallback(OnMapReadyCallback onMapReadyCallback) {
        mapFragment.getMapAsync(onMapReadyCallback);
        return this;
    }
}
