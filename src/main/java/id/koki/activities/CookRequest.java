package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import id.koki.R;
import id.koki.adapters.CookRequestTabsViewPagerAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.CookRequestsActiveResponse;
import id.koki.other.SlidingTabLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * cook request screen
 */
public class CookRequest extends BaseActivity {

    /*
     * declare toolbar for action bar
    */
    private Toolbar toolbar;

    // Tabs:
    private ViewPager pager;
    /**
     * A new adapter is created on every setTabs call.
     */
    private CookRequestTabsViewPagerAdapter adapter;
    private CharSequence titles[];
    /**
     * Always 2, and titles is sized from it in initializeViews, so setTabs can write indices 0 and
     * 1.
     */
    private int numOfTabs = 2;

    // cook requests
    private CookRequestsActiveResponse.CookRequests cookRequests;

    /**
     * get new instance of CookRequest activity
     *
     * @param ctx app's context
     * @return new instance of CookRequest activity
     */
    public static Intent newInstance(Context ctx) {
        // With no position given, the drawer marks item 6 as selected.
        return newInstance(ctx, 6);
    }

    /**
     * get new instance of CookRequest activity
     *
     * @param ctx                       app's context
     * @param navigationDrawerPosition, position in navigation drawer for selected item
     * @return new instance of CookRequest activity
     */
    public static Intent newInstance(Context ctx, int navigationDrawerPosition) {
        Intent intent = new Intent(ctx, CookRequest.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_request);

        // init views
        initializeViews();
        // This runs before any data is loaded, so cookRequests is null and the tabs show plain
        // titles without counts. initializeViews must run first because it allocates titles.
        setTabs();
    }

    @Override
    protected void onResume() {
        // Cook requests are refetched every time the screen resumes.
        super.onResume();

        // fetch cook requests
        fetchCookRequests();
    }

    // fetch cook requests:
    // -from cook requests endpoint
    // -set tabs on success and on failure
    private void fetchCookRequests() {
        // No progress dialog and no foreground check here. The tabs are rebuilt on both success
        // and failure.
        APIManager.getAPIService(getApplicationContext()).cookRequests(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                new Callback<CookRequestsActiveResponse>() {
                    @Override
                    public void success(CookRequestsActiveResponse cookRequestsActiveResponse, Response response) {
                        // A null response keeps the previous cookRequests, so the counts from the
                        // last successful load stay in place.
                        if (cookRequestsActiveResponse != null && cookRequestsActiveResponse.getAllCookRequests() != null) {
                            cookRequests = cookRequestsActiveResponse.getAllCookRequests();
                        }
                        // set tabs
                        setTabs();
                    }

                    // On failure the tabs are rebuilt from whatever cookRequests already holds.
                    @Override
                    public void failure(RetrofitError error) {
                        // set tabs
                        setTabs();
                    }
                });
    }

    /**
     * initialize views
     */
    public void initializeViews() {
        // init title array
        titles = new String[numOfTabs];

        // Initializing Toolbar and setting it as the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // set pager and sliding tabs layout
        pager = (ViewPager) findViewById(R.id.pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        // set drawer
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    /**
     * set tabs
     */
    public void setTabs() {
        // If no data is loaded, titles have no count. If data is loaded but a list is null, its
        // count shows as "(0)".
        if (cookRequests != null) {
            // set title for tabs
            if (cookRequests.getCookRequests() != null) {
                // For example, 3 requests give the requests string followed by " (3)".
                titles[0] = getString(R.string.requests) + " (" + cookRequests.getCookRequests().size() + ")";
            } else {
                titles[0] = getString(R.string.requests) + " (0)";
            }

            // set title for tabs
            if (cookRequests.getCookInReview() != null) {
                titles[1] = getString(R.string.in_review) + " (" + cookRequests.getCookInReview().size() + ")";
            } else {
                titles[1] = getString(R.string.in_review) + " (0)";
            }
        } else {
            titles[0] = getString(R.string.requests);
            titles[1] = getString(R.string.in_review);
        }

        // adapter
        adapter = new CookRequestTabsViewPagerAdapter(getSupportFragmentManager(), titles, numOfTabs);

        // adapter
        pager.setAdapter(adapter);

        // assiging the Sliding Tab Layout to the view
        slidingTabLayout.setDistributeEvenly(true);

        // setting custom tab color
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The indicator has the same color for every tab position.
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });

        // setting the ViewPager For the SlidingTabsLayout
        slidingTabLayout.setViewPager(pager);
    }

}
