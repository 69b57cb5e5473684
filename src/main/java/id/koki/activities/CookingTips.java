/*
 * Shows cooking tips in a list. Any cached response is shown at once, and then the server is asked
 * for fresh tips. A successful result replaces the cache and refreshes the list. A result that
 * comes while the screen is not in the foreground sets fetchOnResume, so onResume asks again.
 * Tapping a tip opens CookingTipsDetails with its title, description and image URLs as extras.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewCookingTipsAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookingTipsResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookingTips extends BaseActivity {

	private Toolbar toolbar;

	private RecyclerView rvTips;
	private RecyclerViewCookingTipsAdapter rvTipsAdapter;
	private RecyclerView.LayoutManager rvTipsLayoutManager;
	private List<CookingTipsResponse.CookingTipsItem> cookingTipsList;
	private CookingTipsResponse apiResponse;
	private LinearLayout noContentHolder;
	private Context context;
	/** Set when the tips came while the screen was stopped; onResume fetches them again. */
	private boolean fetchOnResume;

	/**
	 * Uses navigation drawer position 5 by default.
	 */
	public static Intent newInstance(Context ctx) {
		return newInstance(ctx, 5);
	}

	/**
	 * The position is passed in the "navDrawPos" extra.
	 */
	public static Intent newInstance(Context ctx, int navDrawerPos) {
		Intent intent = new Intent(ctx, CookingTips.class);
		intent.putExtra("navDrawPos", navDrawerPos);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cooking_tips);

		initializeViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the request, so each dropped result leads to one new fetch.
		if (fetchOnResume) {
			fetchOnResume = false;
			ProgressManager.getDefault().show(activity);
			APIManager.getAPIService(getApplicationContext()).cookingTips(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callback);
		}
	}

	public void initializeViews() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		Helper helper = new Helper();
		helper.setDrawer(this, getApplicationContext(), toolbar, true);

		context = this;

		noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

		rvTips = (RecyclerView) findViewById(R.id.rv_cooking_tips);
		cookingTipsList = new ArrayList<>();
		rvTips.setHasFixedSize(true);
		rvTipsLayoutManager = new LinearLayoutManager(this);
		rvTips.setLayoutManager(rvTipsLayoutManager);
		// The indicator is closed in initView, or in the failure callback when the fetch fails.
		ProgressManager.getDefault().show(activity);
		apiResponse = Prefs.readCache(CookingTips.this, "cacheCookingTips", new TypeToken<CookingTipsResponse>() {
		});
		if (apiResponse != null) {
			// Cached tips show at once while the fresh request is still running.
			initView();
		}
		// Sent every time, cache or not, so the list is always refreshed from the server.
		APIManager.getAPIService(getApplicationContext()).cookingTips(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callback);

	}

	private void initView() {
		if (apiResponse != null) {
			// The response's tips go through Helper.addToLinkedList with the current list, and the
			// result becomes cookingTipsList.
			cookingTipsList = Helper.addToLinkedList(cookingTipsList, apiResponse.getCookingTip());
			setupAdapter();
			noContentHolder.setVisibility(View.GONE);
			rvTips.setVisibility(View.INVISIBLE);
			rvTips.setVisibility(View.VISIBLE);
		} else {
			rvTips.setVisibility(View.GONE);
			noContentHolder.setVisibility(View.VISIBLE);
		}

		ProgressManager.getDefault().close(activity);
	}

	private Callback<CookingTipsResponse> callback = new Callback<CookingTipsResponse>() {
		@Override
		public void success(CookingTipsResponse cookingTipsResponse, Response response) {
			if (isInForeground()) {
				apiResponse = cookingTipsResponse;
				// The response is cached before it is shown, so the next launch can show it
				// straight away.
				Prefs.storeCache(CookingTips.this, apiResponse, "cacheCookingTips");
				initView();
			} else {
				fetchOnResume = true;
			}
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			// A failed refresh shows the empty state only when no tips from the cache are on
			// screen.
			if (isInForeground()) {
				ProgressManager.getDefault().close(activity);
				APIManager.handleFailure(activity, retrofitError);
				// When cached tips were already shown, apiResponse is non-null and they stay
				// visible.
				if (apiResponse == null) {
					rvTips.setVisibility(View.GONE);
					noContentHolder.setVisibility(View.VISIBLE);
				}
			} else {
				fetchOnResume = true;
			}
		}
	};

	private void setupAdapter() {
		// The adapter and its click listener are created once; later results only trigger
		// notifyDataSetChanged.
		if (rvTipsAdapter == null) {
			rvTipsAdapter = new RecyclerViewCookingTipsAdapter(context, cookingTipsList);
			rvTips.setAdapter(rvTipsAdapter);
			rvTipsAdapter.setOnItemClickListener(onItemClickListener());
		} else {
			rvTipsAdapter.notifyDataSetChanged();
		}
	}

	private RecyclerViewCookingTipsAdapter.OnItemClickListener onItemClickListener() {
		return new RecyclerViewCookingTipsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				CookingTipsResponse.CookingTipsItem tip = cookingTipsList.get(position);
				Intent intent = new Intent(getApplicationContext(), CookingTipsDetails.class);
				intent.putExtra("title", tip.getTitle());
				intent.putExtra("description", tip.getDescription());

				// The extras hold "tipImgNumber" and one key per image, "tipImgUrl0" to
				// "tipImgUrlN-1"; a tip with no image list gets none of these keys.
				if (tip.getImages() != null) {
					intent.putExtra("tipImgNumber", tip.getImages().size());
					for (int i = 0; i < tip.getImages().size(); i++) {
						intent.putExtra("tipImgUrl" + i, tip.getImages().get(i).getOriginal());
					}
				}

				NavigationManager.startActivity(activity, intent);
			}
		};
	}
}
