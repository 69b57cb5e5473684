/*
 * Shows the stored user's cook profile and refreshes it from the server each time the tab resumes.
 * onCreateView inflates the layout and binds the views and button listeners. onResume requests the
 * user record, and the shared callback hands the answer to setupCookData, which shows either the
 * not-cook note alone or the filled cook block. The three buttons open the screens that edit those
 * details, photos and payout data, and the next resume shows the result.
 */
package id.koki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.activities.GetVerified;
import id.koki.activities.PayoutDetails;
import id.koki.activities.ProfileEditPhotos;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.models.UserResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Profile tab of the user as a cook: gallery photo, rating, the cook details guests see, and
 * links to edit them and the payout data. A user who is not a cook sees only a note.
 */
public class ProfileCookTab extends BaseFragment implements View.OnClickListener {

    private TextView tvNotCook;
    private LinearLayout cookHolder;
    private ImageView ivImage;
    private TextView tvRating;
    private TextView tvAddress;
    private TextView tvPhone;
    private TextView tvAbout;
    private Button btnCookDetails;
    private Button btnCookPhotos;
    private Button btnPayoutDetails;

    public ProfileCookTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_cook_tab, container, false);

        initializeViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, so changes made in the edit screens show on return.
        APIManager.getAPIService(getActivity()).userFetchData(
                Prefs.read(getActivity(), "userAccessToken"),
                Prefs.read(getActivity(), "userId"), callback);
    }

    /**
     * One callback instance serves every fetch, and each resume starts a new request, so an answer
     * that arrives later overwrites the views with the newest data received.
     */
    private Callback<UserResponse> callback = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse user, Response response) {
            // When isInForeground() is false, the answer is dropped, whether data or error, so no
            // view is touched and no error is shown.
            if (ProfileCookTab.this.isInForeground()) {
                setupCookData(user);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (ProfileCookTab.this.isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    private void setupCookData(UserResponse user) {
        // Only the exact value 1 marks a cook; 0 or any other number hides the cook block and
        // shows just the note. Both branches set both visibilities, so a later fetch can switch
        // the tab either way.
        if (user.getIsCook() != 1) {
            cookHolder.setVisibility(View.GONE);
            tvNotCook.setVisibility(View.VISIBLE);
            return;
        }
        tvNotCook.setVisibility(View.GONE);
        cookHolder.setVisibility(View.VISIBLE);

        // The picture is the first gallery entry's original image. A null or empty gallery falls
        // back to the placeholder, which also replaces an image left from an earlier fetch.
        if (user.getProfileGallery() != null && user.getProfileGallery().size() > 0) {
            ContentManager.loadImage(getActivity(), user.getProfileGallery().get(0).getOriginal(), ivImage);
        } else {
            ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        // %.1f rounds to one decimal in the device's default locale, so an average of 4.26 shows
        // as 4.3, or 4,3 where a comma is the decimal mark.
        tvRating.setText(getString(R.string.profile_cook_rating) + " " + String.format("%.1f", user.getAverageCookRate()));
        tvAddress.setText(user.getAddress() + ", " + user.getCity());
        tvPhone.setText(getString(R.string.app_restricted_location_phone_prefix) + user.getPhone());
        tvAbout.setText(user.getCookDescription());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The three cases match the buttons given this
        // listener in initializeViews, and any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_profile_cook_details:
                // editCook turns GetVerified into the cook details editor.
                NavigationManager.startActivity(activity, new Intent(getActivity(), GetVerified.class).putExtra("editCook", true));
                break;

            case R.id.btn_profile_cook_photos:
                NavigationManager.startActivity(activity, new Intent(getActivity(), ProfileEditPhotos.class).putExtra("cookPhotos", true));
                break;

            case R.id.btn_profile_cook_payout_details:
                NavigationManager.startActivity(activity, new Intent(getActivity(), PayoutDetails.class));
                break;

            default:
                break;
        }
    }

    private void initializeViews() {
        tvNotCook = (TextView) rootView.findViewById(R.id.tv_profile_cook_not_cook);
        cookHolder = (LinearLayout) rootView.findViewById(R.id.ll_profile_cook_holder);
        ivImage = (ImageView) rootView.findViewById(R.id.iv_profile_cook_image);
        tvRating = (TextView) rootView.findViewById(R.id.tv_profile_cook_rating);
        tvAddress = (TextView) rootView.findViewById(R.id.tv_profile_cook_address);
        tvPhone = (TextView) rootView.findViewById(R.id.tv_profile_cook_phone);
        tvAbout = (TextView) rootView.findViewById(R.id.tv_profile_cook_about);

        btnCookDetails = (Button) rootView.findViewById(R.id.btn_profile_cook_details);
        btnCookDetails.setOnClickListener(this);
        btnCookPhotos = (Button) rootView.findViewById(R.id.btn_profile_cook_photos);
        btnCookPhotos.setOnClickListener(this);
        btnPayoutDetails = (Button) rootView.findViewById(R.id.btn_profile_cook_payout_details);
        btnPayoutDetails.setOnClickListener(this);
    }
}
