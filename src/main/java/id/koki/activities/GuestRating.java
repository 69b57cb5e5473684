/*
 * Lets a host rate every guest of a meal and send all the ratings in one request. The guest list
 * comes from one of two places. If a meal id was left in preferences, that meal is fetched from
 * the server. Otherwise a serialized list is read from the starting intent. setupGuests binds the
 * list to the RecyclerView through the adapter. On submit, checkRatings validates each row, and
 * onClick flattens the list into indexed maps for createGuestReview. Back is ignored, so the user
 * leaves through dialog buttons that either finish the screen or start MainActivity.
 */
package id.koki.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewGuestRatingAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.models.RequestsItem;
import id.koki.models.SingleMealResponse;
import id.koki.other.AppetitPopupDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GuestRating extends BasePopupActivity implements View.OnClickListener{

    private Button btnSubmit;
    private RecyclerViewGuestRatingAdapter rvGuestRatingAdapter;
    /**
     * Stays null until checkIfOpenedFromPush fills it. Later, checkRatings and onClick read each
     * guest's rate and feedback straight from these items, so they count on the adapter writing
     * user input back into the same objects.
     */
    private List<RequestsItem> guests;
    private RecyclerView rvGuestRating;
    /**
     * Set only on the preferences path, where it names the meal to fetch. Submission does not read
     * this field; it takes the meal id from the first guest instead.
     */
    private String mealId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_rating);

        initializeViews();
        // initializeViews has to run first, because both paths end in setupGuests, which attaches
        // the adapter to rvGuestRating.
        checkIfOpenedFromPush();
    }

    private void checkIfOpenedFromPush(){
        // The string "failed" is what this code treats as "no stored meal id". Any other value
        // sends it down the fetch path.
        if (!Prefs.read(getApplicationContext(), "mealId").equals("failed")){
            mealId = Prefs.read(activity, "mealId");
            // The key is removed once read, so a later opening of this screen falls back to the
            // intent list instead of fetching the same meal again.
            Prefs.remove(activity, "mealId");
            fetchSingleMeal();
        } else {
            // On this path the starting intent must carry a "key_object" extra holding a JSON list
            // of RequestsItem.
            guests = Helper.deserializeObject(getIntent().getExtras().getString("key_object"),new TypeToken<List<RequestsItem>>() {});
            setupGuests();
        }
    }

    /**
     * Back is swallowed so the screen can only be left through its dialogs.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void setupGuests(){
        // With an empty list no adapter is attached, and rvGuestRatingAdapter stays null.
        if (guests.size() > 0) {
            rvGuestRatingAdapter = new RecyclerViewGuestRatingAdapter(getApplicationContext(), guests);
            rvGuestRating.setAdapter(rvGuestRatingAdapter);
        }
    }

    private void fetchSingleMeal(){
        // The spinner opened here is closed by whichever callback runs, but only if the activity
        // is still in the foreground.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealId, new retrofit.Callback<SingleMealResponse>() {
            @Override
            public void success(SingleMealResponse singleMealResponse, Response response) {
                if (isInForeground()) {
                    // Any missing level of the response, or a meal with no guests to rate, is
                    // treated like an error. The dialog cannot be cancelled, and its OK button
                    // finishes the screen.
                    if (singleMealResponse != null && singleMealResponse.getSingleMeal() != null && singleMealResponse.getSingleMeal().getGuests() != null
                            && singleMealResponse.getSingleMeal().getGuests().size() > 0) {
                        guests = singleMealResponse.getSingleMeal().getGuests();
                        setupGuests();
                    } else {
                        final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.setCancelable(false);
                        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.show();
                    }
                    // Closed after either branch, so the spinner never outlives the guest list or
                    // the error dialog.
                    ProgressManager.getDefault().close(activity);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network or server error the OK button returns to MainActivity rather than
                // finishing, because there is no list to fall back on.
                if(isInForeground()){
                    ProgressManager.getDefault().close(activity);
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                    dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void initializeViews(){
        btnSubmit = (Button) findViewById(R.id.btn_guest_rating_submit);
        btnSubmit.setOnClickListener(this);

        rvGuestRating = (RecyclerView) findViewById(R.id.rv_guest_rating);
        rvGuestRating.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_guest_rating_submit:
                // checkRatings marks missing fields itself and shows its own dialog, so a false
                // result simply skips the request.
                if (checkRatings()) {
                    Map<String, String> userIds = new HashMap<>();
                    Map<String, Integer> rates = new HashMap<>();
                    Map<String, String> feedbackMessages = new HashMap<>();
                    // This local shadows the field. Taking the id from the first guest makes
                    // submission work the same on both the push path and the intent path.
                    String mealId;

                    if (guests != null) {
                        if (guests.get(0) != null) {
                            mealId = guests.get(0).getMealId();
                        } else {
                            AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                            dialog.setDescription(getString(R.string.something_went_wrong));
                            dialog.show();
                            throw new IllegalArgumentException("No guests");
                        }
                    } else {
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                        throw new IllegalArgumentException("No guests");
                    }

                    // Builds parallel form fields that share one index. For example, two guests
                    // give user_id[0], user_id[1], rate[0], rate[1], feedback_message[0] and
                    // feedback_message[1]. The server pairs them by that index, so all three maps
                    // must use the same i.
                    for (int i = 0; i < guests.size(); i++) {
                        userIds.put("user_id[" + i + "]", guests.get(i).getUser().getId());
                        rates.put("rate[" + i + "]", guests.get(i).getRate());
                        feedbackMessages.put("feedback_message[" + i + "]", guests.get(i).getFeedbackMessage());
                    }

                    // Disabled so a second tap cannot send a duplicate review while the request
                    // runs. Only the failure callback turns it back on.
                    btnSubmit.setEnabled(false);
                    btnSubmit.setTextColor(Color.WHITE);

                    ProgressManager.getDefault().show(activity);
                    APIManager.getAPIService(getApplicationContext()).createGuestReview(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), userIds, mealId, rates, feedbackMessages, callbackReviews);
                }
                break;
        }
    }

    /**
     * A guest passes when its rate is nonzero or its feedback text is non-empty. Because && binds
     * tighter than ||, the test reads as (rate 0 and no message) or (rate 0 and an empty message).
     * A null message is never asked for its length. For example, rate 0 with "" fails, rate 0 with
     * "ok" passes, and rate 3 with null passes.
     */
    private boolean checkRatings(){
        boolean isRated = true;

        if (guests != null) {
            for (int i = 0; i < guests.size(); i++) {
                // Assumes the adapter exists and that its EditText list is indexed in the same
                // order as guests.
                EditText etDescription = rvGuestRatingAdapter.getEtDescriptions().get(i);

                if (guests.get(i).getRate() == 0 && guests.get(i).getFeedbackMessage() == null || guests.get(i).getRate() == 0 && guests.get(i).getFeedbackMessage().length() == 0) {
                    isRated = false;
                    etDescription.setHintTextColor(getResources().getColor(R.color.appetit_logo));
                    etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                } else {
                    etDescription.setHintTextColor(getResources().getColor(R.color.hint_text));
                    etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
                }
            }

            // Every row has already been marked before this dialog appears, so all missing fields
            // are highlighted at once rather than one per tap.
            if (!isRated) {
                AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setDescription(getString(R.string.input_fields_required));
                dialog.show();
            }

            return isRated;
        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.setCancelable(false);
            dialog.show();
            throw new IllegalArgumentException("No guests");
        }
    }

    /**
     * Both outcomes close the spinner and end with a dialog whose OK button opens MainActivity. A
     * success shows a confirmation; a failure shows the localized error.
     */
    private retrofit.Callback<KeyMessageResponse> callbackReviews = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(GuestRating.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setDescription(getString(R.string.reviews_created));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                ProgressManager.getDefault().close(activity);

                // Re-enabled so the button is usable again if this activity is returned to later.
                btnSubmit.setEnabled(true);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });
                dialog.show();
            }
        }
    };
}
