/*
 * Shows the signed-in user's bookings in a list. The list first comes from a preference cache read
 * in onCreate, then from the bookings service, which is queried on every onResume. A successful
 * response replaces apiResponse, is written back to the cache and is drawn by initView. initView
 * merges it into myBookings through Helper.addToLinkedList, and setupAdapter creates the adapter
 * once and later only notifies it. Tapping a booking whose meal is active fetches the full booking
 * and opens a request-sent or request-accepted screen, depending on its status. Every callback
 * touches views only while isInForeground() is true.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewMyBookingsAdapter;
import id.koki.api.APIManagerV2;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.DietListItem;
import id.koki.models.MealListItem;
import id.koki.models.MyBookingsListItem;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen that shows list of user bookings
 */
public class MyBookings extends BaseActivity {
    /**
     * Each render or failure path leaves either this list or noContentHolder visible and sets the
     * other to GONE.
     */
    private RecyclerView rvMyBookings;
    /**
     * Created once by setupAdapter from myBookings; later renders only call notifyDataSetChanged
     * on it.
     */
    private RecyclerViewMyBookingsAdapter rvMyBookingsAdapter;

    private RecyclerView.LayoutManager rvMyBookingsLayoutManager;
    /**
     * The list the adapter is built from, which the click listener indexes by position. initView
     * reassigns it from Helper.addToLinkedList on each non-empty response.
     */
    private List<MyBookingsListItem> myBookings;
    private LinearLayout noContentHolder;
    /**
     * Latest bookings from the cache or the service; stays null until one of them yields a list.
     */
    private List<MyBookingsListItem> apiResponse;


    /**
     * Opens the screen with navigation-drawer position 2.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 2);
    }

    /**
     * The position travels as the int extra "navDrawPos".
     */
    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, MyBookings.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_bookings);
        // Views must be bound here, before the cache check below, because initView reads
        // rvMyBookings and noContentHolder.
        initializeViews();
        // The progress indicator stays up until initView or the failure callback closes it. With
        // no usable cache it covers the wait for the first service response.
        ProgressManager.getDefault().show(activity);

        // Check if we have a cache for bookings
        apiResponse = Prefs.readCache(MyBookings.this, "cacheMyBookings", new TypeToken<List<MyBookingsListItem>>() {
        }, Prefs.ONE_MINUTE);

        // Cached data is drawn at once. The request in onResume, which follows onCreate in the
        // lifecycle, may draw again, so initView can run twice per launch.
        if (apiResponse != null) {
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the bookings on every resume, not only the first, so coming back to the screen
        // refreshes the list. The stored access token and user id identify the caller.
        APIManagerV2.getAPIService(getApplicationContext())
                .getMyBookings(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), new retrofit.Callback<List<MyBookingsListItem>>() {
                    @Override
                    public void success(List<MyBookingsListItem> myBookingsResponse, Response response) {
                        // if screen is active or activity is active
                        if (isInForeground()) {
                            // Update list of my bookings
                            apiResponse = myBookingsResponse;

                            // Cache the section for later use and display the information
                            Prefs.storeCache(MyBookings.this, apiResponse, "cacheMyBookings", true);
                            // Draws the fresh list; a null or empty response switches to the
                            // empty-state holder instead.
                            initView();

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Responses that arrive after the screen left the foreground are dropped
                        // without touching any view.
                        if (isInForeground()) {
                            APIManagerV2.handleFailure(activity, error);

                            // A failure hides the list even if cached bookings were already shown,
                            // leaving only the empty-state holder.
                            rvMyBookings.setVisibility(View.GONE);
                            noContentHolder.setVisibility(View.VISIBLE);

                            ProgressManager.getDefault().close(activity);
                        }
                    }

                });
    }

    /**
     * Display user bookings
     */
    private void initView() {
        if (apiResponse != null && apiResponse.size() > 0) {
            // Helper.addToLinkedList receives the current myBookings, which is null on the first
            // call, together with this response. Its result becomes the list the click listener
            // reads.
            myBookings = Helper.addToLinkedList(myBookings, apiResponse);
            setupAdapter();
            // The list ends VISIBLE and the empty-state holder GONE.
            rvMyBookings.setVisibility(View.INVISIBLE);
            ProgressManager.getDefault().close(activity);
            rvMyBookings.setVisibility(View.VISIBLE);
            noContentHolder.setVisibility(View.GONE);
        } else {
            // Reached when the service returns a null or empty list, or the cache is empty.
            rvMyBookings.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.INVISIBLE);

            // The holder stays INVISIBLE while the progress indicator closes and becomes VISIBLE
            // only afterwards, the same sequence the list branch uses.
            ProgressManager.getDefault().close(activity);
            noContentHolder.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Set adapter to my bookings adapter
     */
    private void setupAdapter() {
        // The adapter is built on the first call that finds myBookings non-null. If myBookings is
        // null, nothing is attached and the next call tries again.
        if (rvMyBookingsAdapter == null) {
            if (myBookings != null)
                rvMyBookingsAdapter = new RecyclerViewMyBookingsAdapter(MyBookings.this, myBookings);
            if (rvMyBookingsAdapter != null) {
                rvMyBookings.setAdapter(rvMyBookingsAdapter);
                // The click listener is attached once, together with the adapter, and is not
                // re-set on later renders.
                rvMyBookingsAdapter.setOnItemClickListener(onItemClickListener());
            }

        } else {
            // Later calls reuse the existing adapter and only signal that its data changed.
            rvMyBookingsAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Loads one meal by id. When showScreen is true it shows progress and opens the Meal screen
     * with the meal's fields as extras. With showScreen false, a response only closes the progress
     * indicator and a failure is not reported.
     */
    private void fetchSingleMeal(final String mealId, final boolean showScreen) {
        if (showScreen == true)
            ProgressManager.getDefault().show(activity);

        APIManagerV2.getAPIService(activity)
                .singleMeal(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        mealId,
                        new retrofit.Callback<MealListItem>() {
                            @Override
                            public void success(MealListItem meal, Response response) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);


                                    if (showScreen == true) {
                                        Intent intent = new Intent(getApplicationContext(), Meal.class);
                                        // Diet names are joined with a bullet separator and none
                                        // after the last: diets Vegan and Halal give "Vegan •
                                        // Halal". A null diet list leaves the extra null; an empty
                                        // one gives an empty string.
                                        StringBuilder dietDescription = new StringBuilder();
                                        String dietTextDescription = null;
                                        if (meal.getDiets() != null) {
                                            List<DietListItem> diets = meal.getDiets();
                                            for (int i = 0; i < diets.size(); i++) {

                                                dietDescription.append(diets.get(i).getName());
                                                if (i < diets.size() - 1)
                                                    dietDescription.append(" \u2022 ");

                                            }
                                            dietTextDescription = dietDescription.toString();
                                        }
                                        String description = meal.getDescription();
                                        // Cook fields are read from meal.getCook() without a null
                                        // check, so the response must include a cook.
                                        intent.putExtra("mealId", meal.getId())
                                                .putExtra("mealName", meal.getTitle())
                                                .putExtra("dateTimeStart", meal.getDateTimeStart())
                                                .putExtra("dateTimeEnd", meal.getDateTimeEnd())
                                                .putExtra("mealPrice", meal.getPrice())
                                                .putExtra("numOfServings", meal.getNumOfServings())
                                                .putExtra("numOfServingsAvailable", meal.getNumOfServingsAvailable())
                                                .putExtra("cookFirstName", meal.getCook().getFirstName())
                                                .putExtra("cookLastName", meal.getCook().getLastName())
                                                .putExtra("diets", dietTextDescription)
                                                .putExtra("description", description)
                                                .putExtra("mealType", meal.getType())
                                                .putExtra("rating", meal.getAverageMealRate())
                                                .putExtra("cookId", meal.getCook().getId())
                                                .putExtra("cookRating", meal.getCook().getAverageCookRate())
                                                .putExtra("mealActive", true)
                                                .putExtra("isFollowed", meal.getCook().getIsFollowed())
                                                .putExtra("cookAbout", meal.getCook().getCookDescription())
                                                .putExtra("distance", meal.getCook().getDistanceFormatted())
                                                .putExtra("latitude", meal.getCook().getLatitude())
                                                .putExtra("longitude", meal.getCook().getLongitude());

                                        // Only the first cook review is passed on, and with no
                                        // reviews none of the reviewer extras are set. Missing
                                        // reviewer photos, or a review without a meal, produce
                                        // empty strings instead.
                                        if (meal.getCookReviews() != null && meal.getCookReviews().size() > 0) {
                                            CookReviewsListItem review = meal.getCookReviews().get(0);
                                            if (review.getReviewer().getProfilePhotos() != null && review.getReviewer().getProfilePhotos().size() > 0) {
                                                intent.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
                                            } else {
                                                intent.putExtra("reviewerImage", "");
                                            }
                                            intent.putExtra("reviewerDate", review.getCreatedAt())
                                                    .putExtra("reviewerRate", review.getRate())
                                                    .putExtra("reviewerContent", review.getFeedbackMessage())
                                                    .putExtra("reviewsCount", meal.getCook().getNumberOfReviews())
                                                    .putExtra("reviewerName", review.getReviewer().getFirstName() + " " + review.getReviewer().getLastName());
                                            if (review.getMeal() != null) {
                                                intent.putExtra("reviewerMeal", review.getMeal().getTitle());
                                            } else {
                                                intent.putExtra("reviewerMeal", "");
                                            }


                                        }


                                        // Photos are sent as numbered extras plus a count. Three
                                        // photos give mealImgUrl0, mealImgUrl1, mealImgUrl2 and
                                        // mealImgNumber 3; no photos sets neither.
                                        if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                                            for (int i = 0; i < meal.getPhotos().size(); i++) {
                                                intent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
                                            }
                                            intent.putExtra("mealImgNumber", meal.getPhotos().size());
                                        }

                                        // Only the cook's first profile photo is passed; without
                                        // one, mealOwnerImg is absent.
                                        if (meal.getCook().getProfilePhotos() != null && meal.getCook().getProfilePhotos().size() > 0) {

                                            intent.putExtra("mealOwnerImg",
                                                    meal.getCook().getProfilePhotos().get(0).getOriginal());


                                        }
                                        // A value of -1 is sent as 0; any other count passes
                                        // through unchanged. The same rule applies to mutual
                                        // interests below.
                                        if (meal.getCook().getNumberOfMutualFriends() != -1) {
                                            intent.putExtra("mutualFriendsCount",
                                                    meal.getCook().getNumberOfMutualFriends());
                                        } else
                                            intent.putExtra("mutualFriendsCount",
                                                    0);
                                        if (meal.getCook().getNumberOfMutualInterests() != -1) {
                                            intent.putExtra("mutualInterestsCount",
                                                    meal.getCook().getNumberOfMutualInterests());
                                        } else
                                            intent.putExtra("mutualInterestsCount",
                                                    0);


                                        // isCook is added only when the meal's cook id equals the
                                        // stored userId; otherwise the extra is absent.
                                        if (meal.getCook().getId().equals((Prefs.read(getApplicationContext(), "userId")))) {

                                            intent.putExtra("isCook", true);

                                        }

                                        intent.putExtra("bookedMeal", true);


                                        // The whole meal is also sent in serialized form under
                                        // key_object, alongside the individual extras.
                                        intent.putExtra("key_object", Helper.serializeObject(meal));

                                        NavigationManager.startActivity(activity, intent);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                    // Errors are shown only for a visible request; background
                                    // fetches fail without a message.
                                    if (showScreen == true)
                                        APIManagerV2.handleFailure(activity, error);
                                }
                            }
                        });
    }

    /**
     * Loads one booking and routes by the type argument, not by the booking's own status.
     * pending_cook_approval opens RequestSent and cook_approved opens RequestAccepted. Any other
     * type only closes the progress indicator.
     */
    private void fetchSingleBooking(String bookingId, final boolean showScreen, final String type) {
        if (showScreen == true)
            ProgressManager.getDefault().show(activity);

        APIManagerV2.getAPIService(activity)
                .getSingleBooking(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        bookingId,
                        new retrofit.Callback<MyBookingsListItem>() {
                            @Override
                            public void success(MyBookingsListItem booking, Response response) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                    // The booking must include its meal, because the meal's diets
                                    // and description are read before the type is checked.
                                    MealListItem meal = booking.getMeal();
                                    // Diet text is built the same way as in fetchSingleMeal, but
                                    // only the cook_approved branch sends it.
                                    StringBuilder dietDescription = new StringBuilder();
                                    String dietTextDescription = null;
                                    if (meal.getDiets() != null) {
                                        List<DietListItem> diets = meal.getDiets();
                                        for (int i = 0; i < diets.size(); i++) {

                                            dietDescription.append(diets.get(i).getName());
                                            if (i < diets.size() - 1)
                                                dietDescription.append(" \u2022 ");

                                        }
                                        dietTextDescription = dietDescription.toString();
                                    }
                                    String description = meal.getDescription();
                                    if (showScreen == true) {
                                        if (type.equals("pending_cook_approval")) {
                                            // RequestSent receives the cook's response window both
                                            // in seconds and as the until value, with fromBookings
                                            // set to true.
                                            NavigationManager.startActivity(activity,
                                                    new Intent(getApplicationContext(), RequestSent.class)
                                                            .putExtra("orderId", booking.getId())
                                                            .putExtra("cookCanRespondInSeconds", booking.getCookCanRespondInSeconds())
                                                            .putExtra("fromBookings", true)
                                                            .putExtra("cookWillRespondUntil", booking.getCookCanRespondUntil())
                                            );
                                        } else if (type.equals("cook_approved")) {
                                            Intent intent = new Intent(getApplicationContext(), RequestAccepted.class);
                                            intent.putExtra("dateTime", booking.getMeal().getDateTimeStart())
                                                    .putExtra("latitude", booking.getMeal().getCook().getLatitude())
                                                    .putExtra("longitude", booking.getMeal().getCook().getLongitude())

                                                    .putExtra("dateTimeStart", booking.getMeal().getDateTimeStart())
                                                    .putExtra("mealId", booking.getMeal().getId())
                                                    .putExtra("mealName", booking.getMeal().getTitle())
                                                    .putExtra("mealType", booking.getMeal().getType())
                                                    .putExtra("dateTimeEnd", booking.getMeal().getDateTimeEnd())
                                                    .putExtra("numOfServings", booking.getMeal().getNumOfServings())
                                                    .putExtra("numOfServingsAvailable", booking.getMeal().getNumOfServingsAvailable());
                                            // Only the first meal photo is sent, as mealUrl;
                                            // without photos the extra is absent.
                                            if (booking.getMeal().getPhotos() != null && booking.getMeal().getPhotos().size() > 0)
                                                intent.putExtra("mealUrl", booking.getMeal().getPhotos().get(0).getOriginal());
                                            // The cook's coordinates are sent twice, as
                                            // latitude/longitude above and as
                                            // userLatitude/userLongitude here.
                                            intent.putExtra("mealPrice", booking.getMeal().getPrice())
                                                    .putExtra("diets", dietTextDescription)

                                                    .putExtra("userName", booking.getMeal().getCook().getFirstName() + " " + booking.getMeal().getCook().getLastName())
                                                    .putExtra("cookAbout", booking.getMeal().getCook().getCookDescription())
                                                    .putExtra("isFollowed", booking.getMeal().getCook().getIsFollowed())
                                                    .putExtra("userLongitude", booking.getMeal().getCook().getLongitude())
                                                    .putExtra("userLatitude", booking.getMeal().getCook().getLatitude())
                                                    .putExtra("cookRating", booking.getMeal().getCook().getAverageCookRate())
                                                    .putExtra("orderId", booking.getId())
                                                    .putExtra("address", booking.getMeal().getCook().getAddress())
                                                    .putExtra("addressNote", booking.getMeal().getCook().getAddressNote());

                                            // Here key_object carries the serialized booking, not
                                            // the meal as in fetchSingleMeal.
                                            intent
                                                    .putExtra("bookedMeal", true)
                                                    .putExtra("description", description)

                                                    .putExtra("key_object", Helper.serializeObject(booking))


                                                    .putExtra("description", description)

                                                    .putExtra("bookedMeal", true);
                                            NavigationManager.startActivity(activity, intent);
                                        }


                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                    // Only a visible request reports its error to the user.
                                    if (showScreen == true)
                                        APIManagerV2.handleFailure(activity, error);
                                }
                            }
                        });
    }

    /**
     * Listen for button click on a booking
     */
    private RecyclerViewMyBookingsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMyBookingsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // position indexes myBookings directly, so it must match the list the adapter
                // displays.
                MyBookingsListItem booking = myBookings.get(position);
                // Taps on bookings whose meal has isActive 0 are ignored.
                if (booking.getMeal().getIsActive() != 0) {

                    if (booking.getStatus().equals("pending_cook_approval")) {

                        fetchSingleBooking(booking.getId(), true, "pending_cook_approval");

                    } else if (booking.getStatus().equals("cook_approved") || booking.getStatus().equals("paid")) {
                        // A paid booking opens the same accepted screen as cook_approved; any
                        // other status does nothing.
                        fetchSingleBooking(booking.getId(), true, "cook_approved");


                    }
                }

            }
        };
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    /**
     * Initialize view types here
     */
    public void initializeViews() {
        // Sets up the navigation drawer for this activity and its toolbar.
        new Helper().setDrawer(MyBookings.this, getApplicationContext(), toolbar, true);

        //Initialize my bookings recycler view here
        rvMyBookings = (RecyclerView) findViewById(R.id.rv_my_bookings);
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        rvMyBookings.setHasFixedSize(true);
        rvMyBookingsLayoutManager = new LinearLayoutManager(this);
        rvMyBookings.setLayoutManager(rvMyBookingsLayoutManager);

        //Used to show no content bookings message
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
    }
}
