/*
 * Shows one cook request from the Intent extras: meal text, diets, address, cook profile and an
 * image slider. The same header area can swap to a map of the cook's coordinates, and the screen
 * can open navigation, open the dialer or expand the cook description. onCreate calls
 * initializeViews to wire all listeners, then fills the views from the extras. onClick routes each
 * tap; review, verify and decline first need a yes in a confirmation dialog. Review and decline
 * hit the API through one shared callback, which shows the server message and then opens
 * CookRequest, while verify opens RateAndReview instead.
 */
package id.koki.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.reflect.TypeToken;

import hr.valviro.googlemapsmanager.GoogleMapManager;
import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;

import id.koki.R;
import id.koki.adapters.ImageSliderPagerAdapterFastLoad;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.MapManager;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.models.CookRequestTakeoverResponse;
import id.koki.models.RequestsItem;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookRequestDetails extends BaseActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private TextView tvMealName;
	private TextView tvMealDiets;
	private TextView tvMealDescription;
	private TextView tvAddress;
	private TextView tvAddressNote;
	private TextView tvUserName;
	private TextView tvUserDescription;
	private TextView tvVerificationDate;
	private ImageView ivUser;
	private Button btnReviewCook;
	private Button btnVerify;
	private Button btnDecline;
	private LinearLayout btnDirections;
	private LinearLayout btnPhone;
	private LinearLayout declineVerifyHolder;
	private String directions;
	private ViewPager viewPager;
	private String userId;
	private String mealId;
	/**
	 * Read from the "isInReview" extra; when true, the review button gives way to the
	 * verify/decline pair.
	 */
	private boolean isInReview = false;
	/**
	 * Holds the expand state of the cook description, so each read-more tap flips between the long
	 * and short forms.
	 */
	private boolean isMoreInfoShown = false;
	private CircleIndicator vpCircleIndicator;
	private RequestsItem request;
	private RelativeLayout imgHolder;
	private GoogleMapLayout googleMapLayout;
	private double latitude;
	private double longitude;
	private String phone;
	private TextView btnCookRequestReadMore;
	/**
	 * Meal image URLs from the extras, followed by the cook's profile gallery originals, in that
	 * order; this list is the slider adapter's data.
	 */
	private List<String> imgMealUrls;
	private String imgOwnerUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cook_request_details);
		// Must run before the extras are applied, because every view field below is assigned in
		// initializeViews.
		initializeViews();

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Turned from the "key_object" string extra into a RequestsItem with a Gson TypeToken;
			// below it is only read for the cook's profile gallery.
			request = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<RequestsItem>() {
			});
			isInReview = extras.getBoolean("isInReview", false);
			// In review mode the single review button is hidden and the verify/decline holder is
			// shown in its place.
			if (isInReview) {
				btnReviewCook.setVisibility(View.GONE);
				declineVerifyHolder.setVisibility(View.VISIBLE);
			}

			mealId = extras.getString("mealId");

			tvMealName.setText(extras.getString("mealName"));
			tvMealDescription.setText(extras.getString("mealDescription"));
			tvMealDiets.setText(extras.getString("mealDiets"));
			// A missing or empty "mealDiets" extra leaves no text, so the row is hidden instead of
			// showing as a blank line.
			if (tvMealDiets.getText().length() == 0) {
				tvMealDiets.setVisibility(View.GONE);
			}
			// The joined "address, city" text is also the query for the navigation intent in
			// onClick.
			tvAddress.setText(extras.getString("userAddress") + ", " + extras.getString("userCity"));
			tvAddressNote.setText(extras.getString("userAddressNote"));
			tvUserName.setText(extras.getString("userName"));
			tvUserDescription.setText(extras.getString("userDescription"));

			tvUserDescription.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				// Wait until the view is laid out before checking its line count

				@Override
				public boolean onPreDraw() {
					// The listener removes itself on its first call, so the line-count check runs
					// once and not before every frame.
					tvUserDescription.getViewTreeObserver().removeOnPreDrawListener(this);
					// Hide "read more" when the description fits in the collapsed 3 lines
					if (tvUserDescription.getLineCount() < 3)
						btnCookRequestReadMore.setVisibility(View.GONE);

					// Returning true lets this first frame draw as normal.
					return true;
				}

			});

			tvVerificationDate.setText(extras.getString("userVerificationTime"));
			// Bundle.getDouble returns 0.0 when the key is missing; the map is centred on these
			// values.
			latitude = extras.getDouble("userLatitude");
			longitude = extras.getDouble("userLongitude");
			phone = extras.getString("userPhone");
			imgOwnerUrl = extras.getString("mealOwnerImg");
			userId = extras.getString("userId");

			imgMealUrls = new ArrayList<>();
			// "mealImgNumber" gives the count, and each URL is under an indexed key; for a count
			// of 2 the loop reads "mealImgUrl0" and "mealImgUrl1".
			if (extras.getInt("mealImgNumber", 0) != 0) {
				for (int i = 0; i < extras.getInt("mealImgNumber"); i++) {
					imgMealUrls.add(extras.getString("mealImgUrl" + i));
				}
			}

			// Gallery images go after the meal images, so the slider shows the meal photos first.
			if (request.getUser().getProfileGallery() != null) {
				for (int i = 0; i < request.getUser().getProfileGallery().size(); i++) {
					imgMealUrls.add(request.getUser().getProfileGallery().get(i).getOriginal());
				}
			}

			// Without an owner URL, ivUser keeps whatever the layout gives it.
			if (imgOwnerUrl != null) {
				ContentManager.loadImage(getApplicationContext(), imgOwnerUrl, ivUser);
			}
			PagerAdapter adapter = new ImageSliderPagerAdapterFastLoad(this, imgMealUrls);
			viewPager.setAdapter(adapter);

			// Bound only after the adapter is set, so the indicator can read the page count.
			vpCircleIndicator.setViewPager(viewPager);
		}

		// The drawer is set up even when there are no extras.
		Helper helper = new Helper();
		helper.setDrawer(this, getApplicationContext(), toolbar, false);
	}

	/**
	 * Looks up every view and makes this activity the click handler for six controls: review,
	 * verify, decline, directions, phone and read-more. The toggle-map button gets its own
	 * listener.
	 */
	public void initializeViews() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		tvMealName = (TextView) findViewById(R.id.tv_cook_request_details_meal_name);
		tvMealDiets = (TextView) findViewById(R.id.tv_cook_request_details_diets);
		tvMealDescription = (TextView) findViewById(R.id.tv_cook_request_details_meal_description);
		tvAddress = (TextView) findViewById(R.id.tv_cook_request_details_address);
		tvAddressNote = (TextView) findViewById(R.id.tv_cook_request_details_address_note);
		tvUserName = (TextView) findViewById(R.id.tv_cook_request_details_user_name);
		tvUserDescription = (TextView) findViewById(R.id.tv_cook_request_details_user_description);
		tvVerificationDate = (TextView) findViewById(R.id.tv_cook_request_details_verification_date);
		ivUser = (ImageView) findViewById(R.id.iv_cook_request_details_user_image);
		btnReviewCook = (Button) findViewById(R.id.btn_cook_request_details_review_the_cook);
		btnReviewCook.setOnClickListener(this);
		declineVerifyHolder = (LinearLayout) findViewById(R.id.btn_cook_request_details_verify_decline_holder);

		imgHolder = (RelativeLayout) findViewById(R.id.meal_img_holder);
		viewPager = (ViewPager) findViewById(R.id.vp_image_slider);

		btnVerify = (Button) findViewById(R.id.btn_cook_request_details_verify);
		btnDecline = (Button) findViewById(R.id.btn_cook_request_details_decline);
		btnDirections = (LinearLayout) findViewById(R.id.btn_cook_request_details_directions);
		btnPhone = (LinearLayout) findViewById(R.id.btn_cook_request_details_phone);
		btnDirections.setOnClickListener(this);
		btnPhone.setOnClickListener(this);

		btnVerify.setOnClickListener(this);
		btnDecline.setOnClickListener(this);

		vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);

		btnCookRequestReadMore = (TextView) findViewById(R.id.btn_cook_request_read_more);
		btnCookRequestReadMore.setOnClickListener(this);

		setupToggleMapButton();

		Helper.setRatio16By9FullWidth(this, imgHolder);
		Helper.setRatio16By9FullWidth(this, viewPager);
	}

	/**
	 * The button is optional in the layout, hence the null check. The pager's visibility serves as
	 * the toggle state: visible means the slider is showing, so a tap sets up the map and hides
	 * the slider and indicator. The button's selected state shows when the map is up.
	 */
	private void setupToggleMapButton() {
		final View mapButton = findViewById(R.id.toggle_map_button);
		if (mapButton != null) {
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						// Called on each switch to the map, but setupGoogleMap only does work the
						// first time.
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

	private void setupGoogleMap() {
		// googleMapLayout stays null until the first map request, so the map is created lazily and
		// only once. When it is ready, the stored latitude and longitude go to MapManager.
		if (googleMapLayout == null) {
			googleMapLayout = (GoogleMapLayout) findViewById(R.id.google_map_layout);
			GoogleMapOptions googleMapOptions = new GoogleMapOptions();
			// liteMode(false) asks for a full interactive map and not a static lite-mode image.
			googleMapOptions.liteMode(false);
			GoogleMapManager
					.getDefault(CookRequestDetails.this)
					.init(getSupportFragmentManager(), googleMapLayout, googleMapOptions)
					.setOnMapReadyCallback(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							MapManager mapManager = new MapManager(activity);
							mapManager.setUserLocation(latitude, longitude);
							mapManager.setupGoogleMap(googleMap, true);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		// A dialog is built on every click, but only the review, decline and verify cases give it
		// a description and a yes action and show it.
		final AppetitPopupDialog dialog = new AppetitPopupDialog(CookRequestDetails.this);
		dialog.setPositiveNegativeButtons(true);
		dialog.setPositiveButtonText(getString(R.string.yes));
		dialog.setNegativeButtonText(getString(R.string.no));
		dialog.setTitle(getString(R.string.review));
		switch (v.getId()) {
			case R.id.btn_cook_request_details_directions:
				// google.navigation with q= asks a navigation app for directions to the address
				// text shown on screen.
				Intent googleMaps = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" + tvAddress.getText().toString()));
				NavigationManager.startActivity(CookRequestDetails.this.activity, googleMaps);
				break;
			case R.id.btn_cook_request_details_phone:
				callPhone();
				break;
			case R.id.btn_cook_request_read_more:
				showMoreAboutCook();
				break;
			case R.id.btn_cook_request_details_review_the_cook:
				dialog.setDescription(getString(R.string.are_you_sure_review));
				dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reviewCook();
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			case R.id.btn_cook_request_details_decline:
				dialog.setDescription(getString(R.string.are_you_sure_decline));
				dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "rejected" makes verifyOrDeclineCook send the decline to the API.
						verifyOrDeclineCook("rejected");
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			case R.id.btn_cook_request_details_verify:
				dialog.setDescription(getString(R.string.are_you_sure_verify));
				dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "approved" makes verifyOrDeclineCook open the rating screen and make no
						// API call.
						verifyOrDeclineCook("approved");
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Sends a takeover for this cook. It passes the signed-in user's token and id from Prefs, the
	 * cook's userId and an empty string, and the result goes to the shared callback.
	 */
	private void reviewCook() {
		APIManager.getAPIService(getApplicationContext()).takeoverCookRequest(
				Prefs.read(activity, "userAccessToken"),
				Prefs.read(activity, "userId"),
				userId,
				"",
				callback);
	}

	/**
	 * Any status other than these two does nothing. The return after starting RateAndReview keeps
	 * approval from going on to the API branch. "staffRate" true and the meal and cook details
	 * travel with it.
	 */
	private void verifyOrDeclineCook(String status) {
		if (status.equals("approved")) {
			NavigationManager.startActivity(activity, new Intent(this, RateAndReview.class)
					.putExtra("cookId", userId)
					.putExtra("mealId", mealId)
					.putExtra("mealName", tvMealName.getText().toString())
					.putExtra("cookName", tvUserName.getText().toString())
					.putExtra("staffRate", true)
					.putExtra("cookImgUrl", imgOwnerUrl));

			return;
		}

		if (status.equals("rejected")) {

			// Completes the request as declined, with mealId, -1 and an empty string, and reports
			// through the same callback as reviewCook.
			APIManager.getAPIService(getApplicationContext()).completeCookRequest(
					Prefs.read(activity, "userAccessToken"),
					Prefs.read(activity, "userId"),
					userId,
					status,
					mealId,
					-1,
					"",
					callback);
		}
	}

	/**
	 * Both the takeover and the decline calls use this callback. It does nothing unless the
	 * activity is in the foreground, and a success leads to the CookRequest screen once the user
	 * taps OK.
	 */
	private Callback<CookRequestTakeoverResponse> callback = new Callback<CookRequestTakeoverResponse>() {
		@Override
		public void success(final CookRequestTakeoverResponse cookRequestTakeoverResponse, Response response) {
			if (isInForeground()) {
				final AppetitPopupDialog dialog = new AppetitPopupDialog(CookRequestDetails.this);
				dialog.setTitle(getString(R.string.info));
				dialog.setDescription(cookRequestTakeoverResponse.getMessage());

				dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CookRequest.class));
						dialog.dismiss();
					}
				});
				dialog.show();

			}
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			if (isInForeground()) {
				APIManager.handleFailure(activity, retrofitError);
			}
		}
	};

	/**
	 * ObjectAnimator with a single end value reads the start through TextView.getMaxLines, which
	 * exists from API 16. Expanding goes to 100 lines over 1000 ms and collapsing goes to 3 lines
	 * over 500 ms, the same 3-line limit the pre-draw check uses.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showMoreAboutCook() {

		ObjectAnimator animationShowMore = ObjectAnimator.ofInt(tvUserDescription, "maxLines", 100);
		ObjectAnimator animationShowLess = ObjectAnimator.ofInt(tvUserDescription, "maxLines", 3);
		animationShowMore.setDuration(1000);
		animationShowLess.setDuration(500);
		if (isMoreInfoShown) {
			animationShowLess.start();
			isMoreInfoShown = false;
			btnCookRequestReadMore.setText(getString(R.string.read_more));
		} else {
			animationShowMore.start();
			isMoreInfoShown = true;
			btnCookRequestReadMore.setText(getString(R.string.read_less));
		}

	}

	private void callPhone() {
		// The dial URI is "tel:" plus a prefix from string resources plus the phone extra.
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		String uri = "tel:" + getString(R.string.app_restricted_location_phone_prefix) + phone;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		NavigationManager.startActivity(activity, intent);
	}

}
