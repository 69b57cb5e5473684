package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the mutual interests list. FollowFriends builds these from a cook's likes and
 * groups, and also reads lists that were written as MutualInterestsItemV2, so the JSON names are
 * the same as there.
 */
public class MutualInterestsItem {
    @SerializedName("name") private String name;
    @SerializedName("photo") private String imageUrl;

    public MutualInterestsItem(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
