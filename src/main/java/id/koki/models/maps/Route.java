/*
 * Holds one route from a Gson-parsed Maps directions reply: the overview polyline and the list of
 * legs, each filled from its JSON key and exposed through getters with no setters.
 */
package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route {
    @SerializedName("overview_polyline")
    private OverviewPolyline overviewPolyLine;

    @SerializedName("legs")
    private List<Legs> legs;


    /**
     *
     * @return overviewPolyLine overview_polyline
     */
    public OverviewPolyline getOverviewPolyLine() {
        return overviewPolyLine;
    }


    /**
     *
     * @return legs legs
     */
    public List<Legs> getLegs() {
        return legs;
    }
}
