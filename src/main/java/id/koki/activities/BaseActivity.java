/*
 * Base screen for the app's activities: after inflation it wires the recycler view, toolbar and
 * navigation drawer, tracks whether the screen is in the foreground, and registers the device for
 * push messages. The lifecycle drives it: onCreate starts push registration, onPostCreate selects
 * the drawer entry from the intent, onResume and onPause pair the CLOSE_ALL receiver, and onStop
 * marks the screen as in the background. Network callbacks check isInForeground before acting, and
 * actOnResume holds one answer until onPostResume. Scroll callbacks slide the tab bar, with a
 * running snap animation blocking further moves.
 */
package id.koki.activities;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.fragments.NavigationDrawerFragment;
import id.koki.helper.Animations;
import id.koki.helper.Constants;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.FbConnectResponse;
import id.koki.models.KeyMessageResponse;
import id.koki.models.OnScrollContainerScrollListener;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.SlidingTabLayout;

import java.io.IOException;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseActivity extends AppCompatActivity implements Constants, OnScrollContainerScrollListener {

    /**
     * Intent extra key for the drawer entry to mark as selected; setupNavigationDrawer reads it
     * with -1 when absent.
     */
    protected static final String KEY_NAVIGATION_DRAWER_POSITION = "navDrawPos";
    public static Animations animations;
    protected NavigationDrawerFragment navigationDrawerFragment;
    protected BaseActivity activity;
    protected RecyclerView recyclerView;
    protected LinearLayout noContentHolder;
    protected SlidingTabLayout slidingTabLayout;
    protected Toolbar toolbar;
    protected Context context;
    //CallBackManager used to Fb login flow
    protected CallbackManager callbackManager;
    //Access token used to Fb login flow
    protected AccessToken accessToken;
    protected AccessTokenTracker accessTokenTracker;
    //Prefs used for saving data
    protected Prefs prefs;
    /**
     * Set by setupPopupAnimation; makes onBackPressed play the upward slide on exit.
     */
    protected boolean isPopup = false;
    protected GoogleCloudMessaging gcm;
    protected String regid;
    protected Bundle extras;
    public AppetitPopupDialog locationPopup;
    /**
     * Tab bar height in pixels from resources, which onIdle uses as the scroll distance past which
     * the bar may stay hidden.
     */
    private int slidingTabLayoutSize;
    /**
     * True while a snap animation started in onIdle runs; onScroll and onIdle do nothing
     * meanwhile.
     */
    private boolean animationIsRunning;
    /**
     * True from onCreate or onResume until onStop; network callbacks skip their work when it is
     * false.
     */
    private boolean inForeground;
    /** An answer that came while the screen was stopped; onPostResume acts on it (null: none). */
    private Runnable answerWhileStopped;
    BroadcastReceiver broadcastReceiver;
    static final String TAG = "GCMDemo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        inForeground = true;
        hideSoftKeyboard();
        animations = new Animations();
        prefs = new Prefs();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = this.getApplicationContext();

        slidingTabLayoutSize = getResources().getDimensionPixelSize(R.dimen.tabhostHeight);
//check if user has google play service installed on his phone
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = Prefs.read(activity, "userRegId");
            Log.d("REGID", regid);
            // Stored values equal to "failed" mean the key was never saved. With no registration
            // id and a stored access token and user id, a new id is fetched, which also sends it;
            // with an id present but no record of it being sent, only the send is retried. A user
            // without a stored token and id gets neither.
            if (regid.equals("failed") && !Prefs.read(activity, "userAccessToken").equals("failed") && !Prefs.read(activity, "userId").equals("failed")) {
                registerInBackground();
            } else if (Prefs.read(activity, "userRegIdSent").equals("failed") && !Prefs.read(activity, "userAccessToken").equals("failed") && !Prefs.read(activity, "userId").equals("failed")) {
                sendRegistrationIdToBackend();
            }
        }
    }

    protected void sendSms(String mobilePhone) {
        // Builds an smsto URI from the phone-prefix string resource followed by the given number,
        // then opens the messaging app with it.
        Uri uri = Uri.parse("smsto:" + getString(R.string.app_restricted_location_phone_prefix) + mobilePhone);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(it);
    }

    protected void callPhone(String mobilePhone) {
        // Opens the dialer with the number filled in rather than placing the call; the same prefix
        // resource is prepended as in sendSms.
        String uri = "tel:" + getString(R.string.app_restricted_location_phone_prefix) + mobilePhone;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        NavigationManager.startActivity(activity, intent);
    }

    /**
     * Must run before a Facebook login starts, since it creates the callbackManager the login
     * callbacks are registered on and the tracker that keeps accessToken current.
     */
    protected void setupFacebook() {
//initialises the FB SDK before working with FB login / share
        FacebookSdk.sdkInitialize(getApplicationContext());
//sets up callbackManager which handles FB login callbacks
        callbackManager = CallbackManager.Factory.create();
/*handles all the responses from fb sdk thru callbacks*/
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Sends the Facebook token to the backend, which answers with the app's own access
                // token and user id.
                loginWithFacebook(loginResult.getAccessToken().getToken());
                ProgressManager.getDefault().close(activity);
            }

            @Override
            public void onCancel() {
                ProgressManager.getDefault().close(activity);
            }

            @Override
            public void onError(com.facebook.FacebookException exception) {
                ProgressManager.getDefault().close(activity);
                try {
                    showSmallPopup(exception.toString());
                    AppetitPopupDialog errorBackendConnectionPopup = new AppetitPopupDialog(activity);
                    errorBackendConnectionPopup.setDescription(getString(R.string.something_went_wrong));
                    errorBackendConnectionPopup.show();
                } catch (Throwable ex) {
                    AppetitPopupDialog errorBackendConnectionPopup = new AppetitPopupDialog(activity);
                    errorBackendConnectionPopup.setDescription(getString(R.string.something_went_wrong));
                    errorBackendConnectionPopup.show();
                    Log.d("MYTAG", "FB exception thrown");
                }
                throw new FacebookException(exception);

            }
        });

        // Keeps the accessToken field in step with later token changes; the last line of the
        // method takes the token current at setup.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();
    }

    /**
     * Exchanges a Facebook token for the app session. On success the access token, user id, staff
     * flag and a Facebook marker are stored and FollowFriends starts; on failure the error is
     * handled and the user is logged out. Both branches do nothing if the screen was stopped
     * before the answer came.
     */
    protected void loginWithFacebook(String accessToken) {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).facebookConnect(accessToken, new Callback<FbConnectResponse>() {
            @Override
            public void success(FbConnectResponse fbConnectResponse, Response response) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    Prefs.save(activity, "userFb", "true");
                    Prefs.save(activity, "userAccessToken", fbConnectResponse.getAccessToken());
                    Prefs.save(activity, "userId", fbConnectResponse.getId() + "");
                    Prefs.save(activity, "isStaff", String.valueOf(fbConnectResponse.getIsStaff()));

                    // NEW_TASK together with CLEAR_TASK clears the existing task so FollowFriends
                    // becomes its only screen; the fromLogin extra marks this launch as following
                    // a login.
                    NavigationManager.startActivity(activity,new Intent(getApplicationContext(), FollowFriends.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("fromLogin", true));

                    Log.d("MYTAG", "" + fbConnectResponse.getId());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    APIManager.handleFailure(activity, error);
                    Helper.userLogout(activity);
                }
            }

        });

    }

    /**
     * Every subclass that calls setContentView gets its recycler view and toolbar wired right
     * after inflation; each is skipped when the layout lacks that view.
     */
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        setupRecyclerView();
        setupToolBar();

    }

    /**
     * Every finish, including the one the CLOSE_ALL broadcast triggers, is followed by the closing
     * transition NavigationManager picks.
     */
    public void finish() {

        super.finish();
        NavigationManager.fireAppropriateEndAnimation(activity);

    }

    private void setupRecyclerView() {

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);

        }

    }

    private void setupToolBar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

        }

    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the application's shared preferences
     * and sends it to the backend when the user is logged in.
     */
    private void registerInBackground() {
        // gcm.register blocks on the network, so the whole registration runs on a background
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String msg = "";
                try {
                    // Falls back to the application context when onCreate did not create the
                    // client.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(getString(R.string.gcm_id));
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                    // Only a logged-in user, with both token and user id stored, has the id sent
                    // now; otherwise the send waits for a later onCreate.
                    if (!Prefs.read(activity, "userAccessToken").equals("failed") && !Prefs.read(activity, "userId").equals("failed")) {
                        sendRegistrationIdToBackend();
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return null;
            }

        }.execute(null, null, null);
    }

    /**
     * Posts the stored access token, user id and registration id. On success "userRegIdSent" is
     * set to "1" so onCreate stops resending, but only while the screen is in the foreground;
     * otherwise the flag stays unset and a later onCreate retries.
     */
    private void sendRegistrationIdToBackend() {
        APIManager.getAPIService(getApplicationContext()).savePushToken(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), Prefs.read(activity, "userRegId"), new Callback<KeyMessageResponse>() {
            @Override
            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                if (isInForeground()) {
                    Prefs.save(activity, "userRegIdSent", "1");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isInForeground()) {
                }
            }
        });
    }

    /**
     * Stores the registration ID in the application's preferences
     * if none is stored yet.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Keeps the first id ever stored; a later registration does not overwrite it.
        if (Prefs.read(activity, "userRegId").equals("failed")) {
            Prefs.save(activity, "userRegId", regId);
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only when Play services are available. A recoverable problem shows the
        // resolution dialog, gated by the second of the day stored under "errorShownTime", which
        // is rewritten each time the dialog is shown; an unrecoverable one finishes the screen.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (DateTime.now().getSecondOfDay() >= Integer.valueOf(Prefs.readFromPreferences(context, "errorShownTime", "0")) + 999990) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    Prefs.save(context, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay()));
                }
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Called by popup screens from onCreate; the bottom slide replaces the default entry
     * transition, and isPopup selects the matching exit on back.
     */
    public void setupPopupAnimation() {
        isPopup = true;
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }


    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, when the subclass layout including any drawer fragment exists; the
        // subclass hook for intent extras follows the drawer setup.
        setupNavigationDrawer();
        onParseIntentExtras();

    }

    protected void onParseIntentExtras() {
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first and the screen stays; otherwise popups leave with the
        // upward slide and other screens with the default transition.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.closeDrawer();
        } else {
            if (isPopup) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as foreground again and rechecks Play services, which may have changed
        // while the screen was away.
        activity = this;
        inForeground = true;
        checkPlayServices();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL");
        // A fresh receiver is created each resume and unregistered in onPause, so a CLOSE_ALL
        // broadcast finishes this screen only while it is between onResume and onPause.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        try {
            registerReceiver(broadcastReceiver, intentFilter);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After the screen's own onResume, so the answer finds the screen as it is shown again.
        if (answerWhileStopped != null) {
            Runnable answer = answerWhileStopped;
            answerWhileStopped = null;
            answer.run();
        }
    }

    /**
     * Keeps a network answer that came while the screen was stopped (isInForeground false), so
     * that it is acted on when the screen is back instead of being lost.
     */
    public void actOnResume(Runnable answer) {
        // Only one answer is held; a second call before the screen returns replaces the first.
        answerWhileStopped = answer;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until onResume network callbacks skip their work; any open progress dialog is
        // closed, and a failure to close it is only logged.
        inForeground = false;
        try {
            ProgressManager.getDefault().close(activity);
        } catch (Throwable ex) {
            Log.d("MYTAG", "onPause: Closing progress dialog failed");
        }
    }


    private void setupNavigationDrawer() {

        // The drawer fragment exists only in layouts that include it; screens without one skip the
        // selection.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        navigationDrawerFragment = (NavigationDrawerFragment) fragment;

        if (navigationDrawerFragment != null) {
            Intent intent = getIntent();
            int navigationDrawerPosition = intent.getIntExtra(KEY_NAVIGATION_DRAWER_POSITION, -1);

            navigationDrawerFragment.setSelectedNavigation(navigationDrawerPosition);
        }

    }

    /*Shows popup with message we send in text parameter*/
    protected void showSmallPopup(String text) {
        SnackbarManager.show(Snackbar.with(getApplicationContext()).type(SnackbarType.MULTI_LINE).duration(1000).text(text), activity);
    }

    /**
     * Slides the tab bar up by half of scrollY, capped at a quarter of its height per event
     * (integer division), and keeps it between fully shown (0) and fully hidden (minus its
     * height). For a 100 px bar at 0, scrollY 40 moves it by min(20, 25) = 20 to -20; scrollY -30
     * gives +15, clamped to 0.
     */
    @Override
    public void onScroll(View container, int scrollY) {
        if (slidingTabLayout != null && !animationIsRunning) {
            float translationY = (float) (slidingTabLayout.getTranslationY() - Math.min(scrollY * 0.5, slidingTabLayout.getHeight() / 4));
            if (translationY > 0) {
                translationY = 0;
            }
            if (translationY < -slidingTabLayout.getHeight()) {
                translationY = -slidingTabLayout.getHeight();
            }
            slidingTabLayout.setTranslationY(translationY);
        }
    }

    /**
     * When scrolling stops, snaps the tab bar fully hidden if more than half of it is hidden and
     * scrollY exceeds half the tab height from resources, otherwise back to fully shown. For a 100
     * px bar at -60, scrollY 80 and a 96 px resource height, -60 < -50 and 80 > 48, so it animates
     * to -100; at -40 it returns to 0.
     */
    @Override
    public void onIdle(View container, int scrollY) {
        if (slidingTabLayout != null && !animationIsRunning) {
            float translationY = 0;
            if (slidingTabLayout.getTranslationY() < -slidingTabLayout.getHeight() / 2 && scrollY > slidingTabLayoutSize / 2) {
                translationY = -slidingTabLayout.getHeight();
            }
            if (translationY != slidingTabLayout.getTranslationY()) {
                slidingTabLayout.animate().translationY(translationY).setDuration(
                        getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(animationListener());
            }
        }
    }

    /**
     * Keeps animationIsRunning true for the span of the snap animation; cancel clears it too, so a
     * cancelled snap does not leave scrolling blocked.
     */
    private Animator.AnimatorListener animationListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationIsRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    //handles the toolbar home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionItemSelected = false;


        switch (item.getItemId()) {

            // The toolbar's home arrow acts like the back button, so an open drawer closes first
            // and popups get their exit animation.
            case android.R.id.home:
                onBackPressed();
                isOptionItemSelected = true;
                break;

            default:
                isOptionItemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return isOptionItemSelected;
    }

    public boolean isInForeground() {
        return inForeground;
    }
}
