package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user inside the v2 request answers (RequestsItemV2): thumbs as two plain counts, mutual
 * interests as a flat list, and friends that may carry only a name and a photo. The fields it
 * shares with UserResponse keep the same JSON names, because GuestInfo hands its friends list on
 * to screens that read it back as UserResponse.
 */
public class UserResponseV2 {
    @SerializedName("id") private String id;
    @SerializedName("first_name") private String firstName;
    @SerializedName("last_name") private String lastName;
    /**
     * Full name and photo URL, as a mutual Facebook friend comes.
     */
    @SerializedName("name") private String name;
    @SerializedName("photo") private String photo;
    @SerializedName("fb_uid") private String fbUid;
    @SerializedName("thumbs_up") private int thumbsUp;
    @SerializedName("thumbs_down") private int thumbsDown;
    /**
     * -1 stands for unknown, as in UserResponse.
     */
    @SerializedName("number_of_mutual_friends") private int numberOfMutualFriends = -1;
    @SerializedName("number_of_mutual_interests") private int numberOfMutualInterests = -1;
    @SerializedName("delivery_address") private String deliveryAddress;
    @SerializedName("delivery_city") private String deliveryCity;
    @SerializedName("delivery_phone") private String deliveryPhone;
    @SerializedName("profile_photos") private List<ProfileGallery> profilePhotos;
    @SerializedName("mutual_facebook_friends") private List<UserResponseV2> mutualFacebookFriends;
    @SerializedName("mutual_interests") private List<MutualInterestsItemV2> mutualInterests;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getFbUid() {
        return fbUid;
    }

    public int getThumbsUp() {
        return thumbsUp;
    }

    public int getThumbsDown() {
        return thumbsDown;
    }

    public int getNumberOfMutualFriends() {
        return numberOfMutualFriends;
    }

    public int getNumberOfMutualInterests() {
        return numberOfMutualInterests;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    public String getDeliveryPhone() {
        return deliveryPhone;
    }

    public List<ProfileGallery> getProfilePhotos() {
        return profilePhotos;
    }

    public List<UserResponseV2> getMutualFacebookFriends() {
        return mutualFacebookFriends;
    }

    public List<MutualInterestsItemV2> getMutualInterests() {
        return mutualInterests;
    }

    /**
     * Same JSON as UserResponse.ProfileGallery.
     */
    public static class ProfileGallery {
        @SerializedName("id") private String id;
        @SerializedName("small") private String small;
        @SerializedName("original") private String original;

        public String getOriginal() {
            return original;
        }
    }
}
