/*
 * Shows the stored user's guest profile and refreshes it from the server each time the tab
 * resumes. onCreateView binds the views and then hides one of two buttons based on the stored
 * Facebook flag. onResume requests the user record, and the shared callback passes it to
 * setupUserData. That method fills the name, picture and thumbs counts and shows the delivery
 * lines only when they hold text. The buttons open the edit, photo, password and friends screens,
 * and the next resume shows what changed there.
 */
package id.koki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import id.koki.R;
import id.koki.activities.ChangePassword;
import id.koki.activities.EditProfile;
import id.koki.activities.FollowFriends;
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
 * Profile tab of the user as a guest: photo, name, thumbs and delivery data, with links to edit
 * them. Email users can change their password; Facebook users see their friends who cook.
 */
public class ProfileUserTab extends BaseFragment implements View.OnClickListener {

    private ImageView ivImage;
    private TextView tvName;
    private TextView tvThumbsUp;
    private TextView tvThumbsDown;
    private TextView tvAddress;
    private TextView tvPhone;
    private Button btnEditProfile;
    private Button btnEditPhotos;
    private Button btnChangePassword;
    private Button btnMyCookFriends;

    public ProfileUserTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_user_tab, container, false);

        // This must run before the check below, which reads btnChangePassword and
        // btnMyCookFriends.
        initializeViews();

        // Only email users have a password here, and only Facebook users have Facebook friends.
        if (Prefs.readFromPreferences(getActivity(), "userFb", "false").equals("true")) {
            btnChangePassword.setVisibility(View.GONE);
        } else {
            // Any stored value other than exactly "true", including the default "false" used when
            // the key is missing, lands here, so exactly one of the two buttons is hidden.
            btnMyCookFriends.setVisibility(View.GONE);
        }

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
     * One callback instance serves every fetch, and each resume starts a new request, so a later
     * answer simply overwrites the views with the newest data received.
     */
    private Callback<UserResponse> callback = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse user, Response response) {
            // When isInForeground() is false, both data and errors are dropped, so no view is
            // touched.
            if (ProfileUserTab.this.isInForeground()) {
                setupUserData(user);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (ProfileUserTab.this.isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    private void setupUserData(UserResponse user) {
        tvName.setText(user.getFirstName() + " " + user.getLastName());

        // Uses the profile photos, not the cook gallery. A null or empty list puts the placeholder
        // back, replacing any image from an earlier fetch.
        if (user.getProfilePhotos() != null && !user.getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(getActivity(), user.getProfilePhotos().get(0).getOriginal(), ivImage);
        } else {
            ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        // The count comes first: a count of 12 reads as 12, a space, then the thumbs-up string.
        tvThumbsUp.setText(user.getThumbsRate().getThumbsUp() + " " + getString(R.string.profile_thumbs_up));
        tvThumbsDown.setText(user.getThumbsRate().getThumbsDown() + " " + getString(R.string.profile_thumbs_down));

        // Address and phone show only when set, in the form BookingRequest shows them.
        if (user.getDeliveryAddress() != null && user.getDeliveryAddress().trim().length() > 0 &&
                user.getDeliveryCity() != null && user.getDeliveryCity().trim().length() > 0) {
            tvAddress.setText(user.getDeliveryAddress() + ", " + user.getDeliveryCity());
            tvAddress.setVisibility(View.VISIBLE);
        } else {
            // The line is hidden rather than emptied, so the layout closes the gap. Setting
            // visibility in both branches lets a later fetch hide a line an earlier one showed. A
            // value of only spaces counts as unset, and a blank city hides the line even when the
            // address is filled.
            tvAddress.setVisibility(View.GONE);
        }
        // Same rule as the address: a null phone or one of only spaces hides the line.
        if (user.getDeliveryPhone() != null && user.getDeliveryPhone().trim().length() > 0) {
            tvPhone.setText(getString(R.string.app_restricted_location_phone_prefix) + user.getDeliveryPhone());
            tvPhone.setVisibility(View.VISIBLE);
        } else {
            tvPhone.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The button hidden in onCreateView cannot be
        // clicked, so only three of these cases are reachable for a given user.
        switch (v.getId()) {
            case R.id.btn_profile_user_edit_profile:
                NavigationManager.startActivity(activity, new Intent(getActivity(), EditProfile.class));
                break;

            case R.id.btn_profile_user_edit_photos:
                // ProfileEditPhotos needs extras; cookPhotos false picks the profile photos.
                NavigationManager.startActivity(activity, new Intent(getActivity(), ProfileEditPhotos.class).putExtra("cookPhotos", false));
                break;

            case R.id.btn_profile_user_change_password:
                NavigationManager.startActivity(activity, new Intent(getActivity(), ChangePassword.class));
                break;

            case R.id.btn_profile_user_my_cook_friends:
                NavigationManager.startActivity(activity, new Intent(getActivity(), FollowFriends.class).putExtra("myCookingFriends", true));
                break;

            default:
                break;
        }
    }

    /**
     * All four buttons get this listener, including the one onCreateView hides right after this
     * call.
     */
    private void initializeViews() {
        ivImage = (ImageView) rootView.findViewById(R.id.iv_profile_user_image);
        tvName = (TextView) rootView.findViewById(R.id.tv_profile_user_name);
        tvThumbsUp = (TextView) rootView.findViewById(R.id.tv_profile_user_thumbs_up);
        tvThumbsDown = (TextView) rootView.findViewById(R.id.tv_profile_user_thumbs_down);
        tvAddress = (TextView) rootView.findViewById(R.id.tv_profile_user_address);
        tvPhone = (TextView) rootView.findViewById(R.id.tv_profile_user_phone);

        btnEditProfile = (Button) rootView.findViewById(R.id.btn_profile_user_edit_profile);
        btnEditProfile.setOnClickListener(this);
        btnEditPhotos = (Button) rootView.findViewById(R.id.btn_profile_user_edit_photos);
        btnEditPhotos.setOnClickListener(this);
        btnChangePassword = (Button) rootView.findViewById(R.id.btn_profile_user_change_password);
        btnChangePassword.setOnClickListener(this);
        btnMyCookFriends = (Button) rootView.findViewById(R.id.btn_profile_user_my_cook_friends);
        btnMyCookFriends.setOnClickListener(this);
    }
}
