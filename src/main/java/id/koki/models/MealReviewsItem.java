/*
 * One meal review read from JSON. It uses the same keys as CookReviewsListItem except that it has
 * no "created_at" entry.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class MealReviewsItem {
    @SerializedName("id") private String id;
    @SerializedName("user_id") private String userId;
    @SerializedName("cook") private UserResponse cook;
    @SerializedName("reviewer")  private UserResponse reviewer;
    /**
     * The nested meal is a full MealListItem, which can itself hold review lists, so parsed data
     * can nest several levels deep.
     */
    @SerializedName("meal") private MealListItem meal;
    @SerializedName("meal_id") private String mealId;
    @SerializedName("reviewer_id") private String reviewerId;
    /**
     * A missing "rate" key leaves 0, since the field is a primitive int.
     */
    @SerializedName("rate") private int rate;
    @SerializedName("feedback_message") private String feedbackMessage;
    @SerializedName("rate_type") private String rateType;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getMealId() {
        return mealId;
    }

    public String getReviewerId() {
        return reviewerId;
    }

    public int getRate() {
        return rate;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public String getRateType() {
        return rateType;
    }

    public MealListItem getMeal() {
        return meal;
    }

    public UserResponse getCook() {
        return cook;
    }

    public UserResponse getReviewer() {
        return reviewer;
    }
}
