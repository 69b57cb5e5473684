/*
 * Shows a popup list of reviews for one cook. It uses the review list passed as JSON in
 * "key_object" when there is one, and otherwise fetches the reviews by cookId with a progress
 * indicator. The close button acts as back.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewReviewsAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookReviewsListItem;
import id.koki.models.CookReviewsResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookReviews extends BasePopupActivity implements View.OnClickListener {

	private RecyclerView rvReviews;
	private RecyclerView.Adapter rvReviewsAdapter;
	private List<CookReviewsListItem> reviews;
	private List<CookReviewsListItem> cookReviews;
	private String cookId;
	private Button btnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cook_reviews);
		initializeViews();
		getAllExtras();

	}

	/**
	 * With no extras, nothing is loaded and the list stays empty.
	 */
	private void getAllExtras() {

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			cookId = extras.getString("cookId");
			cookReviews = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<List<CookReviewsListItem>>() {
			});
			// A passed-in list skips the network; a missing or unreadable one falls back to
			// fetching by cookId.
			if (cookReviews != null) {
				reviews = cookReviews;
				setupAdapter();
			} else {
				fetchReviews();
			}

		}
	}

	private void fetchReviews() {
		ProgressManager.getDefault().show(activity);
		APIManager.getAPIService(getApplicationContext()).userCookReviews(
				Prefs.read(activity, "userAccessToken"),
				Prefs.read(activity, "userId"),
				cookId,
				callback);
	}

	private void setupAdapter() {

		// A new adapter is built on each call over the current reviews list.
		rvReviewsAdapter = new RecyclerViewReviewsAdapter(getApplicationContext(), reviews);
		rvReviews.setAdapter(rvReviewsAdapter);
	}

	private void initializeViews() {
		btnClose = (Button) findViewById(R.id.btn_cook_reviews_close);
		btnClose.setOnClickListener(this);

		rvReviews = (RecyclerView) findViewById(R.id.rv_reviews);
		rvReviews.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cook_reviews_close:
				onBackPressed();
				break;
		}
	}

	private Callback<CookReviewsResponse> callback = new Callback<CookReviewsResponse>() {

		@Override
		public void success(CookReviewsResponse cookReviewsResponse, Response response) {
			if (isInForeground()) {
				// A null response or null list keeps the current content, but the progress
				// indicator is still closed.
				if (cookReviewsResponse != null && cookReviewsResponse.getCookReviews() != null) {
					reviews = cookReviewsResponse.getCookReviews();
					setupAdapter();
				}
				ProgressManager.getDefault().close(activity);
			}
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			if (isInForeground()) {
				// The progress indicator is closed before the failure is handled so it does not
				// stay on screen.
				ProgressManager.getDefault().close(activity);
				APIManager.handleFailure(activity, retrofitError);
			}
		}


	};
}
