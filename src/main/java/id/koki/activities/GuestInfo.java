/*
 * Shows a cook the details of one incoming order request and lets the cook accept or reject it.
 * onCreate binds the views first, then reads the intent extras (name, portions, ratings, image
 * URLs and a serialized RequestsItemV2). The mutual friends, mutual interests, phone and address
 * sections are built afterwards because they read fbUid and request, which setupExtras sets. When
 * the screen is not in guest mode, one server call learns how many seconds the cook has left to
 * respond, and a background thread then posts a tick each second to redraw the countdown. Accept
 * and reject each go through a yes/no dialog and share one callback, which shows the server's
 * message and then leaves the screen.
 */
package id.koki.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import id.koki.R;
import id.koki.adapters.ImageSliderPagerAdapterGuest;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Animations;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.models.MutualInterestsItemV2;
import id.koki.models.RequestsItemV2;
import id.koki.models.UserResponseV2;
import id.koki.other.AppetitPhoneDialog;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;
import org.joda.time.Period;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One onClick handler serves all six clickable views registered in initializeViews and tells them
 * apart by view id.
 */
public class GuestInfo extends BaseActivity implements View.OnClickListener {
    private TextView tvMutualFriendsCount, tvMutualInterestsCount, tvName, tvPortions, tvThumbsUp,
            tvThumbsDown, tvTime, tvAddress, tvPhone;
    private GridLayout glMutualFriends, glMutualInterests;
    private LinearLayout mutualHolder, btnAddress, btnAddressClipboard, btnPhone, btnPhoneClipboard,
            llAddressBigHolder, llPhoneBigHolder;
    private ViewPager viewPager;
    private CircleIndicator vpCircleIndicator;
    private Button btnAccept, btnReject;
    /**
     * Stays null when the guestImgNumber extra is missing or 0, and is then handed to the slider
     * adapter as null.
     */
    private List<String> profileImages;
    private String fbUid, orderId, userId;
    /**
     * Response deadline: the moment the single-request call succeeded plus
     * cookCanRespondInSeconds. tick counts down to it.
     */
    private DateTime secondDate;
    /**
     * portions comes from the extras; it is both shown in tvPortions and sent to the server by
     * acceptOrder.
     */
    private int cookCanRespondInSeconds, portions;
    private Bundle extras;
    private RequestsItemV2 request;
    /**
     * Caps how many cells the friends grid builds. Both grid loops also compare against
     * FRIENDS_COUNT - 1 to find the last slot.
     */
    private final int FRIENDS_COUNT = 5;
    /**
     * Set by the two grid setup methods; they hold the full list sizes, which can be larger than
     * the number of cells shown.
     */
    int numOfFriends, numOfInterests;
    /**
     * Stays false unless the extras say otherwise. When true, the countdown and accept/reject
     * buttons are hidden and no request is fetched.
     */
    private boolean isGuest = false;
    /**
     * Only created once the response-time request succeeds, so it can still be null when onDestroy
     * runs.
     */
    private Thread ticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_info);
        initializeViews();
        // Must run after initializeViews, because it writes into tvName and the other text views.
        // It must also run before the setup calls below, which read fbUid, extras and request.
        setupExtras();
        setupMutualHolder();
        setupProfileImage();
        if (isGuest) {
            // INVISIBLE rather than GONE. Since guest mode never starts the ticker, tick never
            // makes the label visible again.
            tvTime.setVisibility(View.INVISIBLE);
            findViewById(R.id.guest_info_bottom_buttons_holder).setVisibility(View.GONE);
        }
        setupMutualFriendsList();
        setupMutualInterestsList();
        setupPhoneNumber();
        setupDeliveryAddress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread, which would otherwise go on posting ticks for as long as the
        // process lives.
        if (ticker != null) {
            ticker.interrupt();
        }
    }

    private void setupPhoneNumber() {
        // The phone block is made visible only for a non-empty delivery phone. The text is "First
        // Last" on one line and the prefixed phone on the next; the phone clipboard button copies
        // exactly this text.
        if (request != null && request.getUser().getDeliveryPhone() != null && request.getUser().getDeliveryPhone().length() > 0) {
            llPhoneBigHolder.setVisibility(View.VISIBLE);
            tvPhone.setText(request.getUser().getFirstName() + " " + request.getUser().getLastName()
                    + "\n" + getString(R.string.app_restricted_location_phone_prefix) + request.getUser().getDeliveryPhone());
        }
    }

    private void setupDeliveryAddress() {
        // Address and city must both be non-empty. The two-line text set here is what the address
        // clipboard button copies.
        if (request != null && request.getUser().getDeliveryAddress() != null && request.getUser().getDeliveryAddress().length() > 0 &&
                request.getUser().getDeliveryCity() != null && request.getUser().getDeliveryCity().length() > 0) {
            llAddressBigHolder.setVisibility(View.VISIBLE);
            tvAddress.setText(request.getUser().getDeliveryAddress() + "\n" + request.getUser().getDeliveryCity());
        }
    }

    /**
     * Fills one row of at most FRIENDS_COUNT cells. Each cell is a vertical LinearLayout holding a
     * RelativeLayout (round photo with a mask image on top) above a name label. The count label is
     * set from the full list size.
     */
    private void setupMutualFriendsList() {
        glMutualFriends.setRowCount(1);
        glMutualFriends.setColumnCount(FRIENDS_COUNT);
        final List<UserResponseV2> friends = request.getUser().getMutualFacebookFriends();
        if (friends != null) {
            numOfFriends = friends.size();
        } else {
            numOfFriends = 0;
        }
        tvMutualFriendsCount.setText(numOfFriends + " " + getString(R.string.mutual_friends));
        if (numOfFriends == 0) {
            // With no friends the label is cleared instead of reading "0 ...".
            tvMutualFriendsCount.setText(null);
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // The cell width is a fifth of the screen width minus 100dp. Example: 1080px wide with
        // 100dp worth 300px gives 780 / 5 = 156px per cell and a photo 2dp smaller on each side.
        width -= Helper.dpToPx(GuestInfo.this, 100);  //to be able to see the friends without scrolling.. so that empty space is 50dp on both sides (right&left)
        // The loop always runs five times but builds a cell only for indexes below the list size.
        // With 2 friends only columns 0 and 1 get cells.
        for (int i = 0; i < FRIENDS_COUNT; i++) {
            if (i < numOfFriends) {
                ImageView imageMask = new ImageView(GuestInfo.this);
                GridLayout.LayoutParams paramsMask = new GridLayout.LayoutParams();
                paramsMask.width = (int) (width / 5.0);
                paramsMask.height = (int) (width / 5.0);
                paramsMask.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                paramsMask.leftMargin = Helper.dpToPx(GuestInfo.this, 4);
                imageMask.setBackgroundResource(R.drawable.image_mask_friends);
                imageMask.setLayoutParams(paramsMask);

                RoundedImageView image = new RoundedImageView(this);
                // A missing friend entry or photo falls back to the bundled avatar placeholder.
                if (friends.get(i) != null && friends.get(i).getPhoto() != null) {
                    ContentManager.loadImage(GuestInfo.this, friends.get(i).getPhoto(), image);
                } else {
                    Picasso.with(activity).load(R.drawable.avatar_placeholder).into(image);
                }
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = (int) (width / 5.0) - Helper.dpToPx(GuestInfo.this, 2);
                params.height = (int) (width / 5.0) - Helper.dpToPx(GuestInfo.this, 2);
                image.setOval(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                params.leftMargin = Helper.dpToPx(GuestInfo.this, 5);

                TextView text = new TextView(this);
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Prefers the full name. The first and last name are used only when both are
                // present; otherwise the label stays empty.
                if (friends.get(i).getName() != null) {
                    text.setText(friends.get(i).getName());
                } else if (friends.get(i).getFirstName() != null && friends.get(i).getLastName() != null) {
                    text.setText(friends.get(i).getFirstName() + " " + friends.get(i).getLastName());
                }

                image.setLayoutParams(params);
                RelativeLayout rel = new RelativeLayout(this);
                rel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                rel.addView(image);
                rel.addView(imageMask);

                GridLayout.LayoutParams paramsLin = new GridLayout.LayoutParams();
                paramsLin.width = (int) (width / 5.0);
                paramsLin.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                paramsLin.leftMargin = Helper.dpToPx(GuestInfo.this, 5);
                // Each cell is pinned to column i of row 0, so cells keep their index position.
                paramsLin.columnSpec = GridLayout.spec(i);
                paramsLin.rowSpec = GridLayout.spec(0);
                final LinearLayout lin = new LinearLayout(this);
                lin.setOrientation(LinearLayout.VERTICAL);
                lin.setLayoutParams(paramsLin);
                lin.addView(rel);
                lin.addView(text);
                // The last slot becomes "see more" only when there are more than five friends.
                // With exactly 5, all five are shown. With 6 or more, the fifth friend's cell
                // turns into a button that opens FollowFriendsV2 with the whole serialized list.
                if ((i == FRIENDS_COUNT - 1) && numOfFriends > FRIENDS_COUNT) {
                    imageMask.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.facebook_see_more);
                    ContentManager.loadImage(GuestInfo.this, R.drawable.facebook_see_more, image);
                    text.setText(getString(R.string.see_more_2));
                    lin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriendsV2.class).putExtra("key_object", Helper.serializeObject(friends)).putExtra("mutualFriendsRequests", true));
                        }
                    });
                    glMutualFriends.addView(lin);
                } else {
                    // Both branches hide the mask, so it never shows over a photo.
                    imageMask.setVisibility(View.GONE);
                    glMutualFriends.addView(lin);
                }
            }
        }
    }

    /**
     * Same layout as the friends grid, but it uses the generic placeholder image and takes each
     * label from getName alone. Its "see more" opens FollowFriendsV2 with the
     * "mutualInterestsRequests" flag instead.
     */
    private void setupMutualInterestsList() {
        glMutualInterests.setRowCount(1);
        glMutualInterests.setColumnCount(5);
        final List<MutualInterestsItemV2> mutualInterests = request.getUser().getMutualInterests();
        if (mutualInterests != null) {
            numOfInterests = mutualInterests.size();
        } else {
            numOfInterests = 0;
        }
        tvMutualInterestsCount.setText(numOfInterests + " " + getString(R.string.mutual_interests));
        if (numOfInterests == 0) {
            // With no interests the label is cleared instead of reading "0 ...".
            tvMutualInterestsCount.setText(null);
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        width -= Helper.dpToPx(GuestInfo.this, 100);  //to be able to see the interests without scrolling.. so that empty space is 50dp on both sides (right&left)
        for (int i = 0; i < 5; i++) {
            if (i < numOfInterests) {
                ImageView imageMask = new ImageView(GuestInfo.this);
                GridLayout.LayoutParams paramsMask = new GridLayout.LayoutParams();
                paramsMask.width = (int) (width / 5.0);
                paramsMask.height = (int) (width / 5.0);
                paramsMask.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                paramsMask.leftMargin = Helper.dpToPx(GuestInfo.this, 4);
                imageMask.setBackgroundResource(R.drawable.image_mask_friends);
                imageMask.setLayoutParams(paramsMask);

                RoundedImageView image = new RoundedImageView(this);
                if (mutualInterests != null && mutualInterests.get(i) != null && mutualInterests.get(i).getPhoto() != null) {
                    ContentManager.loadImage(GuestInfo.this, mutualInterests.get(i).getPhoto(), image);
                } else {
                    Picasso.with(activity).load(R.drawable.placeholder).into(image);
                }
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = (int) (width / 5.0) - Helper.dpToPx(GuestInfo.this, 2);
                params.height = (int) (width / 5.0) - Helper.dpToPx(GuestInfo.this, 2);
                image.setOval(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                params.leftMargin = Helper.dpToPx(GuestInfo.this, 5);

                TextView text = new TextView(this);
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                text.setText(mutualInterests.get(i).getName());

                image.setLayoutParams(params);
                RelativeLayout rel = new RelativeLayout(this);
                rel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                rel.addView(image);
                rel.addView(imageMask);

                GridLayout.LayoutParams paramsLin = new GridLayout.LayoutParams();
                paramsLin.width = (int) (width / 5.0);
                paramsLin.rightMargin = Helper.dpToPx(GuestInfo.this, 5);
                paramsLin.leftMargin = Helper.dpToPx(GuestInfo.this, 5);
                paramsLin.columnSpec = GridLayout.spec(i);
                paramsLin.rowSpec = GridLayout.spec(0);
                final LinearLayout lin = new LinearLayout(this);
                lin.setOrientation(LinearLayout.VERTICAL);
                lin.setLayoutParams(paramsLin);
                lin.addView(rel);
                lin.addView(text);
                // FRIENDS_COUNT - 1 is 4, the last of the five literal columns. A sixth interest
                // turns the fifth cell into "see more".
                if ((i == FRIENDS_COUNT - 1) && numOfInterests > 5) {
                    imageMask.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.facebook_see_more);
                    ContentManager.loadImage(GuestInfo.this, R.drawable.facebook_see_more, image);
                    text.setText(getString(R.string.see_more_2));
                    lin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriendsV2.class).putExtra("key_object", Helper.serializeObject(mutualInterests)).putExtra("mutualInterestsRequests", true));
                        }
                    });
                    glMutualInterests.addView(lin);
                } else {
                    imageMask.setVisibility(View.GONE);
                    glMutualInterests.addView(lin);
                }
            }
        }
    }

    /**
     * Everything here is skipped when the intent has no extras, which leaves request and fbUid
     * null.
     */
    private void setupExtras() {
        extras = getIntent().getExtras();
        if (extras != null) {
            isGuest = extras.getBoolean("isGuest", false);
            portions = extras.getInt("portions");
            tvName.setText(extras.getString("name"));
            tvPortions.setText(portions + " " + getString(R.string.portions));
            tvThumbsUp.setText(extras.getString("thumbsUp"));
            tvThumbsDown.setText(extras.getString("thumbsDown"));
            fbUid = extras.getString("fbUid", null);
            orderId = extras.getString("orderId");
            userId = extras.getString("userId");
            // key_object holds the request as serialized text. Helper.deserializeObject rebuilds
            // it as a RequestsItemV2 through the Gson TypeToken.
            request = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<RequestsItemV2>() {
            });
            if (!isGuest) {
                // Authenticates with the access token and user id kept in Prefs. The requester's
                // userId from the extras selects which request to load.
                APIManagerV2.getAPIService(activity).getSingleRequest(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), userId, new Callback<RequestsItemV2>() {
                    @Override
                    public void success(RequestsItemV2 requestsResponse, Response response) {
                        // A response arriving after the activity left the foreground is dropped,
                        // so the countdown never starts for this instance.
                        if (isInForeground()) {
                            cookCanRespondInSeconds = requestsResponse.getCookCanRespondInSeconds();
                            // Example: 300 seconds puts the deadline five minutes ahead, and the
                            // first tick a second later shows 04:59.
                            secondDate = DateTime.now().plusSeconds(cookCanRespondInSeconds);
                            startTicking();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
            }
        }
    }

    private void setupMutualHolder() {
        // Without a Facebook uid in the extras, the whole mutual friends/interests section is
        // hidden.
        if (fbUid == null) {
            mutualHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The worker thread only sleeps and posts. tick runs on the UI thread because it updates
     * views. onDestroy interrupts it.
     */
    private void startTicking() {
        ticker = new Thread() {
            @Override
            public void run() {
                try {
                    // Stops either at this check or when an interrupt lands during sleep. In that
                    // case the InterruptedException ends run through the empty catch.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // Each second posts one tick to the UI thread, so the first countdown
                        // value appears about a second after the response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tick();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        ticker.start();
    }

    private void setupProfileImage() {
        // Reads extras directly, so it relies on setupExtras having found them. The URLs come from
        // keys guestImgUrl0 up to guestImgUrl(n-1).
        if (extras.getInt("guestImgNumber", 0) != 0) {
            profileImages = new ArrayList<>();
            for (int i = 0; i < extras.getInt("guestImgNumber"); i++) {
                profileImages.add(extras.getString("guestImgUrl" + i));
            }
        }
        PagerAdapter adapter = new ImageSliderPagerAdapterGuest(GuestInfo.this, profileImages);
        viewPager.setAdapter(adapter);
        // The indicator is tied to the pager only after the adapter is set, so it can count the
        // pages.
        vpCircleIndicator.setViewPager(viewPager);
    }

    public void tick() {
        // A Period between two DateTimes splits the gap into hours, minutes and seconds. Only
        // minutes and seconds are read, so 3700 seconds left shows as 01:40.
        Period difference = new Period(DateTime.now(), secondDate);
        int minutes = difference.getMinutes();
        int seconds = difference.getSeconds();
        // Once the deadline has passed, the fields turn negative. Clamping them to zero makes the
        // label settle on 00:00.
        if (minutes < 0) {
            minutes = 0;
        }
        if (seconds < 0) {
            seconds = 0;
        }
        if ((minutes <= 0) && (seconds <= 0)) {
            tvTime.setText("00:00");
        } else {
            tvTime.setText(String.format("%02d:%02d", minutes, seconds));
        }
        // Only the first tick finds the label INVISIBLE and fades it in; later ticks skip this.
        if (tvTime.getVisibility() == View.INVISIBLE) {
            tvTime.startAnimation(Animations.fadeInAnim);
            tvTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view the screen uses and registers this activity as the click listener for
     * accept, reject, the address button, the phone button and both clipboard buttons. It then
     * sets up the navigation drawer on the toolbar.
     */
    public void initializeViews() {
        tvMutualFriendsCount = (TextView) findViewById(R.id.tv_guest_info_number_mutual_friends);
        tvMutualInterestsCount = (TextView) findViewById(R.id.tv_guest_info_number_mutual_interests);
        glMutualFriends = (GridLayout) findViewById(R.id.gl_mutual_friends);
        glMutualInterests = (GridLayout) findViewById(R.id.gl_mutual_interests);
        mutualHolder = (LinearLayout) findViewById(R.id.mutual_holder);
        tvName = (TextView) findViewById(R.id.tv_guest_info_name);
        tvPortions = (TextView) findViewById(R.id.tv_guest_info_portions);
        tvThumbsUp = (TextView) findViewById(R.id.tv_guest_info_thumbs_up);
        tvThumbsDown = (TextView) findViewById(R.id.tv_guest_info_thumbs_down);
        tvTime = (TextView) findViewById(R.id.tv_guest_info_time);
        btnAccept = (Button) findViewById(R.id.btn_guest_info_accept);
        btnAccept.setOnClickListener(this);
        btnReject = (Button) findViewById(R.id.btn_guest_info_reject);
        btnReject.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.vp_image_slider);
        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        btnAddress = (LinearLayout) findViewById(R.id.btn_address);
        btnAddressClipboard = (LinearLayout) findViewById(R.id.btn_address_clipboard);
        btnAddressClipboard.setOnClickListener(this);
        btnAddress.setOnClickListener(this);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        btnPhone = (LinearLayout) findViewById(R.id.btn_phone);
        btnPhoneClipboard = (LinearLayout) findViewById(R.id.btn_phone_clipboard);
        btnPhoneClipboard.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        llAddressBigHolder = (LinearLayout) findViewById(R.id.ll_address_big_holder);
        llPhoneBigHolder = (LinearLayout) findViewById(R.id.ll_phone_big_holder);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }


    @Override
    public void onClick(View v) {
        // The yes/no dialog is built on every click, but only the reject and accept cases show it.
        AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        dialog.setTitle(getString(R.string.request));
        dialog.setPositiveNegativeButtons(true);
        dialog.setPositiveButtonText(getString(R.string.yes));
        dialog.setNegativeButtonText(getString(R.string.no));
        switch (v.getId()) {
            case R.id.btn_address:
                // The navigation query is "<address>,<city>", built from the request fields rather
                // than from tvAddress.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + request.getUser().getDeliveryAddress()
                        + "," + request.getUser().getDeliveryCity()
                ));
                NavigationManager.startActivity(activity, intent);
                break;
            case R.id.btn_address_clipboard:
                final ClipboardManager clipboardAddress = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the visible address text, trimmed.
                ClipData clipAddress = ClipData.newPlainText(getString(R.string.address), tvAddress.getText().toString().trim());
                clipboardAddress.setPrimaryClip(clipAddress);
                showSmallPopup(getString(R.string.address_copied_to_clipboard));
                break;
            case R.id.btn_phone:
                // The phone dialog offers two actions: the select button places a call and the
                // take button sends an SMS. Both go to the delivery phone and then close the
                // dialog.
                final AppetitPhoneDialog d = new AppetitPhoneDialog(this);
                d.getSelectButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(request.getUser().getDeliveryPhone());
                        d.dismiss();
                    }
                });
                d.getTakeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSms(request.getUser().getDeliveryPhone());
                        d.dismiss();
                    }
                });
                d.show();
                break;
            case R.id.btn_phone_clipboard:
                final ClipboardManager clipboardPhone = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the visible text, which includes the name line as well as the phone,
                // matching the "name and phone copied" message.
                ClipData clipPhone = ClipData.newPlainText(getString(R.string.phone_number), tvPhone.getText().toString().trim());
                clipboardPhone.setPrimaryClip(clipPhone);
                showSmallPopup(getString(R.string.name_and_phone_copied_to_clipboard));
                break;
            case R.id.btn_guest_info_reject:
                dialog.setDescription(getString(R.string.are_you_sure_decline_request));
                // The decline request is sent only after the user confirms with the positive
                // button; the negative button does nothing here.
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rejectOrder();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.btn_guest_info_accept:
                dialog.setDescription(getString(R.string.are_you_sure_accept_request));
                // Accept runs only after the user confirms with the positive button.
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        acceptOrder();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    private void rejectOrder() {
        // The progress indicator stays up until the shared callback closes it.
        ProgressManager.getDefault().show(activity);
        // Sends the order id with the status "cook_declined". The response goes to the same
        // callback that accept uses.
        APIManager.getAPIService(getApplicationContext()).orderDecline(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), orderId, "cook_declined", callback);
    }

    private void acceptOrder() {
        ProgressManager.getDefault().show(activity);
        // Sends "cook_approved" along with the portion count that came from the extras.
        APIManager.getAPIService(getApplicationContext()).orderAccept(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), orderId, "cook_approved", portions, callback);
    }

    /**
     * Shared by accept and reject. On success it closes the progress indicator and shows the
     * server's message; its OK button closes the dialog and goes back. On failure it closes the
     * progress indicator and hands the error to APIManager. Both paths do nothing when the
     * activity is not in the foreground.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(GuestInfo.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(keyMessageResponse.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
