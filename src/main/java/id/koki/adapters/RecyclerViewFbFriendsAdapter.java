/*
 * Binds each UserResponse in a host-owned list to a name and a photo. A row is rebuilt only from
 * the item at its position.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.models.UserResponse;

import java.util.List;

/**
 * Shows mutual Facebook friends, name and photo, in the shared friend-row layout. Rows have no
 * actions.
 */
public class RecyclerViewFbFriendsAdapter extends RecyclerView.Adapter<RecyclerViewFbFriendsAdapter.FbFriendsViewHolder> {

    /**
     * Used for inflating rows and loading images.
     */
    private Context context;
    /**
     * Supplied by the host and only read here.
     */
    private List<UserResponse> friends;

    public RecyclerViewFbFriendsAdapter(Context context, List<UserResponse> friends) {
        this.context = context;
        this.friends = friends;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout and view ids as RecyclerViewInterestsAdapter.
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FbFriendsViewHolder holder, int position) {
        // Each bind sets both the name and the picture, so nothing is left over from a recycled
        // row.
        UserResponse friend = friends.get(position);

        holder.tvName.setText(friend.getFirstName() + " " + friend.getLastName());

        // The first profile photo, or the placeholder when there is none.
        if (friend.getProfilePhotos() != null && !friend.getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, friend.getProfilePhotos().get(0).getOriginal(), holder.ivPicture);
        } else {
            holder.ivPicture.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null.
        return friends.size();
    }

    public class FbFriendsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivPicture;

        public FbFriendsViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.item_tv_facebook_friend_name);
            ivPicture = (ImageView) itemView.findViewById(R.id.item_iv_facebook_friend_image);
        }
    }
}
