/*
 * Builds the tabs for a cook's active item. For type "event" or "market", position 0 is a requests
 * tab and later positions are guests tabs; any other type shows only guests tabs. getItem keeps
 * the last tab it created of each kind so callers can reach it through the getters. The title
 * setters change the same array that getPageTitle reads.
 */
package id.koki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import id.koki.fragments.BaseFragment;
import id.koki.fragments.CookActiveGuestsTab;
import id.koki.fragments.CookActiveRequestsTab;
import id.koki.helper.Constants;

public class CookActiveTabsViewPagerAdapter extends FragmentStatePagerAdapter implements Constants {

    private CharSequence titles[];
    private int numOfTabs;
    /**
     * Null until the pager first asks for a requests tab, and replaced each time getItem builds a
     * new one.
     */
    private CookActiveRequestsTab cookActiveRequestsTab;
    private CookActiveGuestsTab cookActiveGuestsTab;
    private String type;

    public CookActiveTabsViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int numOfTabs, String type) {
        super(fm);
        this.titles = titles;
        this.numOfTabs = numOfTabs;
        this.type = type;
    }

    /**
     * Writes into the caller's array in place, so the change shows wherever the pager next reads
     * titles; setGuestTitle needs an array of at least two entries.
     */
    public void setRequestTitle(String title) {
        titles[0] = title;
    }

    public void setGuestTitle(String title) {
        titles[1] = title;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment tab = null;

        // Events and market meals have a requests tab before the guests tab
        if (type.equals("event") || type.equals("market")) {
            if (position == 0) {
                cookActiveRequestsTab = new CookActiveRequestsTab();
                tab = cookActiveRequestsTab;
            } else {
                cookActiveGuestsTab = new CookActiveGuestsTab();
                tab = cookActiveGuestsTab;
            }

        } else {
            // For other types every position yields a guests tab; for example, type "x" with
            // numOfTabs 1 gives a single guests tab at position 0.
            cookActiveGuestsTab = new CookActiveGuestsTab();
            tab = cookActiveGuestsTab;
        }

        return tab;
    }

    public CookActiveRequestsTab getCookActiveRequestsTab() {
        return cookActiveRequestsTab;
    }

    public CookActiveGuestsTab getCookActiveGuestsTab() {
        return cookActiveGuestsTab;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
