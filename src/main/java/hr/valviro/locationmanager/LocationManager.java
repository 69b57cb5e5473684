package hr.valviro.locationmanager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One place for the device location: the last known fix, updates handed to listeners, and a few
 * helpers around android.location (geocoding a place name, formatting a distance, blurring a
 * point). Callers check the location permission before init and before adding listeners.
 */
public class LocationManager {

    private static final String[] PROVIDERS = {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};

    // One instance per application, so a listener added through one call to with() can be removed
    // through another.
    private static LocationManager instance;

    private final Context context;
    private final android.location.LocationManager systemLocationManager;
    // One Geocoder per application, like the location service, rather than a new one per lookup.
    private final Geocoder geocoder;
    private final List<OnLocationChangeListener> listeners = new ArrayList<>();
    private Location lastLocation;
    private boolean updatesRequested;

    public interface OnLocationChangeListener {
        void onLocationChange(Location location);
    }

    public interface OnGetAddressListener {
        /**
         * Called on the main thread; address is null when the name could not be geocoded.
         */
        void onGetAddress(Address address);
    }

    private LocationManager(Context context) {
        this.context = context;
        this.systemLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    public static LocationManager with(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new LocationManager(applicationContext);
        }
        return instance;
    }

    /**
     * Takes the newest fix any enabled provider already holds, so getLastLocation has a value
     * before the first update. With requestUpdates, it also listens to the GPS and network
     * providers (once, however often init is called).
     */
    public void init(boolean requestUpdates) {
        for (String provider : systemLocationManager.getProviders(true)) {
            Location location = systemLocationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }

        if (requestUpdates && !updatesRequested) {
            List<String> allProviders = systemLocationManager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (allProviders.contains(provider)) {
                    systemLocationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                }
            }
            updatesRequested = true;
        }
    }

    /**
     * A listener added after a fix is known hears of it at once, so a screen shows distances
     * without waiting for the next update.
     */
    public void addOnLocationChangeListener(OnLocationChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (lastLocation != null) {
            listener.onLocationChange(lastLocation);
        }
    }

    public void removeOnLocationChangeListener(OnLocationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null until init found a fix or an update arrived.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            // A copy, because a listener may remove itself while being told.
            for (OnLocationChangeListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * True when the GPS or the network provider is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Geocodes a place name (e.g. a city) to its first Address, off the main thread, and answers
     * on the main thread. From Android 13 the listener form of Geocoder is used; the blocking form
     * is deprecated there.
     */
    public static void getAddressFromLocation(Context context, final String locationName, final OnGetAddressListener listener) {
        final Geocoder geocoder = with(context).geocoder;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(locationName, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliverAddress(mainHandler, listener, addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    deliverAddress(mainHandler, listener, null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocationName(locationName, 1);
                    } catch (IOException ignored) {
                        // no network or no geocoder service: answered with null below
                    }
                    deliverAddress(mainHandler, listener, addresses);
                }
            }).start();
        }
    }

    private static void deliverAddress(Handler mainHandler, final OnGetAddressListener listener, List<Address> addresses) {
        final Address address = addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetAddress(address);
            }
        });
    }

    public static Location getLocationFromAddress(Address address) {
        Location location = new Location("");
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        return location;
    }

    /**
     * Metres below 1 km ("850 m"), kilometres with one decimal above ("12.5 km"). A negative
     * distance means unknown and gives an empty text.
     */
    public static String formatDistance(float meters) {
        if (meters < 0) {
            return "";
        }
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(meters));
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }

    /**
     * A random point at most radiusMeters from the given one, spread evenly over the disc, to show
     * a place without giving it away.
     */
    public static LatLng getRandomLatLong(double latitude, double longitude, int radiusMeters) {
        Random random = new Random();
        // about 111 km per degree of latitude
        double radiusInDegrees = radiusMeters / 111000d;
        double distance = radiusInDegrees * Math.sqrt(random.nextDouble());
        double angle = 2 * Math.PI * random.nextDouble();
        double dLatitude = distance * Math.sin(angle);
        // a degree of longitude shrinks with the cosine of the latitude
        double dLongitude = distance * Math.cos(angle) / Math.cos(Math.toRadians(latitude));
        return new LatLng(latitude + dLatitude, longitude + dLongitude);
    }
}
