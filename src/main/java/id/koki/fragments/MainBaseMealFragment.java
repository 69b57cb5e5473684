/*
 * Base screen for a list of meals that the event and market subclasses reuse, with the subclass
 * deciding which feed is requested. onCreateView sets type and the views, and each onStart
 * registers for location updates and requests the meal list through the V3 API. The answer is kept
 * in originalMealsList and narrowed to followed cooks when MainActivity's heart is selected.
 * showData then adds distances, sorts by distance, moves sold-out meals last and passes them to
 * the adapter. A tap reloads that meal through the V2 API and opens the Meal activity with its
 * details as extras.
 */
package id.koki.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hr.valviro.locationmanager.LocationManager;

import id.koki.R;
import id.koki.activities.MainActivity;
import id.koki.activities.Meal;
import id.koki.adapters.RecyclerViewMealsAdapter;
import id.koki.api.APIManagerV2;
import id.koki.api.APIManagerV3;
import id.koki.helper.Constants;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.DietListItem;
import id.koki.models.MealListItem;
import id.koki.models.UserResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainBaseMealFragment extends BaseFragment implements Constants, LocationManager.OnLocationChangeListener {

    private LinearLayout llNoContentHolder;
    private RecyclerViewMealsAdapter recyclerViewAdapter;
    private MealListItem singleMeal;
    /**
     * Holds "event" or "market" once setupType has run in onCreateView; fetchMeals, called from
     * onStart, reads it afterwards.
     */
    private String type = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The last meal list the server returned, null until a first success. The location handler,
     * both display filters and the spinner check in fetchMeals all read it.
     */
    protected List<MealListItem> originalMealsList;

    public MainBaseMealFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_base_meal, container, false);
        // setupType comes first so that type is set before onStart triggers fetchMeals.
        setupType();
        setupViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize location manager in order to retrieve last known location
        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).init(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with removal in onStop, so location updates reach the list only
        // while the fragment is started; both depend on the same permission check.
        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).addOnLocationChangeListener(this);

        // Requested on every start, so returning to the screen reloads the list.
        fetchMeals();
    }

    @Override
    public void onStop() {
        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).removeOnLocationChangeListener(this);
        super.onStop();
    }

    // Setup type: - event / market
    private void setupType() {
        // Decided by runtime subclass; any other subclass leaves type null.
        if (this instanceof MainEventsFragmentFragment) {
            type = "event";
        } else if (this instanceof MainMarketFragmentFragment) {
            type = "market";
        }
    }

    // Setup views and adapters
    private void setupViews() {
        llNoContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_meals);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The same color resource is passed three times, so the spinner cycles through one color.
        swipeRefreshLayout.setColorSchemeResources(R.color.appetit_logo, R.color.appetit_logo, R.color.appetit_logo);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchMeals();
            }
        });
        // Converts 150 dp to pixels for the current screen density; this is the pull distance
        // needed to start a refresh.
        swipeRefreshLayout.setDistanceToTriggerSync(Helper.dpToPx(activity, 150));
        swipeRefreshLayout.setRefreshing(false);

        if (recyclerViewAdapter == null) {
            recyclerViewAdapter = new RecyclerViewMealsAdapter(activity);
            // setHasStableIds is allowed only while the adapter has no observers, so it is set
            // once on a new adapter; a reused one is still observed by the old view's list.
            recyclerViewAdapter.setHasStableIds(true);
        }

        // The listener and the kept adapter are attached to each newly inflated RecyclerView,
        // since onCreateView can run again for the same fragment instance.
        recyclerViewAdapter.setOnItemClickListener(onItemClickListener());
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onLocationChange(Location lastKnownLocation) {
        // Iterate through each meal and calculate distance from meal to users location
        if (lastKnownLocation != null && getActivity() != null && !getActivity().isFinishing() && originalMealsList != null && !originalMealsList.isEmpty()) {
            calculateDistanceFromMeals(originalMealsList, lastKnownLocation);
            // Display meals
            if (getActivity() != null && ((MainActivity) getActivity()).isHeartSelected()) {
                setupFollowedCooksMeals();
            } else {
                setupDefaultMeals();
            }
        }
    }

    // Helper method in order to set arrayList of meals, distances
    private void calculateDistanceFromMeals(List<MealListItem> mealList, Location lastKnownLocation) {
        for (int i = 0; i < mealList.size(); i++) {
            // Location.distanceTo gives metres, and each meal's cook must carry a non-null
            // location for this call to succeed.
            mealList.get(i).getCook().setDistanceInMeters(mealList.get(i).getCook().getLocation().distanceTo(lastKnownLocation));
        }
    }

    // Sorts meals from lowest to highest distance value
    private Comparator<? super MealListItem> mealComparator() {
        return new Comparator<MealListItem>() {
            @Override
            public int compare(MealListItem lhs, MealListItem rhs) {
                // When either distance is -1, the pair counts as equal. Otherwise the difference
                // is cut to an int: 1200.7 and 300.2 give 900, so the first sorts after the
                // second, and gaps under one metre give 0.
                if (rhs.getCook().getDistanceInMeters() != -1 && lhs.getCook().getDistanceInMeters() != -1)
                    return (int) (lhs.getCook().getDistanceInMeters() - rhs.getCook().getDistanceInMeters());
                return 0;
            }
        };
    }

    // Set data to meal RecyclerView
    protected void showData(List<MealListItem> meals) {
        List<MealListItem> tmpMeals = new ArrayList<>();
        showNoContent(false);

        // Sorts meals if location data is received
        if (LocationManager.with(activity).getLastLocation() != null && meals != null) {
            calculateDistanceFromMeals(meals, LocationManager.with(activity).getLastLocation());
            Collections.sort(meals, mealComparator());
        }
        // Collections.sort is stable and prepareMeals keeps order within each group, so distance
        // order holds among available meals and among sold-out ones.
        tmpMeals = prepareMeals(meals);

        // Show No content placeholder
        if (tmpMeals != null && !tmpMeals.isEmpty()) {
            showNoContent(false);
        } else {
            showNoContent(true);
        }
        recyclerViewAdapter.updateData(tmpMeals);
    }

    // Prepare meals: available ones first, sold out ones last
    private List<MealListItem> prepareMeals(List<MealListItem> mealsItem) {
        List<MealListItem> finalList = new ArrayList<>();
        List<MealListItem> soldItems = new ArrayList<>();
        List<MealListItem> activeItems = new ArrayList<>();
        if (mealsItem != null) {
            for (int i = 0; i < mealsItem.size(); i++) {
                // Only exactly zero servings counts as sold out; any other count stays in the
                // active group.
                if (mealsItem.get(i).getNumOfServingsAvailable() == 0) {
                    soldItems.add(mealsItem.get(i));
                } else {
                    activeItems.add(mealsItem.get(i));
                }
            }
        }
        finalList.addAll(activeItems);
        finalList.addAll(soldItems);
        return finalList;
    }

    // Hide meals RecyclerView, and show "no content" holder
    public void showNoContent(boolean showNoContent) {
        // If this is called before setupViews, recyclerView is still null and only the error is
        // logged.
        if (recyclerView != null) {
            // hide the no_content_holder at the MainActivity, if it's shown, unless its location
            // check has turned meals off for this user
            if (getActivity() != null && ((MainActivity) getActivity()).getNoContentHolder() != null && ((MainActivity) getActivity()).showMeals) {
                ((MainActivity) getActivity()).getNoContentHolder().setVisibility(View.GONE);
            }
            if (showNoContent) {
                // The list and the placeholder are toggled as a pair, one visible and the other
                // gone.
                llNoContentHolder.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                llNoContentHolder.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e("ERROR_TAG", "showNoContent, RecyclerView is null");
        }
    }

    private RecyclerViewMealsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, MealListItem mealListItem, int position) {
                // Only the id is used; the full meal is fetched again rather than taken from the
                // list item.
                fetchSingleMeal(mealListItem.getId());
            }
        };
    }

    // Request single meal data from API
    private void fetchSingleMeal(String mealId) {
        // Both callbacks close this dialog before the foreground check, so it is dismissed even if
        // the fragment has left.
        ProgressManager.getDefault().show(activity);

        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), mealId, new Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem meal, Response response) {
                        ProgressManager.getDefault().close(activity);
                        if (isInForeground()) {
                            // openMealDetails reads the meal from this field, not from a
                            // parameter.
                            singleMeal = meal;
                            // false marks a meal loaded from the server rather than a preloaded
                            // one.
                            openMealDetails(false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressManager.getDefault().close(activity);
                        if (isInForeground()) {
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    // Start Single meal activity. parameters --> boolean isFromPreloadedMeals
    private void openMealDetails(boolean isFromPreloadedMeals) {
        Intent intent = new Intent(getActivity(), Meal.class);
        // singleMeal must be non-null here, which a successful fetchSingleMeal ensures before
        // calling.
        final MealListItem mealInfo = singleMeal;
        String tmpDiet = null;
        StringBuilder tmpMealDietText = new StringBuilder();
        // Diet names are joined with a spaced bullet: Vegan and Halal give "Vegan • Halal". An
        // empty list gives an empty string, and a null list leaves the diets extra null.
        if (mealInfo.getDiets() != null) {
            List<DietListItem> tmpDiets = mealInfo.getDiets();
            for (int i = 0; i < tmpDiets.size(); i++) {
                tmpMealDietText.append(tmpDiets.get(i).getName());
                if (i < tmpDiets.size() - 1) {
                    tmpMealDietText.append(" \u2022 ");
                }
            }
            tmpDiet = tmpMealDietText.toString();
        }
        String tmpDescription = mealInfo.getDescription();

        // mealActive is always true here; the cook's distance is sent as its formatted text rather
        // than the number.
        intent.putExtra("mealId", mealInfo.getId()).putExtra("isPreloadedMeal", isFromPreloadedMeals).putExtra("mealName", mealInfo.getTitle()).putExtra("dateTimeStart", mealInfo.getDateTimeStart()).putExtra("dateTimeEnd", mealInfo.getDateTimeEnd()).putExtra("mealPrice", mealInfo.getPrice())
                .putExtra("numOfServings", mealInfo.getNumOfServings())
                .putExtra("numOfServingsAvailable", mealInfo.getNumOfServingsAvailable())
                .putExtra("cookFirstName", mealInfo.getCook().getFirstName()).putExtra("cookLastName", mealInfo.getCook().getLastName())
                .putExtra("diets", tmpDiet).putExtra("description", tmpDescription)
                .putExtra("mealType", mealInfo.getType()).putExtra("rating", mealInfo.getAverageMealRate())
                .putExtra("cookId", mealInfo.getCook().getId()).putExtra("cookRating", mealInfo.getCook().getAverageCookRate())
                .putExtra("mealActive", true).putExtra("isFollowed", mealInfo.getCook().getIsFollowed()).putExtra("cookAbout", mealInfo.getCook().getCookDescription())
                .putExtra("distance", mealInfo.getCook().getDistanceFormatted()).putExtra("latitude", mealInfo.getCook().getLatitude()).putExtra("longitude", mealInfo.getCook().getLongitude());

        // Only the first review is sent; with no reviews, none of the reviewer extras are set.
        if (mealInfo.getCookReviews() != null && mealInfo.getCookReviews().size() > 0) {
            CookReviewsListItem cookReviewsListItem = mealInfo.getCookReviews().get(0);
            if (cookReviewsListItem.getReviewer().getProfilePhotos() != null && cookReviewsListItem.getReviewer().getProfilePhotos().size() > 0) {
                // Takes the first profile photo.
                intent.putExtra("reviewerImage", cookReviewsListItem.getReviewer().getProfilePhotos().get(0).getOriginal());
            } else {
                // An empty string stands for no reviewer photo, as with reviewerMeal below.
                intent.putExtra("reviewerImage", "");
            }
            intent.putExtra("reviewerDate", cookReviewsListItem.getCreatedAt()).putExtra("reviewerRate", cookReviewsListItem.getRate())
                    .putExtra("reviewerContent", cookReviewsListItem.getFeedbackMessage())
                    .putExtra("reviewsCount", mealInfo.getCook().getNumberOfReviews())
                    .putExtra("reviewerName", cookReviewsListItem.getReviewer().getFirstName() + " " + cookReviewsListItem.getReviewer().getLastName());
            if (cookReviewsListItem.getMeal() != null) {
                intent.putExtra("reviewerMeal", cookReviewsListItem.getMeal().getTitle());
            } else {
                intent.putExtra("reviewerMeal", "");
            }
        }

        // Photos go as numbered keys plus a count: three photos give mealImgUrl0 to mealImgUrl2
        // and mealImgNumber 3. With no photos, both are left out.
        if (mealInfo.getPhotos() != null && mealInfo.getPhotos().size() > 0) {
            for (int i = 0; i < mealInfo.getPhotos().size(); i++) {
                intent.putExtra("mealImgUrl" + i, mealInfo.getPhotos().get(i).getOriginal());
            }
            intent.putExtra("mealImgNumber", mealInfo.getPhotos().size());
        }
        // Only the first cook profile photo is sent, and the extra is left out when there is none.
        if (mealInfo.getCook().getProfilePhotos() != null && mealInfo.getCook().getProfilePhotos().size() > 0)
            intent.putExtra("mealOwnerImg", mealInfo.getCook().getProfilePhotos().get(0).getOriginal());
        // A value of -1 from the cook is sent as 0, as with the interest count below.
        if (mealInfo.getCook().getNumberOfMutualFriends() != -1) {
            intent.putExtra("mutualFriendsCount", mealInfo.getCook().getNumberOfMutualFriends());
        } else {
            intent.putExtra("mutualFriendsCount", 0);
        }

        if (mealInfo.getCook().getNumberOfMutualInterests() != -1) {
            intent.putExtra("mutualInterestsCount", mealInfo.getCook().getNumberOfMutualInterests());
        } else {
            intent.putExtra("mutualInterestsCount", 0);
        }

        // isCook is set only when the stored userId matches the cook; otherwise the extra is
        // absent.
        if (mealInfo.getCook().getId().equals(Prefs.read(getActivity(), "userId"))) {
            intent.putExtra("isCook", true);
        }

        // The whole meal also travels in serialized form next to the separate fields.
        intent.putExtra("key_object", Helper.serializeObject(mealInfo));

        NavigationManager.startActivity(activity, intent);
    }

    // Fetch all "market" or "event" meals from the server
    private void fetchMeals() {
        // The spinner is forced on only for the first load; during a pull-to-refresh it is already
        // showing.
        if (originalMealsList == null && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Any type other than "market" requests the event feed.
        if (type.equals("market")) {
            Log.d("MYTAG", "Market request start");
            APIManagerV3.getAPIService(activity).mealGetMealsMarketV3(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealCallback());
        } else {
            Log.d("MYTAG", "Event request start");
            APIManagerV3.getAPIService(activity).mealGetMealsEventV3(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealCallback());
        }
    }

    /**
     * A new callback is made for each request, and each one checks isInForeground before touching
     * the list or views.
     */
    private Callback<List<MealListItem>> mealCallback() {
        return new Callback<List<MealListItem>>() {
            @Override
            public void success(List<MealListItem> meals, Response response) {
                // The spinner stops before the foreground check, so it never stays spinning after
                // the answer.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d("MYTAG", "Swipe refresh CLOSED");
                }

                if (isInForeground()) {
                    // Replaced only on success; a failure below redraws the previous list, or
                    // shows the placeholder if no list exists yet.
                    originalMealsList = meals;
                    if (getActivity() != null && ((MainActivity) getActivity()).isHeartSelected()) {
                        setupFollowedCooksMeals();
                    } else {
                        setupDefaultMeals();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d("MYTAG", "Swipe refresh CLOSED");
                }
                if (isInForeground()) {
                    APIManagerV2.handleFailure(activity, error);
                    if (getActivity() != null && ((MainActivity) getActivity()).isHeartSelected()) {
                        setupFollowedCooksMeals();
                    } else {
                        setupDefaultMeals();
                    }
                }
            }
        };
    }

    // get list of followed cookMeals
    public List<MealListItem> getFollowedCookMeals() {
        List<MealListItem> mealFollowedCookList = new ArrayList<>();
        if (originalMealsList != null) {
            if (mealFollowedCookList == null) {
                mealFollowedCookList = new ArrayList<>();
            }
            for (int i = 0; i < originalMealsList.size(); i++) {
                // Only cooks whose follow flag equals 1 are kept; a null originalMealsList gives
                // an empty list.
                if (originalMealsList.get(i).getCook().getIsFollowed() == 1) {
                    mealFollowedCookList.add(originalMealsList.get(i));
                }
            }
        }
        return mealFollowedCookList;
    }

    // Show only the meals of followed cooks
    public void setupFollowedCooksMeals() {
        // Builds a new filtered list, so the sort inside showData leaves the order of
        // originalMealsList unchanged.
        List<MealListItem> meals = getFollowedCookMeals();
        showData(meals);
    }

    // Show all meals
    public void setupDefaultMeals() {
        // Passes the stored list itself, so the sort in showData reorders originalMealsList too.
        showData(originalMealsList);
    }
}
