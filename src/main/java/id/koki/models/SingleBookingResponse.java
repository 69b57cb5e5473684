/*
 * Unwraps one MyBookingsListItem from the myBooking key; null when absent.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class SingleBookingResponse {
    @SerializedName("myBooking")
    private MyBookingsListItem booking;

    public MyBookingsListItem getBooking() {
        return booking;
    }
}
