/*
 * Holds the policy text from the privacyPolicy key; null when that key is absent.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class PrivacyPolicyResponse {
    @SerializedName("privacyPolicy")
    private String privacyPolicy;

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }
}
