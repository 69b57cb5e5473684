package id.koki.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import id.koki.helper.DateTimeHelper;

/**
 * One message of a meal's chat, as the chat server sends it. New messages are posted on the
 * event bus as they are.
 */
public class ChatMessage {
    @SerializedName("user") private UserResponse user;
    @SerializedName("message") private String message;
    /**
     * In the "yyyy-MM-dd HH:mm:ss" form of the other dates.
     */
    @SerializedName("created_at") private String createdAt;

    public UserResponse getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The time with "today", "yesterday" or the date, e.g. "18:30h - today".
     */
    public String getCreatedAtFormatted(Context context) {
        return DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(context, createdAt);
    }
}
