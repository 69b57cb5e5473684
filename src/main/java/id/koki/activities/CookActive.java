package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import id.koki.R;
import id.koki.adapters.BaseViewPagerAdapter;
import id.koki.api.APIManagerV2;
import id.koki.fragments.CookActiveGuestsTab;
import id.koki.fragments.CookActiveRequestsTab;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.DietListItem;
import id.koki.models.MealListItem;
import id.koki.models.NewGuestEvent;
import id.koki.models.NewRequestEvent;
import id.koki.models.RequestsResponseV2;
import id.koki.models.UserRejectEvent;
import id.koki.models.UserResponse;
import id.koki.other.SlidingTabLayout;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * activity that opens after tap on Active menu item when user is cook
 */
public class CookActive extends BaseActivity implements View.OnClickListener {
    // Declaring Toolbar... our new actionbar
    private Toolbar toolbar;

    // Tabs:
    private ViewPager pager;
    /**
     * Stays null until the first setTabs call, so the event handlers below ignore events that
     * arrive before the first successful load.
     */
    private BaseViewPagerAdapter adapter;
    /**
     * Sets the size of titles and the number of fragments; setTabs overwrites it on every call.
     */
    private int numOfTabs = 2;
    private CharSequence titles[];

    // Requests orders (requests and guests):
    private RequestsResponseV2 responseOrder;

    // Meal Details (image, action button):
    private ImageButton btnMealDetails;
    private LinearLayout btnToolbarMealDetailsHolder;
    private MealListItem singleMeal;
    private String mealId;
    private Thread thread;

    // This variable is used to find out current position for tabs when tab change occurs
    private Integer tabPosition = null;

    /**
     * Null until the main request callback succeeds; only that callback sets it, and the event
     * refreshes leave it unchanged.
     */
    public String getMealId() {
        return mealId;
    }

    /**
     * get new instance of CookActive activity
     *
     * @param ctx app's context
     * @return new instance of CookActive activity
     */
    public static Intent newInstance(Context ctx) {
        // With no position given, the drawer marks item 1 as selected.
        return newInstance(ctx, 1);
    }

    /**
     * get new instance of CookActive activity
     *
     * @param ctx                       app's context
     * @param navigationDrawerPosition, position in navigation drawer for selected item
     * @return new instance of CookActive activity
     */
    public static Intent newInstance(Context ctx, int navigationDrawerPosition) {
        Intent intent = new Intent(ctx, CookActive.class);
        // Passed in the extra "navDrawPos", the position of the item to mark as selected in the
        // navigation drawer.
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_active);

        initializeViews();
    }

    @Override
    protected void onResume() {
        // Requests are reloaded each time the screen returns to the front. The sticky registration
        // then delivers the latest sticky event of each subscribed type, which may start a second
        // refresh.
        super.onResume();
        // fetch requests
        fetchRequests();

        // register event bus for sticky events
        EventBus.getDefault().registerSticky(this);
    }

    // fetch requests:
    // -from requests endpoint
    // -show/dismiss progress dialog during request sending
    // -handle failure in case of network or server error
    private void fetchRequests() {
        // The dialog is closed in the callback, but only while the activity is in the foreground.
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(getApplicationContext()).requests(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), callback);
    }

    // unregister event bus for events
    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerSticky in onResume, so events are only handled while the screen is
        // resumed.
        EventBus.getDefault().unregister(this);

        // get tab position
        if (pager != null) {
            // Saved so that setTabs can reopen the same tab after it builds a new adapter and the
            // pager resets.
            tabPosition = pager.getCurrentItem();
        }
    }

    /**
     * Retrieve data on new guest event invocation, and update UI
     *
     * @param event, fired when new guest event is sent
     */
    public void onEvent(NewGuestEvent event) {
        // check if adapter initialized
        if (adapter != null) {
            // A new guest only needs the first fragment present, while reject and new-request
            // events require both fragments.
            if (adapter.getItem(0) != null) {
                // get requests via the appropriate api endpoint
                APIManagerV2.getAPIService(activity).requests(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        new Callback<RequestsResponseV2>() {
                            // success:
                            // -store requests response
                            // -create and add appropriate number of tabs according to event type
                            @Override
                            public void success(RequestsResponseV2 requestsResponseV2, Response response) {
                                // Responses that arrive after the screen has left the foreground
                                // are dropped, so no UI is rebuilt.
                                if (isInForeground()) {
                                    if (requestsResponseV2 != null) {
                                        // Refreshes the stored response but not mealId.
                                        responseOrder = requestsResponseV2;
                                        // set tabs
                                        if (requestsResponseV2.getType().equals("event") || requestsResponseV2.getType().equals("market")) {
                                            // An "event" gets the two-tab layout and a "market" the
                                            // single guests tab. Any other type keeps the old tabs,
                                            // although responseOrder is already replaced.
                                            setTabs(requestsResponseV2.getType());
                                        }
                                    }
                                }
                            }

                            // failure:
                            // -show appropriate error message
                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    // handle failure
                                    APIManagerV2.handleFailure(activity, error);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Retrieve data on new user reject event invocation, and update UI
     *
     * @param event, fired when a guest is rejected
     */
    public void onEvent(UserRejectEvent event) {
        // check if adapter initialized
        if (adapter != null) {
            // Refreshes only when both the requests and guests fragments are present.
            if (adapter.getItem(0) != null && adapter.getItem(1) != null) {
                // get requests via the appropriate api endpoint
                APIManagerV2.getAPIService(activity).requests(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        new Callback<RequestsResponseV2>() {
                            // success:
                            // -store requests response
                            // -create and add appropriate number of tabs according to event type
                            @Override
                            public void success(RequestsResponseV2 requestsResponseV2, Response response) {
                                if (isInForeground()) {
                                    if (requestsResponseV2 != null) {
                                        responseOrder = requestsResponseV2;
                                        // set tabs
                                        if (requestsResponseV2.getType().equals("event") || requestsResponseV2.getType().equals("market")) {
                                            setTabs(requestsResponseV2.getType());
                                        }
                                    }
                                }
                            }

                            // failure:
                            // -show appropriate error message
                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    // handle failure
                                    APIManagerV2.handleFailure(activity, error);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Retrieve data on new request event invocation, and update UI
     *
     * @param event, fired when new request event is sent
     */
    public void onEvent(NewRequestEvent event) {
        // check if adapter initialized
        if (adapter != null) {
            // Refreshes only when both the requests and guests fragments are present.
            if (adapter.getItem(0) != null && adapter.getItem(1) != null) {
                // get requests via the appropriate api endpoint
                APIManagerV2.getAPIService(activity).requests(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        new Callback<RequestsResponseV2>() {
                            // success:
                            // -store requests response
                            // -create and add appropriate number of tabs according to event type
                            @Override
                            public void success(RequestsResponseV2 requestsResponseV2, Response response) {
                                if (isInForeground()) {
                                    if (requestsResponseV2 != null) {
                                        responseOrder = requestsResponseV2;
                                        // set tabs
                                        if (requestsResponseV2.getType().equals("event") || requestsResponseV2.getType().equals("market")) {
                                            setTabs(requestsResponseV2.getType());
                                        }
                                    }
                                }
                            }

                            // failure:
                            // -show appropriate error message
                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    // handle failure
                                    APIManagerV2.handleFailure(activity, error);
                                }
                            }
                        });
            }
        }
    }

    // return requests response
    public RequestsResponseV2 getRequests() {
        // Null until the first successful requests response. Fragments read the lists from here.
        return responseOrder;
    }

    /**
     * initialize views
     */
    public void initializeViews() {
        // Initializing Toolbar and setting it as the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // set drawer
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);

        // details
        btnMealDetails = (ImageButton) findViewById(R.id.btn_toolbar_meal_details);
        // The button and its holder share one click case, so a tap on either opens the meal
        // details.
        btnMealDetails.setOnClickListener(this);

        // details holder
        btnToolbarMealDetailsHolder = (LinearLayout) findViewById(R.id.btn_toolbar_meal_details_holder);
        btnToolbarMealDetailsHolder.setOnClickListener(this);
    }

    /**
     * set tabs
     *
     * @param eventType, eventType string that defines if current event is single event or market (pop up)
     */
    public void setTabs(String eventType) {
        // define event type, single or popup
        if (eventType.equals("market")) {
            // Market layout: a single Guests tab, with no requests tab.
            numOfTabs = 1;

            // init title array
            titles = new String[numOfTabs];

            // guests
            if (responseOrder != null && responseOrder.getGuests() != null) {
                // The title shows the list size, for example 4 guests gives the guests string
                // followed by " (4)".
                titles[0] = getString(R.string.guests_capitalized) + " (" + responseOrder.getGuests().size() + ")";
            } else {
                // A missing response or a null guest list is shown as zero.
                titles[0] = getString(R.string.guests_capitalized) + " (0)";
            }
        } else {
            // Two-tab layout: index 0 is requests and index 1 is guests. This order must match the
            // fragment order added below.
            numOfTabs = 2;

            // init title array
            titles = new String[numOfTabs];

            // requests
            if (responseOrder != null && responseOrder.getRequests() != null) {
                titles[0] = getString(R.string.requests) + " (" + responseOrder.getRequests().size() + ")";
            } else {
                titles[0] = getString(R.string.requests) + " (0)";
            }

            // guests
            if (responseOrder != null && responseOrder.getGuests() != null) {
                titles[1] = getString(R.string.guests_capitalized) + " (" + responseOrder.getGuests().size() + ")";
            } else {
                titles[1] = getString(R.string.guests_capitalized) + " (0)";
            }
        }

        // adapter
        adapter = new BaseViewPagerAdapter(getSupportFragmentManager());
        // Fragments are added in the same order as titles, so each tab gets its matching label.
        if (numOfTabs == 1) {
            adapter.addFragment(new CookActiveGuestsTab(), titles[0].toString());
        } else {
            adapter.addFragment(new CookActiveRequestsTab(), titles[0].toString());
            adapter.addFragment(new CookActiveGuestsTab(), titles[1].toString());
        }

        // adapter
        pager = (ViewPager) findViewById(R.id.pager);
        // Each call builds a new adapter with new fragment instances, which drops the current page
        // position. tabPosition restores it below.
        pager.setAdapter(adapter);

        // assiging the Sliding Tab Layout to the view
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        // Tabs share the strip width equally instead of sizing to their titles.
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

        // set position on tabs change
        if (tabPosition != null) {
            // Null on first creation, so the pager starts at tab 0. Later it is the tab saved in
            // onPause.
            pager.setCurrentItem(tabPosition);
        }
    }

    /**
     * fetch single meal with it's details
     *
     * @param id, meal id
     */
    private void fetchSingleMeal(String id) {
        // The progress dialog is closed in either callback, but only while the activity is in the
        // foreground.
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), id,
                new Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem meal, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            // The meal is stored before openMealDetails, which reads it from the
                            // field.
                            singleMeal = meal;
                            // open details
                            openMealDetails();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    /**
     * handles click events
     *
     * @param view, current view
     */
    @Override
    public void onClick(View view) {
        // Both toolbar ids are handled by the same branch.
        switch (view.getId()) {
            case R.id.btn_toolbar_meal_details:
            case R.id.btn_toolbar_meal_details_holder:
                if (responseOrder != null) {
                    // The id of the requests response is used as the meal id, the same value
                    // stored in mealId.
                    fetchSingleMeal(responseOrder.getId());
                } else {
                    // Before the first requests response arrives there is no id, so the user is
                    // asked to wait.
                    showSmallPopup(getString(R.string.please_wait_load));
                }
                break;
        }
    }

    // open meal details screen
    private void openMealDetails() {
        // Without a loaded meal, nothing is opened and the wait popup is shown.
        if (singleMeal != null) {
            // intent
            Intent intent = new Intent(getApplicationContext(), Meal.class);
            // meal images
            if (singleMeal.getPhotos() != null && singleMeal.getPhotos().size() > 0) {
                // Photos are sent as indexed extras plus a count. For example, 3 photos give
                // "mealImgUrl0".."mealImgUrl2" and "mealImgNumber" = 3. With no photos, neither
                // extra is set.
                for (int i = 0; i < singleMeal.getPhotos().size(); i++) {
                    intent.putExtra("mealImgUrl" + i, singleMeal.getPhotos().get(i).getOriginal());
                }
                intent.putExtra("mealImgNumber", singleMeal.getPhotos().size());
            }
            // diets
            StringBuilder dietDescription = new StringBuilder();
            // Stays null when the meal has no diet list. An empty list gives "".
            String dietTextDescription = null;
            if (singleMeal.getDiets() != null) {
                List<DietListItem> diets = singleMeal.getDiets();
                for (int i = 0; i < diets.size(); i++) {
                    dietDescription.append(diets.get(i).getName());
                    // The separator goes only between names, so ["A","B","C"] becomes "A • B • C".
                    if (i < diets.size() - 1) {
                        dietDescription.append(" • ");
                    }
                }
                dietTextDescription = dietDescription.toString();
            }
            // description
            String description = singleMeal.getDescription();
            // reviews
            if (singleMeal.getCookReviews() != null && singleMeal.getCookReviews().size() > 0) {
                // Only the first review is passed to the details screen. With no reviews, none of
                // the reviewer extras are set.
                CookReviewsListItem review = singleMeal.getCookReviews().get(0);
                // reviewer picture
                if (review.getReviewer().getProfilePhotos() != null && review.getReviewer().getProfilePhotos().size() > 0) {
                    // Uses the reviewer's first profile photo. When the photo list is null or
                    // empty, an empty string is sent instead.
                    intent.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
                } else {
                    intent.putExtra("reviewerImage", "");
                }
                // date, rate, feedback, reviews count, reviewer name
                intent.putExtra("reviewerDate", review.getCreatedAt())
                        .putExtra("reviewerRate", review.getRate())
                        .putExtra("reviewerContent", review.getFeedbackMessage())
                        .putExtra("reviewsCount", singleMeal.getCook().getNumberOfReviews())
                        .putExtra("reviewerName", review.getReviewer().getFirstName() + " " + review.getReviewer().getLastName());
                // meal
                if (review.getMeal() != null) {
                    // A review without a meal sends an empty title rather than leaving the extra
                    // out.
                    intent.putExtra("reviewerMeal", review.getMeal().getTitle());
                } else {
                    intent.putExtra("reviewerMeal", "");
                }
            }
            // mutual friends
            if (singleMeal.getCook().getNumberOfMutualFriends() != -1) {
                // A count of -1 from the cook is sent as 0, and any other value passes through
                // unchanged.
                intent.putExtra("mutualFriendsCount", singleMeal.getCook().getNumberOfMutualFriends());
            } else {
                intent.putExtra("mutualFriendsCount", 0);
            }
            // mutual interests
            if (singleMeal.getCook().getNumberOfMutualInterests() != -1) {
                // A count of -1 from the cook is sent as 0, and any other value passes through
                // unchanged.
                intent.putExtra("mutualInterestsCount", singleMeal.getCook().getNumberOfMutualInterests());
            } else {
                intent.putExtra("mutualInterestsCount", 0);
            }
            // additional const values: flag that determine that current user is cook
            intent.putExtra("isCook", true)
                    // name, diets, and description
                    .putExtra("mealName", singleMeal.getTitle())
                    .putExtra("diets", dietTextDescription)
                    .putExtra("description", description)
                    .putExtra("mealType", singleMeal.getType())
                    .putExtra("rating", singleMeal.getAverageMealRate())
                            // additional const values: meal is active
                    .putExtra("isMealActive", true)
                            // additional const values: details of meal such as time, date and servings count
                    .putExtra("mealId", singleMeal.getId())
                    .putExtra("dateTimeStart", singleMeal.getDateTimeStart())
                    .putExtra("dateTimeEnd", singleMeal.getDateTimeEnd())
                    .putExtra("numOfServings", singleMeal.getNumOfServings())
                    .putExtra("numOfServingsAvailable", singleMeal.getNumOfServingsAvailable())
                    .putExtra("mealPrice", singleMeal.getPrice())
                    .putExtra("mealActive", true)
                            // cook name, rating, and about
                    .putExtra("cookFirstName", singleMeal.getCook().getFirstName())
                    .putExtra("cookLastName", singleMeal.getCook().getLastName())
                    .putExtra("cookRating", singleMeal.getCook().getAverageCookRate())
                    .putExtra("cookAbout", singleMeal.getCook().getCookDescription())
                            // cook longitude and latitude
                    .putExtra("longitude", singleMeal.getCook().getLongitude())
                    .putExtra("latitude", singleMeal.getCook().getLatitude())
                    .putExtra("cookId", singleMeal.getCook().getId())
                    .putExtra("isCook", true);

            // set key object
            intent.putExtra("key_object", Helper.serializeObject(singleMeal));

            // start new activity
            NavigationManager.startActivity(activity, intent);
        } else {
            showSmallPopup(getString(R.string.please_wait_load));
        }
    }

    /**
     * callback
     */
    private Callback<RequestsResponseV2> callback = new Callback<RequestsResponseV2>() {
        // success:
        // -store requests response and meal id
        // -create and add appropriate number of tabs according to event type
        @Override
        public void success(RequestsResponseV2 requestsResponseV2, Response response) {
            // This is the only callback that closes the progress dialog from fetchRequests and
            // sets mealId.
            if (isInForeground()) {
                if (requestsResponseV2 != null) {
                    responseOrder = requestsResponseV2;
                    // set tabs
                    if (requestsResponseV2.getType().equals("event") || requestsResponseV2.getType().equals("market")) {
                        setTabs(requestsResponseV2.getType());
                    }
                    // meal id
                    mealId = requestsResponseV2.getId();
                }
                // Closed even when the response body is null, so the dialog is not left open.
                ProgressManager.getDefault().close(activity);
            }
        }

        // failure:
        // -show appropriate error message
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // The dialog is closed before the error is shown, but only while in the
                // foreground.
                ProgressManager.getDefault().close(activity);
                // handle failure
                APIManagerV2.handleFailure(activity, error);
            }
        }
    };

}
