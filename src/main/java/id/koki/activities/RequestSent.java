package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import id.koki.R;
import id.koki.api.APIManagerV2;
import id.koki.helper.DateTimeHelper;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookAcceptedEvent;
import id.koki.models.CookRejectedEvent;
import id.koki.models.IdMessageEvent;
import id.koki.models.MyBookingsListItem;
import id.koki.models.PaymentFailedEvent;
import id.koki.models.TimeOutEvent;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Popup shown while a booking waits for the cook. It counts down the time the cook has left and
 * moves on when the push service posts the cook's answer for this order.
 * Extras: "orderId", plus "cookCanRespondInSeconds" and "fromBookings" (MyBookings) or
 * "cookWillRespondUntil" and "counterMinutes" (BookingRequest).
 */
public class RequestSent extends BasePopupActivity implements View.OnClickListener {

    private TextView tvTime;
    private Button btnClose;

    private String orderId;
    private boolean fromBookings = false;
    private DateTime respondUntil;

    private Handler handler = new Handler();
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public static Intent newInstance(Context context) {
        return new Intent(context, RequestSent.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_sent);
        initializeElements();

        Bundle extras = getIntent().getExtras();
        // Without an order there is nothing to wait for.
        if (extras == null) {
            finish();
            return;
        }
        orderId = extras.getString("orderId");
        fromBookings = extras.getBoolean("fromBookings", false);
        // Seconds left are counted from this device's clock, so they need no time zone. The
        // deadline string is read in the device's zone, as DateTimeHelper does everywhere.
        if (extras.containsKey("cookCanRespondInSeconds")) {
            respondUntil = DateTime.now().plusSeconds(extras.getInt("cookCanRespondInSeconds"));
        } else if (extras.getString("cookWillRespondUntil") != null) {
            respondUntil = DateTimeHelper.convertToDateTimeInstance(extras.getString("cookWillRespondUntil"));
        } else {
            respondUntil = DateTime.now().plusMinutes(extras.getInt("counterMinutes", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (respondUntil != null) {
            handler.removeCallbacks(ticker);
            tick();
        }
        // Sticky registration delivers an answer that arrived while this screen was hidden.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the time left as MM:SS and stops at 00:00; the server then sends the time-out push.
     */
    private void tick() {
        // Rounded up, so a full window starts at 15:00 and 00:00 means the time is up.
        long secondsLeft = (respondUntil.getMillis() - DateTime.now().getMillis() + 999) / 1000;
        if (secondsLeft < 0) {
            secondsLeft = 0;
        }
        tvTime.setText(getString(R.string.request_sent_waiting) + " " + String.format("%02d:%02d", secondsLeft / 60, secondsLeft % 60));
        if (secondsLeft > 0) {
            handler.postDelayed(ticker, 1000);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CookAcceptedEvent event) {
        onCookResponse(event, TYPE_ACCEPTED);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CookRejectedEvent event) {
        onCookResponse(event, TYPE_REJECTED);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TimeOutEvent event) {
        onCookResponse(event, TYPE_TIMEOUT);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PaymentFailedEvent event) {
        onCookResponse(event, TYPE_PAYMENT_FAILED);
    }

    /**
     * The event id is the order id of the push. Answers for other orders stay sticky.
     */
    private void onCookResponse(IdMessageEvent event, int type) {
        if (orderId == null || !orderId.equals(event.getId())) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        handler.removeCallbacks(ticker);

        switch (type) {
            case TYPE_ACCEPTED:
                openRequestAccepted(this, orderId, event.getMessage(), true);
                break;
            case TYPE_REJECTED:
                openMessageDetails("notAccepted", event.getMessage());
                break;
            case TYPE_TIMEOUT:
                openMessageDetails("timeOut", event.getMessage());
                break;
            case TYPE_PAYMENT_FAILED:
                openMessageDetails("paymentFailed", event.getMessage());
                break;
            default:
                break;
        }
    }

    private void openMessageDetails(String flag, String message) {
        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class)
                .putExtra(flag, true)
                .putExtra("message", message));
        finish();
    }

    /**
     * RequestAccepted needs the whole booking, so it is fetched first; the extras are those
     * MyBookings gives it, plus the push message. Notifications opens it the same way, with the
     * notification's item id as the order id.
     */
    static void openRequestAccepted(final BaseActivity activity, String orderId, final String message,
                                    final boolean finishAfter) {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getSingleBooking(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                orderId,
                new Callback<MyBookingsListItem>() {
                    @Override
                    public void success(MyBookingsListItem booking, Response response) {
                        if (activity.isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            Intent intent = new Intent(activity.getApplicationContext(), RequestAccepted.class);
                            intent.putExtra("key_object", Helper.serializeObject(booking))
                                    .putExtra("dateTimeStart", booking.getMeal().getDateTimeStart())
                                    .putExtra("mealId", booking.getMeal().getId())
                                    .putExtra("userLatitude", booking.getMeal().getCook().getLatitude())
                                    .putExtra("userLongitude", booking.getMeal().getCook().getLongitude())
                                    .putExtra("message", message);
                            NavigationManager.startActivity(activity, intent);
                            if (finishAfter) {
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (activity.isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_request_sent_close:
                // From MyBookings back returns there; BookingRequest has already finished, so
                // otherwise the user goes home.
                if (fromBookings) {
                    onBackPressed();
                } else {
                    NavigationManager.startActivity(activity, MainActivity.newInstance(this));
                }
                break;

            default:
                break;
        }
    }

    private void initializeElements() {
        tvTime = (TextView) findViewById(R.id.tv_request_sent_time);
        btnClose = (Button) findViewById(R.id.btn_request_sent_close);
        btnClose.setOnClickListener(this);
    }
}
