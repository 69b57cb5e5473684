/*
 * Describes one booking as read from JSON, with ids, a status string, request and cook-response
 * times, portions, payment details, the booked meal and the user. Equality rests on id alone. Two
 * objects for the same booking compare equal even when their other fields differ. List lookups
 * such as contains or indexOf can therefore find an updated copy of a booking.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class MyBookingsListItem {
    @SerializedName("id") private String id;
    @SerializedName("meal_id") private String mealId;
    @SerializedName("user_id") private String userId;
    @SerializedName("status") private String status;
    @SerializedName("order_requested_at") private String orderRequestedAt;
    @SerializedName("cook_can_respond_until") private String cookCanRespondUntil;
    @SerializedName("meal") private MealListItem meal;
    @SerializedName("user") private UserResponse user;
    @SerializedName("cook_responded_at") private String cookRespondedAt;
    @SerializedName("number_of_portions") private int numOfPortions;
    @SerializedName("transaction_id") private String transactionId;
    @SerializedName("cook_can_respond_in_seconds") private int cookCanRespondInSeconds;
    /**
     * Flags such as is_push_sent and is_cook_rated arrive as ints and stay ints; no boolean view
     * is offered.
     */
    @SerializedName("is_push_sent") private int isPushSent;
    /**
     * The amount is held as a double, with no currency or rounding applied here.
     */
    @SerializedName("total_amount") private double totalAmount;
    @SerializedName("promo_code_id") private String promoCodeId;
    @SerializedName("payment_method_nonce") private String paymentMethodNonce;
    @SerializedName("is_cook_rated") private int isCookRated;

    public int getIsCookRated() {
        return isCookRated;
    }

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

    public UserResponse getUser() {
        return user;
    }

    public String getCookRespondedAt() {
        return cookRespondedAt;
    }

    public int getNumOfPortions() {return numOfPortions;}

    public String getTransactionId() {return transactionId;}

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

    public MealListItem getMeal() {
        return meal;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails the instanceof test and returns false. This object's id must be
        // non-null, because equals is called on it directly. The other object's id may be null,
        // which just yields false.
        if (!(other instanceof MyBookingsListItem)) return false;
        MyBookingsListItem request = (MyBookingsListItem) other;
        return this.id.equals(request.id);
    }


}
