package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * The rules for cooks and for guests, as HTML. Both rules tabs cache the whole answer.
 */
public class AppetitRulesResponse {
    @SerializedName("appetitRules") private AppetitRules appetitRules;

    public AppetitRules getAppetitRules() {
        return appetitRules;
    }

    public static class AppetitRules {
        @SerializedName("cook_rules") private String cookRules;
        @SerializedName("guest_rules") private String guestRules;

        public String getCookRules() {
            return cookRules;
        }

        public String getGuestRules() {
            return guestRules;
        }
    }
}
