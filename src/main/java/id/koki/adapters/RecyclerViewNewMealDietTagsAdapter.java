/*
 * Shows the diet tags chosen for a new meal as a list of names, one row per DietListItem from the
 * list given to the constructor. It inflates from the parent's context, so it needs no Context of
 * its own, and it reads the list by reference on every bind.
 */
package id.koki.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.koki.R;
import id.koki.models.DietListItem;

import java.util.List;

public class RecyclerViewNewMealDietTagsAdapter extends RecyclerView.Adapter<RecyclerViewNewMealDietTagsAdapter.DietViewHolder> {

    private List<DietListItem> diets;

    public static class DietViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public DietViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_new_meal_diet_tag_selected_name);
        }
    }

    public RecyclerViewNewMealDietTagsAdapter(List<DietListItem> diets) {
        this.diets = diets;
    }

    @Override
    public RecyclerViewNewMealDietTagsAdapter.DietViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_diet_tags_selected_row, parent, false);

        DietViewHolder vh = new DietViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(DietViewHolder holder, int position) {
        DietListItem diet = diets.get(position);

        holder.name.setText(diet.getName());
    }

    @Override
    public int getItemCount() {
        // The count follows the held list directly, so changes to it show only after a notify
        // call.
        return diets.size();
    }
}
