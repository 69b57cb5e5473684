/*
 * Binds MutualInterestsItem entries to a name and a picture. Remote pictures are loaded with
 * Picasso, and the logo drawable is used for a missing URL or a failed load.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.koki.R;
import id.koki.models.MutualInterestsItem;

import java.util.List;

/**
 * Same as RecyclerViewInterestsAdapterV2, for the MutualInterestsItem lists that FollowFriends
 * builds from likes and groups, in the shared friend-row layout.
 */
public class RecyclerViewInterestsAdapter extends RecyclerView.Adapter<RecyclerViewInterestsAdapter.FbFriendsViewHolder> {

    private Context context;
    /**
     * Supplied by the host and only read here.
     */
    private List<MutualInterestsItem> mutualInterests;

    public RecyclerViewInterestsAdapter(Context context, List<MutualInterestsItem> mutualInterests) {
        this.context = context;
        this.mutualInterests = mutualInterests;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FbFriendsViewHolder holder, int position) {

        // When the name is null, setText is skipped and the view keeps its current text.
        if (mutualInterests.get(position).getName() != null) {
            holder.tvName.setText(mutualInterests.get(position).getName());
        }

        // A missing picture and a failed load both end on the logo drawable.
        if (mutualInterests.get(position).getImageUrl() != null) {
            // fit waits until the ImageView has been measured and scales the image to that size.
            // centerCrop then fills the view, cutting off whatever overflows.
            Picasso.with(context)
                    .load(mutualInterests.get(position).getImageUrl())
                    .error(R.drawable.logo)
                    .fit()
                    .centerCrop()
                    .into(holder.ivPicture);
        } else {
            // A missing URL shows the same logo used on errors.
            holder.ivPicture.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null.
        return mutualInterests.size();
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
