package id.koki.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import id.koki.R;
import id.koki.activities.Chat;
import id.koki.activities.GuestRating;
import id.koki.activities.MainActivity;
import id.koki.activities.Notifications;
import id.koki.activities.RateAndReview;
import id.koki.helper.Constants;
import id.koki.helper.Prefs;
import id.koki.helper.SocketIOManager;
import id.koki.models.CookAcceptedEvent;
import id.koki.models.CookRejectedEvent;
import id.koki.models.NewGuestEvent;
import id.koki.models.NewRequestEvent;
import id.koki.models.PaymentFailedEvent;
import id.koki.models.TimeOutEvent;
import id.koki.models.UserRejectEvent;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService implements Constants {
    /**
     * The name is passed to IntentService for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d("PUSH_TAG", extras.toString());
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GcmIntentService.this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; only regular messages
             * are handled, any other message type is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // It's an error.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages on the server.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // A notification is built only when neither the access token nor the user id reads
                // as "failed".
                if (!(Prefs.read(getApplicationContext(), "userAccessToken").equals("failed") || Prefs.read(getApplicationContext(), "userId").equals("failed"))) {
                    String message = extras.getString("message");
                    String openLocation = extras.getString("open_location");
                    String openLocationId = extras.getString("open_location_id");
                    // chat messages for a room that is currently joined need no notification
                    if (openLocation == null || !openLocation.equals("chat") || SocketIOManager.getActive() == null || !SocketIOManager.getActive().isJoinedInRoom(openLocationId))
                        sendNotification(message, openLocation, openLocationId);
                }
            }
        }

        // This runs on every path, including ignored message types, so the wake lock held by the
        // receiver is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The first switch needs both a location and an id. It saves the id or posts a sticky event,
     * and for chat, cook_rating and guest_rating picks the screen that reads that id on tap.
     * The second switch picks the screen for the other locations.
     */
    private void sendNotification(String message, String openLocation, String openLocationId) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = null;
        if (openLocation != null && openLocationId != null) {
            switch (openLocation) {
                case "chat":
                    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Chat.class), 0);
                    Prefs.save(getApplicationContext(), "chatMealId", openLocationId);
                    break;
                case "profile":
                    // postSticky keeps the latest event of each type, so a subscriber that
                    // registers later still receives it.
                    EventBus.getDefault().postSticky(new NewRequestEvent(openLocationId, message));
                    break;
                case "guests":
                    EventBus.getDefault().postSticky(new NewGuestEvent(openLocationId, message));
                    break;
                case "cook_accept_order":
                    EventBus.getDefault().postSticky(new CookAcceptedEvent(openLocationId, message));
                    break;
                case "cook_reject_order":
                    EventBus.getDefault().postSticky(new CookRejectedEvent(openLocationId, message));
                    break;
                case "payment_failed":
                    EventBus.getDefault().postSticky(new PaymentFailedEvent(openLocationId, message));
                    break;
                case "user_reject_order":
                    EventBus.getDefault().postSticky(new UserRejectEvent(openLocationId, message));
                    break;
                case "time_out":
                    EventBus.getDefault().postSticky(new TimeOutEvent(openLocationId, message));
                    break;
                case "cook_rating":
                    // The order id is saved and "reportSent" is cleared together, before the
                    // notification is shown.
                    Prefs.save(getApplicationContext(), "orderId", openLocationId+"");
                    Prefs.remove(getApplicationContext(), "reportSent");
                    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, RateAndReview.class), 0);
                    break;
                case "guest_rating":
                    Prefs.save(getApplicationContext(), "mealId", openLocationId+"");
                    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GuestRating.class), 0);
                    break;
                default:
                    break;
            }
        }
        // "eat_out" and "meal_placed" open MainActivity. Any other location not picked above, or
        // none, opens Notifications.
        if (openLocation != null) {
            switch (openLocation) {
                case "eat_out":
                    pendingIntent = PendingIntent.getActivity(this, 0, MainActivity.newInstance(this), 0);
                    break;
                case "meal_placed":
                    pendingIntent = PendingIntent.getActivity(this, 0, MainActivity.newInstance(this), 0);
                    break;
                default:
                    if (pendingIntent == null)
                        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Notifications.class), 0);

            }
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Notifications.class), 0);
        }

        // A null message becomes a single space, so Html.fromHtml, setContentText and
        // message.hashCode() below always get a string.
        if (message == null)
            message = " ";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_notif)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)))
                .setLights(Color.RED, 3000, 3000)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentText(message);

        mBuilder.setContentIntent(pendingIntent);
        // Posting with an ID already shown replaces that notification. A newer push for the same
        // location and id therefore replaces the older one. Without a location, identical texts
        // collapse into one. For example, "chat" with id "7" gets "chat".hashCode() + 55. The sum
        // may wrap past the int range, and the result is still a usable ID.
        mNotificationManager.notify(openLocation == null ? message.hashCode() : openLocation.hashCode() + (openLocationId == null ? 0 : openLocationId.hashCode()), mBuilder.build());
    }
}
