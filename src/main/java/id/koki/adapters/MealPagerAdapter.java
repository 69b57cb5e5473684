/*
 * Supplies the main screen's meal tabs: position 0 is an events fragment and position 1 a market
 * fragment, titled from the matching string resources. The tab count comes from an integer
 * resource. getItem records each fragment it creates, so the getters return the latest instance,
 * or null before one has been created.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import id.koki.R;
import id.koki.fragments.MainBaseMealFragment;
import id.koki.fragments.MainEventsFragmentFragment;
import id.koki.fragments.MainMarketFragmentFragment;
import id.koki.helper.Constants;

public class MealPagerAdapter extends FragmentStatePagerAdapter implements Constants {
    /**
     * getPageTitle indexes this array by position; it has two entries, matching the two cases in
     * getItem.
     */
    private static final int[] titleListIds = {R.string.events, R.string.market};
    private final Context context;
    private final int tabNumber;

    private MainEventsFragmentFragment mainEventsFragment;
    private MainMarketFragmentFragment mainMarketFragment;

    public MealPagerAdapter(AppCompatActivity activity) {
        super(activity.getSupportFragmentManager());
        this.context = activity;

        // Read once at construction and returned by getCount.
        tabNumber = activity.getResources().getInteger(R.integer.meal_tab_number);
    }

    @Override
    public Fragment getItem(int position) {
        MainBaseMealFragment fragment = null;

        switch (position) {
            // The assignment both stores the new fragment for its getter and returns it to the
            // pager.
            case 0: fragment = mainEventsFragment = new MainEventsFragmentFragment(); break;
            case 1: fragment = mainMarketFragment = new MainMarketFragmentFragment(); break;
            // Any other position returns null.
            default: break;
        }

        return fragment;
    }

    public MainEventsFragmentFragment getMainEventsFragment() {
        return mainEventsFragment;
    }

    public MainMarketFragmentFragment getMainMarketFragment() {
        return mainMarketFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleListIds[position]);
    }

    @Override
    public int getCount() {
        return tabNumber;
    }
}
