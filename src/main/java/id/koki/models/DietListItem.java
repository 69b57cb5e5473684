package id.koki.models;

import com.google.gson.annotations.SerializedName;

/**
 * One diet tag, such as vegan. Meals carry a list of them, and the new-meal form builds them from
 * the ids and names that DietTags saved to preferences.
 */
public class DietListItem {
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;

    public DietListItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
