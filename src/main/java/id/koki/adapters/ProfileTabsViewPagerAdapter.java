package id.koki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import id.koki.fragments.BaseFragment;
import id.koki.fragments.ProfileCookTab;
import id.koki.fragments.ProfileUserTab;

/**
 * Position 0 is the user tab and any other position is the cook tab. Titles must hold at least
 * NumbOfTabs entries for getPageTitle.
 */
public class ProfileTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public ProfileTabsViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;

    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment tab;

        if(position == 0) {
            tab = new ProfileUserTab();
        } else {
            tab = new ProfileCookTab();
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
