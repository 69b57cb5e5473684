/*
 * Fills the main meal list: each row shows the cook's name, photo, distance and rating, the meal's
 * title, price, servings left, photo, diet tags or description, and a sold overlay. Data arrives
 * only through updateData, which swaps the list and asks for a full rebind; until then the count
 * is zero. onCreateViewHolder sizes the image areas once per holder, and onBindViewHolder fills
 * the values for a position. Clicks pass the bound meal and its position to the optional listener.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.models.DietListItem;
import id.koki.models.MealListItem;

import java.util.List;

public class RecyclerViewMealsAdapter extends RecyclerView.Adapter<RecyclerViewMealsAdapter.MealViewHolder>
        implements Constants {

    /**
     * Null until updateData is first called; getItemCount guards for this, so no bind happens
     * before data arrives.
     */
    private List<MealListItem> meals;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, MealListItem meal, int position);
    }

    public static class MealViewHolder extends RecyclerView.ViewHolder {

        private TextView textPrice;
        private ImageView imgOwner;
        private ImageView imgMeal;
        private TextView textDistance;
        private TextView textTime;
        private TextView textLeft;
        private TextView textName;
        private TextView textDiet;
        private TextView textRating;
        private TextView cookName;
        private RelativeLayout rlMealSoldHolder;

        public MealViewHolder(View itemView) {
            super(itemView);
            this.textPrice = (TextView) itemView.findViewById(R.id.meal_price);
            this.imgOwner = (ImageView) itemView.findViewById(R.id.meal_owner_image);
            this.imgMeal = (ImageView) itemView.findViewById(R.id.meal_image);
            this.textDistance = (TextView) itemView.findViewById(R.id.meal_distance);
            this.textTime = (TextView) itemView.findViewById(R.id.meal_time);
            this.textLeft = (TextView) itemView.findViewById(R.id.meal_left);
            this.textName = (TextView) itemView.findViewById(R.id.meal_name);
            this.textDiet = (TextView) itemView.findViewById(R.id.meal_diet);
            this.textRating = (TextView) itemView.findViewById(R.id.meal_rating);
            this.cookName = (TextView) itemView.findViewById(R.id.meal_cook_name);
            this.rlMealSoldHolder = (RelativeLayout) itemView.findViewById(R.id.rl_meal_sold_holder);

        }
    }

    /**
     * Takes an activity but keeps it only as a Context for inflation, resources and image loading.
     */
    public RecyclerViewMealsAdapter(AppCompatActivity context) {
        this.context = context;
    }

    public void updateData(List<MealListItem> data) {
        this.meals = data;
        // Signals a full data change, so every visible row is rebound with no item-level
        // animation.
        notifyDataSetChanged();
    }

    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_main_list_meal_row, parent, false);

        MealViewHolder holder = new MealViewHolder(view);

        // Sizing happens at creation rather than on bind because a recycled holder keeps its
        // dimensions; the meal image and sold overlay get the same 16:9 shape with a margin of 10.
        Helper.setRatio16By9WithMargin(context, holder.imgMeal, 10);
        Helper.setRatio16By9WithMargin(context, holder.rlMealSoldHolder, 10);

        return holder;
    }

    @Override
    public void onBindViewHolder(MealViewHolder holder, int position) {
        final MealListItem meal = meals.get(position);

        holder.cookName.setText( meal.getCook().getFullname());

        holder.textName.setText(meal.getTitle());
        // A non-empty photo list is read at index 0. If the load fails, the avatar placeholder is
        // shown.
        if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty()) {
            Picasso.with(context)
                    .load(meal.getCook().getProfilePhotos().get(0).getOriginal())
                    .error(R.drawable.avatar_placeholder)
                    .fit()
                    .centerCrop()
                    .into(holder.imgOwner);
        } else {
            holder.imgOwner.setImageResource(R.drawable.avatar_placeholder);
        }

        holder.textPrice.setText(Helper.getPriceFormatted(meal.getPrice()));
        // Example: 3 of 10 servings available gives "3/10 " followed by the left string resource.
        holder.textLeft.setText(meal.getNumOfServingsAvailable() + "/" + meal.getNumOfServings() + " " + context.getString(R.string.left));
        holder.textTime.setText(meal.getDateTimeStart().substring(11, 16) + "h");
        // The time field ends up showing the available string in the eat-out label colour.
        holder.textTime.setText(context.getString(R.string.available));
        holder.textTime.setTextColor(ContextCompat.getColor(context, R.color.eat_out_label_color));

        holder.textDistance.setText(meal.getCook().getDistanceFormatted());

        // Zero servings left shows the sold overlay; any other count hides it, so recycled rows
        // reset.
        if (meal.getNumOfServingsAvailable() == 0) {
            holder.rlMealSoldHolder.setVisibility(View.VISIBLE);
        } else {
            holder.rlMealSoldHolder.setVisibility(View.GONE);
        }

        if (meal.getPhotos() != null && !meal.getPhotos().isEmpty()) {
            ContentManager.loadImage(context,
                    meal.getPhotos().get(0).getOriginal(),
                    holder.imgMeal);
        } else {
            holder.imgMeal.setImageResource(R.drawable.grey_bg);
        }

        // One decimal place in the default locale, so 4.26 becomes "4.3".
        holder.textRating.setText(String.format("%.1f", meal.getCook().getAverageCookRate()));

        StringBuilder dietDescription = new StringBuilder();

        if (meal.getDiets() != null) {
            List<DietListItem> diets = meal.getDiets();
            // Names are joined with three spaces and no trailing separator; Vegan and Halal give
            // "VEGAN   HALAL" after upper-casing.
            for (int i=0; i< diets.size(); i++) {
                dietDescription.append(diets.get(i).getName());
                if (i<diets.size()-1)
                    dietDescription.append("   ");
            }

            // An empty list, or names that are all blank, falls back to the meal description.
            if (dietDescription.toString().trim().equals("")) {
               holder.textDiet.setText(meal.getDescription());
            } else {
                holder.textDiet.setText(dietDescription.toString().toUpperCase());
            }
        } else {
            holder.textDiet.setText(meal.getDescription());
        }

        holder.itemView.setOnClickListener(onClickListener(meal, position));

    }

    @Override
    public long getItemId(int position) {
        // Ids must be decimal strings; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(meals.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return meals != null ? meals.size() : 0;
    }

    private View.OnClickListener onClickListener(final MealListItem meal, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The meal object is passed along so the listener need not look it up by
                    // position.
                    onItemClickListener.onItemClick(v, meal, position);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
