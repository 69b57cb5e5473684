/*
 * Shows one list picked by boolean intent extras: Facebook friends who cook, fetched from the
 * server, or mutual friends or interests passed in as serialized JSON under "key_object". onCreate
 * binds the views, reads the flags, and either deserializes and renders the passed list at once or
 * shows a progress indicator and calls userFacebookCooks with callbackCooks. The callback fills
 * the list or shows an empty state; if the result arrives while the screen is not in the
 * foreground, it sets fetchOnResume and onResume repeats the request. The follow and unfollow
 * callbacks keep the isFollowed flag in fbCooks in step with taps in the cooks adapter.
 */
package id.koki.activities;

import android.content.Context;
import android.os.Bundle;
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
import id.koki.adapters.RecyclerViewInterestsAdapterV2;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.MealListItem;
import id.koki.models.MutualInterestsItem;
import id.koki.models.MutualInterestsItemV2;
import id.koki.models.UserResponse;
import id.koki.other.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Besides the screen's buttons, it receives follow and unfollow events from
 * RecyclerViewFbCooksAdapter through the two callback interfaces.
 */
public class FollowFriendsV2 extends BasePopupActivity implements View.OnClickListener, RecyclerViewFbCooksAdapter.FollowedCallback, RecyclerViewFbCooksAdapter.UnfollowedCallback {

    private TextView tvTitle;
    private TextView tvNumOfFriends;
    private TextView tvNoFriends;

    private RecyclerView.LayoutManager rvFollowLayoutManager;
    private RecyclerView.Adapter rvFollowAdapter;
    private RecyclerView rvFollow;

    private LinearLayout descriptionHolder;
    private LinearLayout descriptionBigHolder;
    private LinearLayout mainBigHolder;

    /**
     * Holds the last non-empty server result; the follow and unfollow callbacks index into it by
     * adapter position.
     */
    private List<UserResponse> fbCooks;
    private List<UserResponse> fbFriends;

    private Button btnDone;
    private Button btnClose;

    /**
     * Mode flags copied from the intent extras; all stay false when there are no extras.
     */
    private boolean myCookingFriends = false;
    private boolean mutualFriends = false;
    private boolean mutualInterests = false;
    private boolean mutualInterestsFromRequests = false;
    private boolean mutualFriendsFromRequests = false;

    private boolean fromLogin;
    private MealListItem singleMeal;

    private List<UserResponse> mutualFriendsListV2;
    private List<MutualInterestsItemV2> mutualInterestsItemV2;

    private List<MutualInterestsItem> mutualInterestsFromRequestsList;
    private List<UserResponse> mutualFriendsFromRequestsList;

    private Context context;
    /** Set when the cooks came while the screen was stopped; onResume fetches them again. */
    private boolean fetchOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_friends);

        context = this;

        // Without extras the screen takes the cooks-fetching path at the end of this method, the
        // same as fromLogin.
        Bundle b = this.getIntent().getExtras();

        // Init views
        initializeViews();

        if (b != null) {
            myCookingFriends = b.getBoolean("myCookingFriends", false);
            mutualFriends = b.getBoolean("mutualFriends", false);
            mutualInterests = b.getBoolean("mutualInterests", false);
            mutualInterestsFromRequests = b.getBoolean("mutualInterestsRequests", false);
            mutualFriendsFromRequests = b.getBoolean("mutualFriendsRequests", false);

            fromLogin = b.getBoolean("fromLogin", false);

            // After login the content stays invisible until callbackCooks makes it visible, so
            // only the progress indicator shows while the request runs.
            if(fromLogin){
                mainBigHolder.setVisibility(View.INVISIBLE);
                ProgressManager.getDefault().show(this.activity);
                APIManagerV2.getAPIService(this.getApplicationContext()).userFacebookCooks(
                        Prefs.read(this.activity, "userAccessToken"),
                        Prefs.read(this.activity, "userId"),
                        callbackCooks);
            } else {
                // This chain only deserializes the passed list; the interests and friends modes
                // are rendered by the second chain below, while the two request modes render right
                // here. The TypeToken carries the full generic list type, so elements come back as
                // the model class rather than untyped maps.
                if(mutualInterests){
                    mutualInterestsItemV2 = Helper.deserializeObject(b.getString("key_object"),
                            new TypeToken<List<MutualInterestsItemV2>>(){});
                } else if(mutualFriends){
                    mutualFriendsListV2 = Helper.deserializeObject(b.getString("key_object"),
                            new TypeToken<List<UserResponse>>(){});
                } else if(mutualInterestsFromRequests){
                    mutualInterestsFromRequestsList = Helper.deserializeObject(b.getString("key_object"),
                            new TypeToken<List<MutualInterestsItem>>(){});
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // With an empty list no adapter is attached; the title still shows the count,
                    // for example "0 " followed by the mutual interests string.
                    if(mutualInterestsFromRequestsList.size() > 0){
                        rvFollowAdapter = new RecyclerViewInterestsAdapter(this.context, mutualInterestsFromRequestsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualInterestsFromRequestsList.size() + " " + getString(R.string.mutual_interests));
                } else if(mutualFriendsFromRequests){

                    mutualFriendsFromRequestsList = Helper.deserializeObject(b.getString("key_object"),
                            new TypeToken<List<UserResponse>>(){});

                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // The received users are copied one by one into a new list, and the adapter
                    // and the title count both use that copy.
                    List<UserResponse> mutualFriendsList = new ArrayList<>();

                    for(UserResponse user : mutualFriendsFromRequestsList){
                        mutualFriendsList.add(user);
                    }

                    if(mutualFriendsList.size() > 0){
                        rvFollowAdapter = new RecyclerViewFbFriendsAdapter(this.context, mutualFriendsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
                }

                // Checked before the other modes, so myCookingFriends wins here if several flags
                // are set; its title is fixed text, and the count appears later in tvNumOfFriends.
                if (myCookingFriends) {
                    tvTitle.setText(getString(R.string.my_cook_friends));
                    descriptionHolder.setVisibility(View.GONE);

                    ProgressManager.getDefault().show(this.activity);
                    APIManagerV2.getAPIService(this.getApplicationContext()).userFacebookCooks(
                            Prefs.read(this.activity, "userAccessToken"),
                            Prefs.read(this.activity, "userId"),
                            callbackCooks);

                } else if (mutualFriends) {
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // The null check covers a missing or unparseable "key_object"; in that case
                    // the title reads "0 " plus the mutual friends string.
                    if(mutualFriendsListV2 != null && mutualFriendsListV2.size() > 0){
                        rvFollowAdapter = new RecyclerViewFbFriendsAdapter(this.context, mutualFriendsListV2);
                        rvFollow.setAdapter(rvFollowAdapter);
                    }

                    tvTitle.setText((mutualFriendsListV2 != null ? mutualFriendsListV2.size() : 0) + " " + getString(R.string.mutual_friends));

                } else if(mutualInterests){
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // The same rule holds for interests: three items give the title "3 " plus the
                    // mutual interests string, and none leaves the list without an adapter.
                    if(mutualInterestsItemV2 != null && mutualInterestsItemV2.size() > 0){
                        rvFollowAdapter = new RecyclerViewInterestsAdapterV2(this.context, mutualInterestsItemV2);
                        rvFollow.setAdapter(rvFollowAdapter);
                    }

                    tvTitle.setText((mutualInterestsItemV2 != null ? mutualInterestsItemV2.size() : 0) + " " + getString(R.string.mutual_interests));
                }
            }
        } else {
            ProgressManager.getDefault().show(this.activity);
            mainBigHolder.setVisibility(View.INVISIBLE);

            APIManagerV2.getAPIService(this.getApplicationContext()).userFacebookCooks(
                    Prefs.read(this.activity, "userAccessToken"),
                    Prefs.read(this.activity, "userId"),
                    callbackCooks);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the request is sent, so a later resume does not send it
        // again; if this result also comes while in the background, the callback sets the flag
        // once more.
        if (fetchOnResume) {
            fetchOnResume = false;
            ProgressManager.getDefault().show(this.activity);
            APIManagerV2.getAPIService(this.getApplicationContext()).userFacebookCooks(
                    Prefs.read(this.activity, "userAccessToken"),
                    Prefs.read(this.activity, "userId"),
                    callbackCooks);
        }
    }

    private void initializeViews() {
        rvFollow = (RecyclerView) findViewById(R.id.rv_follow_friends);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        rvFollow.setHasFixedSize(true);
        rvFollowLayoutManager = new MyLinearLayoutManager(this.getApplicationContext(), MyLinearLayoutManager.VERTICAL, false);
        rvFollow.setLayoutManager(rvFollowLayoutManager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done_follow:

                // Every mode except myCookingFriends continues to the main screen; the
                // my-cooking-friends screen just returns to where it was opened from.
                if (!myCookingFriends) {
                    NavigationManager.startActivity(this.activity, MainActivity.newInstance(this));
                } else {
                    onBackPressed();
                }

                break;

            case R.id.btn_close_mutual:

                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Shared by all three cooks requests in this class. Views are only touched while the activity
     * is in the foreground; otherwise the result is dropped and fetched again on resume.
     */
    private Callback<List<UserResponse>> callbackCooks = new Callback<List<UserResponse>>() {
        @Override
        public void success(List<UserResponse> fbCooksResponse, Response response) {
            if(isInForeground()){
                // A null response is handled like an empty one: the count text is set to zero but
                // hidden, and the no-friends message is shown instead of the list.
                if (fbCooksResponse != null && fbCooksResponse.size() > 0) {
                    fbCooks = fbCooksResponse;

                    // A new adapter is built for each response, so a refetch from onResume
                    // replaces the old rows instead of appending to them.
                    rvFollowAdapter = new RecyclerViewFbCooksAdapter(activity, fbCooks);
                    rvFollow.setAdapter(rvFollowAdapter);
                    rvFollowAdapter.notifyDataSetChanged();

                    tvNumOfFriends.setText(fbCooks.size() + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                    mainBigHolder.startAnimation(BaseActivity.animations.fadeInAnim);
                    mainBigHolder.setVisibility(View.VISIBLE);
                } else {
                    tvNumOfFriends.setText("0" + " " + getString(R.string.number_of_friends_cook));
                    tvNumOfFriends.setVisibility(View.GONE);
                    tvNoFriends.setVisibility(View.VISIBLE);
                    descriptionHolder.setVisibility(View.GONE);

                    ProgressManager.getDefault().close(activity);
                }

                // This runs in both cases, so the holder hidden in the fromLogin and no-extras
                // paths becomes visible even when no cooks came back.
                mainBigHolder.setVisibility(View.VISIBLE);
            } else {
                fetchOnResume = true;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the progress indicator is closed before the error is reported, and the
            // screen then shows the same empty state as an empty result.
            if(isInForeground()){
                ProgressManager.getDefault().close(activity);

                APIManager.handleFailure(activity, error);

                tvNumOfFriends.setVisibility(View.GONE);
                tvNoFriends.setVisibility(View.VISIBLE);
                descriptionHolder.setVisibility(View.GONE);

                mainBigHolder.setVisibility(View.VISIBLE);
            } else {
                fetchOnResume = true;
            }
        }
    };

    @Override
    public void onFbCookFollowed(int position) {
        // NO_POSITION (-1) is skipped because fbCooks.get(-1) would throw; the flag is stored as 1
        // for followed.
        if(position != RecyclerView.NO_POSITION){
            fbCooks.get(position).setIsFollowed(1);
        }
    }

    @Override
    public void onFbCookUnfollowed(int position) {
        if(position != RecyclerView.NO_POSITION){
            // The same guard applies here; 0 marks the cook as no longer followed.
            fbCooks.get(position).setIsFollowed(0);
        }
    }
}
