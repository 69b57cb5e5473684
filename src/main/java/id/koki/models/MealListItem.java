/*
 * Models one meal as the server sends it, filled by Gson through @SerializedName keys. It carries
 * schedule strings, countdowns in seconds, serving counts, price, the cook, photos, and nested
 * guest, request, diet and review lists. compareTo orders meals by the cook's distance, so sorting
 * a list puts the nearest cook first. Apart from the title constructor, fields are only read
 * through getters. The inner MealPicture holds the image strings for each photo.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MealListItem implements Comparable<MealListItem>{

    /**
     * The three date-time fields stay raw strings and the class never parses them; the in-seconds
     * counters below are plain ints instead.
     */
    @SerializedName("meal_start_at") private String dateTimeStart;
    @SerializedName("meal_end_at") private String dateTimeEnd;
    @SerializedName("available_to_request_until") private String dateTimeAvailableUntil;
    /**
     * Total and still-available servings are separate counts, and the class does not tie them to
     * numberOfSoldPortions.
     */
    @SerializedName("number_of_servings") private int numOfServings;
    @SerializedName("available_number_of_servings") private int numOfServingsAvailable;
    @SerializedName("meal_price") private double price;
    @SerializedName("gallery_photos") private List<MealPicture> photos;
    @SerializedName("id") private String id;
    @SerializedName("title") private String title;
    @SerializedName("type") private String type;
    @SerializedName("cook") private UserResponse cook;
    @SerializedName("average_cook_rate") private double averageCookRate;
    @SerializedName("average_meal_rate") private double averageMealRate;
    /**
     * These flags are ints rather than booleans, so callers test the number; a missing key reads
     * as 0.
     */
    @SerializedName("is_active") private int isActive;
    @SerializedName("is_favorite") private int isFavorite;
    @SerializedName("meal_description") private String description;
    @SerializedName("meal_end_in_seconds") private int mealEndInSeconds;
    /**
     * The JSON key pairs with available_to_request_until above, while the field and getter use
     * different wording.
     */
    @SerializedName("available_to_request_until_in_seconds") private int cookCanRespondInSeconds;
    @SerializedName("meal_start_in_seconds") private int mealStartInSeconds;
    @SerializedName("number_of_sold_portions") private int numberOfSoldPortions;
    /**
     * Starts at -1 when an instance is built through the constructor, so an unset value stands
     * apart from 0.
     */
    @SerializedName("is_guests_rated") private int isGuestsRated = -1;
    @SerializedName("guest") private UserResponse guest;
    /**
     * guests and requests share the RequestsItem type but come from separate keys and stay in
     * separate lists.
     */
    @SerializedName("guests") private List<RequestsItem> guests;
    @SerializedName("requests") private List<RequestsItem> requests;
    @SerializedName("diets") private List<DietListItem> diets;
    @SerializedName("cookReviews") private List<CookReviewsListItem> cookReviews;
    @SerializedName("mealReviews") private  List<MealReviewsItem> mealReviews;

    @Override
    public int compareTo(MealListItem another) {
        // Sorts ascending by cook distance. With distances 300 and 1200, the first call returns -1
        // and that meal sorts ahead. Both cooks must be present, since each side calls getCook().
        // Equal distances give 0, so a stable sort keeps their input order.
        if(this.getCook().getDistanceInMeters() > another.getCook().getDistanceInMeters()){
            return 1;
        }
        else if(this.getCook().getDistanceInMeters() < another.getCook().getDistanceInMeters()){
            return -1;
        }
        else
            return 0;
    }

    /**
     * Only constructor: it sets the title and leaves every other field at its default, with
     * isGuestsRated at -1.
     */
    public MealListItem(String title) {
        this.title = title;
    }

    public UserResponse getGuest() {
        return guest;
    }

    public int getIsGuestsRated() {
        return isGuestsRated;
    }

    public double getAverageCookRate() {
        return averageCookRate;

    }

    public List<RequestsItem> getRequests() {
        return requests;
    }

    public int getMealStartInSeconds() {
        return mealStartInSeconds;
    }

    public List<RequestsItem> getGuests() {
        return guests;
    }

    public int getMealEndInSeconds() {
        return mealEndInSeconds;
    }

    public int getCookCanRespondInSeconds() {
        return cookCanRespondInSeconds;
    }

    public String getDescription() {
        return description;
    }

    public List<DietListItem> getDiets() {
        return diets;
    }

    public List<CookReviewsListItem> getCookReviews() {
        return cookReviews;
    }

    public List<MealReviewsItem> getMealReviews() {
        return mealReviews;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public int getIsActive() {
        return isActive;
    }

    public UserResponse getCook() {
        return cook;
    }

    public double getAverageMealRate() {
        return averageMealRate;
    }

    public int getNumberOfSoldPortions() {
        return numberOfSoldPortions;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDateTimeStart() {
        return dateTimeStart;
    }

    public String getDateTimeEnd() {
        return dateTimeEnd;
    }

    public String getDateTimeAvailableUntil() {
        return dateTimeAvailableUntil;
    }

    public int getNumOfServings() {
        return numOfServings;
    }

    public int getNumOfServingsAvailable() {
        return numOfServingsAvailable;
    }

    public double getPrice() {
        return price;
    }

    public List<MealPicture> getPhotos() {
        return photos;
    }

    /**
     * One photo; besides small and original it carries a "social_share" string, which
     * GalleryPhotosResponse lacks.
     */
    public class MealPicture{
        @SerializedName("id") private String id;
        @SerializedName("small") private String small;
        @SerializedName("original") private String original;
        @SerializedName("social_share") private String socialShare;

        public String getId() {
            return id;
        }

        public String getOriginal() {
            return original;
        }

        public String getSocialShare() {
            return socialShare;
        }

        public String getSmall() {
            return small;
        }
    }

}
