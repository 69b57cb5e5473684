package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The interests a cook shares with the signed-in user, split into liked pages and groups, as
 * UserResponse.mutual_interests carries them.
 */
public class MutualInterestsResponse {
    @SerializedName("mutual_likes") private List<MutualInterest> mutualLikes;
    @SerializedName("mutual_groups") private List<MutualInterest> mutualGroups;

    public List<MutualInterest> getMutualLikes() {
        return mutualLikes;
    }

    public List<MutualInterest> getMutualGroups() {
        return mutualGroups;
    }

    public static class MutualInterest {
        @SerializedName("name") private String name;
        @SerializedName("image_url") private String imageUrl;

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
