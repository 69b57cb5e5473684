/*
 * Holds the terms text from the terms key.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class TermsOfUseResponse {
    @SerializedName("terms")
    private String terms;

    public String getTerms() {
        return terms;
    }
}
