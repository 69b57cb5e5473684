/*
 * Hosts the main meal screen: a tabbed pager of meal fragments plus a heart button that switches
 * every fragment between all meals and meals from followed cooks. Meals are gated by location:
 * each location update geocodes a named place and compares the distance to a configured radius,
 * and the staff flag in preferences bypasses the check. The stored "shouldSeeMeals" preference
 * links showLocationPopup, onLocationChange and setupShowMealOption, recording whether the user
 * last passed the location gate. Location listening is registered in onResume and removed in
 * onPause. The heart button stays hidden until the user-data fetch reports at least one followed
 * cook.
 */
package id.koki.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import hr.valviro.locationmanager.LocationManager;

import id.koki.R;
import id.koki.adapters.MealPagerAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Animations;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drives both the heart button clicks and the location updates that decide whether meal content or
 * the no-content placeholder is shown.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, LocationManager.OnLocationChangeListener {
    private MealPagerAdapter adapter;
    private ViewPager viewPager;
    private ImageView btnToolbarProfile;
    private Toast toast;
    private LinearLayout btnHeartHolder;
    /**
     * True while the followed-cooks filter is active; it is toggled only by the heart button in
     * onClick.
     */
    private boolean isHeartSelected = false;
    /**
     * Whether fragments may show meals; onLocationChange sets it false when the user is outside
     * the radius, and onResume sets it back to true.
     */
    public boolean showMeals = false;
    /**
     * Set when the location permission is refused, so showLocationPopup stops asking again for the
     * life of this activity instance.
     */
    private boolean permissionsDenied = false;
    /**
     * Ensures showLocationPopup issues at most one permission request per activity instance, even
     * though it runs on create, on every resume and after the settings screen returns.
     */
    private boolean permissionsRequested = false;
    private boolean isLocationFound = false;
    /**
     * Kept so showLocationPopup can dismiss an earlier dialog before building a new one.
     */
    public AppetitPopupDialog dialogLocationServices;
    /**
     * Kept so onLocationChange can skip its distance check while a previous warning is still on
     * screen.
     */
    public AppetitPopupDialog distancePopup;

    /**
     * Same as the two-argument form with navigation drawer position 0.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 0);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        // Clearing the task makes this activity the only one in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before setupShowMealOption, because it assigns the noContentHolder view that
        // method toggles.
        initializeElements();
        setTabs();

        // Only starts updates when location permission is already granted; otherwise
        // showLocationPopup below asks for it.
        startUpdatingLocation();
        // The storage grant is handled in onRequestPermissionsResult, which rebuilds the
        // navigation drawer.
        if (!Helper.isStoragePermissionEnabled(activity)) {
            Helper.requestStoragePermission(activity);
        }

        showLocationPopup();
        setupShowMealOption();
    }

    private void startUpdatingLocation() {
        if(Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(activity).init(true);
        }
    }

    /**
     * Static, so any BaseActivity can trigger the request; if either fine or coarse access is
     * missing, both are requested together.
     */
    public static void requestLocationPermission(final BaseActivity activity) {
        List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionsList.size() > 0) {
                // request code 10: location permission
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_LOCATION_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Only the first grant result is checked, which for the location request is fine location.
        switch (requestCode) {
            case REQUEST_CODE_ASK_LOCATION_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startUpdatingLocation();
                } else {
                    // Blocks further automatic requests from showLocationPopup.
                    permissionsDenied = true;
                }
                break;
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // The drawer is rebuilt once storage access is granted.
                    new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
                }
        }
    }

    /**
     * Shows the no-content placeholder unless the user is staff or a previous location check
     * stored "shouldSeeMeals" as "1".
     */
    private void setupShowMealOption(){
        if(!Prefs.readFromPreferences(activity, "isStaff", "0").equals("1") && !Prefs.read(activity, "shouldSeeMeals").equals("1")) {
            noContentHolder.setVisibility(View.VISIBLE);
        } else {
            showMeals = true;
        }
    }

    /**
     * Uses the access token and user id from preferences; the reply is handled by
     * callbackUserData.
     */
    private void fetchUserData() {
        APIManager.getAPIService(getApplicationContext()).userFetchData(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callbackUserData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Helper.isLocationPermissionEnabled(activity)) {
            // Paired with the removal in onPause, so updates reach this activity only while it is
            // in the foreground.
            LocationManager.with(activity).addOnLocationChangeListener(this);
        }
        AppEventsLogger.activateApp(this);
        fetchUserData();
        showLocationPopup();
        // Runs on every resume, including the first after onCreate, so meals start visible;
        // onLocationChange hides them again once a location outside the radius arrives.
        showMeals = true;
        noContentHolder.setVisibility(View.GONE);
    }

    /**
     * Reveals the heart button when the user follows at least one cook; results are ignored once
     * the activity has left the foreground.
     */
    private Callback<UserResponse> callbackUserData = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse userResponse, Response response) {
            if (isInForeground()) {
                if (userResponse.getNumOfFollowedCooks() > 0) {
                    // The visibility check makes the fade-in play only once, even though the fetch
                    // repeats on every resume.
                    if (btnHeartHolder.getVisibility() != View.VISIBLE){
                        btnHeartHolder.startAnimation(Animations.fadeInAnim);
                        btnHeartHolder.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Each update geocodes the restricted place name and measures the straight-line distance from
     * the device to it.
     */
    @Override
    public void onLocationChange(final Location location) {
        if(location != null && activity != null) {
            LocationManager.getAddressFromLocation(activity, getString(R.string.app_restricted_location_name), new LocationManager.OnGetAddressListener() {
                @Override
                public void onGetAddress(Address address) {
                    if (address != null) {
                        isLocationFound = true;
                        // Skips the check while the warning is already showing, so repeated
                        // updates do not stack dialogs.
                        if (distancePopup == null || !distancePopup.isShowing()) {
                            // Location.distanceTo returns metres; the log below divides by 1000 to
                            // print kilometres.
                            float distance = location.distanceTo(LocationManager.getLocationFromAddress(address));
                            Log.d("MYTAG", "Distance to " + getString(R.string.app_restricted_location_name) + ": " +(distance/1000));
                            Log.d("MYTAG", "isStaff:_" + Prefs.readFromPreferences(activity, "isStaff", "0") + "_");
                            // The radius resource is compared with metres, so it must be given in
                            // metres; for example, 12500 m against a radius of 10000 shows the
                            // warning unless the staff flag is "1".
                            if (distance > getResources().getInteger(R.integer.app_restricted_location_radius) && !Prefs.readFromPreferences(activity, "isStaff", "0").equals("1")) {
                                distancePopup = new AppetitPopupDialog(activity);
                                distancePopup.setTitle(getString(R.string.we_are_sorry_title));
                                distancePopup.setDescription(getString(R.string.location_popup_description));
                                distancePopup.setOkButton(true);
                                distancePopup.setOkButtonText(getString(R.string.close));

                                distancePopup.show();
                                showMeals = false;
                                // Each fragment that exists is told to show no content.
                                if(adapter.getMainEventsFragment() != null) {
                                    adapter.getMainEventsFragment().showNoContent(true);
                                }
                                if(adapter.getMainMarketFragment() != null) {
                                    adapter.getMainMarketFragment().showNoContent(true);
                                }
                                noContentHolder.setVisibility(View.VISIBLE);
                                // Clearing the flag makes the next showLocationPopup run check
                                // location services again instead of assuming access.
                                Prefs.remove(activity, "shouldSeeMeals");
                            } else {
                                showMeals = true;
                                noContentHolder.setVisibility(View.GONE);
                                // Inside the radius, the stored flag lets later launches skip the
                                // location-services prompt.
                                Prefs.save(activity, "shouldSeeMeals", "1");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses any earlier dialog first, because this runs on create, on resume and after
     * returning from settings.
     */
    private void showLocationPopup() {
        if (dialogLocationServices != null && dialogLocationServices.isShowing()) {
            dialogLocationServices.dismiss();
        }
        Log.d("MYTAG", "isStaff:_" + Prefs.readFromPreferences(activity, "isStaff", "0") + "_");
        if (!Prefs.read(activity, "shouldSeeMeals").equals("1")) {
            // Non-staff users with location services off get a dialog they cannot cancel until
            // they open settings.
            if (!LocationManager.isLocationEnabled(activity) && !Prefs.readFromPreferences(activity, "isStaff", "0").equals("1")) {
                dialogLocationServices = new AppetitPopupDialog(activity);
                dialogLocationServices.setDescription(getString(R.string.please_enable_your_location_services));
                dialogLocationServices.setOkButton(true);
                dialogLocationServices.setOkButtonText(getString(R.string.go_to_settings));
                dialogLocationServices.setCanceledOnTouchOutside(false);
                dialogLocationServices.setCancelable(false);

                dialogLocationServices.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogLocationServices.dismiss();

                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen reports back through onActivityResult, which runs
                        // this method again to re-check location services.
                        startActivityForResult(myIntent, 1);
                    }
                });

                dialogLocationServices.show();
            } else {
                // Meals are allowed before any distance is known; onLocationChange removes this
                // flag if the device turns out to be outside the radius.
                Prefs.save(activity, "shouldSeeMeals", "1");
                if(Helper.isLocationPermissionEnabled(activity)) {
                    startUpdatingLocation();
                } else {
                    if(!permissionsDenied && !permissionsRequested) {
                        permissionsRequested = true;
                        requestLocationPermission(activity);
                    }
                }
            }
        } else {
            // With the flag already set, only permission and location updates are handled, with no
            // location-services prompt.
            if(Helper.isLocationPermissionEnabled(activity)) {
                startUpdatingLocation();
            } else {
                if(!permissionsDenied && !permissionsRequested) {
                    permissionsRequested = true;
                    requestLocationPermission(activity);
                }
            }
        }
    }

    /**
     * Every returning result re-runs the location gate, whatever its request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showLocationPopup();
    }

    public LinearLayout getNoContentHolder() {
        return noContentHolder;
    }

    public boolean isHeartSelected() {
        return isHeartSelected;
    }

    /**
     * Every tab uses the same indicator colour, and the tab strip is hidden when the adapter has a
     * single page.
     */
    public void setTabs() {
        adapter = new MealPagerAdapter(activity);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });

        slidingTabLayout.setViewPager(viewPager);
        if (adapter.getCount() == 1) {
            slidingTabLayout.setVisibility(View.GONE);
        } else {
            slidingTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The heart holder starts INVISIBLE, keeping its layout space, until callbackUserData fades it
     * in.
     */
    public void initializeElements() {
        setupToast();

        btnToolbarProfile = (ImageView) findViewById(R.id.btn_toolbar_profile);

        btnHeartHolder = (LinearLayout) findViewById(R.id.btn_heart_holder);
        btnHeartHolder.setOnClickListener(this);
        btnHeartHolder.setVisibility(View.INVISIBLE);

        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    private void setupToast() {
        toast = new Toast(getApplicationContext());
        // Places the toast at the top end with offsets of 10 dp and 50 dp converted to pixels; at
        // a density of 2.0 that gives 20 px and 100 px.
        toast.setGravity(Gravity.TOP | Gravity.END, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        toast.setView(getLayoutInflater().inflate(R.layout.dialog_only_following, (ViewGroup) findViewById(R.id.dialog_only_following_root)));
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    /**
     * The toast appears 300 ms after the click and is cancelled 1000 ms after it appears.
     */
    private void showFollowedPopup() {
        final Handler handlerShow = new Handler();
        final Handler handlerHide = new Handler();
        handlerShow.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.show();
                handlerHide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideFollowedPopup();
                    }
                }, 1000);
            }
        }, 300);
    }

    private void hideFollowedPopup() {
        toast.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        if(Helper.isLocationPermissionEnabled(activity)) {
            // Mirrors the registration in onResume.
            LocationManager.with(activity).removeOnLocationChangeListener(this);
        }
        // Closes any progress indicator still open for this activity.
        ProgressManager.getDefault().close(activity);
    }

    @Override
    public void onClick(View v) {
        // Only the heart holder is handled; any other view falls through to the default branch.
        switch (v.getId()) {
            case R.id.btn_heart_holder:
                if (showMeals) {
                    noContentHolder.setVisibility(View.GONE);
                }
                // Tapping while selected turns the filter off and restores the default meal lists.
                if (isHeartSelected) {
                    hideFollowedPopup();
                    Helper.showScaleAnimation(btnToolbarProfile);
                    // The icon swap is posted 300 ms later, so it lands after the scale animation
                    // has started.
                    btnToolbarProfile.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnToolbarProfile.setImageResource(R.drawable.heart_header);
                        }
                    }, 300);
                    isHeartSelected = false;
                    if(showMeals) {
                        // Fragments are re-filtered only while meals are allowed; otherwise only
                        // the icon and the flag change.
                        setupDefaultMeals();
                    }
                } else {
                    showFollowedPopup();
                    Helper.showScaleAnimation(btnToolbarProfile);
                    btnToolbarProfile.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnToolbarProfile.setImageResource(R.drawable.heart_header_active);
                        }
                    }, 300);
                    isHeartSelected = true;
                    if(showMeals) {
                        setupFollowedCooksMeals();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each fragment is checked for null because the adapter may not have created it yet.
     */
    private void setupDefaultMeals(){
        if(adapter != null && adapter.getMainEventsFragment() != null) {
            adapter.getMainEventsFragment().setupDefaultMeals();
        }
        if(adapter != null && adapter.getMainMarketFragment() != null) {
            adapter.getMainMarketFragment().setupDefaultMeals();
        }
    }

    /**
     * Mirrors setupDefaultMeals, switching each existing fragment to meals from followed cooks.
     */
    private void setupFollowedCooksMeals(){
        if(adapter != null && adapter.getMainEventsFragment() != null) {
            adapter.getMainEventsFragment().setupFollowedCooksMeals();
        }
        if(adapter != null && adapter.getMainMarketFragment() != null) {
            adapter.getMainMarketFragment().setupFollowedCooksMeals();
        }
    }
}
