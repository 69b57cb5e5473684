/*
 * Result of a Facebook connect call. It holds a key, message, id, connect method, staff flag and
 * access token, all as strings.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class FbConnectResponse {
    @SerializedName("key") private String key;
    @SerializedName("message") private String message;
    @SerializedName("id") private String id;
    @SerializedName("connectMethod") private String connectMethod;
    /**
     * The staff flag is a String, not a boolean, so callers must compare its text themselves.
     */
    @SerializedName("isStaff") private String isStaff;
    @SerializedName("accessToken") private String accessToken;

    public String getIsStaff() {
        return isStaff;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getConnectMethod() {
        return connectMethod;
    }
}
