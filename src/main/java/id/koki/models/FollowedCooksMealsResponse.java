/*
 * Maps the "followedCooksMealList" array to a list of MealListItem entries.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowedCooksMealsResponse {
    @SerializedName("followedCooksMealList") private List<MealListItem> meals;

    public List<MealListItem> getMeals() {
        return meals;
    }
}
