/*
 * The adapter keeps the caller's list and reads it on every count and bind. onCreateViewHolder
 * inflates one row layout and sizes both image views once. onBindViewHolder fills text and image,
 * then attaches a new click listener that holds the position it was bound at. That listener reads
 * the adapter's listener field at tap time, so setOnItemClickListener may be called before or
 * after rows appear.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.helper.DateTimeHelper;
import id.koki.helper.Helper;
import id.koki.models.MealListItem;

import java.util.List;

/**
 * Lists the cook's earlier meals with photo, title, start date and price. Taps are reported by
 * position in the list the adapter was built with.
 */
public class RecyclerViewCookHistoryAdapter extends RecyclerView.Adapter<RecyclerViewCookHistoryAdapter.CookHistoryViewHolder> {

    /**
     * Not copied; changes made by the host show after it notifies the adapter.
     */
    private List<MealListItem> meals;
    private Context context;
    /**
     * Stays null until set; taps before that do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Looks each child view up once, so binding only sets values.
     */
    public class CookHistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvTime;
        private TextView tvPrice;
        private ImageView imgMeal;
        private RelativeLayout imgMealHolder;

        public CookHistoryViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_name);
            tvTime = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_time);
            tvPrice = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_price);
            imgMeal = (ImageView) itemView.findViewById(R.id.item_iv_cook_history_meal_image);
            imgMealHolder = (RelativeLayout) itemView.findViewById(R.id.item_cook_history_meal_image_holder);
        }
    }

    public RecyclerViewCookHistoryAdapter(Context context, List<MealListItem> meals) {
        this.context = context;
        this.meals = meals;
    }

    /**
     * i is the view type; there is one row layout, so it is ignored.
     */
    @Override
    public CookHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cook_history_row, viewGroup, false);
        CookHistoryViewHolder holder = new CookHistoryViewHolder(view);

        // The 16:9 sizing depends only on the screen, so it is applied once per holder.
        Helper.setRatio16By9WithMargin(context, holder.imgMealHolder, 10);
        Helper.setRatio16By9WithMargin(context, holder.imgMeal, 10);
        return holder;
    }

    @Override
    public void onBindViewHolder(CookHistoryViewHolder holder, int i) {
        // Throws if i is outside the list, so the list must not shrink without a notify.
        final MealListItem meal = meals.get(i);

        holder.tvName.setText(meal.getTitle());
        holder.tvPrice.setText(Helper.getPriceFormatted(meal.getPrice()));

        // A meal saved without a start date has no day to show.
        if (meal.getDateTimeStart() != null) {
            holder.tvTime.setText(DateTimeHelper.getRelativeDateAndDaynameFormatted(context, meal.getDateTimeStart()));
        } else {
            // Clears text left over from the meal this recycled row showed before.
            holder.tvTime.setText("");
        }

        // The first photo's original size is loaded; with no photos the grey background also
        // replaces a recycled row's old image.
        if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
            ContentManager.loadImage(context, meal.getPhotos().get(0).getOriginal(), holder.imgMeal);
        } else {
            holder.imgMeal.setImageResource(R.drawable.grey_bg);
        }

        // The position is fixed at bind time, so a moved row reports its old position until it is
        // bound again.
        holder.itemView.setOnClickListener(onClickListener(i));
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    /**
     * Captures i as final so each row's listener reports its own position.
     */
    private View.OnClickListener onClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, not when the row was bound.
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
