/*
 * Shows one row per cook from a host-owned list and sends follow or unfollow requests for it. A
 * tap reads the row's current position, disables the tapped button and swaps the button pair
 * through Helper, then calls the v1 API with the stored token and user id. The Retrofit callbacks
 * act only while the activity is in the foreground: success passes the captured position to the
 * host, and failure shows the API error popup and puts the buttons back. The adapter only reads
 * the list and never changes it, so the follow state shown at the next bind comes from whatever
 * the host stores.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import id.koki.R;
import id.koki.activities.BaseActivity;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.FollowedCookResponse;
import id.koki.models.KeyMessageResponse;
import id.koki.models.UserResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the user's Facebook friends who cook, each with a follow / unfollow button. The buttons
 * swap at once and swap back if the server refuses; a confirmed change is reported to the host.
 */
public class RecyclerViewFbCooksAdapter extends RecyclerView.Adapter<RecyclerViewFbCooksAdapter.FbCooksViewHolder> {

    /**
     * Used to inflate rows, load images, read Prefs and build the API service.
     */
    private Context context;
    /**
     * The same object as context, cast once. It answers the foreground check and is handed to the
     * error popup.
     */
    private BaseActivity activity;
    /**
     * Read by position only. getIsFollowed is never updated here, so a rebind shows whatever state
     * the host has stored.
     */
    private List<UserResponse> cooks;
    private FollowedCallback followedCallback;
    private UnfollowedCallback unfollowedCallback;

    public interface FollowedCallback {
        /**
         * Gets the position captured at the tap, not one read again when the response arrives.
         */
        void onFbCookFollowed(int position);
    }

    public interface UnfollowedCallback {
        void onFbCookUnfollowed(int position);
    }

    /**
     * One host object serves as context, BaseActivity and both callbacks.
     */
    public RecyclerViewFbCooksAdapter(Context context, List<UserResponse> cooks) {
        this.context = context;
        this.cooks = cooks;
        // The host activity must implement both callbacks, otherwise these casts throw.
        this.activity = (BaseActivity) context;
        this.followedCallback = (FollowedCallback) context;
        this.unfollowedCallback = (UnfollowedCallback) context;
    }

    @Override
    public FbCooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are created without data. Listeners and button state are set in onBindViewHolder.
        View view = LayoutInflater.from(context).inflate(R.layout.item_fb_cook_row, parent, false);
        return new FbCooksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FbCooksViewHolder holder, int position) {
        UserResponse cook = cooks.get(position);

        // First and last name joined by a single space.
        holder.tvName.setText(cook.getFirstName() + " " + cook.getLastName());

        // The first profile photo, or the placeholder when there is none.
        if (cook.getProfilePhotos() != null && !cook.getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, cook.getProfilePhotos().get(0).getOriginal(), holder.ivPicture);
        } else {
            holder.ivPicture.setImageResource(R.drawable.avatar_placeholder);
        }

        // A recycled row may still carry the scale or state of an earlier animation.
        holder.btnFollow.setScaleX(1);
        // Both buttons are reset before the follow state picks which one is shown, because the
        // tapped button is disabled while its request runs.
        holder.btnFollow.setScaleY(1);
        holder.btnFollow.setEnabled(true);
        holder.btnUnfollow.setScaleX(1);
        holder.btnUnfollow.setScaleY(1);
        holder.btnUnfollow.setEnabled(true);
        // Only 1 counts as followed; any other value shows the follow button.
        if (cook.getIsFollowed() == 1) {
            holder.btnFollow.setVisibility(View.GONE);
            holder.btnUnfollow.setVisibility(View.VISIBLE);
        } else {
            holder.btnFollow.setVisibility(View.VISIBLE);
            holder.btnUnfollow.setVisibility(View.GONE);
        }

        // These are set again on every bind. setOnClickListener keeps one listener, so each bind
        // replaces the old one rather than adding to it.
        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followCook(holder);
            }
        });
        holder.btnUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unfollowCook(holder);
            }
        });
    }

    /**
     * The position is read at click time, so rows moved since binding still name the right cook.
     */
    private void followCook(final FbCooksViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // NO_POSITION means the row is being removed or the adapter has changes not yet laid out.
        // The tap is then ignored and no request is sent.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Blocks a second request while this one is pending. After a success the button stays
        // disabled until the next bind resets it.
        holder.btnFollow.setEnabled(false);
        Helper.showUnfollowButton(holder.btnFollow, holder.btnUnfollow);
        // The headers come from the Prefs keys "userAccessToken" and "userId". The cook is looked
        // up at the captured position.
        APIManager.getAPIService(context).followCook(
                Prefs.read(context, "userAccessToken"),
                Prefs.read(context, "userId"),
                cooks.get(position).getId(),
                new Callback<FollowedCookResponse>() {
                    @Override
                    public void success(FollowedCookResponse followedCookResponse, Response response) {
                        // The response can arrive after the screen has left the foreground. In
                        // that case neither the host nor the row views are touched.
                        if (activity.isInForeground()) {
                            followedCallback.onFbCookFollowed(position);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (activity.isInForeground()) {
                            // Shows the error popup, then undoes the early swap so the follow
                            // button is visible again.
                            APIManager.handleFailure(activity, error);
                            holder.btnFollow.setEnabled(true);
                            Helper.showFollowButton(holder.btnFollow, holder.btnUnfollow);
                        }
                    }
                });
    }

    /**
     * Mirrors followCook. It disables unfollow, shows follow at once, and on failure restores the
     * unfollow button.
     */
    private void unfollowCook(final FbCooksViewHolder holder) {
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        holder.btnUnfollow.setEnabled(false);
        Helper.showFollowButton(holder.btnFollow, holder.btnUnfollow);
        APIManager.getAPIService(context).unfollowCook(
                Prefs.read(context, "userAccessToken"),
                Prefs.read(context, "userId"),
                cooks.get(position).getId(),
                new Callback<KeyMessageResponse>() {
                    @Override
                    public void success(KeyMessageResponse keyMessageResponse, Response response) {
                        if (activity.isInForeground()) {
                            // The host is told only after the server confirms.
                            unfollowedCallback.onFbCookUnfollowed(position);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (activity.isInForeground()) {
                            APIManager.handleFailure(activity, error);
                            holder.btnUnfollow.setEnabled(true);
                            // Undoes the early swap, so the row shows the cook as still followed.
                            Helper.showUnfollowButton(holder.btnFollow, holder.btnUnfollow);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; the count is read straight from it.
        return cooks.size();
    }

    /**
     * Views are looked up once per inflated row and reused across binds.
     */
    public class FbCooksViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivPicture;
        public Button btnFollow;
        public Button btnUnfollow;

        public FbCooksViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.item_tv_fb_cook_name);
            ivPicture = (ImageView) itemView.findViewById(R.id.item_iv_fb_cook_image);
            btnFollow = (Button) itemView.findViewById(R.id.item_btn_fb_cook_follow);
            btnUnfollow = (Button) itemView.findViewById(R.id.item_btn_fb_cook_unfollow);
        }
    }
}
