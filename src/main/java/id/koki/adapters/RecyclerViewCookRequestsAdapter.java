/*
 * The adapter wraps the caller's list of requests; a bind reads the item's user for photo, name
 * and city, and the optional meal for the title. Rows keep their natural layout size, with no
 * image ratio applied. Taps go through a per-row listener holding the bound position to whatever
 * listener is set when the tap happens.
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
import id.koki.models.CookRequestsActiveResponse;
import id.koki.models.UserResponse;

import java.util.List;

/**
 * Lists cook applications for staff: applicant photo and name, test meal, city and the visit
 * time the applicant asked for. Used by both cook request tabs.
 */
public class RecyclerViewCookRequestsAdapter extends RecyclerView.Adapter<RecyclerViewCookRequestsAdapter.CookRequestViewHolder> {

    /**
     * Not copied; the host changes it and notifies.
     */
    private List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests;
    private Context context;
    /**
     * Stays null until set; taps are then ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class CookRequestViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivUser;
        private TextView tvUserName;
        private TextView tvMealName;
        private TextView tvCity;
        private TextView tvVerificationTime;

        public CookRequestViewHolder(View itemView) {
            super(itemView);
            ivUser = (ImageView) itemView.findViewById(R.id.item_iv_cook_requests_user_image);
            tvUserName = (TextView) itemView.findViewById(R.id.item_tv_cook_requests_user_name);
            tvMealName = (TextView) itemView.findViewById(R.id.item_tv_cook_requests_meal_name);
            tvCity = (TextView) itemView.findViewById(R.id.item_tv_cook_requests_city);
            tvVerificationTime = (TextView) itemView.findViewById(R.id.item_tv_cook_requests_verification_time);
        }
    }

    public RecyclerViewCookRequestsAdapter(Context context, List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests) {
        this.context = context;
        this.cookRequests = cookRequests;
    }

    @Override
    public CookRequestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cook_requests_row, viewGroup, false);
        return new CookRequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CookRequestViewHolder holder, int i) {
        final CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest = cookRequests.get(i);
        // Each item must carry a user, because its fields are read with no null check.
        UserResponse user = cookRequest.getUser();

        // First and last name joined by one space, e.g. "first" and "last" give "first last".
        holder.tvUserName.setText(user.getFirstName() + " " + user.getLastName());
        holder.tvCity.setText(user.getCity());
        // A request with no meal shows empty text, which also clears a recycled row.
        holder.tvMealName.setText(cookRequest.getMeal() != null ? cookRequest.getMeal().getTitle() : "");
        // Shown as sent by the server, with no date formatting.
        holder.tvVerificationTime.setText(cookRequest.getVerificationTime());

        // The first profile photo is used; with none, the placeholder avatar also replaces a
        // recycled row's old photo.
        if (user.getProfilePhotos() != null && user.getProfilePhotos().size() > 0) {
            ContentManager.loadImage(context, user.getProfilePhotos().get(0).getOriginal(), holder.ivUser);
        } else {
            holder.ivUser.setImageResource(R.drawable.avatar_placeholder);
        }

        // The position is fixed at bind time; a moved row reports the old one until rebound.
        holder.itemView.setOnClickListener(onClickListener(i));
    }

    @Override
    public int getItemCount() {
        return cookRequests.size();
    }

    /**
     * Captures i as final, so each row reports its own position.
     */
    private View.OnClickListener onClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, i);
                }
            }
        };
    }

    /**
     * Passing null turns row taps off.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
