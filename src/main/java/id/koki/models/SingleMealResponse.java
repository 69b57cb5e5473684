/*
 * Unwraps one MealListItem from the singleMeal key; null when absent.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class SingleMealResponse {
    @SerializedName("singleMeal")
    private MealListItem singleMeal;

    public MealListItem getSingleMeal() {
        return singleMeal;
    }
}
