/*
 * Fetches the privacy policy text from the server and shows it as HTML with tappable links. If the
 * fetch fails, a no-content view is shown instead. onCreate binds the views, sets up the toolbar
 * and starts the fetch. A reply that arrives while the screen is stopped is dropped and flagged,
 * and onResume fetches again.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Animations;
import id.koki.helper.ProgressManager;
import id.koki.models.PrivacyPolicyResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PrivacyPolicy extends BaseActivity {

    private TextView tvTerms;

    /** Set when the policy answers while the screen is stopped; onResume then fetches it again. */
    private boolean fetchMissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        initializeViews();
        // setupToolbar uses the toolbar found in initializeViews, so it has to run after that
        // method.
        setupToolbar();
        fetchPrivacyPolicy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fetchMissed) {
            fetchMissed = false;
            fetchPrivacyPolicy();
        }
    }

    private void setupToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initializeViews(){

        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTerms = (TextView) findViewById(R.id.tv_terms_of_service);
        // The text starts invisible so the fade-in on success can reveal it.
        tvTerms.setVisibility(View.INVISIBLE);
    }

    private void fetchPrivacyPolicy(){
        ProgressManager.getDefault().show(activity);
        // The progress indicator shown here is closed only by a foreground reply. A reply that
        // arrives while stopped leaves it open until the refetch.
        APIManager.getAPIService(getApplicationContext()).privacyPolicy(callback);
    }

    private retrofit.Callback<PrivacyPolicyResponse> callback = new retrofit.Callback<PrivacyPolicyResponse>() {
        @Override
        public void success(PrivacyPolicyResponse apiResponse, Response response) {
            if(isInForeground()){
                // The server text is parsed as HTML, and LinkMovementMethod lets the resulting
                // links respond to taps.
                tvTerms.setText(Html.fromHtml(apiResponse.getPrivacyPolicy()));
                tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                tvTerms.startAnimation(Animations.fadeInAnim);
                tvTerms.setVisibility(View.VISIBLE);
                // On success, the no-content view and the scroll holder swap states; the failure
                // branch reverses them.
                noContentHolder.setVisibility(View.GONE);
                findViewById(R.id.terms_scroll_holder).setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            } else {
                fetchMissed = true;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // When the screen is not in the foreground, nothing is updated here and the policy is
            // fetched again on return.
            if(isInForeground()){
                APIManager.handleFailure(activity, error);
                findViewById(R.id.terms_scroll_holder).setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            } else {
                fetchMissed = true;
            }
        }
    };

}
