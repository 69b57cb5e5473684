/*
 * Sends a cook's application in one request: onCreate finds the views and copies the extras into
 * fields, and a tap on the send button has sendVerification build three indexed part maps (meal
 * photos, cook photos, diet ids) and post them with the text fields and the token and user id from
 * preferences. The callback field receives the answer; success moves on to MealPlaced and closes
 * this screen, failure reports the error and lets the user tap again. Answers that arrive while
 * the screen is not in the foreground are dropped.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Last step of the cook application. The meal comes from CreateNewMeal and the cook's details
 * from GetVerified (both as extras); they are sent together with the meal photos ("imgMealCount"
 * + "imgMealPath1..n") and the cook photos ("imgCookCount" + "imgCookPath1..n") kept in
 * preferences.
 */
public class CreateNewMealVerification extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView tvMealName;
    private Button btnSend;

    /**
     * Filled once by getAllExtras; each stays null when the intent has no extras or lacks that
     * key, and is then sent as null.
     */
    private String mealName;
    private String mealDescription;
    private ArrayList<String> dietIds;
    private String address;
    private String city;
    private String addressNote;
    private String phoneNumber;
    private String aboutYou;

    public static Intent newInstance(Context context) {
        return new Intent(context, CreateNewMealVerification.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_meal_verification);

        initializeViews();
        // Views come first, because getAllExtras writes the meal name into tvMealName.
        getAllExtras();
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvMealName = (TextView) findViewById(R.id.tv_new_meal_verification_meal_name);
        btnSend = (Button) findViewById(R.id.btn_new_meal_verification_send);
        btnSend.setOnClickListener(this);

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        mealName = extras.getString("mealName");
        mealDescription = extras.getString("mealDescription");
        // Kept as strings here; sendVerification turns each into an Integer.
        dietIds = extras.getStringArrayList("dietIds");
        address = extras.getString("address");
        city = extras.getString("city");
        addressNote = extras.getString("address_note");
        phoneNumber = extras.getString("phone_number");
        aboutYou = extras.getString("about_you");

        tvMealName.setText(mealName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_meal_verification_send:
                sendVerification();
                break;
        }
    }

    private void sendVerification() {
        // Part names are indexed from 0, like CreateNewMeal's. The cook photos become the cook's
        // gallery, the same part name GetVerified uses when it uploads one in edit mode.
        Map<String, TypedFile> mealPictures = new HashMap<>();
        // The count is stored as text and parsed; with no key the default "0" sends no meal
        // photos. For a count of 2, imgMealPath1 and imgMealPath2 become meal_pictures[0] and
        // meal_pictures[1]. A count that is not a number throws NumberFormatException here.
        int mealImgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgMealCount", "0"));
        for (int i = 0; i < mealImgCount; i++) {
            File file = new File(Prefs.readFromPreferences(getApplicationContext(), "imgMealPath" + (i + 1), ""));
            mealPictures.put("meal_pictures[" + i + "]", new TypedFile("image/*", file));
        }

        Map<String, TypedFile> cookPictures = new HashMap<>();
        // Same scheme as the meal photos: imgCookPath{i+1} goes to gallery_pictures[i].
        int cookImgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount", "0"));
        for (int i = 0; i < cookImgCount; i++) {
            File file = new File(Prefs.readFromPreferences(getApplicationContext(), "imgCookPath" + (i + 1), ""));
            cookPictures.put("gallery_pictures[" + i + "]", new TypedFile("image/*", file));
        }

        Map<String, Integer> diets = new HashMap<>();
        // Without diet ids the map stays empty.
        if (dietIds != null) {
            for (int i = 0; i < dietIds.size(); i++) {
                // Each id must be numeric or Integer.valueOf throws; ids ["4","9"] give
                // meal_diets[0]=4 and meal_diets[1]=9.
                diets.put("meal_diets[" + i + "]", Integer.valueOf(dietIds.get(i)));
            }
        }

        // Disabled so a second tap cannot send twice; enabled again on failure.
        btnSend.setEnabled(false);
        btnSend.setTextColor(Color.WHITE);

        // Closed again in either callback branch, but only when the screen is in the foreground.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).sendCookVerification(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                mealName,
                mealDescription,
                address,
                city,
                addressNote,
                phoneNumber,
                aboutYou,
                diets,
                mealPictures,
                cookPictures,
                callbackVerification);
    }

    /**
     * Both branches first check isInForeground, so the views and dialog of a screen that has gone
     * away are not touched.
     */
    private retrofit.Callback<KeyMessageResponse> callbackVerification = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (!isInForeground())
                return;
            ProgressManager.getDefault().close(activity);
            // MealPlaced shows the "thank you for applying" state and marks the verification as
            // in process.
            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MealPlaced.class)
                    .putExtra("verification", true));
            // Finished so Back from MealPlaced does not return to a form that was already sent.
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isInForeground())
                return;
            ProgressManager.getDefault().close(activity);
            // The fields stay filled, so the user can send again as is.
            APIManager.handleFailure(activity, error);
            btnSend.setEnabled(true);
        }
    };
}
