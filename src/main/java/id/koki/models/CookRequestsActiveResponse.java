package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The cook applications staff work on: new ones, and those a staff member has taken over for
 * review.
 */
public class CookRequestsActiveResponse {
    @SerializedName("allCookRequests") private CookRequests allCookRequests;

    public CookRequests getAllCookRequests() {
        return allCookRequests;
    }

    public static class CookRequests {
        @SerializedName("cook_requests") private List<CookRequestItem> cookRequests;
        @SerializedName("cook_in_review") private List<CookRequestItem> cookInReview;

        public List<CookRequestItem> getCookRequests() {
            return cookRequests;
        }

        public List<CookRequestItem> getCookInReview() {
            return cookInReview;
        }

        /**
         * One application: the applicant and the meal sent with it. CookRequestDetails reads the
         * serialized item as a RequestsItem, so the applicant is under "user" there too.
         */
        public static class CookRequestItem {
            @SerializedName("user") private UserResponse user;
            @SerializedName("meal") private MealListItem meal;
            /**
             * When the application was sent, shown as it comes.
             */
            @SerializedName("verification_time") private String verificationTime;

            public UserResponse getUser() {
                return user;
            }

            public MealListItem getMeal() {
                return meal;
            }

            public String getVerificationTime() {
                return verificationTime;
            }
        }
    }
}
