/*
 * Holds one review record read from JSON through Gson's @SerializedName keys. It pairs the raw ids
 * (user_id, meal_id, reviewer_id) with nested cook, reviewer and meal objects, and only getters
 * are exposed.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class CookReviewsListItem {
    @SerializedName("created_at") private String createdAt;
    @SerializedName("cook") private UserResponse cook;
    @SerializedName("reviewer")  private UserResponse reviewer;
    @SerializedName("meal") private MealListItem meal;
    @SerializedName("id") private String id;
    @SerializedName("user_id") private String userId;
    @SerializedName("meal_id") private String mealId;
    @SerializedName("reviewer_id") private String reviewerId;
    /**
     * The score is a primitive int, so a missing "rate" key reads as 0 rather than null.
     */
    @SerializedName("rate") private int rate;
    @SerializedName("feedback_message") private String feedbackMessage;
    /**
     * Kept as a raw string; the class does no mapping of its values.
     */
    @SerializedName("rate_type") private String rateType;

    public String getCreatedAt() {
        return createdAt;
    }

    public UserResponse getCook() {
        return cook;
    }

    public UserResponse getReviewer() {
        return reviewer;
    }

    public MealListItem getMeal() {
        return meal;
    }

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
}
