/*
 * Checks the app's handling of push messages, sent through the inherited push helper while logged
 * in or out. Each location in a push decides which screen a tap on the notification opens, whether
 * an IdMessageEvent is posted as a sticky EventBus event, and which Prefs key receives the id. The
 * tests find each notification by an id built from hash codes of the location and the id. A later
 * push with the same pair replaces the earlier one, and pushes of other GCM message types show
 * nothing.
 */
package id.koki;

import android.app.Application;
import android.app.Notification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import id.koki.activities.Chat;
import id.koki.activities.GuestRating;
import id.koki.activities.MainActivity;
import id.koki.activities.Notifications;
import id.koki.activities.RateAndReview;
import id.koki.gcm.GcmIntentService;
import id.koki.helper.Prefs;
import id.koki.models.CookAcceptedEvent;
import id.koki.models.CookRejectedEvent;
import id.koki.models.IdMessageEvent;
import id.koki.models.NewGuestEvent;
import id.koki.models.NewRequestEvent;
import id.koki.models.PaymentFailedEvent;
import id.koki.models.TimeOutEvent;
import id.koki.models.UserRejectEvent;
import id.koki.stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * GcmIntentService's branches (issue 12): a push is GCM's intent sent to the app's
 * GcmBroadcastReceiver, and the service the receiver starts is then run.
 */
public class PushTest extends AppTest {

    @Test
    public void eachLocationSavesOrPostsAndShowsItsNotification() {
        // Logging in comes first because, as the second test shows, a push that arrives while
        // logged out shows no notification.
        logIn(BackendServer.createUser("Ben", "Guest", "ben@example.com", "secret1"));
        Application app = RuntimeEnvironment.getApplication();
        // Clears sticky events left by earlier tests, so each getStickyEvent below can only find
        // the event that this loop's push posted.
        EventBus.getDefault().removeAllStickyEvents();
        // Each row holds the location, the activity a tap opens, and the sticky event class
        // expected with the id and raw message, or null where no event is checked.
        Object[][] cases = {
                {"chat", Chat.class, null}, {"profile", Notifications.class, NewRequestEvent.class},
                {"guests", Notifications.class, NewGuestEvent.class}, {"cook_accept_order", Notifications.class, CookAcceptedEvent.class},
                {"cook_reject_order", Notifications.class, CookRejectedEvent.class}, {"payment_failed", Notifications.class, PaymentFailedEvent.class},
                {"user_reject_order", Notifications.class, UserRejectEvent.class}, {"time_out", Notifications.class, TimeOutEvent.class},
                {"cook_rating", RateAndReview.class, null}, {"guest_rating", GuestRating.class, null},
                {"eat_out", MainActivity.class, null}, {"meal_placed", MainActivity.class, null}, {"new_follower", Notifications.class, null}};
        // Seeded with "1" so that the assertion after the loop can show that one of the pushes
        // cleared this key.
        Prefs.save(app, "reportSent", "1");
        for (Object[] c : cases) {
            String location = (String) c[0];
            push(location, "7", "About <b>" + location + "</b>");
            // The notification id is the location's hash plus the id's hash; "7".hashCode() is 55,
            // so "chat" is looked up at "chat".hashCode() + 55.
            Notification n = notifications().getNotification(location.hashCode() + "7".hashCode());
            assertEquals(location, ((Class<?>) c[1]).getName(), tapTarget(n));
            assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
            // The big text is the message with its HTML tags rendered away, while the sticky event
            // below keeps the raw message with its tags.
            assertEquals("About " + location, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            if (c[2] != null) {
                IdMessageEvent event = (IdMessageEvent) EventBus.getDefault().getStickyEvent((Class<?>) c[2]);
                assertEquals("7", event.getId());
                assertEquals("About <b>" + location + "</b>", event.getMessage());
            }
        }
        // One notification per case, which shows that no two locations in the table map to the
        // same notification id.
        assertEquals(cases.length, notifications().size());
        assertEquals("7", Prefs.read(app, "chatMealId"));
        assertEquals("7", Prefs.read(app, "orderId"));
        assertEquals("7", Prefs.read(app, "mealId"));
        // Prefs.read gives "failed" for a key with no value, as the read after Prefs.remove below
        // also shows.
        assertEquals("failed", Prefs.read(app, "reportSent"));

        // Without an id nothing is saved and the tap opens Notifications; without a location too,
        // and then the text is the notification's id.
        Prefs.remove(app, "chatMealId");
        // With no id, the notification id is just the location's hash, and the tap falls back to
        // Notifications.
        push("chat", null, "No room");
        assertEquals(Notifications.class.getName(), tapTarget(notifications().getNotification("chat".hashCode())));
        assertEquals("failed", Prefs.read(app, "chatMealId"));
        // With neither location nor id, the message's hash becomes the notification id.
        push(null, null, "Hello");
        assertEquals(Notifications.class.getName(), tapTarget(notifications().getNotification("Hello".hashCode())));
    }

    /**
     * Pushes that are dropped or that overwrite an earlier one, so that the count of notifications
     * is the thing under test.
     */
    @Test
    public void pushesThatShowNothingOrReplaceOne() {
        // Logged out: nothing is shown.
        push("chat", "7", "Hi");
        assertEquals(0, notifications().size());

        logIn(BackendServer.createUser("Ben", "Guest", "ben@example.com", "secret1"));
        // GCM's other message types are ignored.
        push("chat", "7", "Hi", "deleted_messages");
        push("chat", "7", "Hi", "send_error");
        assertEquals(0, notifications().size());

        // A newer push for the same location and id replaces the older one.
        push("time_out", "9", "First");
        push("time_out", "9", "Second");
        // Both pushes map to "time_out".hashCode() + "9".hashCode(), so the second one takes the
        // first one's place.
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With auto-cancel set, tapping the notification also removes it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
