package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

/**
 * class for retrieving maps api steps results
 */
public class Steps {
    @SerializedName("start_location")
    private Location startLocation;
    @SerializedName("polyline")
    private OverviewPolyline polyline;
    @SerializedName("end_location")
    private Location endLocation;

    /**
     * @return start_location start_location points
     */
    public Location getStart_location() {
        return startLocation;
    }

    /**
     * @return end_location end_location points
     */
    public Location getEnd_location() {
        return endLocation;
    }

    /**
     * @return polyline polyline points
     */
    public OverviewPolyline getPolyline() {
        return polyline;
    }
}
