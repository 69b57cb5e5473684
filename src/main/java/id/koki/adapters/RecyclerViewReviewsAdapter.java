/*
 * Lists a cook's reviews under a single header row. Position 0 is always the header, and each
 * later position shows the review at position minus one. Each review row fills in the meal title,
 * reviewer name, date, an optional message, the reviewer's photo or a placeholder, and a five-star
 * rating row. The view types come from Constants and decide which layout each holder inflates.
 */
package id.koki.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.models.CookReviewsListItem;

import java.util.List;

public class RecyclerViewReviewsAdapter extends RecyclerView.Adapter<RecyclerViewReviewsAdapter.ReviewsViewHolder> implements Constants {

    private Context context;
    private List<CookReviewsListItem> reviews;

    public RecyclerViewReviewsAdapter(Context context, List<CookReviewsListItem> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    /**
     * Header holders use this same class, but their fields are never bound because
     * onBindViewHolder skips position 0.
     */
    public class ReviewsViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMealName;
        public TextView tvReviewerName;
        public TextView tvDate;
        public TextView tvContent;
        public ImageView ivReviewerImage;
        public LinearLayout ratingHolder;

        public ReviewsViewHolder(View itemView) {
            super(itemView);

            tvMealName = (TextView) itemView.findViewById(R.id.item_tv_review_meal_name);
            tvReviewerName = (TextView) itemView.findViewById(R.id.item_tv_review_reviewer_name);
            tvDate = (TextView) itemView.findViewById(R.id.item_tv_review_date);
            tvContent = (TextView) itemView.findViewById(R.id.item_tv_review_content);
            ivReviewerImage = (ImageView) itemView.findViewById(R.id.item_iv_review_image);
            ratingHolder = (LinearLayout) itemView.findViewById(R.id.item_review_meal_rating_holder);
        }
    }

    @Override
    public ReviewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // TYPE_HEADER is returned only for position 0, so only that row inflates the header
        // layout.
        if (viewType == TYPE_HEADER)
            view = LayoutInflater.from(context).inflate(R.layout.item_review_header, parent, false);
        else
            view = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);

        return new ReviewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReviewsViewHolder holder, int position) {
        // The header needs no data. For the rows after it, the list index is one lower, so
        // position 3 shows reviews.get(2).
        if (position > 0) {
            CookReviewsListItem review = reviews.get(position - 1);
            // A missing meal or reviewer sets empty text, so a reused row does not keep the
            // previous review's values.
            if (review.getMeal() != null)
                holder.tvMealName.setText(review.getMeal().getTitle());
            else
                holder.tvMealName.setText("");

            if (review.getReviewer() != null)
                holder.tvReviewerName.setText(review.getReviewer().getFirstName() + " " + review.getReviewer().getLastName());
            else
                holder.tvReviewerName.setText("");
            holder.tvDate.setText(Helper.getDateFromTimestamp(review.getCreatedAt()));
            // A null or empty message hides the content view instead of showing a blank area.
            if (review.getFeedbackMessage() != null && review.getFeedbackMessage().length() > 0) {
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(review.getFeedbackMessage());
            } else
                holder.tvContent.setVisibility(View.GONE);
            ImageView iv = holder.ivReviewerImage;
            // The old image is cleared first because holders are reused, and the previous
            // reviewer's photo could otherwise remain visible.
            if(iv != null){
                if (iv.getDrawable() != null) {
                    if (iv.getDrawable() != null) {
                        iv.setImageBitmap(null);
                    }
                }
            }
            // Only the first profile photo is used.
            if (review.getReviewer() != null && review.getReviewer().getProfilePhotos() != null && !review.getReviewer().getProfilePhotos().isEmpty()) {
                ContentManager.loadImage(context,review.getReviewer().getProfilePhotos().get(0).getOriginal(),holder.ivReviewerImage);
            } else {
                // The placeholder is used when there is no reviewer or no photo.
                holder.ivReviewerImage.setImageResource(R.drawable.avatar_placeholder);
            }

            // The first five children of the rating holder are the stars, and each star whose
            // index is below the rate is shown full. For example, a rate of 3 fills stars 0 to 2
            // and leaves stars 3 and 4 empty.
            for (int i = 0; i < 5; i++) {
                ImageView ivStar = (ImageView) holder.ratingHolder.getChildAt(i);
                if(ivStar !=  null) {
                    if (ivStar.getDrawable() != null) {
                        if (((BitmapDrawable) ivStar.getDrawable()).getBitmap() != null)
                            ivStar.setImageBitmap(null);
                    }
                }
                if (i < review.getRate()) {

                    ivStar.setImageResource(R.drawable.star_full);
                } else {
                    ivStar.setImageResource(R.drawable.star_emptyl);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header stays at the top whatever the list holds.
        return position == 0 ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // The extra slot is for the header, so an empty review list still shows it.
        return reviews.size() + 1;
    }
}
