/*
 * Holds a nested error object with a flag, code, key and localized message. The nested class is
 * private and has no getters, so only code in this file can read those fields.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class RegisterErrorResponse {
    @SerializedName("error")
    private RegError error;

    private class RegError {
        @SerializedName("showToUser")
        private boolean showToUser;

        @SerializedName("code")
        private int code;

        @SerializedName("key")
        private String key;

        @SerializedName("localizedMessage")
        private String localizedMessage;
    }
}
