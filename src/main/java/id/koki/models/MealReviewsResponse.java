/*
 * Pairs a meal's review list with its average rate, which arrives and is kept as a String, not a
 * number.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MealReviewsResponse {
    @SerializedName("mealAverageRate") private String mealAverageRate;
    @SerializedName("mealReviews") private List<MealReviewsItem> mealReviews;

    public String getMealAverageRate() {
        return mealAverageRate;
    }

    public List<MealReviewsItem> getMealReviews() {
        return mealReviews;
    }

}
