package id.koki.models.maps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * class for retrieving maps api reverse geo coding results
 */
public class MapsApiGeocodingResponse {

    @SerializedName("results")
    @Expose
    private List<MapsResult> results;
    @SerializedName("status")
    @Expose
    private String status;

    /**
     * @return The results
     */
    public List<MapsResult> getResults() {
        return results;
    }

    /**
     * @param results The results
     */
    public void setResults(List<MapsResult> results) {
        this.results = results;
    }

    /**
     * @return The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
