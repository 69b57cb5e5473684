/*
 * Wraps a single UserResponse read from the "followedCook" JSON key.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class FollowedCookResponse {
    @SerializedName("followedCook") private UserResponse followedCook;

    public UserResponse getFollowedCook() {
        return followedCook;
    }
}
