/*
 * Gson model for payout details: one nested object under payoutDetails holds a name, postal fields
 * and bank identifiers. Every field is a String with only a getter. The bank keys IBAN and SWIFT
 * are uppercase, unlike the snake_case name keys.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class PaymentDataResponse {
    /**
     * Stays null when payoutDetails is absent from the JSON, so getPayoutDetails can return null.
     */
    @SerializedName("payoutDetails")
    private PayoutDetailsItem payoutDetails;

    public PayoutDetailsItem getPayoutDetails() {
        return payoutDetails;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing PaymentDataResponse.
     */
    public class PayoutDetailsItem {
        @SerializedName("first_name")
        private String firstName;

        @SerializedName("last_name")
        private String lastName;

        @SerializedName("address")
        private String address;

        @SerializedName("city")
        private String city;

        @SerializedName("state")
        private String state;

        @SerializedName("IBAN")
        private String iban;

        @SerializedName("SWIFT")
        private String swift;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getIban() {
            return iban;
        }

        public String getSwift() {
            return swift;
        }
    }
}
