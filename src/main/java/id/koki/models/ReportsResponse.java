/*
 * Gson model for a list of reports. The top-level object maps the capitalized Reports key to a
 * list of ReportsListItem. Each item carries the plain ids user_id, meal_id and reporter_id next
 * to nested user, reporter and meal objects. getReports returns null, not an empty list, when the
 * key is missing.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportsResponse {
    /**
     * The key is capitalized, unlike the snake_case keys inside each item; renaming it breaks
     * parsing.
     */
    @SerializedName("Reports")
    private List<ReportsListItem> reports;

    public List<ReportsListItem> getReports() {
        return reports;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing ReportsResponse.
     */
    public class ReportsListItem {
        @SerializedName("id")
        private String id;

        @SerializedName("user_id")
        private String userId;

        @SerializedName("meal_id")
        private String mealId;

        @SerializedName("reporter_id")
        private String reporterId;

        @SerializedName("message")
        private String message;

        /**
         * user and reporter share the UserResponse type and differ only by their JSON key.
         */
        @SerializedName("user")
        private UserResponse user;

        @SerializedName("reporter")
        private UserResponse reporter;

        @SerializedName("meal")
        private MealListItem meal;

        public UserResponse getReporter() {
            return reporter;
        }

        public MealListItem getMeal() {
            return meal;
        }

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public String getMealId() {
            return mealId;
        }

        public String getReporterId() {
            return reporterId;
        }

        public String getMessage() {
            return message;
        }

        public UserResponse getUser() {
            return user;
        }
    }
}
