/*
 * Wraps a cook's review list together with an average rate held as a String and two int counters
 * keyed "plus" and "minus"; Gson fills all four fields.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookReviewsResponse {
    @SerializedName("cookReviews") List<CookReviewsListItem> cookReviews;
    @SerializedName("cookAverageRate") private String cookAverageRate;
    @SerializedName("minus") private int minus;
    @SerializedName("plus") private int plus;

    public List<CookReviewsListItem> getCookReviews() {
        return cookReviews;
    }

    public String getCookAverageRate() {
        return cookAverageRate;
    }

    public int getMinus() {
        return minus;
    }

    public int getPlus() {
        return plus;
    }
}
