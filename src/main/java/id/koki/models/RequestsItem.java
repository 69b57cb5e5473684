/*
 * Gson model for one order request on a meal: ids, status, timing strings, portion count, payment
 * details and the requesting user. Most fields are filled only from JSON and exposed through
 * getters. rate and feedbackMessage are the two fields with setters, letting callers record a
 * rating and message on the same object. Timestamps stay raw strings. The cook's reply window
 * arrives both as the cook_can_respond_until string and as a seconds count.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class RequestsItem {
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

    /**
     * 0 when number_of_portions is missing.
     */
    @SerializedName("number_of_portions")
    private int numberOfPortions;

    @SerializedName("transaction_id")
    private String transactionId;

    /**
     * A nested UserResponse parsed as a whole object; null when absent.
     */
    @SerializedName("user")
    private UserResponse user;

    /**
     * 0 when absent, which cannot be told apart from an explicit 0.
     */
    @SerializedName("cook_can_respond_in_seconds")
    private int cookCanRespondInSeconds;

    /**
     * A numeric flag kept as an int rather than a boolean; 0 when absent.
     */
    @SerializedName("is_push_sent")
    private int isPushSent;

    @SerializedName("payment_method_nonce")
    private String paymentMethodNonce;

    @SerializedName("promo_code_id")
    private String promoCodeId;

    /**
     * Parsed as a double; 0.0 when total_amount is missing.
     */
    @SerializedName("total_amount")
    private double totalAmount;

    /**
     * Starts at 1, so getRate returns 1 until setRate runs or the JSON supplies a value. With no
     * annotation, Gson matches the field name rate.
     */
    private int rate = 1;

    /**
     * Also unannotated, so Gson uses the key feedbackMessage; null until set.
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
     * Stores any int with no range check.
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

    public UserResponse getUser() {
        return user;
    }
}
