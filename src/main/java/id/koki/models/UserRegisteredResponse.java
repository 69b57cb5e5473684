/*
 * Gson model for a registration reply: a message and key, the new user's id, an access token, a
 * staff marker and the full nested user. The values are only read here.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class UserRegisteredResponse {
    @SerializedName("message")
    private String message;

    @SerializedName("key")
    private String key;

    /**
     * Read from userID, while UserLoggedResponse reads its id from id.
     */
    @SerializedName("userID")
    private String userId;

    @SerializedName("accessToken")
    private String accessToken;

    /**
     * A String, not a boolean, as in UserLoggedResponse.
     */
    @SerializedName("isStaff")
    private String isStaff;

    @SerializedName("user")
    private UserResponse user;

    public String getIsStaff() {
        return isStaff;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public UserResponse getUser() {
        return user;
    }
}
