/*
 * Help screen with the navigation drawer and a ViewPager whose pages are labelled by a sliding tab
 * strip. It currently has one tab, titled with the contact string. onCreate builds the drawer
 * first and then the tabs. The newInstance overloads record which drawer entry should be shown as
 * current.
 */
package id.koki.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import id.koki.R;
import id.koki.adapters.HelpTabsViewPagerAdapter;
import id.koki.helper.Helper;
import id.koki.other.SlidingTabLayout;

public class Help extends BaseActivity {

    private CharSequence Titles[];
    /**
     * Sets both the size of Titles and the page count passed to the adapter. Only index 0 is
     * filled, so raising this number also requires more titles in setTabs.
     */
    private int numOfTabs = 1;
    private Toolbar toolbar;
    private HelpTabsViewPagerAdapter adapter;
    private ViewPager pager;
    private ProgressDialog progressDialog;

    public Help() {}

    public static Intent newInstance(Context context){
        // Defaults to drawer position 5 when the caller gives none.
        return newInstance(context, 5);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition){
        Intent intent = new Intent(context, Help.class);
        // The drawer position travels in the "navDrawPos" extra.
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initializeViews();
        setTabs();
    }

    public void initializeViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void setTabs(){
        Titles = new String[numOfTabs];

        Titles[0] = getString(R.string.contact);
        adapter =  new HelpTabsViewPagerAdapter(getSupportFragmentManager(),Titles,numOfTabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        // Returns the same indicator color for every position, so all tabs share one underline
        // color.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        // Linked after the pager has its adapter, so the strip can read the titles from it.
        slidingTabLayout.setViewPager(pager);
    }

}
