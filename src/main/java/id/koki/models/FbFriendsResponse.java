/*
 * Maps the "facebookFriendsList" array to a list of UserResponse objects, exposed through one
 * getter.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FbFriendsResponse {
    @SerializedName("facebookFriendsList") private List<UserResponse> fbFriendsList;

    public List<UserResponse> getFbFriendsList() {
        return fbFriendsList;
    }
}
