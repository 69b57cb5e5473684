package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * The plain answer of most v1 calls: a key to branch on and a message to show. MealCreatedResponse
 * and PortionRemovedResponse extend it, so it keeps its implicit no-argument constructor.
 */
public class KeyMessageResponse {
    @SerializedName("key") private String key;
    @SerializedName("message") private String message;

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
