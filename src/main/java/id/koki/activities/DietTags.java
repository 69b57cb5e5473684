/*
 * Shows the server's diet list as checkbox rows and keeps the ticks in preferences. onCreate first
 * reads the saved ids into selectedIds, then requests the list; on success the list is kept in
 * diets and an adapter is set, otherwise an empty-state holder is shown. Each row's checkbox edits
 * selectedIds and at once rewrites the saved keys, so leaving the screen needs no extra save step.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.DietListItem;
import id.koki.models.DietListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lets the cook tick the diet tags of a meal. The choice is kept in preferences the way
 * CreateNewMeal reads it on resume: "dietsCount", then 0-based "diets{i}" (id) and
 * "dietsName{i}" (name). They are rewritten on every tick, so Done and back both keep it.
 */
public class DietTags extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private RecyclerView rvDiets;
    private LinearLayout noContentHolder;
    private Button btnDone;
    /**
     * Null until a non-empty list arrives; the adapter and saveSelectedDiets read it, and both
     * exist or run only after it is set.
     */
    private List<DietListItem> diets;
    /**
     * Ids of the ticked diets, first read from the keys CreateNewMeal wrote.
     */
    private List<String> selectedIds;

    public static Intent newInstance(Context context) {
        return new Intent(context, DietTags.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_tags);

        initializeViews();
        // Must run before the fetch, because rows read selectedIds as soon as the adapter is set.
        readSelectedDiets();
        fetchDiets();
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
        btnDone = (Button) findViewById(R.id.btn_diet_tags_done);
        btnDone.setOnClickListener(this);

        rvDiets = (RecyclerView) findViewById(R.id.rv_diet_tags);
        rvDiets.setLayoutManager(new LinearLayoutManager(this));

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void readSelectedDiets() {
        selectedIds = new ArrayList<>();
        // The count is stored as text; for "2" the ids are read from diets0 and diets1. Without
        // the key nothing is ticked.
        int count = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "dietsCount", "0"));
        for (int i = 0; i < count; i++) {
            selectedIds.add(Prefs.read(activity, "diets" + i));
        }
    }

    private void fetchDiets() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).getDiets(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), new Callback<DietListResponse>() {
            @Override
            public void success(DietListResponse dietListResponse, Response response) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    // A null answer, a null list and an empty list all end in the empty-state
                    // holder.
                    if (dietListResponse != null && dietListResponse.getDiets() != null && dietListResponse.getDiets().size() > 0) {
                        diets = dietListResponse.getDiets();
                        // The adapter reads diets and selectedIds directly, so it is built only
                        // now that diets is set.
                        rvDiets.setAdapter(new DietTagsAdapter());
                        rvDiets.setVisibility(View.VISIBLE);
                        noContentHolder.setVisibility(View.GONE);
                    } else {
                        rvDiets.setVisibility(View.GONE);
                        noContentHolder.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    APIManager.handleFailure(activity, error);
                    // On failure the list is hidden as well, leaving only the holder.
                    rvDiets.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Writes the ticked diets in the order of the server's list. Keys above the new count are left
     * behind; CreateNewMeal reads only up to the count.
     */
    private void saveSelectedDiets() {
        int count = 0;
        // Walks the server's list, not selectedIds, so the saved order follows the server. For
        // diets A (id 1), B (id 2), C (id 3) with selectedIds ["3","1"] it writes diets0=1,
        // dietsName0=A, diets1=3, dietsName1=C and dietsCount=2. A saved id missing from the
        // server's list is not written back.
        for (DietListItem diet : diets) {
            if (selectedIds.contains(diet.getId())) {
                Prefs.save(getApplicationContext(), "diets" + count, diet.getId());
                Prefs.save(getApplicationContext(), "dietsName" + count, diet.getName());
                count++;
            }
        }
        // The count goes last and is stored as text, matching how it is read back with parseInt.
        Prefs.save(getApplicationContext(), "dietsCount", "" + count);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_diet_tags_done:
                // Done only goes back; the ticks were already saved as they were made.
                onBackPressed();
                break;
        }
    }

    private class DietTagsAdapter extends RecyclerView.Adapter<DietTagsAdapter.DietViewHolder> {

        class DietViewHolder extends RecyclerView.ViewHolder {
            CheckBox cbDiet;

            DietViewHolder(View itemView) {
                super(itemView);
                cbDiet = (CheckBox) itemView.findViewById(R.id.item_cb_diet_tags_name);
            }
        }

        @Override
        public DietViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diet_tags_row, parent, false);
            return new DietViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DietViewHolder holder, int position) {
            final DietListItem diet = diets.get(position);
            holder.cbDiet.setText(diet.getName());
            // The listener is removed while the saved state is shown, so a recycled row does not
            // change the diet it showed before.
            holder.cbDiet.setOnCheckedChangeListener(null);
            // The tick comes from selectedIds, not from the view, because holders are reused for
            // other rows.
            holder.cbDiet.setChecked(selectedIds.contains(diet.getId()));
            holder.cbDiet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The check keeps each id once, so the single remove below clears it.
                        if (!selectedIds.contains(diet.getId())) {
                            selectedIds.add(diet.getId());
                        }
                    } else {
                        selectedIds.remove(diet.getId());
                    }
                    // Rewritten on every change, whichever way it went.
                    saveSelectedDiets();
                }
            });
        }

        @Override
        public int getItemCount() {
            // diets is set before this adapter is made, so the size is always available.
            return diets.size();
        }
    }
}
