/*
 * Supplies pager tabs of two kinds. Position 0 is a users' rules tab and every other position is a
 * cooks' rules tab, and getItem creates a new fragment each time the pager asks for one. Titles
 * and tab count come from the caller and are returned unchanged.
 */
package id.koki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import id.koki.fragments.BaseFragment;
import id.koki.fragments.RulesCooksTab;
import id.koki.fragments.RulesUsersTab;

public class AppetitRulesTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public AppetitRulesTabsViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;

    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment tab;

        // Any position other than 0 gets the cooks' tab, so a count above 2 repeats that tab.
        if(position == 0) {
            tab = new RulesUsersTab();
        } else {
            tab = new RulesCooksTab();
        }

        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
