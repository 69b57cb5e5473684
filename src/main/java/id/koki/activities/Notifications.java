package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import id.koki.R;
import id.koki.adapters.NotificationAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.Notification;
import id.koki.models.NotificationListResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen with the list of the user's notifications, opened from the drawer ("navDrawPos" 3) and
 * by tapping a push (GcmIntentService). A notification's key is the push's "open_location" and its
 * item id the push's "open_location_id", so a tap opens what that push would open, with the same
 * preferences the push service saves.
 */
public class Notifications extends BaseActivity {
    private RecyclerView rvNotifications;
    private NotificationAdapter rvNotificationsAdapter;
    private List<Notification> notifications;
    private LinearLayout noContentHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notifications);
        initializeViews();
        // Closed by the request made in onResume.
        ProgressManager.getDefault().show(activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume, so rows opened meanwhile come back marked as read.
        APIManager.getAPIService(getApplicationContext())
                .getNotifications(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), new Callback<NotificationListResponse>() {
                    @Override
                    public void success(NotificationListResponse notificationListResponse, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (notificationListResponse != null && notificationListResponse.getNotificationList() != null) {
                                notifications = Helper.addToLinkedList(notifications, notificationListResponse.getNotificationList());
                            }
                            initView();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManager.handleFailure(activity, error);
                            initView();
                        }
                    }
                });
    }

    /**
     * Shows the list, or the empty-state holder when there is nothing to show.
     */
    private void initView() {
        if (notifications != null && !notifications.isEmpty()) {
            setupAdapter();
            rvNotifications.setVisibility(View.VISIBLE);
            noContentHolder.setVisibility(View.GONE);
        } else {
            rvNotifications.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter keeps the list instance, so later fetches refill that same list and only notify.
     */
    private void setupAdapter() {
        if (rvNotificationsAdapter == null) {
            rvNotificationsAdapter = new NotificationAdapter(Notifications.this, notifications);
            rvNotificationsAdapter.setOnItemClickListener(onItemClickListener());
            rvNotifications.setAdapter(rvNotificationsAdapter);
        } else {
            rvNotificationsAdapter.notifyDataSetChanged();
        }
    }

    private NotificationAdapter.OnItemClickListener onItemClickListener() {
        return new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Notification notification = notifications.get(position);
                notification.setIsRead(true);
                rvNotificationsAdapter.notifyItemChanged(position);
                openNotification(notification);
            }
        };
    }

    /**
     * Chat, RateAndReview and GuestRating load their data from the preference the push service
     * saves for them ("chatMealId", "orderId", "mealId") when opened without extras, so the same
     * preference is saved here. The other answers to a booking, and the cook application's
     * outcome, open NotificationMessageDetails in their mode; anything else opens it as a plain
     * message.
     */
    private void openNotification(Notification notification) {
        String itemId = notification.getItemId();
        switch (notification.getKey()) {
            case "chat":
                Prefs.save(getApplicationContext(), "chatMealId", itemId);
                NavigationManager.startActivity(activity, new Intent(activity, Chat.class));
                break;
            case "cook_rating":
                // As in the push service, a new order to rate may be reported again.
                Prefs.save(getApplicationContext(), "orderId", itemId);
                Prefs.remove(getApplicationContext(), "reportSent");
                NavigationManager.startActivity(activity, new Intent(activity, RateAndReview.class));
                break;
            case "guest_rating":
                Prefs.save(getApplicationContext(), "mealId", itemId);
                NavigationManager.startActivity(activity, new Intent(activity, GuestRating.class));
                break;
            case "cook_accept_order":
                RequestSent.openRequestAccepted(this, itemId, notification.getMessage(), false);
                break;
            case "cook_reject_order":
                openMessageDetails("notAccepted", notification);
                break;
            case "time_out":
                openMessageDetails("timeOut", notification);
                break;
            case "payment_failed":
                openMessageDetails("paymentFailed", notification);
                break;
            case "meal_canceled":
                openMessageDetails("mealCanceled", notification);
                break;
            case "CookApproved":
                openMessageDetails("cookRequestAccepted", notification);
                break;
            case "CookRejected":
                openMessageDetails("cookRequestDeclined", notification);
                break;
            default:
                openMessageDetails("notification", notification);
                break;
        }
    }

    private void openMessageDetails(String flag, Notification notification) {
        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class)
                .putExtra(flag, true)
                .putExtra("title", notification.getTitle())
                .putExtra("message", notification.getMessage()));
    }

    public void initializeViews() {
        new Helper().setDrawer(Notifications.this, getApplicationContext(), toolbar, true);

        rvNotifications = (RecyclerView) findViewById(R.id.rv_notifications);
        rvNotifications.setLayoutManager(new LinearLayoutManager(this));

        //Used to show the no notifications message
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
    }
}
