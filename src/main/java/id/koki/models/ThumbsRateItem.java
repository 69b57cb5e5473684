/*
 * Two vote counters read from thumbs_up and thumbs_down; each is 0 when its key is missing.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class ThumbsRateItem {
    @SerializedName("thumbs_up")
    private int thumbsUp;

    @SerializedName("thumbs_down")
    private int thumbsDown;

    public int getThumbsUp() {
        return thumbsUp;
    }

    public int getThumbsDown() {
        return thumbsDown;
    }
}
