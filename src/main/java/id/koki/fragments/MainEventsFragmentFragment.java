/*
 * Meal list whose class alone makes the base fragment request event meals; showData simply defers
 * to the base.
 */
package id.koki.fragments;

import id.koki.models.MealListItem;

import java.util.List;

public class MainEventsFragmentFragment extends MainBaseMealFragment {

    public MainEventsFragmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void showData(List<MealListItem> meals) {
        super.showData(meals);
    }
}
