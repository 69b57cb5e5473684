package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

/**
 * class for retrieving maps api polyline points
 */
public class OverviewPolyline {
    /**
     * Gson sets this public field directly. The getter returns the same value.
     */
    @SerializedName("points")
    public String points;

    /**
     *
     * @return points polyline string
     */
    public String getPoints() {
        return points;
    }
}
