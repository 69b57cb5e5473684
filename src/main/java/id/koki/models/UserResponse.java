package id.koki.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import hr.valviro.locationmanager.LocationManager;

import java.util.List;

/**
 * A user as the server sends it: the signed-in user from userFetchData, and every cook, guest,
 * reviewer and friend nested in other answers. It is also cached and passed between screens as
 * Gson, so whatever is kept here must survive a round trip. UserResponseV2 uses the same JSON
 * names for the fields the two share, since its lists are read back as this type.
 */
public class UserResponse {
    @SerializedName("id") private String id;
    @SerializedName("first_name") private String firstName;
    @SerializedName("last_name") private String lastName;
    @SerializedName("fb_uid") private String fbUid;
    @SerializedName("type") private String type;
    /**
     * Flags arrive as ints, 1 for yes.
     */
    @SerializedName("is_cook") private int isCook;
    @SerializedName("is_cook_request_sent") private int isCookRequestSent;
    @SerializedName("is_followed") private int isFollowed;
    @SerializedName("num_of_followed_cooks") private int numOfFollowedCooks;
    /**
     * -1 stands for unknown, and the screens then show no count. Gson keeps that default when the
     * key is absent, because this class has a no-argument constructor.
     */
    @SerializedName("number_of_mutual_friends") private int numberOfMutualFriends = -1;
    @SerializedName("number_of_mutual_interests") private int numberOfMutualInterests = -1;
    @SerializedName("number_of_reviews") private int numberOfReviews;
    @SerializedName("average_cook_rate") private double averageCookRate;
    @SerializedName("thumbs_rate") private ThumbsRateItem thumbsRate;
    /**
     * The cook's place: where meals are eaten or picked up.
     */
    @SerializedName("latitude") private double latitude;
    @SerializedName("longitude") private double longitude;
    @SerializedName("address") private String address;
    @SerializedName("address_note") private String addressNote;
    @SerializedName("city") private String city;
    @SerializedName("phone") private String phone;
    @SerializedName("cook_description") private String cookDescription;
    /**
     * Where the user wants take-out meals delivered.
     */
    @SerializedName("delivery_address") private String deliveryAddress;
    @SerializedName("delivery_city") private String deliveryCity;
    @SerializedName("delivery_phone") private String deliveryPhone;
    @SerializedName("profile_photos") private List<ProfileGallery> profilePhotos;
    @SerializedName("profile_gallery") private List<ProfileGallery> profileGallery;
    @SerializedName("mutual_facebook_friends") private List<UserResponse> mutualFacebookFriends;
    @SerializedName("mutual_interests") private MutualInterestsResponse mutualInterests;
    /**
     * Measured on the device from its last known location, so it is not part of the JSON. -1
     * means not measured yet.
     */
    private transient float distanceInMeters = -1;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullname() {
        return firstName + " " + lastName;
    }

    public String getFbUid() {
        return fbUid;
    }

    public String getType() {
        return type;
    }

    public int getIsCook() {
        return isCook;
    }

    public int getIsCookRequestSent() {
        return isCookRequestSent;
    }

    public int getIsFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(int isFollowed) {
        this.isFollowed = isFollowed;
    }

    public int getNumOfFollowedCooks() {
        return numOfFollowedCooks;
    }

    public int getNumberOfMutualFriends() {
        return numberOfMutualFriends;
    }

    public int getNumberOfMutualInterests() {
        return numberOfMutualInterests;
    }

    public int getNumberOfReviews() {
        return numberOfReviews;
    }

    public double getAverageCookRate() {
        return averageCookRate;
    }

    public ThumbsRateItem getThumbsRate() {
        return thumbsRate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The cook's place as a Location, for distanceTo. Built on each call from the coordinates.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public float getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(float distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    /**
     * Empty while the distance is not measured.
     */
    public String getDistanceFormatted() {
        return LocationManager.formatDistance(distanceInMeters);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNote() {
        return addressNote;
    }

    public void setAddressNote(String addressNote) {
        this.addressNote = addressNote;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCookDescription() {
        return cookDescription;
    }

    public void setCookDescription(String cookDescription) {
        this.cookDescription = cookDescription;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    public void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public String getDeliveryPhone() {
        return deliveryPhone;
    }

    public void setDeliveryPhone(String deliveryPhone) {
        this.deliveryPhone = deliveryPhone;
    }

    public List<ProfileGallery> getProfilePhotos() {
        return profilePhotos;
    }

    public List<ProfileGallery> getProfileGallery() {
        return profileGallery;
    }

    public List<UserResponse> getMutualFacebookFriends() {
        return mutualFacebookFriends;
    }

    public MutualInterestsResponse getMutualInterests() {
        return mutualInterests;
    }

    /**
     * One photo of profile_photos or profile_gallery. The id is what the delete and order calls
     * name.
     */
    public static class ProfileGallery {
        @SerializedName("id") private String id;
        @SerializedName("small") private String small;
        @SerializedName("original") private String original;

        public String getId() {
            return id;
        }

        public String getOriginal() {
            return original;
        }
    }
}
