package id.koki.models.maps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * class for retrieving maps api route legs
 */
public class Legs {
    @SerializedName("steps")
    private List<Steps> steps;

    /**
     * @return steps steps of the leg
     */
    public List<Steps> getSteps() {
        return steps;
    }
}
