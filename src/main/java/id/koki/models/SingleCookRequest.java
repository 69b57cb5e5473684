/*
 * Wraps one CookRequestItem, a type nested two levels inside CookRequestsActiveResponse, read from
 * the cookRequest key.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class SingleCookRequest {
    @SerializedName("cookRequest")
    private CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest;

    public CookRequestsActiveResponse.CookRequests.CookRequestItem getCookRequest() {
        return cookRequest;
    }
}
