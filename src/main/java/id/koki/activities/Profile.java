package id.koki.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import id.koki.R;
import id.koki.adapters.ProfileTabsViewPagerAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.other.SlidingTabLayout;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Profile screen with two tabs and a logout action.
 */
public class Profile extends BaseActivity implements View.OnClickListener{

    private ViewPager                       pager;
    private ProfileTabsViewPagerAdapter     adapter;
    private Toolbar toolbar;

    /**
     * Sizes the titles array and is passed to the adapter. It must equal the number of titles set
     * in setTabs, which fills indexes 0 and 1.
     */
    private int numOfTabs = 2;
    private CharSequence titles[];

    private ProgressDialog progressDialog;

    private ImageButton imgLogout;
    private LinearLayout btnLogoutHolder;

    /** Set when the token removal answers while the screen is stopped; onResume then logs out. */
    private boolean logoutPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        initializeViews();
        setTabs();
    }

    public void initializeViews(){

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgLogout = (ImageButton) findViewById(R.id.btn_profile_logout);
        imgLogout.setOnClickListener(this);
        btnLogoutHolder = (LinearLayout) findViewById(R.id.btn_profile_logout_holder);
        btnLogoutHolder.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logout answered while stopped is done first; the drawer's user fetch would write the
        // user's data back after it.
        if (logoutPending) {
            logoutPending = false;
            ProgressManager.getDefault().close(activity);
            Helper.userLogout(Profile.this);
            return;
        }
        // Runs on every resume, not only on creation, so the drawer is set up again each time the
        // screen returns to the foreground.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void setTabs(){

        /**
         * Tabs
         */
        titles = new String[numOfTabs];

        titles[0] = getString(R.string.profile_foodies);
        titles[1] = getString(R.string.profile_kokis);

        // Creating The ViewPagerAdapter and Passing Fragment Manager, Titles for the Tabs and Number Of Tabs.
        adapter =  new ProfileTabsViewPagerAdapter(getSupportFragmentManager(),titles,numOfTabs);

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        slidingTabLayout.setViewPager(pager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Taps on the holder are forwarded to the logout button, so both lead to the same
            // dialog.
            case R.id.btn_profile_logout_holder:
                imgLogout.performClick();
                break;
            case R.id.btn_profile_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * SHOW LOGOUT DIALOG
     * */
    public void showLogoutDialog(){

        // custom dialog
        final Dialog dialog = new Dialog(Profile.this, R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);

        LinearLayout btnLogout = (LinearLayout) dialog.findViewById(R.id.btn_dialog_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog closes before the request starts, so its logout button cannot be
                // tapped again while the progress indicator shows.
                dialog.dismiss();
                ProgressManager.getDefault().show(activity);

                // The push token is removed on the server before the local logout.
                APIManager.getAPIService(activity).deletePushToken(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                new retrofit.Callback<KeyMessageResponse>(){
                    @Override
                    public void success(KeyMessageResponse keyMessageResponse, Response response) {
                        if(isInForeground()){
                            ProgressManager.getDefault().close(activity);
                            // Only a successful token removal runs setupFacebook before logging
                            // out.
                            setupFacebook();
                            Helper.userLogout(Profile.this);
                        } else {
                            setupFacebook();
                            logoutPending = true;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed token removal still logs the user out locally. If the screen is
                        // no longer in the foreground, the logout waits for onResume.
                        if(isInForeground()){
                            ProgressManager.getDefault().close(activity);
                            Helper.userLogout(Profile.this);
                        } else {
                            logoutPending = true;
                        }
                    }
                });

            }
        });

        LinearLayout btnCancel = (LinearLayout) dialog.findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A back press or a touch outside the dialog cancels it and leaves the user logged in.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Showing the dialog
        dialog.show();
    }
}
