/*
 * Holds one notification record and turns its timestamp into a relative display string. Only some
 * fields carry @SerializedName, and the rest map by their own names. The read flag is an int
 * underneath, wrapped by isRead and setIsRead, and equality uses id alone.
 */
package id.koki.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import id.koki.R;
import id.koki.helper.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Notification implements Constants{
    private String id;
    private String message;
    private String key;
    private String description;
    private String title;
    @SerializedName("is_read") private int isRead;
    @SerializedName("item_id") private String itemId;
    @SerializedName("user_id") private String userId;
    @SerializedName("updated_at") private String updatedAt;
    private UserResponse user;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getItemId() {
        return itemId;
    }

    public UserResponse getUser() {
        return user;
    }

    public boolean isRead(){
        return isRead == 1;
    }

    /**
     * Writes 1 for true and 0 for false, so isRead reports the same value back.
     */
    public void setIsRead(boolean isRead){
        if(isRead)
            this.isRead = 1;
        else
            this.isRead = 0;
    }


    @Override
    public boolean equals(Object other) {
        // Matches on id only; this object's id must be non-null, and a null argument returns
        // false.
        if (!(other instanceof Notification))return false;
        Notification notification = (Notification) other;
        return this.id.equals(notification.id);
    }

    /**
     * The time shown comes from updatedAt. If updatedAt is null or fails to parse, notificationCal
     * keeps the current time and the result is the just-now text.
     */
    public String getCreatedAtFormatted(Context context){
        Calendar notificationCal = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();
        // Parsed in the default time zone and locale, since none is given to SimpleDateFormat.
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (updatedAt != null) {
            try {
                notificationCal.setTime(readFormat.parse(updatedAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int diffSec = (int) ((todayCal.getTimeInMillis() - notificationCal.getTimeInMillis()) / 1000);
        String formattedTime;

        // Integer division floors each bucket: 150 s gives "2" minutes, 7199 s gives "1" hour,
        // 90000 s (25 h) falls in the yesterday band, and 200000 s shows the date plus the
        // weekday. A future timestamp gives a negative difference and also shows as just now.
        if (diffSec < 60) {
            formattedTime = context.getString(R.string.time_just_now);
        } else if (diffSec < 60 * 60) {
            formattedTime = diffSec / 60 + " "+context.getString(R.string.time_minutes_ago);
        } else if (diffSec < 24 * 60 * 60) {
            formattedTime = diffSec / 3600 + " "+context.getString(R.string.time_hours_ago);
        } else if (diffSec < 2 * 24 * 60 * 60) {
            formattedTime = context.getString(R.string.time_yesterday);
        } else {
            formattedTime = DateFormat.getDateInstance().format(notificationCal.getTime()) + " (" + new SimpleDateFormat("EEEE").format(notificationCal.getTime()) + ")";
        }
        return formattedTime;
    }



}
