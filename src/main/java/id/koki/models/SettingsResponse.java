/*
 * Gson model for app-wide limits under the settings key: maximum servings for takeout and eat-out,
 * minimum and maximum meal price, two timers, an end-meal value, two penalty values, a list of
 * prices and a commission fee. All values are read-only. Prices are mixed types: the limits are
 * ints, the list holds strings and the fee is a double.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SettingsResponse {
    @SerializedName("settings")
    private SettingsItem settings;

    public SettingsItem getSettings() {
        return settings;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing SettingsResponse.
     */
    public class SettingsItem {
        /**
         * Every int field reads 0 when its key is missing, so an omitted maximum looks the same as
         * a real 0.
         */
        @SerializedName("max_servings_takeout")
        private int maxServingsTakeout;
        /**
         * The key is eatout, in lowercase, while the field and getter spell EatOut.
         */
        @SerializedName("max_servings_eatout")
        private int maxServingsEatOut;
        @SerializedName("min_meal_price")
        private int minMealPrice;
        @SerializedName("max_meal_price")
        private int maxMealPrice;
        @SerializedName("end_meal")
        private int endMeal;
        @SerializedName("timer_today")
        private int timerToday;
        @SerializedName("timer_tomorrow")
        private int timerTomorrow;
        @SerializedName("cancel_meal_penalty")
        private int cancelMealPenalty;
        @SerializedName("total_penalty")
        private int totalPenalty;
        /**
         * Price options stay strings; no numeric conversion happens here.
         */
        @SerializedName("prices")
        private List<String> prices;
        /**
         * The only fractional setting; 0.0 when absent.
         */
        @SerializedName("commission_fee")
        private double commissionFee;

        public double getCommissionFee() {
            return commissionFee;
        }

        public int getMaxServingsEatOut() {
            return maxServingsEatOut;
        }

        public int getTimerToday() {
            return timerToday;
        }

        public int getMaxMealPrice() {
            return maxMealPrice;
        }

        public int getMaxServingsTakeout() {
            return maxServingsTakeout;
        }

        public int getTimerTomorrow() {
            return timerTomorrow;
        }

        public int getMinMealPrice() {
            return minMealPrice;
        }

        public int getCancelMealPenalty() {
            return cancelMealPenalty;
        }

        public int getEndMeal() {
            return endMeal;
        }

        public int getTotalPenalty() {
            return totalPenalty;
        }

        public List<String> getPrices() {
            return prices;
        }
    }
}
