/*
 * Same order-request shape as RequestsItem, field for field and getter for getter, except that
 * user is parsed as UserResponseV2. The two classes share no supertype, so code handling both must
 * treat them separately. Only rate and feedbackMessage have setters, and timestamps stay raw
 * strings.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class RequestsItemV2 {
    @SerializedName("id")
    private String id;

    @SerializedName("meal_id")
    private String mealId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("status")
    private String status;

    @SerializedName("order_requested_at")
    private String orderRequestedAt;

    @SerializedName("cook_can_respond_until")
    private String cookCanRespondUntil;

    @SerializedName("cook_responded_at")
    private String cookRespondedAt;

    @SerializedName("number_of_portions")
    private int numberOfPortions;

    @SerializedName("transaction_id")
    private String transactionId;

    /**
     * This type is the one difference from RequestsItem.
     */
    @SerializedName("user")
    private UserResponseV2 user;

    /**
     * 0 when cook_can_respond_in_seconds is missing.
     */
    @SerializedName("cook_can_respond_in_seconds")
    private int cookCanRespondInSeconds;

    /**
     * An int flag, 0 when absent.
     */
    @SerializedName("is_push_sent")
    private int isPushSent;

    @SerializedName("payment_method_nonce")
    private String paymentMethodNonce;

    @SerializedName("promo_code_id")
    private String promoCodeId;

    /**
     * 0.0 when total_amount is missing.
     */
    @SerializedName("total_amount")
    private double totalAmount;

    /**
     * Returns 1 from getRate until set; Gson maps it by its field name rate.
     */
    private int rate = 1;

    /**
     * Unannotated, so it maps to the key feedbackMessage; null until set.
     */
    private String feedbackMessage;

    public String getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public String getPromoCodeId() {
        return promoCodeId;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public int getIsPushSent() {
        return isPushSent;
    }

    public int getCookCanRespondInSeconds() {
        return cookCanRespondInSeconds;
    }

    public int getRate() {
        return rate;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    /**
     * No bounds check; any int is kept.
     */
    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setFeedbackMessage(String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

    public String getId() {
        return id;
    }

    public String getMealId() {
        return mealId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getOrderRequestedAt() {
        return orderRequestedAt;
    }

    public String getCookCanRespondUntil() {
        return cookCanRespondUntil;
    }

    public String getCookRespondedAt() {
        return cookRespondedAt;
    }

    public int getNumberOfPortions() {
        return numberOfPortions;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public UserResponseV2 getUser() {
        return user;
    }
}
