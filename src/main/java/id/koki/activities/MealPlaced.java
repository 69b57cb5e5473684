/*
 * Shows the confirmation screen after a meal is submitted, switching to a verification message
 * when the "verification" extra is true. It resets "dietsCount" on creation and clears the photo
 * counts read by the photo editor on each resume. The Facebook button starts a login that asks for
 * publish permission, and the next activity result opens a share dialog for the created meal id.
 * The close button deletes earlier pictures and goes to the main screen.
 */
package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import id.koki.R;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.other.AppetitShareDialog;

import java.util.Arrays;

public class MealPlaced extends BaseActivity implements View.OnClickListener {

    private Button btnClose;
    private TextView tvTitle, tvOurTeam;
    /**
     * Set from the "verification" extra; stays false when the Intent has no extras.
     */
    private boolean isVerificationMeal = false;
    private ScrollView contentMainHolder;
    private LinearLayout shareFbButton, shareFbHolder;
    private String mealId;
    /**
     * Filled in checkIfVerificationMeal and read again by the Facebook button to get
     * "createdMealId".
     */
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_placed);
        initializeViews();
        checkIfVerificationMeal();
        setupFacebook();

        Prefs.save(activity, "dietsCount", "0");
    }

    private void checkIfVerificationMeal() {

        extras = getIntent().getExtras();
        if (extras != null) {
            isVerificationMeal = extras.getBoolean("verification", false);
        }

        if (isVerificationMeal) {
            contentMainHolder.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.meal_placed_verification));
            tvOurTeam.setVisibility(View.VISIBLE);

            // Records in preferences that the user is now in the verification process.
            Prefs.save(this, "inVerificationProcess", "1");
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so MealEditPhotos opened afterwards loads zero photos in both cook
        // and meal mode.
        super.onResume();
        // Reset number of photo
        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "0");
        Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "0");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_meal_placed_share_facebook:

                // mealId is stored before the login starts so that onActivityResult can pass it to
                // the share dialog.
                mealId = extras.getString("createdMealId");
                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
                break;
            case R.id.btn_meal_placed_close:
                Helper.deletePreviousPictures(activity);
                NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request and result code, so the share dialog opens after the login screen
        // returns whatever its outcome.
        final AppetitShareDialog shareDialog = new AppetitShareDialog(this, mealId);
        shareDialog.show();
    }

    public void initializeViews() {
        btnClose = (Button) findViewById(R.id.btn_meal_placed_close);
        btnClose.setOnClickListener(this);
        contentMainHolder = (ScrollView) findViewById(R.id.meal_placed_content_main_holder);
        tvTitle = (TextView) findViewById(R.id.tv_meal_placed_title);
        tvOurTeam = (TextView) findViewById(R.id.tv_meal_placed_our_team);
        shareFbHolder = (LinearLayout) findViewById(R.id.meal_placed_share_facebook_holder);
        shareFbButton = (LinearLayout) findViewById(R.id.btn_meal_placed_share_facebook);
        shareFbButton.setOnClickListener(this);

        // The share option stays visible only when the stored "userFb" value is not "false"; an
        // absent value counts as "false".
        if (Prefs.readFromPreferences(getApplicationContext(), "userFb", "false").equals("false")) {
            shareFbHolder.setVisibility(View.GONE);
        }

    }
}
