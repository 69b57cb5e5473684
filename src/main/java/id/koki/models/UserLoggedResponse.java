/*
 * Gson model for a login reply: a message and key, an access token, a staff marker and an id. The
 * values are only read here.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class UserLoggedResponse {
    @SerializedName("message")
    private String message;

    @SerializedName("key")
    private String key;

    @SerializedName("accessToken")
    private String accessToken;

    /**
     * Kept as a String rather than a boolean, so any check must compare its text.
     */
    @SerializedName("isStaff")
    private String isStaff;

    @SerializedName("id")
    private String id;

    public String getIsStaff() {
        return isStaff;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getId() {
        return id;
    }
}
