package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of activePromoCode and checkPromoCode. promoCode is null when the user has no promo
 * code, and the booking screen then offers to enter one.
 */
public class PromoCodeResponse {
    @SerializedName("promoCode") private PromoCode promoCode;

    public PromoCode getPromoCode() {
        return promoCode;
    }

    public static class PromoCode {
        @SerializedName("name") private String name;
        /**
         * A fraction of the price, shown as a percentage: 0.15 is "15%".
         */
        @SerializedName("discount") private double discount;
        @SerializedName("description") private String description;

        public String getName() {
            return name;
        }

        public double getDiscount() {
            return discount;
        }

        public String getDescription() {
            return description;
        }
    }
}
