/*
 * Models a tips payload in three nested layers. The response holds the "cookingTips" list, each
 * tip carries an id, title, description and a "gallery_photos" list, and each photo holds an id
 * plus small and original strings.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookingTipsResponse {
    /**
     * The field name differs from the JSON key; only the annotation ties it to "cookingTips".
     */
    @SerializedName("cookingTips") private List<CookingTipsItem> cookingTip;

    public List<CookingTipsItem> getCookingTip() {
        return cookingTip;
    }

    /**
     * Non-static inner class, so each tip is bound to an enclosing CookingTipsResponse instance.
     */
    public class CookingTipsItem{
        @SerializedName("id") private String id;
        @SerializedName("title") private String title;
        @SerializedName("description") private String description;
        @SerializedName("gallery_photos") private List<CookingTipsImages> images;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<CookingTipsImages> getImages() {
            return images;
        }

        public class CookingTipsImages{
            @SerializedName("id") private String id;
            @SerializedName("small") private String small;
            @SerializedName("original") private String original;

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
    }
}
