package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

/**
 * class for retrieving maps api points (not android.location.Location)
 */
public class Location {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;

    /**
     * @return lat latitude
     */
    public double getLat() {
        return lat;
    }

    /**
     * @return lng longitude
     */
    public double getLng() {
        return lng;
    }
}
