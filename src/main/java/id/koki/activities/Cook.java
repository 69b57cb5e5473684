/*
 * Lists the logged-in cook's meal history, which is requested once during onCreate. A shared
 * callback shows either the list or an empty view. If a result arrives while the screen is not in
 * the foreground, it sets a flag so onResume requests the history again. Tapping a history row
 * loads that meal by id and opens CreateNewMeal with its fields as extras for editing. The
 * cookFailed extra hides the create button and keeps the empty view shown.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import id.koki.R;
import id.koki.adapters.RecyclerViewCookHistoryAdapter;
import id.koki.api.APIManagerV2;
import id.koki.helper.Animations;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.MealListItem;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Cook extends BaseActivity implements View.OnClickListener  {

    private Toolbar toolbar;
    private MealListItem singleMeal;
    private List<MealListItem> cookHistory;
    private Button btnCreateNewMeal;
    private LinearLayout cookHolder;
    private LinearLayout noContentHolder;
    private RecyclerView rvMeals;
    private RecyclerViewCookHistoryAdapter rvMealsAdapter;
    private RecyclerView.LayoutManager rvMealsLayoutManager;
    /**
     * Set from the cookFailed extra; when true the list stays hidden and the empty view shows,
     * even if history comes back.
     */
    private boolean cookFailed = false;
    /** Set when the history came while the screen was stopped; onResume fetches it again. */
    private boolean fetchOnResume;
    /**
     * Shared by the fetch in initializeViews and the retry in onResume. In the foreground it picks
     * the list or the empty view, builds a fresh adapter each time and closes the progress dialog.
     * In the background it only sets fetchOnResume, so the result is discarded and requested
     * again.
     */
    private retrofit.Callback<List<MealListItem>> callback = new retrofit.Callback<List<MealListItem>>() {
        @Override
        public void success(List<MealListItem> mealListItems, Response response) {
            if (isInForeground()) {
                try { cookHistory = mealListItems;
                } catch (Throwable e) {
                    rvMeals.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                    ProgressManager.getDefault().close(activity);
                    return;
                }
                // Example: three meals with cookFailed false show the list; zero meals, or any
                // count with cookFailed true, show the empty view.
                if (cookHistory.size() > 0 && !cookFailed) {
                    rvMeals.setVisibility(View.VISIBLE);
                    noContentHolder.setVisibility(View.GONE);
                } else {
                    rvMeals.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                }

                rvMealsAdapter = new RecyclerViewCookHistoryAdapter(Cook.this, cookHistory);
                rvMeals.setAdapter(rvMealsAdapter);
                rvMealsAdapter.setOnItemClickListener(onItemClickListener());
                rvMealsAdapter.notifyDataSetChanged();

                ProgressManager.getDefault().close(activity);
                rvMeals.startAnimation(new Animations().fadeInAnim);
                if (!cookFailed) rvMeals.setVisibility(View.VISIBLE);
            } else {
                // Background results are not applied; onResume sees the flag and repeats the
                // request.
                fetchOnResume = true;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManagerV2.handleFailure(activity, error);
                rvMeals.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            } else {
                fetchOnResume = true;
            }
        }
    };

    public static Intent newInstance (Context context) {
        // The single-argument form puts 1 as the navDrawPos extra.
        return newInstance (context, 1);
    }

    public static Intent newInstance (Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, Cook.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook);

        initializeViews();
        getAllExtras();
    }

    private void getAllExtras() {
        Bundle bundle = getIntent().getExtras();
        if(bundle == null) {
            return;
        }
        // A missing key reads as false. When it is true, creating a meal is hidden and the empty
        // view replaces the list before any history arrives.
        cookFailed = bundle.getBoolean("cookFailed", false);
        if(cookFailed) {
            btnCreateNewMeal.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
            rvMeals.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.deletePreviousPictures(activity);
        // Both image counters are stored as the string 0 on every return to this screen, not only
        // on the first start.
        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "0");
        Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "0");
        if (fetchOnResume) {
            fetchOnResume = false;
            ProgressManager.getDefault().show(activity);
            // userId is read as a string for the credentials and parsed to an int for the cook id;
            // a non-numeric stored id makes parseInt throw NumberFormatException.
            APIManagerV2.getAPIService(getApplicationContext()).cookHistory(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), Integer.parseInt(Prefs.read(activity, "userId")), callback);
        }
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        btnCreateNewMeal = (Button) findViewById(R.id.btn_cook_create_new_meal);
        btnCreateNewMeal.setOnClickListener(this);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, true);

        rvMeals = (RecyclerView) findViewById(R.id.rv_meals);
        // INVISIBLE keeps the list's space while it is hidden, until the callback decides between
        // the list and the empty view.
        rvMeals.setVisibility(View.INVISIBLE);
        rvMeals.setHasFixedSize(true);
        rvMealsLayoutManager = new LinearLayoutManager(this);
        rvMeals.setLayoutManager(rvMealsLayoutManager);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
        
        // The first history request starts here, during onCreate, with the progress dialog shown;
        // the callback closes it on success or failure in the foreground.
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(getApplicationContext()).cookHistory(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), Integer.parseInt(Prefs.read(activity, "userId")), callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cook_create_new_meal:
                Prefs.save(activity, "dietsCount", "0");
                NavigationManager.startActivity(activity, new Intent(this, CreateNewMeal.class));
                break;
            case R.id.item_cook_row_holder:
                NavigationManager.startActivity(activity, new Intent(this, Meal.class).putExtra("isCook", true));
                break;
        }
    }

    /**
     * Loads the meal by id with the stored credentials. On success in the foreground it is stored
     * in singleMeal, which openMealDetails reads.
     */
    private void fetchSingleMeal(String mealId) {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealId, new retrofit.Callback<MealListItem>() {
            @Override
            public void success(MealListItem mealListItem, Response response) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    singleMeal = mealListItem;
                    openMealDetails();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    APIManagerV2.handleFailure(activity, error);
                }
            }
        });
    }
    /**
     * Opens CreateNewMeal for an existing meal. Each field is passed as a flat extra, the whole
     * meal is serialized under key_object, and oldMeal true marks the edit case.
     */
    private void openMealDetails() {
        Prefs.save(activity, "dietsCount", "0");
        final MealListItem meal = singleMeal;
        Intent intent = new Intent(getApplicationContext(), CreateNewMeal.class)
        .putExtra("mealId", meal.getId())
        .putExtra("mealName", meal.getTitle())
        .putExtra("mealDateTimeStart", meal.getDateTimeStart())
        .putExtra("mealDateTimeEnd", meal.getDateTimeEnd())
        .putExtra("mealDescription", meal.getDescription())
        .putExtra("mealPortions", meal.getNumOfServings())
        .putExtra("mealPrice", meal.getPrice())
        .putExtra("mealType", meal.getType());
            // Photos go as indexed keys: two photos give mealImgUrl0, mealImgUrl1 and
            // mealImgNumber 2. With no photos, mealImgNumber is not put at all.
            if(meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                for (int i = 0; i < meal.getPhotos().size(); i++) {
                    intent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
                }
                intent.putExtra("mealImgNumber", meal.getPhotos().size());
            }
            // dietItemCount is put on both branches, as 0 when diets is null, so the receiver can
            // read dietItemId and dietItemName by index up to that count.
            if(meal.getDiets() != null) {
                if (meal.getDiets().size() > 0) {
                    for (int i = 0; i < meal.getDiets().size(); i++) {
                        intent.putExtra("dietItemId" + i, meal.getDiets().get(i).getId());
                        intent.putExtra("dietItemName" + i, meal.getDiets().get(i).getName());
                    }
                }
                intent.putExtra("dietItemCount", meal.getDiets().size());
            } else {
                intent.putExtra("dietItemCount", 0);
            }
            intent.putExtra("oldMeal", true);
            intent.putExtra("key_object", Helper.serializeObject(meal));
        NavigationManager.startActivity(activity, intent);
    }

    private RecyclerViewCookHistoryAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewCookHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes cookHistory, the list the adapter was last built from in the
                // callback.
                MealListItem meal = cookHistory.get(position);
                fetchSingleMeal(meal.getId());
            }
        };
    }
}
