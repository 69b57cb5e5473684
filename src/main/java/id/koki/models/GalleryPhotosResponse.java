/*
 * One gallery photo record with an id and two image strings keyed "original" and "small". It uses
 * the same three keys as the photo class nested in CookingTipsResponse.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class GalleryPhotosResponse {
    @SerializedName("id") private String id;
    @SerializedName("original") private String original;
    @SerializedName("small") private String small;

    public String getId() {
        return id;
    }

    public String getOriginal() {
        return original;
    }

    public String getSmall() {
        return small;
    }
}
