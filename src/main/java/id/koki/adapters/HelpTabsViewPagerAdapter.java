/*
 * Supplies the help screen's pager tabs. Position 0 is a contact tab and every other position is a
 * FAQ tab, and a new fragment is created on each request from the pager. Titles and tab count come
 * from the caller and are returned as given.
 */
package id.koki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import id.koki.fragments.BaseFragment;
import id.koki.fragments.HelpContactTab;
import id.koki.fragments.HelpFaqTab;

public class HelpTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public HelpTabsViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;

    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment tab;

        // Any position other than 0 gets the FAQ tab, so a count above 2 repeats that tab.
        if(position == 0) {
            tab = new HelpContactTab();
        } else {
            tab = new HelpFaqTab();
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
