/*
 * Mirrors RequestsResponse, but its lists hold RequestsItemV2. availableNumberOfServings also has
 * a setter. The other values come only from JSON. The meal is still a plain MealListItem.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestsResponseV2 {
    /**
     * Unannotated; Gson reads them under the keys id and type.
     */
    private String id;
    private String type;

    @SerializedName("is_guests_rated")
    private int isGuestsRated;

    @SerializedName("meal_start_in_seconds")
    private int mealStartInSeconds;

    @SerializedName("number_of_servings")
    private int numberOfServings;

    @SerializedName("available_number_of_servings")
    private int availableNumberOfServings;

    /**
     * requests and guests are null, not empty, when their keys are missing.
     */
    @SerializedName("requests")
    private List<RequestsItemV2> requests;

    @SerializedName("guests")
    private List<RequestsItemV2> guests;

    @SerializedName("meal")
    private MealListItem meal;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getIsGuestsRated() {
        return isGuestsRated;
    }

    public int getMealStartInSeconds() {
        return mealStartInSeconds;
    }

    public int getNumberOfServings() {
        return numberOfServings;
    }

    public int getAvailableNumberOfServings() {
        return availableNumberOfServings;
    }

    /**
     * The only setter in the class. It writes any int, with no check against numberOfServings, and
     * changes only this object.
     */
    public void setAvailableNumberOfServings(int availableNumberOfServings) {
        this.availableNumberOfServings = availableNumberOfServings;
    }

    public List<RequestsItemV2> getRequests() {
        return requests;
    }

    public List<RequestsItemV2> getGuests() {
        return guests;
    }

    public MealListItem getMeal() {
        return meal;
    }
}
