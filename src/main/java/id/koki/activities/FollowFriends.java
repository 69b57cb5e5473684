/*
 * Shows one of several lists chosen by intent extras: cooks among the user's Facebook friends,
 * fetched from the server, or mutual friends or mutual interests taken from a serialized meal or a
 * serialized list. onCreate reads the flags and either fills the recycler view at once or starts a
 * request whose callbackCooks fills it later. While that request runs, the progress indicator is
 * open, and on the login and no-extras paths the main holder is hidden. Follow and unfollow
 * callbacks from the cooks rows write the new state back into the shared fbCooks list by position.
 */
package id.koki.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewFbCooksAdapter;
import id.koki.adapters.RecyclerViewFbFriendsAdapter;
import id.koki.adapters.RecyclerViewInterestsAdapter;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Animations;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.MealListItem;
import id.koki.models.MutualInterestsItem;
import id.koki.models.MutualInterestsResponse;
import id.koki.models.UserResponse;
import id.koki.other.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the cooks adapter's follow and unfollow callbacks so row actions update the entries
 * held in fbCooks.
 */
public class FollowFriends extends BasePopupActivity implements
		View.OnClickListener,
		RecyclerViewFbCooksAdapter.FollowedCallback,
		RecyclerViewFbCooksAdapter.UnfollowedCallback {

	private RecyclerView rvFollow;
	private RecyclerView.Adapter rvFollowAdapter;
	private RecyclerView.LayoutManager rvFollowLayoutManager;
	private Context context;
	private LinearLayout descriptionHolder;
	private LinearLayout descriptionBigHolder;
	private LinearLayout mainBigHolder;
	/**
	 * Mode flags read from extras. In the non-login path, two separate if-chains test them in
	 * order, so when several are true only the first match in each chain takes effect.
	 */
	private boolean myCookingFriends = false;
	private boolean mutualFriends = false;
	private boolean mutualInterests = false;
	private boolean mutualInterestsFromRequests = false;
	private boolean mutualFriendsFromRequests = false;
	private List<MutualInterestsItem> mutualInterestsFromRequestsList;
	private List<UserResponse> mutualFriendsFromRequestsList;
	/**
	 * When true, this overrides every other flag: the Facebook cooks request runs and the mutual
	 * lists are never built.
	 */
	private boolean fromLogin;
	/**
	 * Assigned only on a successful, non-empty response. The follow callbacks index into it.
	 */
	private List<UserResponse> fbCooks;
	private TextView tvNoFriends;
	/**
	 * Deserialized only when mutualInterests or mutualFriends is set; its cook supplies the mutual
	 * lists for those modes.
	 */
	private MealListItem singleMeal;
	private TextView tvTitle;
	private Button btnClose;
	private Button btnDone;
	private List<UserResponse> fbFriends;
	private TextView tvNumOfFriends;
	

	/**
	 * Activity for following friends
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_friends);
		context = this;
		Bundle extras = getIntent().getExtras();
		// initialize views
		initializeViews();

		// check for user intent extras
		if (extras != null) {
			// Each flag defaults to false when its key is absent.
			myCookingFriends = extras.getBoolean("myCookingFriends", false);
			mutualFriends = extras.getBoolean("mutualFriends", false);
			mutualInterests = extras.getBoolean("mutualInterests", false);
			mutualInterestsFromRequests = extras.getBoolean("mutualInterestsRequests", false);
			mutualFriendsFromRequests = extras.getBoolean("mutualFriendsRequests", false);
			
			fromLogin = extras.getBoolean("fromLogin", false);

			if (fromLogin) {
				// INVISIBLE keeps the holder's layout space while it is hidden; callbackCooks
				// makes it visible again on success and on failure.
				mainBigHolder.setVisibility(View.INVISIBLE);
				ProgressManager.getDefault().show(activity);
				// get Facebook cooks
				APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(
						Prefs.read(activity, "userAccessToken"),
						Prefs.read(activity, "userId"),
						callbackCooks);
			} else {
				
				if (mutualInterests || mutualFriends){
					// The TypeToken keeps the full generic type, so Helper can rebuild the object
					// from the "key_object" JSON string.
					singleMeal = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<MealListItem>(){});
				}
				else if (mutualInterestsFromRequests){
					mutualInterestsFromRequestsList = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<List<MutualInterestsItem>>(){});
					
					tvNumOfFriends.setVisibility(View.GONE);
					// set close button
					btnClose.setVisibility(View.VISIBLE);
					btnDone.setVisibility(View.GONE);
					// hide description holder
					descriptionHolder.setVisibility(View.GONE);
					
					// The adapter is attached only for a non-empty list; for an empty one the
					// recycler has no adapter and the title reads "0 " followed by the label.
					if (mutualInterestsFromRequestsList.size() > 0) {
						rvFollowAdapter = new RecyclerViewInterestsAdapter(context, mutualInterestsFromRequestsList);
						rvFollow.setAdapter(rvFollowAdapter);
						rvFollowAdapter.notifyDataSetChanged();
					}
					// For example, three items give the title "3 " followed by the
					// mutual-interests string.
					tvTitle.setText(mutualInterestsFromRequestsList.size() + " " + getString(R.string.mutual_interests));
					
				}
				else if (mutualFriendsFromRequests){
					mutualFriendsFromRequestsList = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<List<UserResponse>>(){});
					
					tvNumOfFriends.setVisibility(View.GONE);
					// set close button
					btnClose.setVisibility(View.VISIBLE);
					btnDone.setVisibility(View.GONE);
					// hide description holder
					descriptionHolder.setVisibility(View.GONE);
					

					// Copies the deserialized entries into a fresh list that the adapter receives.
					List<UserResponse> mutualFriendsList = new ArrayList<>();
					for (UserResponse u : mutualFriendsFromRequestsList){
						mutualFriendsList.add(u);
					}
					
					if (mutualFriendsList.size() > 0) {
						rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsList);
						rvFollow.setAdapter(rvFollowAdapter);
						rvFollowAdapter.notifyDataSetChanged();
					}
					tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
					
				}

				// Tested after the first chain. Unlike the login path, the main holder stays
				// visible while this request loads.
				if (myCookingFriends) {
					tvTitle.setText(getString(R.string.my_cook_friends));
					descriptionHolder.setVisibility(View.GONE);
					
					ProgressManager.getDefault().show(activity);
					// get Facebook cooks
					APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(
							Prefs.read(activity, "userAccessToken"),
							Prefs.read(activity, "userId"), callbackCooks);
				} else if (mutualFriends) {

					tvNumOfFriends.setVisibility(View.GONE);
					// set close button
					btnClose.setVisibility(View.VISIBLE);
					btnDone.setVisibility(View.GONE);
					// hide description holder
					descriptionHolder.setVisibility(View.GONE);

					List<UserResponse> mutualFriendsList = new ArrayList<>();
					
					// Relies on singleMeal having been set by the first chain, which happens
					// whenever mutualFriends is true.
					UserResponse user = singleMeal.getCook();
					for (UserResponse u : user.getMutualFacebookFriends()){
						mutualFriendsList.add(u);
					}
					
					if (mutualFriendsList.size() > 0) {
						rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsList);
						rvFollow.setAdapter(rvFollowAdapter);
						rvFollowAdapter.notifyDataSetChanged();
					}
					tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
				} else if (mutualInterests) {

					tvNumOfFriends.setVisibility(View.GONE);
					// set close button
					btnClose.setVisibility(View.VISIBLE);
					btnDone.setVisibility(View.GONE);
					// hide description holder
					descriptionHolder.setVisibility(View.GONE);

					List<MutualInterestsItem> mutualInterests = new ArrayList<>();
					UserResponse user = singleMeal.getCook();
					
					// Likes are added before groups. For example, two likes and one group give
					// three items, with the likes at positions 0 and 1.
					for (MutualInterestsResponse.MutualInterest mi : user.getMutualInterests().getMutualLikes()){
						mutualInterests.add(new MutualInterestsItem(mi.getName(), mi.getImageUrl()));
					}
					for (MutualInterestsResponse.MutualInterest mi : user.getMutualInterests().getMutualGroups()){
						mutualInterests.add(new MutualInterestsItem(mi.getName(), mi.getImageUrl()));
					}
					
					if (mutualInterests.size() > 0) {
						rvFollowAdapter = new RecyclerViewInterestsAdapter(context, mutualInterests);
						rvFollow.setAdapter(rvFollowAdapter);
						rvFollowAdapter.notifyDataSetChanged();
					}
					tvTitle.setText(mutualInterests.size() + " " + getString(R.string.mutual_interests));
				}
			}

		} else {
			// With no extras at all, the screen behaves like the login path.
			ProgressManager.getDefault().show(activity);
			mainBigHolder.setVisibility(View.INVISIBLE);
			// get Facebook cooks
			APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(
					Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
					callbackCooks);
		}

	}

	/**
	 * Initialize views
	 */
	private void initializeViews() {
		rvFollow = (RecyclerView) findViewById(R.id.rv_follow_friends);
		// Fixed size lets the recycler skip relayout of itself when its adapter contents change.
		rvFollow.setHasFixedSize(true);
		rvFollowLayoutManager = new MyLinearLayoutManager(getApplicationContext(),
				LinearLayoutManager.VERTICAL, false);
		rvFollow.setLayoutManager(rvFollowLayoutManager);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Valid only after setSupportActionBar above has installed the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		btnDone = (Button) findViewById(R.id.btn_done_follow);
		btnDone.setOnClickListener(this);

		btnClose = (Button) findViewById(R.id.btn_close_mutual);
		btnClose.setOnClickListener(this);

		descriptionHolder = (LinearLayout) findViewById(R.id.follow_friends_description_holder);
		tvTitle = (TextView) findViewById(R.id.follow_friends_title);
		
		tvNumOfFriends = (TextView) findViewById(R.id.tv_follow_friends_number_of_friends);

		descriptionBigHolder = (LinearLayout) findViewById(R.id.follow_friends_bottom_description_holder);
		tvNoFriends = (TextView) findViewById(R.id.tv_follow_friends_no_friends);

		mainBigHolder = (LinearLayout) findViewById(R.id.follow_friends_main_big_holder);
	}

	/**
	 * Button clicks
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done_follow:
			// Outside my-cooking-friends mode, Done opens the main activity; in that mode it just
			// goes back. Each branch breaks, so control never falls into the close case.
			if (!myCookingFriends) {
				NavigationManager.startActivity(activity, MainActivity.newInstance(FollowFriends.this));
				break;
			} else {
				onBackPressed();
				break;
			}
		case R.id.btn_close_mutual:
				onBackPressed();
				break;
		default:
			break;
		}		

	}

	/**
	 * Callback from retrofit
	 */
	private Callback<List<UserResponse>> callbackCooks = new Callback<List<UserResponse>>() {

		@Override
		public void success(List<UserResponse> fbCooksResponse, Response response) {
			// UI updates are skipped if the response arrives after the activity has left the
			// foreground.
			if (isInForeground()) {
				if (fbCooksResponse != null && fbCooksResponse.size() > 0) {

					fbCooks = fbCooksResponse;

					// Built from fbCooks, which the follow callbacks below update by row position.
					rvFollowAdapter = new RecyclerViewFbCooksAdapter(activity, fbCooks);
					rvFollow.setAdapter(rvFollowAdapter);
					rvFollowAdapter.notifyDataSetChanged();
					
					// For example, five cooks give "5 " followed by the cooks-count string.
					tvNumOfFriends.setText(fbCooks.size() + " " + getString(R.string.number_of_friends_cook));

					ProgressManager.getDefault().close(activity);
					
					// Starts the fade-in animation on the holder and then makes it visible, since
					// the login path had hidden it.
					mainBigHolder.startAnimation(animations.fadeInAnim);
					mainBigHolder.setVisibility(View.VISIBLE);
				} else {
					// The count text is set and then hidden; the empty state shows the no-friends
					// message instead.
					tvNumOfFriends.setText("0 " + getString(R.string.number_of_friends_cook));
					tvNumOfFriends.setVisibility(View.GONE);
					tvNoFriends.setVisibility(View.VISIBLE);
					descriptionHolder.setVisibility(View.GONE);
					ProgressManager.getDefault().close(activity);
				}
				// Runs on both branches, so an empty result also reveals the holder.
				mainBigHolder.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void failure(RetrofitError retrofitError) {
			if (isInForeground()) {
				// Closes the progress indicator before APIManager.handleFailure reacts to the
				// error, then shows the no-friends state.
				ProgressManager.getDefault().close(activity);
				APIManager.handleFailure(activity, retrofitError);
				tvNumOfFriends.setVisibility(View.GONE);
				tvNoFriends.setVisibility(View.VISIBLE);
				descriptionHolder.setVisibility(View.GONE);
				mainBigHolder.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Interface callbacks for clicks on buttons in recycler view items
	 */
	@Override
	public void onFbCookFollowed(int pos) {
		// NO_POSITION marks a row no longer bound to a position and is ignored. For example, pos 2
		// marks the third cook in fbCooks as followed with the value 1.
		if (pos != RecyclerView.NO_POSITION) {
			fbCooks.get(pos).setIsFollowed(1);
		}

	}

	@Override
	public void onFbCookUnfollowed(int pos) {
		if (pos != RecyclerView.NO_POSITION) {
			// Mirrors onFbCookFollowed, storing 0 for an unfollowed cook.
			fbCooks.get(pos).setIsFollowed(0);
		}

	}

}
