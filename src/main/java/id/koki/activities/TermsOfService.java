/*
 * Loads the terms of use from the API and shows them as HTML with tappable links in a scrolling
 * text view, or shows an empty-content holder if the request fails. onCreate binds the views, sets
 * up the toolbar and then starts the request. A single callback updates the screen while the
 * activity is in the foreground; otherwise it sets fetchMissed, and onResume repeats the request.
 * Each request shows a progress indicator, and the callback branch that updates the screen closes
 * it.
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
import id.koki.models.TermsOfUseResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TermsOfService extends BaseActivity {

    /**
     * Starts invisible and is faded in only after the terms arrive.
     */
    private TextView tvTerms;

    /** Set when the terms answer while the screen is stopped; onResume then fetches them again. */
    private boolean fetchMissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);

        // Views must be bound first: setupToolbar passes the toolbar field set here, and the
        // callback writes to tvTerms and noContentHolder.
        initializeViews();
        setupToolbar();
        fetchTermsOfUse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fetchMissed) {
            // Cleared before the new request, so another onResume while that request is pending
            // does not start a second one.
            fetchMissed = false;
            fetchTermsOfUse();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initializeViews() {
        noContentHolder = (LinearLayout)findViewById(R.id.no_content_holder);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTerms = (TextView)findViewById(R.id.tv_terms_of_service);
        tvTerms.setVisibility(View.INVISIBLE);
    }

    /**
     * Each call shows the progress indicator, and only a callback that runs in the foreground
     * closes it.
     */
    private void fetchTermsOfUse() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).termsOfUse(callback);
    }

    /**
     * One instance serves both the first request and any repeat started from onResume.
     */
    private Callback<TermsOfUseResponse> callback = new Callback<TermsOfUseResponse>() {
        @Override
        public void success(TermsOfUseResponse apiResponse, Response response) {
            // The response can arrive after the user has left the screen. Views and the progress
            // dialog are touched only while the activity is in the foreground; otherwise the
            // terms are fetched again on return.
            if (isInForeground()) {
                // Html.fromHtml turns the returned markup into styled text, and LinkMovementMethod
                // on the next line makes its links respond to taps.
                tvTerms.setText(Html.fromHtml(apiResponse.getTerms()));
                tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                tvTerms.startAnimation(Animations.fadeInAnim);
                tvTerms.setVisibility(View.VISIBLE);
                noContentHolder.setVisibility(View.GONE);
                findViewById(R.id.terms_scroll_holder).setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            } else {
                fetchMissed = true;
            }

        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                // The reverse of the success branch: the scroll area is hidden and the no-content
                // holder is shown.
                findViewById(R.id.terms_scroll_holder).setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            } else {
                fetchMissed = true;
            }
        }
    };
}
