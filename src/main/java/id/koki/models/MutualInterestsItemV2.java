package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * One interest (a liked page or a group) shared with the signed-in user, as the v2 answers list
 * them.
 */
public class MutualInterestsItemV2 {
    @SerializedName("name") private String name;
    @SerializedName("photo") private String photo;

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
