/*
 * Gson model for the reply to an order request: a message and key, the order id, a deadline string
 * for the cook's reply and a minute count.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class RequestSentResponse {
    @SerializedName("message")
    private String message;

    @SerializedName("key")
    private String key;

    /**
     * Keys here are camelCase, with orderID capitalized, unlike the snake_case keys of
     * RequestsItem.
     */
    @SerializedName("orderID")
    private String orderId;

    /**
     * Kept as the raw string from JSON; no date parsing happens here.
     */
    @SerializedName("cookWillRespondUntil")
    private String cookWillRespondUntil;

    /**
     * An int, so it reads 0 when counterMinutes is missing.
     */
    @SerializedName("counterMinutes")
    private int counterMinutes;

    public String getCookWillRespondUntil() {
        return cookWillRespondUntil;
    }

    public int getCounterMinutes() {
        return counterMinutes;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
