/*
 * Extends KeyMessageResponse with one more parsed member, the "meal" object as a MealListItem.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

public class MealCreatedResponse extends KeyMessageResponse{
    @SerializedName("meal") private MealListItem meal;

    public MealListItem getMeal() {
        return meal;
    }
}
