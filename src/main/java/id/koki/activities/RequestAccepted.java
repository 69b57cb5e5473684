/*
 * Shows the screen a guest sees once a cook accepts a booking. onCreate reads the booking from the
 * intent extras, fills in the date, address, cook phone and title, and keeps meal details in
 * fields. onClick routes taps to calling or texting the cook, closing the screen, loading the full
 * meal before opening the meal screen, or a Facebook share. The share flow fetches a server text,
 * asks Facebook for publish permission, and then onActivityResult opens the share dialog with that
 * text and the meal's first share photo. Each network callback waits until the screen is in the
 * foreground before it closes the progress indicator and acts.
 */
package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.reflect.TypeToken;

import id.koki.BuildConfig;
import id.koki.R;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.DietListItem;
import id.koki.models.FacebookShareTextResponse;
import id.koki.models.MealListItem;
import id.koki.models.MyBookingsListItem;
import id.koki.other.AppetitGuestShareDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestAccepted extends BasePopupActivity implements View.OnClickListener {

    private Button btnMyBookings;
    private TextView tvAddress, tvDate, tvTitle, tvCookPhone;
    private ImageView ivFacebookShare;
    private LinearLayout llShareFacebookHolder;
    /**
     * facebookShareMessage is written by the share-text callback and read later in
     * onActivityResult, so it carries state across the Facebook login round trip.
     */
    private String mealId, facebookShareMessage, startDateTime;
    private LinearLayout btnCallCook, btnChat, btnMealDetails;
    private MyBookingsListItem booking;
    private double latitude, longitude;
    private String message;
    private MealListItem meal;

    private String description = null;
    private StringBuilder dietDescription;
    private String dietTextDescription = null;

    private boolean isMoreInfoShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_accepted);
        initializeViews();
        setupFacebook();

        // Without extras nothing is filled in, the views keep their layout text and booking stays
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The booking arrives as a serialized string under "key_object" and is rebuilt through
            // a TypeToken so the generic type is known at runtime.
            booking = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<MyBookingsListItem>() {
            });
            mealId = booking.getMeal().getId();
            startDateTime = extras.getString("dateTimeStart");
            // "dateTimeStart" is read by fixed positions in the "yyyy-MM-dd HH:mm:ss" layout:
            // characters 8–9 give the day, so "07" parses to 7, and characters 5–6 give the month
            // number passed to Helper.getMonthName.
            int dayOfMonth = Integer.parseInt(startDateTime.substring(8, 10));
            String monthName = Helper.getMonthName(Integer.parseInt(startDateTime.substring(5, 7)));

            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                // The parse is needed only for the weekday name, which the EEE pattern formats in
                // the device's default locale.
                date = inFormat.parse(startDateTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE");
            String dayName = dayNameFormat.format(date);
            // Today and tomorrow are matched on the whole date, so the same day number in another
            // month shows its date.
            String startDay = startDateTime.substring(0, 10);

            // The KOKI flavor shows only the day, while other flavors append the start time from
            // characters 11–15 plus "h", so a start of 19:30 reads "19:30h".
            if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
                if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
                    // Both sides use the same "yyyy-MM-dd" form, and "today" is the device's
                    // current local calendar day.
                    if (DateTime.now().toString("yyyy-MM-dd").equals(startDay)) {
                        tvDate.setText(getString(R.string.today));
                    } else if (DateTime.now().plusDays(1).toString("yyyy-MM-dd").equals(startDay)) {
                        tvDate.setText(getString(R.string.tomorrow));
                    } else {
                        tvDate.setText(monthName + " " + dayOfMonth + " (" + dayName + ")");
                    }
                }
            } else {
                if (DateTime.now().toString("yyyy-MM-dd").equals(startDay)) {
                    tvDate.setText(getString(R.string.today) + ", " + startDateTime.substring(11, 16) + "h");
                } else if (DateTime.now().plusDays(1).toString("yyyy-MM-dd").equals(startDay)) {
                    tvDate.setText(getString(R.string.tomorrow) + ", " + startDateTime.substring(11, 16) + "h");
                } else {
                    tvDate.setText(monthName + " " + dayOfMonth + " (" + dayName + "), " + startDateTime.substring(11, 16) + "h");
                }
            }


            // The address note goes on its own line only when it has non-blank text; with no
            // address the field is emptied.
            if (booking != null && booking.getMeal() != null && booking.getMeal().getCook() != null && booking.getMeal().getCook().getAddress() != null) {
                String address = booking.getMeal().getCook().getAddress();
                String addressNote = booking.getMeal().getCook().getAddressNote();
                if (addressNote == null || addressNote.trim().isEmpty()) {
                    tvAddress.setText(address);
                } else {
                    tvAddress.setText(address + "\n" + addressNote);
                }
            } else {
                tvAddress.setText("");
            }

            tvCookPhone.setText(getString(R.string.app_restricted_location_phone_prefix) + booking.getMeal().getCook().getPhone());

            // Bundle.getDouble yields 0.0 for a missing key.
            latitude = extras.getDouble("userLatitude");
            longitude = extras.getDouble("userLongitude");

            // This replaces the id taken from the booking, so the meal-details button loads
            // whatever id the caller passed under "mealId".
            mealId = extras.getString("mealId");


            meal = booking.getMeal();

            dietDescription = new StringBuilder();

            message = extras.getString("message");
            // The share area shows only when the stored "userFb" value is not the string "false";
            // a missing value counts as "false".
            if (Prefs.readFromPreferences(getApplicationContext(), "userFb", "false").equals("false")) {
                llShareFacebookHolder.setVisibility(View.GONE);

            } else {
                llShareFacebookHolder.setVisibility(View.VISIBLE);
            }
            // A non-null message only relabels the button to close; its click still goes back.
            if (message != null) {
                btnMyBookings.setText(getString(R.string.close));
            }

            // The cook's first name fills the placeholder in the localized title format.
            tvTitle.setText(String.format(getString(R.string.koki_confirmed_your_order), booking.getMeal().getCook().getFirstName()));

            //optional list
            if (meal.getDiets() != null) {
                List<DietListItem> diets = meal.getDiets();
                // Names are joined with a bullet between neighbours and none at the ends, so A, B,
                // C becomes "A • B • C" and an empty list gives "".
                for (int i = 0; i < diets.size(); i++) {
                    dietDescription.append(diets.get(i).getName());
                    if (i < diets.size() - 1) {
                        dietDescription.append(" \u2022 ");
                    }
                }
                dietTextDescription = dietDescription.toString();
            }
            description = meal.getDescription();
        }
    }

    /**
     * Runs right after setContentView because findViewById searches the inflated layout, and the
     * rest of onCreate writes into the fields set here.
     */
    private void initializeViews() {
        btnMyBookings = (Button) findViewById(R.id.btn_request_accepted_my_bookings);
        btnMyBookings.setOnClickListener(this);
        btnCallCook = (LinearLayout) findViewById(R.id.btn_call_cook);
        btnCallCook.setOnClickListener(this);
        btnChat = (LinearLayout) findViewById(R.id.btn_request_accepted_chat);
        btnChat.setOnClickListener(this);
        btnMealDetails = (LinearLayout) findViewById(R.id.btn_request_accepted_see_meal_details);
        btnMealDetails.setOnClickListener(this);
        tvAddress = (TextView) findViewById(R.id.tv_request_accepted_address);
        tvDate = (TextView) findViewById(R.id.tv_request_accepted_date);
        tvTitle = (TextView) findViewById(R.id.tv_request_accepted_title);
        ivFacebookShare = (ImageView) findViewById(R.id.iv_facebook_share);
        ivFacebookShare.setOnClickListener(this);
        llShareFacebookHolder = (LinearLayout) findViewById(R.id.ll_share_fb_holder);
        tvCookPhone = (TextView) findViewById(R.id.tv_cook_phone);
    }

    @Override
    public void onClick(View v) {
        // Each view given this listener in initializeViews is matched here by its id.
        switch (v.getId()) {
            case R.id.iv_facebook_share:
                fetchDefaultTextAndOpenShare();
                break;

            case R.id.btn_call_cook:
                // callPhone and sendSms both take the cook's phone from the booking.
                callPhone(booking.getMeal().getCook().getPhone());
                break;

            case R.id.btn_request_accepted_chat:
                sendSms(booking.getMeal().getCook().getPhone());
                break;

            case R.id.btn_request_accepted_see_meal_details:
                // Passing true makes fetchSingleMeal show progress, report errors and open the
                // meal screen.
                fetchSingleMeal(mealId, true);
                break;

            case R.id.btn_request_accepted_my_bookings:
                onBackPressed();
                break;
        }
    }

    /**
     * Shows progress, then asks the server for the share text of this meal using the stored access
     * token and user id. Success stores the text and starts a Facebook permission request; the
     * dialog itself is opened from onActivityResult when that request returns.
     */
    private void fetchDefaultTextAndOpenShare() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).getFacebookShareText(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), booking.getMeal().getId(), new Callback<FacebookShareTextResponse>() {
            @Override
            public void success(final FacebookShareTextResponse facebookShareTextResponse, final Response response) {
                // A response that arrives after the screen has left the foreground is kept, and
                // acted on once the screen resumes.
                if (!isInForeground()) {
                    actOnResume(new Runnable() {
                        @Override
                        public void run() {
                            success(facebookShareTextResponse, response);
                        }
                    });
                    return;
                }
                ProgressManager.getDefault().close(activity);

                // Kept in a field because the Facebook login below leaves this callback, and the
                // text is needed when the result comes back.
                facebookShareMessage = facebookShareTextResponse.getData().getMessage();
                // Requests the publish_actions permission; Facebook reports the outcome back to
                // this activity through onActivityResult.
                LoginManager.getInstance().logInWithPublishPermissions(
                        activity,
                        Arrays.asList("publish_actions"));
            }

            @Override
            public void failure(final RetrofitError error) {
                if (!isInForeground()) {
                    actOnResume(new Runnable() {
                        @Override
                        public void run() {
                            failure(error);
                        }
                    });
                    return;
                }
                ProgressManager.getDefault().close(activity);
                // The error is passed to APIManager.handleFailure to report.
                APIManager.handleFailure(activity, error);
            }
        });
    }

    /**
     * Opens the share dialog for any request code and result, using the text stored by the
     * share-text callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String photoUrl = null;
        // The photo URL is taken only when the first photo has a social-share URL; otherwise the
        // dialog gets null.
        if (booking.getMeal().getPhotos() != null && !booking.getMeal().getPhotos().isEmpty()
                && booking.getMeal().getPhotos().get(0).getSocialShare() != null) {
            photoUrl = booking.getMeal().getPhotos().get(0).getSocialShare();
        }
        AppetitGuestShareDialog shareDialog = new AppetitGuestShareDialog(
                activity,
                booking.getMeal().getId(),
                facebookShareMessage,
                photoUrl);
        shareDialog.show();
    }

    /**
     * Loads the full meal by id. When showScreen is true it also shows progress, opens the meal
     * screen with the meal flattened into extras, and reports failures; when false, it only closes
     * the progress indicator on either result.
     */
    private void fetchSingleMeal(String id, final boolean showScreen) {
        if (showScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), id, new Callback<MealListItem>() {
            @Override
            public void success(final MealListItem mealListItem, final Response response) {
                if (!isInForeground()) {
                    actOnResume(new Runnable() {
                        @Override
                        public void run() {
                            success(mealListItem, response);
                        }
                    });
                    return;
                }

                // Closed in both modes, even though progress was shown only when showScreen is
                // true.
                ProgressManager.getDefault().close(activity);

                if (showScreen) {
                    MealListItem meal = mealListItem;
                    Intent intentMeal = new Intent(activity, Meal.class);

                    StringBuilder dietDescription = new StringBuilder();
                    String dietTextDescription = null;
                    if (meal.getDiets() != null) {
                        List<DietListItem> diets = meal.getDiets();
                        for (int i = 0; i < diets.size(); i++) {
                            dietDescription.append(diets.get(i).getName());
                            if (i < diets.size() - 1) {
                                dietDescription.append(" \u2022 ");
                            }
                        }
                        dietTextDescription = dietDescription.toString();
                    }

                    String description = meal.getDescription();
                    // The meal screen reads each field from its own extra; "mealActive" is always
                    // true from this screen.
                    intentMeal
                            .putExtra("mealId", meal.getId())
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

                    // Only the first review is passed on, with an empty image or meal title when
                    // those are missing.
                    if (meal.getCookReviews() != null && meal.getCookReviews().size() > 0) {
                        CookReviewsListItem review = meal.getCookReviews().get(0);

                        if (review.getReviewer().getProfilePhotos() != null && !review.getReviewer().getProfilePhotos().isEmpty()) {
                            intentMeal.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
                        } else {
                            intentMeal.putExtra("reviewerImage", "");
                        }

                        intentMeal
                                .putExtra("reviewerDate", review.getCreatedAt())
                                .putExtra("reviewerRate", review.getRate())
                                .putExtra("reviewerContent", review.getFeedbackMessage())
                                .putExtra("reviewsCount", meal.getCook().getNumberOfReviews())
                                .putExtra("reviewerName", review.getReviewer().getFirstName() + " " + review.getReviewer().getLastName());

                        if (review.getMeal() != null) {
                            intentMeal.putExtra("reviewerMeal", review.getMeal().getTitle());
                        } else {
                            intentMeal.putExtra("reviewerMeal", "");
                        }
                    }

                    // Photos become numbered extras plus a count, so three photos give
                    // "mealImgUrl0" to "mealImgUrl2" and "mealImgNumber" 3; with no photos neither
                    // is set.
                    if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                        for (int i = 0; i < meal.getPhotos().size(); i++) {
                            intentMeal.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
                        }

                        intentMeal.putExtra("mealImgNumber", meal.getPhotos().size());
                    }

                    if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty()) {
                        intentMeal.putExtra("mealOwnerImg", meal.getCook().getProfilePhotos().get(0).getOriginal());
                    }

                    // A mutual-count of -1 is sent as 0, so the meal screen always gets a count of
                    // zero or more.
                    if (meal.getCook().getNumberOfMutualFriends() != -1) {
                        intentMeal.putExtra("mutualFriendsCount", meal.getCook().getNumberOfMutualFriends());
                    } else {
                        intentMeal.putExtra("mutualFriendsCount", 0);
                    }
                    if (meal.getCook().getNumberOfMutualInterests() != -1) {
                        intentMeal.putExtra("mutualInterestsCount", meal.getCook().getNumberOfMutualInterests());
                    } else {
                        intentMeal.putExtra("mutualInterestsCount", 0);
                    }

                    // "isCook" is added only when the cook's id matches the stored user id;
                    // otherwise the extra is absent.
                    if (meal.getCook().getId().equals(Prefs.read(activity, "userId"))) {
                        intentMeal.putExtra("isCook", true);
                    }

                    // The whole meal also travels serialized under "key_object", the same key this
                    // screen reads its booking from.
                    intentMeal.putExtra("key_object", Helper.serializeObject(meal));
                    NavigationManager.startActivity(activity, intentMeal);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                if (!isInForeground()) {
                    actOnResume(new Runnable() {
                        @Override
                        public void run() {
                            failure(error);
                        }
                    });
                    return;
                }
                ProgressManager.getDefault().close(activity);
                // Failures are reported only when the call was made to open the meal screen.
                if (showScreen) {
                    APIManagerV2.handleFailure(activity, error);
                }
            }
        });
    }
}
