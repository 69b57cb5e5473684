/*
 * Supplies pager tabs for a cook's requests. Position 0 is a requests tab and every other position
 * is an in-review tab, and each fragment is newly created when the pager asks for it. Titles and
 * tab count come from the caller and are passed through unchanged.
 */
package id.koki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import id.koki.fragments.BaseFragment;
import id.koki.fragments.CookRequestInReviewTab;
import id.koki.fragments.CookRequestRequestsTab;

public class CookRequestTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public CookRequestTabsViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;

    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment tab;

        // Any position other than 0 gets the in-review tab, so a count above 2 repeats that tab.
        if(position == 0) {
            tab =  new CookRequestRequestsTab();
        } else {
            tab = new CookRequestInReviewTab();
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
