/*
 * Extends KeyMessageResponse with a remaining-portions count read from JSON.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class PortionRemovedResponse extends KeyMessageResponse {
    /**
     * Keeps -1 when portions_left is absent and the no-arg constructor runs.
     */
    @SerializedName("portions_left")
    private int portionsLeft = -1;

    public int getPortionsLeft() {
        return portionsLeft;
    }
}
