/*
 * Shows a list of mutual interests as rows, each with a name and a picture, reusing the
 * mutual-friend row layout. The list passed to the constructor is held by reference and read on
 * every bind, so its size and contents decide what the RecyclerView shows.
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
import id.koki.models.MutualInterestsItemV2;

import java.util.List;

public class RecyclerViewInterestsAdapterV2 extends RecyclerView.Adapter<RecyclerViewInterestsAdapterV2.FbFriendsViewHolder>{

    private Context context;
    private List<MutualInterestsItemV2> mutualInterests;

    public RecyclerViewInterestsAdapterV2(Context context, List<MutualInterestsItemV2> mutualInterests) {
        this.context = context;
        this.mutualInterests = mutualInterests;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the RecyclerView's layout
        // parameters without adding it; the RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FbFriendsViewHolder holder, int position) {

        // A null name sets an empty string so a recycled row does not keep the previous item's
        // name.
        if(mutualInterests.get(position).getName() != null) {
            holder.tvName.setText(mutualInterests.get(position).getName());
        } else {
            holder.tvName.setText("");
        }

        // A null photo shows the logo directly; a failed load also falls back to the logo through
        // error, and fit with centerCrop fills the view's measured size.
        if(mutualInterests.get(position).getPhoto() != null) {
            Picasso.with(context)
                    .load(mutualInterests.get(position).getPhoto())
                    .error(R.drawable.logo)
                    .fit()
                    .centerCrop()
                    .into(holder.ivPicture);
        } else {
            holder.ivPicture.setImageResource(R.drawable.logo);
        }

    }

    @Override
    public int getItemCount() {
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
