/*
 * Maps the "myBookings" array to a list of MyBookingsListItem entries, read through one getter.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyBookingsResponse {
    @SerializedName("myBookings") private List<MyBookingsListItem> myBookings;


    public List<MyBookingsListItem> getMyBookings() {
        return myBookings;
    }

}
