/*
 * Gson model for one meal's request view. It holds the meal, its id and type, serving counts, a
 * rating flag and a start countdown in seconds. It also holds two lists of RequestsItem, one under
 * requests and one under guests. All values come from JSON and are read-only here.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestsResponse {
    /**
     * No annotation, so Gson uses the field names id and type as keys.
     */
    private String id;
    private String type;

    /**
     * An int flag; 0 when absent.
     */
    @SerializedName("is_guests_rated")
    private int isGuestsRated;

    @SerializedName("meal_start_in_seconds")
    private int mealStartInSeconds;

    /**
     * Total and available servings come as separate keys; nothing here keeps them consistent.
     */
    @SerializedName("number_of_servings")
    private int numberOfServings;

    @SerializedName("available_number_of_servings")
    private int availableNumberOfServings;

    /**
     * Both lists share one item type; either is null, not empty, when its key is missing.
     */
    @SerializedName("requests")
    private List<RequestsItem> requests;

    @SerializedName("guests")
    private List<RequestsItem> guests;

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

    public List<RequestsItem> getRequests() {
        return requests;
    }

    public List<RequestsItem> getGuests() {
        return guests;
    }

    public MealListItem getMeal() {
        return meal;
    }
}
