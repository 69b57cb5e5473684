// Replacement for the app's backend (stand-in, not the real server): the small list of places in
// data/places.json, kept in Google Geocoding's result shape. It answers the geocoding route
// (nearest first) and places a cook's address on the map.
package id.koki.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Places {

    static List<JsonObject> all() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : Data.json("places.json").getAsJsonArray()) list.add(e.getAsJsonObject());
        return list;
    }

    static double lat(JsonObject place) {
        return place.getAsJsonObject("geometry").getAsJsonObject("location").get("lat").getAsDouble();
    }

    static double lng(JsonObject place) {
        return place.getAsJsonObject("geometry").getAsJsonObject("location").get("lng").getAsDouble();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static List<JsonObject> nearest(final double lat, final double lng) {
        List<JsonObject> list = all();
        list.sort(Comparator.comparingDouble(p -> distance(lat, lng, lat(p), lng(p))));
        return list;
    }

    static String component(JsonObject place, String type) {
        JsonArray components = place.getAsJsonArray("address_components");
        for (JsonElement c : components) {
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("types")) {
                if (t.getAsString().equals(type)) return c.getAsJsonObject().get("long_name").getAsString();
            }
        }
        return null;
    }

    /** The street line the app builds from a geocoding result: route, then street number. */
    static String streetLine(JsonObject place) {
        String route = component(place, "route"), number = component(place, "street_number");
        return number == null ? route : route + " " + number;
    }

    static JsonObject byFormattedAddress(String formatted) {
        for (JsonObject p : all()) {
            if (p.get("formatted_address").getAsString().equalsIgnoreCase(formatted)) return p;
        }
        throw new IllegalArgumentException("no place " + formatted + " in places.json");
    }

    /** The place for an address and city: the same street if known, else the first place of that
     *  city; null when the city is not served at all. */
    static JsonObject match(String address, String city) {
        JsonObject inCity = null;
        for (JsonObject p : all()) {
            if (!city.equalsIgnoreCase(component(p, "locality"))) continue;
            if (inCity == null) inCity = p;
            String street = streetLine(p);
            if (street != null && address.equalsIgnoreCase(street)) return p;
        }
        return inCity;
    }
}
