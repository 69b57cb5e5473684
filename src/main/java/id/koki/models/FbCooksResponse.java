/*
 * Maps the "facebookCooksList" array to a list of UserResponse objects, read through one getter.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FbCooksResponse {
    @SerializedName("facebookCooksList") private List<UserResponse> fbCooksList;

    public List<UserResponse> getFbCooksList() {
        return fbCooksList;
    }
}
