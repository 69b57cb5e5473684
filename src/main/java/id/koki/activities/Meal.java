/*
 * Shows the details of one meal, built almost entirely from Intent extras that the launching
 * screen supplies, with a fresh price fetched from the server on every resume. onCreate binds the
 * views, reads the extras and decides which sections appear for a guest, for the cook, or for a
 * cook viewing an order. While the screen is resumed and location permission is granted, location
 * updates recompute the distance to the cook's stored coordinates. Taps go through onClick to four
 * kinds of action: following or unfollowing with an optimistic swap of the buttons, opening lists
 * of reviews, mutual friends or interests, booking, and the cook's end-or-cancel flow. These
 * actions share mealId, cookId, singleMeal and the guest list.
 */
package id.koki.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import hr.valviro.googlemapsmanager.GoogleMapManager;
import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;
import hr.valviro.locationmanager.LocationManager;

import id.koki.BuildConfig;
import id.koki.R;
import id.koki.adapters.ImageSliderPagerAdapterFastLoad;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Animations;
import id.koki.helper.ContentManager;
import id.koki.helper.DateTimeHelper;
import id.koki.helper.Helper;
import id.koki.helper.MapManager;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.FollowedCookResponse;
import id.koki.models.KeyMessageResponse;
import id.koki.models.MealListItem;
import id.koki.models.MutualInterestsItemV2;
import id.koki.models.RequestsItem;
import id.koki.models.SingleMealResponse;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPopupDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself as the click listener for most buttons in initializeViews, and as a location
 * listener in onResume. Every network callback first checks isInForeground, so a reply that
 * arrives while the screen is not in front changes nothing.
 */
public class Meal extends BaseActivity implements View.OnClickListener, LocationManager.OnLocationChangeListener {

    private Toolbar toolbar;
    private LinearLayout mealDetailsRow;
    private LinearLayout rootHolder;
    private LinearLayout orderIdHolder;
    private RelativeLayout imgHolder;
    private RelativeLayout followHolder;
    private ImageView imgOwner;
    private TextView btnFollow;
    private TextView tvTitle;
    private TextView tvName;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvOrderId;
    private TextView tvTime;
    private TextView tvLeft;
    private TextView tvDistance;
    private TextView tvOwnerName;
    private TextView tvCookAbout;
    private TextView btnCookReadMore;
    private TextView tvDiets;
    private TextView tvRequestToBookButton;
    private TextView tvReviewContent;
    private TextView tvReviewMealName;
    private TextView tvReviewDate;
    private TextView tvReviewerName;
    private ImageView ivReviewerImage;
    private TextView tvCookRating;
    private TextView btnReadReviews;
    private ImageButton btnMealCancel;
    private LinearLayout btnMealCancelHolder;
    private LinearLayout dropShadowHolder;
    private LinearLayout requestToBook;
    private LinearLayout btnMutualFriends;
    private LinearLayout btnMutualInterests;
    private LinearLayout takeOutEndsHolder;
    private LinearLayout btnToolbarMealDetailsHolder;
    private LinearLayout facebookMutualHolder;
    private LinearLayout reviewRatingHolder;
    private LinearLayout mealDetailsBottomSeparator;
    private TextView tvTakeOutEnds;
    private TextView tvBookingEnds;
    private GoogleMapLayout googleMapLayout;
    private Button btnUnfollow;
    private ViewPager viewPager;
    private CircleIndicator vpCircleIndicator;

    /**
     * Tracks whether the cook's description is expanded. showMoreAboutCook flips it on each tap to
     * choose the animation.
     */
    private boolean isMoreInfoShown = false;
    /**
     * Read only inside the cook branch of onCreate, where it switches the screen to the order
     * view: the order id is visible and the follow controls are enabled again.
     */
    private boolean showMealDetails = false;
    /**
     * Has an effect only when isCook is also set, in which case it reveals the cancel or end
     * control.
     */
    private boolean isMealActive = false;
    /**
     * Hides the booking button. Combined with isCook, it is also passed to MapManager when the map
     * is built.
     */
    private boolean isBooked = false;

    private String cookId;
    private String mealId;
    private String mealName;
    private String mealType;
    private String dateTimeStart;
    private String dateTimeEnd;
    private String imgOwnerUrl;
    private String cookDescription;
    private String cookFirstName;
    private String cookLastName;
    private String distance;
    private String mealImgUrl;
    private String diets;
    private String description;
    private double mealPrice;
    private double rating;
    private double cookRating;
    private int numOfServings;
    private int numOfServingsAvailable;
    private int mutualFriendsCount;
    private int mutualInterestsCount;
    /**
     * Stays -1 until fetchSingleMealForEnd stores the server's value. endMeal treats 0 as an
     * ending meal and every other value as a cancellation.
     */
    private int secondsToEnd = -1;
    private float distanceInMeters = -1;


    private boolean isCook;
    private boolean isPreloadedMeal = false;
    /**
     * Read from extras as an int. 1 means the user already follows the cook, and any other value
     * shows the follow button.
     */
    private int isFollowed;
    /**
     * The cook's coordinates from the extras. They feed both the distance calculation in
     * onLocationChange and the map's location.
     */
    private double latitude, longitude;
    private int reviewRate;
    private int reviewsCount;

    /**
     * Filled with mealImgUrl0 through mealImgUrlN-1, followed by the cook's gallery originals. It
     * stays null when mealImgNumber is 0 or absent.
     */
    private List<String> imgMealUrls;
    /**
     * Set only when the end-flow response lists at least one guest. A non-empty list sends the
     * cook to GuestRating once the meal has ended.
     */
    private List<RequestsItem> guests;
    private List<MutualInterestsItemV2> mutualInterests;
    private List<UserResponse> mutualFriends;
    private List<CookReviewsListItem> cookReviews;
    /**
     * Deserialized from the key_object extra and possibly null. It supplies the booking deadline,
     * a fallback distance, the gallery, the cook's social id, and the id used to match entries in
     * the meal cache.
     */
    private MealListItem singleMeal;

    /**
     * Uses drawer position 0.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 0);
    }

    /**
     * Sets only the navDrawPos extra. onCreate dereferences mealType and dateTimeStart, so the
     * caller has to add the meal extras to the returned Intent before starting it.
     */
    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, Meal.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    /**
     * The order of steps matters here. The views are bound first, then the extras are copied into
     * fields, and only then are visibility and text decided. Later steps override earlier ones:
     * the cook branch at the end runs last, so it wins over the guest settings above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);

        // Binds every view field that the rest of onCreate writes to. The booking-ends setup
        // inside it runs while singleMeal is still null, so at that point only the flavor check
        // has any effect.
        initializeViews();

        // With permission already granted, the location manager starts now. Otherwise permission
        // is requested, and onResume and onPause register no listener until it is granted.
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).init(true);
        } else {
            Helper.requestLocationPermission(activity);
        }

        Bundle extras = null;
        extras = getIntent().getExtras();
        if (extras != null) {

            cookId = extras.getString("cookId");
            mealId = extras.getString("mealId");
            isCook = extras.getBoolean("isCook", false);
            showMealDetails = extras.getBoolean("showMealDetails", false);
            isMealActive = extras.getBoolean("mealActive", false);
            mealId = extras.getString("mealId");
            mealName = extras.getString("mealName");
            mealType = extras.getString("mealType");
            dateTimeStart = extras.getString("dateTimeStart");
            dateTimeEnd = extras.getString("dateTimeEnd");
            numOfServings = extras.getInt("numOfServings");
            numOfServingsAvailable = extras.getInt("numOfServingsAvailable");
            mealImgUrl = extras.getString("mealUrl");
            mealPrice = extras.getDouble("mealPrice");
            imgOwnerUrl = extras.getString("mealOwnerImg");
            cookFirstName = extras.getString("cookFirstName");
            cookLastName = extras.getString("cookLastName");
            diets = extras.getString("diets");
            description = extras.getString("description");
            rating = extras.getDouble("rating");
            cookRating = extras.getDouble("cookRating");
            cookDescription = extras.getString("cookAbout");
            isFollowed = extras.getInt("isFollowed");
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
            isBooked = extras.getBoolean("bookedMeal", false);
            // -1 marks a count the caller did not pass. The counts are shown further down only
            // when both are present.
            mutualFriendsCount = extras.getInt("mutualFriendsCount", -1);
            mutualInterestsCount = extras.getInt("mutualInterestsCount", -1);
            distance = extras.getString("distance");
            isPreloadedMeal = extras.getBoolean("isPreloadedMeal");

            // Rebuilds the full meal object from the JSON string under key_object, using a Gson
            // TypeToken for the generic type.
            singleMeal = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<MealListItem>() {
            });

            // Runs the booking-ends setup a second time now that singleMeal is known, so that the
            // deadline can appear in non-koki flavors.
            setupBookingEndsTextView();

            // Acts only as a fallback. The cook's preformatted distance is written only while the
            // view is still empty and a meal object was passed.
            if(tvDistance.length()==0 && singleMeal!=null) {
                tvDistance.setText(singleMeal.getCook().getDistanceFormatted());
            }

            // The field holds -1 until onLocationChange supplies a measured distance; -1 would
            // clear the distance just shown, so it is written only once measured.
            if (distanceInMeters >= 0) {
                setupDistance(distanceInMeters);
            }

            if (isFollowed == 1) {
                Helper.showUnfollowButton(btnFollow, btnUnfollow);
            } else {
                Helper.showFollowButton(btnFollow, btnUnfollow);
            }

            // Both counts must have been supplied. Each is coloured with the logo colour when
            // above zero and grey when zero, so 0 friends and 2 interests gives a grey "0" and a
            // coloured "2".
            if (mutualFriendsCount != -1 && mutualInterestsCount != -1) {
                TextView tvFriendsCount = (TextView) findViewById(R.id.tv_meal_mutual_friends_count);
                TextView tvInterestsCount = (TextView) findViewById(R.id.tv_meal_mutual_interests_count);
                tvFriendsCount.setText(mutualFriendsCount + "");
                tvInterestsCount.setText(mutualInterestsCount + "");

                if (mutualFriendsCount > 0)
                    tvFriendsCount.setTextColor(getResources().getColor(R.color.appetit_logo));
                else
                    tvFriendsCount.setTextColor(Color.parseColor("#BEBEBE"));

                if (mutualInterestsCount > 0)
                    tvInterestsCount.setTextColor(getResources().getColor(R.color.appetit_logo));
                else
                    tvInterestsCount.setTextColor(Color.parseColor("#BEBEBE"));
            }

            // A meal the user has already booked cannot be requested again.
            if (isBooked) {
                requestToBook.setVisibility(View.GONE);
            }

            if (isFollowed == 1) {
                btnFollow.setVisibility(View.GONE);
                btnUnfollow.setVisibility(View.VISIBLE);
            }

            // reviewsCount acts as the marker that review extras exist. Without it, both the meal
            // review and cook review sections are removed.
            if (extras.getInt("reviewsCount", -1) != -1) {
                tvReviewerName.setText(extras.getString("reviewerName"));
                String date = extras.getString("reviewerDate");
                tvReviewDate.setText(Helper.getDateFromTimestamp(date));
                tvReviewMealName.setText(extras.getString("reviewerMeal"));
                tvReviewContent.setText(extras.getString("reviewerContent"));
                ContentManager.loadImage(this,extras.getString("reviewerImage"),ivReviewerImage);
                reviewRate = extras.getInt("reviewerRate");
                reviewsCount = extras.getInt("reviewsCount");
                btnReadReviews.setText(getString(R.string.read_all_reviews) + " (" + reviewsCount + ")");
                // Fills the first reviewRate children of the rating holder with full stars. A rate
                // of 3 changes children 0, 1 and 2 and leaves the rest as laid out, so the holder
                // needs at least reviewRate ImageView children.
                for (int i = 0; i < reviewRate; i++) {
                    ((ImageView) reviewRatingHolder.getChildAt(i)).setImageResource(R.drawable.star_full);
                }
                // An empty review body is hidden, so that no blank gap remains under the
                // reviewer's name.
                if (tvReviewContent.length() == 0) {
                    tvReviewContent.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.review_meal_big_holder).setVisibility(View.GONE);
                findViewById(R.id.cook_review_big_holder).setVisibility(View.GONE);
            }

            tvCookRating.setText(cookRating + "");
            tvCookAbout.setText(cookDescription);
            // userName is the default owner label. It is replaced just below whenever
            // cookFirstName was passed.
            tvOwnerName.setText(extras.getString("userName"));

            // An orderId of 0, or a missing one, means there is no order, so the holder stays as
            // the layout defines it.
            if (extras.getInt("orderId", 0) != 0) {
                tvOrderId.setText(getString(R.string.order_id) + " " + extras.getInt("orderId"));
                orderIdHolder.setVisibility(View.VISIBLE);
            }
            if (cookFirstName != null) {
                tvOwnerName.setText(cookFirstName + " " + cookLastName);
            }

            // Picasso falls back to the placeholder avatar if loading fails. fit and centerCrop
            // scale the image to the view's measured size.
            if (imgOwnerUrl != null) {
                Picasso.with(context).load(imgOwnerUrl).error(R.drawable.avatar_placeholder).fit().centerCrop().into(imgOwner);
            } else {
                imgOwner.setImageResource(R.drawable.avatar_placeholder);
            }

            // Event meals get a different label on the booking button. mealType must not be null
            // here.
            if (mealType.equals("event")) {
                tvRequestToBookButton.setText(getString(R.string.meal_try_it_now));
            }

            // The || short-circuits, so singleMeal is only touched when the stored userFb flag is
            // not "false" and it was passed. Without it the cook's Facebook id is unknown.
            if (Prefs.readFromPreferences(getApplicationContext(), "userFb", "false").equals("false") ||
                    singleMeal == null || singleMeal.getCook().getFbUid() == null) {
                facebookMutualHolder.setVisibility(View.GONE);
                findViewById(R.id.separator_facebook_holder).setVisibility(View.GONE);
            }

            // Only a zero count disables the interests button. A count of -1 (not passed) leaves
            // it as it is, and the friends button is enabled for every count except 0.
            if (mutualInterestsCount == 0) {
                btnMutualInterests.setEnabled(false);
            }
            if (mutualFriendsCount == 0) {
                btnMutualFriends.setEnabled(false);
            } else {
                btnMutualFriends.setEnabled(true);
            }

            // With nothing mutual on either side, the whole section and its separator are removed.
            if (mutualInterestsCount == 0 && mutualFriendsCount == 0) {
                facebookMutualHolder.setVisibility(View.GONE);
                findViewById(R.id.separator_facebook_holder).setVisibility(View.GONE);
            }

            // Diet text made only of whitespace counts as empty and hides the view.
            if (!(diets == null || diets.trim().equals(""))) {
                tvDiets.setText(diets);
            } else {
                tvDiets.setVisibility(View.GONE);
            }

            tvDescription.setText(description);

            // Overwrites the raw double written earlier with one decimal place, so 4.67 shows as
            // "4.7". The decimal separator follows the default locale.
            tvCookRating.setText(String.format("%1.1f", cookRating));
            if (cookDescription != null) {
                tvCookAbout.setText(cookDescription);
                // The line count is known only after layout, so it is checked just before the
                // first draw. The listener removes itself, so it runs once. Fewer than 3 lines
                // means the text already fits the collapsed height that showMoreAboutCook uses, so
                // the read-more button is hidden. Returning true lets that frame draw.
                tvCookAbout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        tvCookAbout.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (tvCookAbout.getLineCount() < 3) {
                            btnCookReadMore.setVisibility(View.GONE);
                        }

                        return true;
                    }
                });
            }

            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = inFormat.parse(dateTimeStart);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
            String formatedDay = outFormat.format(date);
            Integer.parseInt(dateTimeStart.substring(8, 10));
            Helper.getMonthName(Integer.parseInt(dateTimeStart.substring(5, 7)));

            // The start time is parsed a second time with Joda-Time, which gives day-of-year and
            // year for the availability check below.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            DateTime startDateTime = fmt.parseDateTime(dateTimeStart);
            tvName.setText(mealName);
            String mealPriceFormatted = Helper.getPriceFormatted(mealPrice);
            tvPrice.setText(mealPriceFormatted);
            // Shows available over total servings, so 3 of 10 reads "3/10 " followed by the
            // localized "left".
            tvLeft.setText(numOfServingsAvailable + "/" + numOfServings + " " + getString(R.string.left));
            // In the yyyy-MM-dd HH:mm:ss pattern, characters 11 through 15 are the hour and
            // minute, so a start at 18:30:00 shows "18:30h".
            tvTime.setText(dateTimeStart.substring(11, 16) + "h");

            // For the koki flavor the time label becomes an availability label. Since && binds
            // tighter than ||, the test is (neither today nor tomorrow by day-of-year) or (a
            // different year). With today as day 100 of the same year, a start on day 101 reads
            // available, and day 102 reads not available and hides the details row.
            if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
                if (startDateTime.getDayOfYear() != DateTime.now().getDayOfYear()
                        && startDateTime.getDayOfYear() != DateTime.now().getDayOfYear() + 1 ||
                        startDateTime.getYear() != DateTime.now().getYear()) {
                    // Both views are null-checked because findViewById returns null when the
                    // inflated layout lacks them.
                    if (mealDetailsBottomSeparator != null && mealDetailsRow != null) {
                        mealDetailsBottomSeparator.setVisibility(View.GONE);
                        mealDetailsRow.setVisibility(View.GONE);
                    }
                    tvTime.setText(getString(R.string.not_available_short));
                    tvTime.setTextColor(ContextCompat.getColor(activity, R.color.red));
                } else {
                    tvTime.setText(getString(R.string.available));
                    tvTime.setTextColor(ContextCompat.getColor(activity, R.color.eat_out_label_color));
                }
            }

            // Bound here rather than in initializeViews. The toggle-map listener only reads it
            // when tapped, which is after onCreate has finished.
            viewPager = (ViewPager) findViewById(R.id.vp_image_slider);

            if (extras.getInt("mealImgNumber", 0) != 0) {

                // Reuses the list if it already exists, so repeated calls do not add the URLs
                // twice.
                if (imgMealUrls == null) {
                    imgMealUrls = new ArrayList<>();
                } else {
                    imgMealUrls.clear();
                }
                for (int i = 0; i < extras.getInt("mealImgNumber"); i++) {
                    imgMealUrls.add(extras.getString("mealImgUrl" + i));
                }

                // Cook gallery images are added after the meal's own images, so the slider shows
                // the meal photos first.
                if(singleMeal!=null && singleMeal.getCook().getProfileGallery()!=null) {
                    for (int i = 0; i < singleMeal.getCook().getProfileGallery().size(); i++) {
                        imgMealUrls.add(singleMeal.getCook().getProfileGallery().get(i).getOriginal());
                    }
                }
            }


            // The slider and its dot indicator share the same pager, so the dots follow the page
            // count of whatever list is passed.
            PagerAdapter adapter = new ImageSliderPagerAdapterFastLoad(this, imgMealUrls);
            viewPager.setAdapter(adapter);
            vpCircleIndicator.setViewPager(viewPager);

            // Both the image holder and the pager are sized to full width at a 16:9 ratio. The
            // root holder, hidden in initializeViews, is revealed only once the content is filled
            // in.
            Helper.setRatio16By9FullWidth(this, imgHolder);
            Helper.setRatio16By9FullWidth(this, viewPager);
            rootHolder.setVisibility(View.VISIBLE);

            // With no servings left, booking is impossible, so the button is removed.
            if (numOfServingsAvailable == 0) {
                requestToBook.setVisibility(View.GONE);
            }

            // The cook viewing their own meal cannot book it or follow themselves. The social
            // controls are dimmed to 30% and disabled, and the owner image is replaced with the
            // signed-in user's avatar from preferences.
            if (isCook) {
                if (isMealActive) {
                    btnMealCancelHolder.setVisibility(View.VISIBLE);
                }

                requestToBook.setVisibility(View.GONE);
                facebookMutualHolder.setAlpha(0.3f);
                btnFollow.setEnabled(false);
                btnUnfollow.setEnabled(false);
                followHolder.setAlpha(0.3f);
                btnMutualFriends.setEnabled(false);
                btnMutualInterests.setEnabled(false);
                btnMutualInterests.setClickable(false);
                facebookMutualHolder.setClickable(false);
                facebookMutualHolder.setEnabled(false);
                Picasso.with(context).load(Prefs.read(activity, "userImgUrl")).error(R.drawable.avatar_placeholder).fit().centerCrop().into(imgOwner);
                Helper.setRatio16By9FullWidth(this, imgHolder);
                Helper.setRatio16By9FullWidth(this, viewPager);
                rootHolder.setVisibility(View.VISIBLE);
                // The order view re-enables follow and unfollow and restores full opacity. The
                // social section is hidden again if the stored userFb flag is "false".
                if (showMealDetails) {
                    orderIdHolder.setVisibility(View.VISIBLE);

                    btnFollow.setEnabled(true);
                    btnUnfollow.setEnabled(true);
                    followHolder.setAlpha(1f);
                    facebookMutualHolder.setAlpha(1f);
                    if (Prefs.readFromPreferences(this, "userFb", "false").equals("false")) {
                        facebookMutualHolder.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // With no extras the screen cannot be built, so it shows a generic error popup,
            // finishes, and throws IllegalArgumentException to stop onCreate.
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.show();

            finish();
            throw new IllegalArgumentException("No extras");
        }
    }

    /**
     * The price is fetched again on every resume, so returning from another screen refreshes it.
     * The location listener is added only when permission is granted, mirroring onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchSingleMeal();

        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).addOnLocationChangeListener(this);
        }
    }

    /**
     * Removes the listener under the same permission check that added it in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).removeOnLocationChangeListener(this);
        }
    }

    /**
     * Hiding the price also acts as a loading flag. The booking click checks it and asks the user
     * to wait until either callback makes the price visible again.
     */
    private void fetchSingleMeal() {
        tvPrice.setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        APIManagerV2.getAPIService(getApplicationContext()).singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealId, callbackSingleMeal);
    }

    /**
     * On success the fetched price replaces mealPrice, so booking sends the server's value, and
     * the booking deadline is redrawn. On failure the price from the extras is shown again, which
     * unblocks booking with that value.
     */
    private retrofit.Callback<MealListItem> callbackSingleMeal = new retrofit.Callback<MealListItem>() {
        @Override
        public void success(MealListItem returnedMeal, Response response) {
            if (isInForeground()) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                mealPrice = returnedMeal.getPrice();
                tvPrice.setText(Helper.getPriceFormatted(returnedMeal.getPrice()));
                tvPrice.startAnimation(Animations.fadeInAnim);
                tvPrice.setVisibility(View.VISIBLE);
                setupBookingEndsTextView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                tvPrice.setVisibility(View.VISIBLE);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Binds the views and wires listeners. It must run after setContentView and before anything
     * that reads the view fields. The root holder starts invisible and is shown only when onCreate
     * has filled it.
     */
    public void initializeViews() {
        mealDetailsRow = (LinearLayout) findViewById(R.id.meal_details);
        mealDetailsBottomSeparator = (LinearLayout) findViewById(R.id.ll_meal_details_bottom_separator);
        rootHolder = (LinearLayout) findViewById(R.id.meal_details_root_holder);
        rootHolder.setVisibility(View.INVISIBLE);
        imgHolder = (RelativeLayout) findViewById(R.id.meal_img_holder);
        btnFollow = (TextView) findViewById(R.id.btn_meal_follow);
        btnFollow.setOnClickListener(this);
        btnUnfollow = (Button) findViewById(R.id.btn_meal_unfollow);
        btnUnfollow.setOnClickListener(this);
        tvOrderId = (TextView) findViewById(R.id.tv_meal_order_id);
        tvName = (TextView) findViewById(R.id.tv_meal_details_name);
        tvDiets = (TextView) findViewById(R.id.tv_meal_details_diets);
        tvTime = (TextView) findViewById(R.id.tv_meal_time);
        tvLeft = (TextView) findViewById(R.id.tv_meal_left);
        tvDistance = (TextView) findViewById(R.id.tv_meal_distance);
        tvDescription = (TextView) findViewById(R.id.tv_meal_description);
        tvPrice = (TextView) findViewById(R.id.tv_meal_price);
        btnReadReviews = (TextView) findViewById(R.id.btn_meal_read_all_reviews);
        btnReadReviews.setOnClickListener(this);
        takeOutEndsHolder = (LinearLayout) findViewById(R.id.meal_takeout_ends_holder);
        tvTakeOutEnds = (TextView) findViewById(R.id.tv_meal_takeout_ends);
        facebookMutualHolder = (LinearLayout) findViewById(R.id.meal_facebook_mutual_holder);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The drawer is attached to the toolbar through a Helper instance.
        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);

        requestToBook = (LinearLayout) findViewById(R.id.btn_meal_request_to_book);
        requestToBook.setOnClickListener(this);
        followHolder = (RelativeLayout) findViewById(R.id.follow_holder);
        imgOwner = (ImageView) findViewById(R.id.meal_owner_image);
        tvOwnerName = (TextView) findViewById(R.id.tv_meal_owner_name);
        btnMutualFriends = (LinearLayout) findViewById(R.id.btn_meal_mutual_friends);
        btnMutualFriends.setOnClickListener(this);
        btnMutualInterests = (LinearLayout) findViewById(R.id.btn_meal_mutual_interests);
        btnMutualInterests.setOnClickListener(this);
        btnCookReadMore = (TextView) findViewById(R.id.btn_meal_cook_about_read_more);
        btnCookReadMore.setOnClickListener(this);
        tvCookAbout = (TextView) findViewById(R.id.tv_meal_cook_about);
        orderIdHolder = (LinearLayout) findViewById(R.id.meal_order_id_holder);
        dropShadowHolder = (LinearLayout) findViewById(R.id.meal_drop_shadow_holder);
        btnMealCancel = (ImageButton) findViewById(R.id.btn_meal_cancel);
        btnMealCancel.setOnClickListener(this);
        btnMealCancelHolder = (LinearLayout) findViewById(R.id.btn_meal_cancel_holder);
        btnMealCancelHolder.setOnClickListener(this);
        tvCookRating = (TextView) findViewById(R.id.tv_cook_rating);
        tvReviewContent = (TextView) findViewById(R.id.tv_meal_review_content);
        tvReviewMealName = (TextView) findViewById(R.id.tv_meal_review_meal_name);
        tvReviewDate = (TextView) findViewById(R.id.tv_meal_review_date);
        tvReviewerName = (TextView) findViewById(R.id.tv_meal_reviewer_name);
        ivReviewerImage = (ImageView) findViewById(R.id.iv_meal_reviewer_image);
        reviewRatingHolder = (LinearLayout) findViewById(R.id.meal_review_rating_holder);
        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);
        tvRequestToBookButton = (TextView) findViewById(R.id.tv_meal_request_to_book_button);
        tvBookingEnds = (TextView) findViewById(R.id.tv_meal_booking_ends);
        setupBookingEndsTextView();
        setupToggleMapButton();
    }

    /**
     * Sets the booking-deadline label. The koki flavor always hides it. Other flavors show
     * "booking ends" followed by the formatted time when the meal has an available-until value,
     * and hide it when that value is null. A null singleMeal leaves the label unchanged.
     */
    private void setupBookingEndsTextView() {
        if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
            tvBookingEnds.setVisibility(View.GONE);
        } else {
            if (singleMeal != null) {
                if (singleMeal.getDateTimeAvailableUntil() != null) {
                    tvBookingEnds.setVisibility(View.VISIBLE);
                    tvBookingEnds.setText(getString(R.string.booking_ends_2) + " "
                            + DateTimeHelper.getTimeFormatted(singleMeal.getDateTimeAvailableUntil()));
                } else {
                    tvBookingEnds.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the map lazily, and only once: the layout field is null until the first call, so
     * later toggles skip the setup. liteMode false requests a fully interactive map. When the map
     * is ready, it is pointed at the cook's coordinates.
     */
    private void setupGoogleMap() {
        if (googleMapLayout == null) {
            googleMapLayout = (GoogleMapLayout) findViewById(R.id.google_map_layout);
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.liteMode(false);
            GoogleMapManager.getDefault(this).init(getSupportFragmentManager(), googleMapLayout, googleMapOptions)
                    .setOnMapReadyCallback(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            MapManager mapManager = new MapManager(activity);
                            mapManager.setUserLocation(latitude, longitude);
                            mapManager.setupGoogleMap(googleMap, isBooked || isCook);
                        }
                    });
        }
    }

    /**
     * The button may be missing from the layout, hence the null check. Each tap swaps between the
     * image slider and the map, creating the map on the first switch. The button's selected state
     * is true while the map is showing.
     */
    private void setupToggleMapButton() {
        final View mapButton = findViewById(R.id.toggle_map_button);
        if (mapButton != null) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getVisibility() == View.VISIBLE) {
                        setupGoogleMap();
                        viewPager.setVisibility(View.GONE);
                        vpCircleIndicator.setVisibility(View.GONE);
                        mapButton.setSelected(true);
                    } else {
                        viewPager.setVisibility(View.VISIBLE);
                        vpCircleIndicator.setVisibility(View.VISIBLE);
                        mapButton.setSelected(false);
                    }
                }
            });
        }
    }

    /**
     * The cancel image and its holder trigger the same end-or-cancel flow. Every list button
     * passes true so that the fetched list opens its own screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_meal_cancel:
            case R.id.btn_meal_cancel_holder:
                fetchSingleMealForEnd();
                break;
            case R.id.btn_meal_follow:
                followCook();
                break;
            case R.id.btn_meal_unfollow:
                unfollowCook();
                break;
            case R.id.btn_meal_mutual_friends:
                fetchMutualFriends(true);
                break;
            case R.id.btn_meal_mutual_interests:
                fetchMutualInterests(true);
                break;
            case R.id.btn_meal_cook_about_read_more:
                showMoreAboutCook();
                break;
            case R.id.btn_meal_read_all_reviews:
                fetchCookReviews(true);
                break;
            // The price is visible only after fetchSingleMeal has answered. Until then booking is
            // refused, so the request always carries the price that is currently shown.
            case R.id.btn_meal_request_to_book:
                hideSoftKeyboard();
                if (tvPrice.getVisibility() == View.VISIBLE) {
                        NavigationManager.startActivity(activity, new Intent(this, BookingRequest.class)
                                .putExtra("mealName", mealName)
                                .putExtra("mealStartDateTime", dateTimeStart)
                                .putExtra("mealPrice", mealPrice)
                                .putExtra("mealType", mealType)
                                .putExtra("mealPortions", numOfServingsAvailable)
                                .putExtra("mealId", mealId));
                } else {
                    showSmallPopup(getString(R.string.please_wait_price));
                }
                break;
            default:
                break;
        }
    }

    /**
     * When openScreen is true, a progress dialog is shown, and on success CookReviews opens with
     * the list serialized under key_object. When it is false, the list is only stored and failures
     * are not reported. Every caller shown passes true.
     */
    private void fetchCookReviews(final boolean openScreen) {
        if (openScreen) ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getCookReviews(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                cookId, new retrofit.Callback<List<CookReviewsListItem>>() {
                    @Override
                    public void success(List<CookReviewsListItem> cookReviewsListItems, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);

                            cookReviews = cookReviewsListItems;
                            if (cookReviews != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, CookReviews.class)
                                                .putExtra("cookId", cookId)
                                                .putExtra("key_object", Helper.serializeObject(cookReviews))
                                );
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Same pattern as the reviews fetch. FollowFriendsV2 receives the serialized users under
     * key_object, and the mutualFriends flag tells it which kind of list it holds.
     */
    private void fetchMutualFriends(final boolean openScreen) {

        if (openScreen) ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getMutualFriends(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                cookId,
                new retrofit.Callback<List<UserResponse>>() {
                    @Override
                    public void success(List<UserResponse> userResponses, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);

                            mutualFriends = userResponses;

                            if (mutualFriends != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, FollowFriendsV2.class)
                                                .putExtra("mutualFriends", true)
                                                .putExtra("key_object", Helper.serializeObject(mutualFriends))
                                );
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Opens the same FollowFriendsV2 screen as the friends list, but sets the mutualInterests
     * flag, so that one screen serves both lists.
     */
    private void fetchMutualInterests(final boolean openScreen) {

        if (openScreen) ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getMutualInterests(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                cookId,
                new retrofit.Callback<List<MutualInterestsItemV2>>() {
                    @Override
                    public void success(List<MutualInterestsItemV2> mutualInterestsItemsV2, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);

                            mutualInterests = mutualInterestsItemsV2;

                            if (mutualInterests != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, FollowFriendsV2.class)
                                                .putExtra("mutualInterests", true)
                                                .putExtra("key_object", Helper.serializeObject(mutualInterests))
                                );
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the current meal through the older API before ending it, so the confirmation text
     * and the later guest-rating step use up-to-date data. The progress dialog closes after
     * endMeal has shown its dialog. An empty response closes it without asking anything.
     */
    private void fetchSingleMealForEnd() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).singleMeal(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                mealId,
                new retrofit.Callback<SingleMealResponse>() {
                    @Override
                    public void success(SingleMealResponse singleMealResponse, Response response) {
                        if (isInForeground()) {
                            if (singleMealResponse != null && singleMealResponse.getSingleMeal() != null) {
                                // This value decides, in endMeal, whether the dialog speaks of
                                // ending or of cancelling the meal.
                                secondsToEnd = singleMealResponse.getSingleMeal().getMealStartInSeconds();
                                if (singleMealResponse.getSingleMeal().getGuests() != null && singleMealResponse.getSingleMeal().getGuests().size() > 0) {
                                    guests = singleMealResponse.getSingleMeal().getGuests();
                                }
                                endMeal();
                            }

                            ProgressManager.getDefault().close(activity);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            APIManager.handleFailure(activity, error);
                            ProgressManager.getDefault().close(activity);
                        }
                    }
                }
        );
    }

    /**
     * Asks for confirmation before calling mealEnd. Only the positive button gets a listener here.
     * It dismisses the dialog, shows progress, and sends the request, whose reply goes to
     * callbackMealEnd.
     */
    private void endMeal() {
        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        dialog.setPositiveButtonText(getString(R.string.yes));
        dialog.setNegativeButtonText(getString(R.string.no));
        dialog.setPositiveNegativeButtons(true);

        if (secondsToEnd == 0) {
            dialog.setDescription(getString(R.string.end_meal_description));

        } else {
            dialog.setDescription(getString(R.string.cancel_meal_description));
        }

        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ProgressManager.getDefault().show(activity);
                APIManager.getAPIService(getApplicationContext()).mealEnd(
                        Prefs.read(activity, "userAccessToken"),
                        Prefs.read(activity, "userId"),
                        mealId,
                        callbackMealEnd);
            }
        });

        dialog.show();
    }

    /**
     * Chooses among three outcomes. A key containing meal_canceled shows a warning with the server
     * message and then returns to MainActivity. A recorded guest list opens GuestRating with the
     * guests serialized. Otherwise an info dialog is shown, followed by MainActivity. Both dialogs
     * are non-cancelable, so OK is their only exit.
     */
    private retrofit.Callback<KeyMessageResponse> callbackMealEnd
            = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessage, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // The meal is over, so the drawer's cook entry opens Cook again, not CookActive.
                Prefs.saveToPreferences(getApplicationContext(), "activeMeal", "0");

                if (keyMessage.getKey().contains("meal_canceled")) {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(Meal.this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(keyMessage.getMessage());
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            NavigationManager.startActivity(activity,
                                    MainActivity.newInstance(getApplicationContext()));
                        }
                    });
                    dialog.show();

                } else if (guests != null && guests.size() > 0) {
                    NavigationManager.startActivity(activity,
                            new Intent(getApplicationContext(), GuestRating.class)
                                    .putExtra("key_object", Helper.serializeObject(guests))
                    );
                } else {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(Meal.this);
                    dialog.setTitle(getString(R.string.info));
                    dialog.setDescription(keyMessage.getMessage());
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            NavigationManager.startActivity(activity, MainActivity.newInstance(Meal.this));
                        }
                    });
                    dialog.show();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Optimistic update: the buttons swap before the request is sent. The tapped button stays
     * disabled until the answer: a success enables it again, and a failure also restores the
     * previous state.
     */
    private void unfollowCook() {
        btnUnfollow.setEnabled(false);
        Helper.showFollowButton(btnFollow, btnUnfollow);
        APIManager.getAPIService(activity).unfollowCook(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                cookId,
                callbackUnfollow);
    }

    /**
     * Mirrors unfollowCook: the buttons swap before the request is sent, and the tapped button
     * stays disabled until callbackFollow answers.
     */
    private void followCook() {
        btnFollow.setEnabled(false);
        Helper.showUnfollowButton(btnFollow, btnUnfollow);
        APIManager.getAPIService(getApplicationContext()).followCook(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                cookId,
                callbackFollow);
    }

    /**
     * On success for a meal opened from the cached list, the cache entry with the same id as
     * singleMeal is marked as followed (1) and saved. This keeps the list screen in step without a
     * refetch, and only the first match changes. On failure the follow button is shown again.
     */
    private retrofit.Callback<FollowedCookResponse> callbackFollow
            = new retrofit.Callback<FollowedCookResponse>() {
        @Override
        public void success(FollowedCookResponse followedCookResponse, Response response) {
            if (isInForeground()) {
                btnFollow.setEnabled(true);
                if (isPreloadedMeal) {
                    List<MealListItem> cachedMeals =
                            Prefs.readCache(activity, "cacheMeals", new TypeToken<List<MealListItem>>() {
                            });
                    for (int i = 0; i < cachedMeals.size(); i++) {
                        if (cachedMeals.get(i).getId().equals(singleMeal.getId())) {
                            cachedMeals.get(i).getCook().setIsFollowed(1);
                            break;
                        }
                    }
                    Prefs.storeCache(activity, cachedMeals, "cacheMeals");
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                btnFollow.setEnabled(true);
                Helper.showFollowButton(btnFollow, btnUnfollow);
            }
        }
    };

    /**
     * Mirrors callbackFollow. Success writes 0 to the matching cached meal, and failure puts the
     * unfollow button back.
     */
    private retrofit.Callback<KeyMessageResponse> callbackUnfollow
            = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse unfollowedCookResponse, Response response) {
            if (isInForeground()) {
                btnUnfollow.setEnabled(true);
                if (isPreloadedMeal) {
                    List<MealListItem> cachedMeals =
                            Prefs.readCache(activity, "cacheMeals", new TypeToken<List<MealListItem>>() {
                            });
                    for (int i = 0; i < cachedMeals.size(); i++) {
                        if (cachedMeals.get(i).getId().equals(singleMeal.getId())) {
                            cachedMeals.get(i).getCook().setIsFollowed(0);
                            break;
                        }
                    }
                    Prefs.storeCache(activity, cachedMeals, "cacheMeals");
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                btnUnfollow.setEnabled(true);
                Helper.showUnfollowButton(btnFollow, btnUnfollow);
            }
        }
    };

    /**
     * Animates maxLines between 3 and 100, expanding over 1000 ms and collapsing over 500 ms.
     * Given a single target value, ObjectAnimator takes the start value from the property's
     * getter. The top drop shadow is drawn only while the text is collapsed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showMoreAboutCook() {
        ObjectAnimator animationShowMore = ObjectAnimator.ofInt(tvCookAbout, "maxLines", 100);
        ObjectAnimator animationShowLess = ObjectAnimator.ofInt(tvCookAbout, "maxLines", 3);
        animationShowMore.setDuration(1000);
        animationShowLess.setDuration(500);
        if (isMoreInfoShown) {
            animationShowLess.start();
            isMoreInfoShown = false;
            dropShadowHolder.setBackgroundResource(R.drawable.drop_shadow_top);
            btnCookReadMore.setText(getString(R.string.read_more));
        } else {
            animationShowMore.start();
            isMoreInfoShown = true;
            dropShadowHolder.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            btnCookReadMore.setText(getString(R.string.read_less));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the cook's stored coordinates in a Location with an empty provider name, so that
     * distanceTo can give the straight-line distance in meters from the user's current position.
     */
    @Override
    public void onLocationChange(Location currentLocation) {
        Location cookLocation = new Location("");
        cookLocation.setLatitude(latitude);
        cookLocation.setLongitude(longitude);
        setupDistance(currentLocation.distanceTo(cookLocation));
    }

    /**
     * Writes the distance as formatted by LocationManager, which overwrites any earlier fallback
     * text in the view.
     */
    private void setupDistance(float distanceInMeters) {
        tvDistance.setText(LocationManager.formatDistance(distanceInMeters));
    }
}
