/*
 * Shows the app's rules in a two-tab pager, one tab titled for users and one for cooks, under a
 * toolbar with the navigation drawer. newInstance builds the launching intent with a drawer
 * position that BaseActivity later reads to mark the selected drawer entry. onCreate inflates the
 * layout, which through BaseActivity's setContentView also wires the toolbar, then attaches the
 * drawer and builds the tabs.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import id.koki.R;
import id.koki.adapters.AppetitRulesTabsViewPagerAdapter;
import id.koki.helper.Helper;
import id.koki.other.SlidingTabLayout;

public class AppetitRules extends BaseActivity {

    private AppetitRulesTabsViewPagerAdapter adapter;
    private ViewPager pager;
    /**
     * Must equal the length of titles, and is also passed to the adapter as the page count.
     */
    private int numOfTabs = 2;
    private CharSequence[] titles;

    private Toolbar toolbar;

    /**
     * Uses drawer position 4 when the caller gives none.
     */
    public static Intent newInstance(Context context) {
        return AppetitRules.newInstance(context, 4);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition) {

        Intent intent = new Intent(context, AppetitRules.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appetit_rules);

        initializeViews();
        setTabs();

    }

    /**
     * Looks the toolbar up again into this class's own field, which is separate from the inherited
     * one, and attaches the drawer to it.
     */
    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(AppetitRules.this, getApplicationContext(), toolbar, true);
    }

    public void setTabs() {

        // Creates a titles array for tabs.
        titles = new String[numOfTabs];
        titles[0] = getString(R.string.users);
        titles[1] = getString(R.string.cooks);

        // Assign the view pager adapter to object.
        adapter = new AppetitRulesTabsViewPagerAdapter(getSupportFragmentManager(), titles, numOfTabs);

        // Assign the view pager to pager object.
        pager = (ViewPager) findViewById(R.id.pager);

        // Sets view pager adapter.
        pager.setAdapter(adapter);

        // Assign sliding tab layout to slidingTabLayout object
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        // Equally distributes tab in tab bar.
        slidingTabLayout.setDistributeEvenly(true);

        // Sets custom tab color.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });

        // Set view pager to slidingTabLayout
        slidingTabLayout.setViewPager(pager);

    }

}
