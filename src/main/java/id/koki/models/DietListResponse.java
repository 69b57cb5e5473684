/*
 * Maps the server's "dietList" array to a list of DietListItem objects.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DietListResponse {
    @SerializedName("dietList") private List<DietListItem> diets;

    public List<DietListItem> getDiets() {
        return diets;
    }
}
