/*
 * Meal list whose class alone makes the base fragment request market meals; showData simply defers
 * to the base.
 */
package id.koki.fragments;

import id.koki.models.MealListItem;

import java.util.List;

public class MainMarketFragmentFragment extends MainBaseMealFragment {

    public MainMarketFragmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void showData(List<MealListItem> meals) {
        super.showData(meals);
    }
}
