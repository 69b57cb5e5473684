/*
 * Maps the "mealList" array to a list of MealListItem entries.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MealListResponse {
    @SerializedName("mealList") List<MealListItem> meals;

    public List<MealListItem> getMeals() {
        return meals;
    }
}
