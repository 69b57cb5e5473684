/*
 * Reads a JSON object whose "data" member holds a "message" string, exposed through the inner
 * FacebookShareData.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class FacebookShareTextResponse {
    @SerializedName("data") private FacebookShareData data;

    public FacebookShareData getData() {
        return data;
    }

    public class FacebookShareData{
        @SerializedName("message") private String message;

        public String getMessage() {
            return message;
        }
    }
}
