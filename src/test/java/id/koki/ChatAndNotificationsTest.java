/*
 * Robolectric tests that drive the chat, notification list, notification detail, rating and report
 * screens against the in-process BackendServer and ChatServer, which share one Store. Each test
 * seeds the Store with cooks, guests, meals and orders, logs a user in, and opens a screen from a
 * plain Intent or from the Intent that the previous tap started, as returned by next(). It then
 * asserts on views, on values saved in Prefs and on what the stub servers recorded. Other room
 * members are plain socket.io clients from phone(), and say() blocks until the room holds a given
 * number of messages, so messages arrive in a known order. The Store, Prefs, the EventBus, the
 * Joda clock and the running servers are static, so tests that change them put them back or pause
 * their screens.
 */
package id.koki;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import id.koki.activities.Chat;
import id.koki.activities.GuestRating;
import id.koki.activities.MainActivity;
import id.koki.activities.NotificationMessageDetails;
import id.koki.activities.Notifications;
import id.koki.activities.RateAndReview;
import id.koki.activities.ReportAProblem;
import id.koki.activities.RequestAccepted;
import id.koki.helper.Prefs;
import id.koki.helper.SocketIOManager;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.ChatServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat, notifications, rating the cook and reporting a problem (issue 12), through the real
 * screens against the backend replacement and its chat. The push service's branches are in
 * PushTest.
 */
public class ChatAndNotificationsTest extends AppTest {

    /**
     * The Robolectric application for the running test, used to build Intents, read string
     * resources and read and write Prefs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // =============================== the jobs ===============================

    /** 1. From a chat notification into the room: history, rows, send, receive, bell, leaving. */
    @Test
    public void chatInTheMealsRoom() throws Exception {
        Store.User ana = cook("Ana", null), ben = guest("Ben"), cid = guest("Cid");
        Store.Meal meal = BackendServer.placeMeal(ana, "Soup", "event", 4, 25000);
        // Sticky events are delivered when a subscriber registers, so any left by earlier tests
        // are cleared before the chat screens register here.
        EventBus.getDefault().removeAllStickyEvents();
        answer(ana, order(ben, meal), Store.ORDER_APPROVED);
        answer(ana, order(cid, meal), Store.ORDER_APPROVED);
        // Both phones join the room before anyone speaks, so the server's history holds every
        // message below.
        SocketIOClient anaPhone = phone(ana, meal), cidPhone = phone(cid, meal);
        // The last argument to say() is the room's running total, not a per-phone count: 1 after
        // "Welcome!", 2 after "Hi all".
        say(anaPhone, meal, "Welcome!", 1);
        say(cidPhone, meal, "Hi all", 2);

        logIn(ben);
        Notifications list = open(Notifications.class, new Intent(app, Notifications.class));
        RecyclerView rows = list.findViewById(R.id.rv_notifications);
        // Ben has three rows here, newest first, so row 0 is Cid's latest chat message, shown with
        // its sender prefix.
        waitUntil(() -> laidOut(rows).getChildCount() == 3);
        assertEquals("Cid: Hi all", text(rows.getChildAt(0), R.id.message));
        laidOut(rows).getChildAt(0).performClick();
        // Chat is built from the Intent the row's tap started, so it opens on the room that
        // notification named.
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, next(Chat.class)).setup();
        Chat chat = controller.get();
        RecyclerView messages = chat.findViewById(R.id.rv_chat);
        // Uses the longer wait because the history comes over the socket after the screen
        // connects.
        waitLong(() -> chatRows(messages).size() == 2);
        // Ana's line is labelled by the cook row layout and Cid's by the other-guest layout, and
        // Cid's text keeps the "Cid: " prefix.
        assertEquals("[cook Welcome!, guest Cid: Hi all]", chatRows(messages).toString());
        assertEquals("Ana", text(chat, R.id.toolbar_title));
        // An unselected bell means chat push is on for Ben in this room.
        waitUntil(() -> !chat.findViewById(R.id.chat_notification_button).isSelected());

        ((EditText) chat.findViewById(R.id.chat_input)).setText("  Thanks  ");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The input is cleared as soon as Send is tapped, before the server echoes the message
        // back.
        assertEquals("", text(chat, R.id.chat_input));
        // The third row appears only once the server relays Ben's message, which is stored trimmed
        // as "Thanks".
        waitUntil(() -> chatRows(messages).size() == 3);
        // The cook writes while the room is open: it shows, and its push shows no notification.
        say(anaPhone, meal, "Dinner at 7", 4);
        waitUntil(() -> chatRows(messages).size() == 4);
        assertEquals("[cook Welcome!, guest Cid: Hi all, own Thanks, cook Dinner at 7]", chatRows(messages).toString());
        // The server's order matches the screen's order, oldest first.
        assertEquals(Arrays.asList("Welcome!", "Hi all", "Thanks", "Dinner at 7"), ChatServer.texts(meal.id));
        pushLatest(ben);
        // With Ben in the open room, his latest push produces no system notification.
        assertEquals(0, notifications().size());

        // The bell turns the room's push off (no more chat notifications for Ben), then on.
        chat.findViewById(R.id.chat_notification_button_holder).performClick();
        // The toggle goes through the chat server, so the test polls until the server records push
        // off for Ben.
        waitUntil(() -> !ChatServer.isPushEnabled(meal.id, ben.id));
        // Snapshot of Ben's stored notifications, so the comparison below shows that Cid's message
        // added none while push was off.
        int notes = BackendServer.notifications(ben).size();
        say(cidPhone, meal, "See you", 5);
        waitUntil(() -> chatRows(messages).size() == 5);
        // A selected bell means push is off for this room.
        assertTrue(chat.findViewById(R.id.chat_notification_button).isSelected());
        assertEquals(notes, BackendServer.notifications(ben).size());
        chat.findViewById(R.id.chat_notification_button_holder).performClick();
        // Push is turned back on so the later push after leaving the room can create a
        // notification.
        waitUntil(() -> ChatServer.isPushEnabled(meal.id, ben.id));

        // Paused, the room is left, and the next chat push shows a notification that opens Chat.
        controller.pause();
        // Pausing the screen makes the app's socket manager leave the meal's room.
        assertFalse(SocketIOManager.getActive().isJoinedInRoom(meal.id));
        say(anaPhone, meal, "Bye", 6);
        pushLatest(ben);
        // Outside the room, tapping the new notification targets the Chat screen.
        assertEquals(Chat.class.getName(), tapTarget(notifications().getAllNotifications().get(0)));
        // Chat takes its room from the chatMealId pref, which the push stores for it.
        assertEquals(meal.id, Prefs.read(app, "chatMealId"));
        // Both phones disconnect so their sockets do not outlive this test.
        anaPhone.disconnect();
        cidPhone.disconnect();
    }

    /** Scrolled up, a row that showed Cid's photo is reused for Dan, who has none: placeholder. */
    @Test
    public void chatRowOfAMemberWithoutPhotosShowsThePlaceholder() throws Exception {
        Store.User ana = cook("Ana", null), ben = guest("Ben"), cid = guest("Cid"), dan = guest("Dan");
        // The servers share this Store on other threads, so it is changed under its lock.
        synchronized (BackendServer.store()) {
            // With his photos cleared, Dan has no photo to show in chat.
            dan.profilePhotos.clear();
        }
        Store.Meal meal = BackendServer.placeMeal(ana, "Soup", "event", 4, 25000);
        EventBus.getDefault().removeAllStickyEvents();
        for (Store.User u : Arrays.asList(ben, cid, dan)) answer(ana, order(u, meal), Store.ORDER_APPROVED);
        SocketIOClient danPhone = phone(dan, meal), cidPhone = phone(cid, meal);
        for (int i = 1; i <= 12; i++) say(i <= 8 ? danPhone : cidPhone, meal, "Line " + i, i);

        logIn(ben);
        // Chat reads the room from this pref, so a bare Intent is enough to open it.
        Prefs.save(app, "chatMealId", meal.id);
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)).setup();
        RecyclerView messages = controller.get().findViewById(R.id.rv_chat);
        // Waits until all 12 history messages are in the adapter before sizing the list.
        waitLong(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 12);
        // A phone-sized list shows the newest (Cid's) rows, then is scrolled up through Dan's.
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 400);
        int danRows = 0;
        // Thirty steps of 100 px, up to 3000 px in all, and each step checks only the children
        // attached at that moment.
        for (int step = 0; step < 30; step++) {
            messages.scrollBy(0, -100);
            for (int i = 0; i < messages.getChildCount(); i++) {
                if (!text(messages.getChildAt(i), R.id.tv_chat_message).startsWith("Dan:")) continue;
                ImageView photo = messages.getChildAt(i).findViewById(R.id.iv_chat_photo);
                // Each Dan row, including one recycled from a Cid row that had a photo, must show
                // the placeholder drawable.
                assertEquals(R.drawable.avatar_placeholder, photoRes(photo));
                danRows++;
            }
        }
        // Proves that the scrolling reached Dan's rows, so the loop really asserted something.
        assertTrue(danRows > 0);
        controller.pause();
        danPhone.disconnect();
        cidPhone.disconnect();
    }

    /** 3. The list of what happened to the guest's bookings, newest first; taps route by key. */
    @Test
    public void notificationsListAndWhereATapGoes() throws IOException {
        Store.User ana = cook("Ana", null), budi = cook("Budi", null), citra = cook("Citra", null), ben = guest("Ben");
        Store.Meal rendang = BackendServer.placeMeal(ana, "Rendang", "event", 4, 25000);
        Store.Meal gado = BackendServer.placeMeal(budi, "Gado-gado", "event", 4, 25000);
        Store.Meal soto = BackendServer.placeMeal(citra, "Soto", "event", 4, 25000);
        // Ben orders three meals: Rendang will be eaten, Soto canceled before its start, and
        // Gado-gado declined.
        String eaten = order(ben, rendang), canceled = order(ben, soto);
        answer(ana, eaten, Store.ORDER_APPROVED);
        answer(budi, order(ben, gado), Store.ORDER_DECLINED);
        answer(citra, canceled, Store.ORDER_APPROVED);
        // Rendang started a minute ago on the Store's clock, so ending it yields the "How was
        // Rendang?" rating note.
        rendang.startAt = BackendServer.store().now() - 60_000;
        // Soto starts in an hour, so ending it now yields "Citra canceled Soto." instead of a
        // rating.
        soto.startAt = BackendServer.store().now() + 3_600_000;
        call(ana, "POST", "/meal/end", "meal_id=" + rendang.id);
        call(citra, "POST", "/meal/end", "meal_id=" + soto.id);

        logIn(ben);
        Notifications screen = open(Notifications.class, new Intent(app, Notifications.class));
        RecyclerView rows = screen.findViewById(R.id.rv_notifications);
        // Five rows: three answers to requests, one cancel and one rating, newest first as the
        // list below shows.
        waitUntil(() -> laidOut(rows).getChildCount() == 5);
        assertEquals(Arrays.asList("Citra canceled Soto.", "How was Rendang? Rate Ana.", "Citra accepted your request for Soto.",
                "Budi declined your request for Gado-gado.", "Ana accepted your request for Rendang."), messages(rows));
        // The unread mark shows on the newest row when the list opens, while the server already
        // has every note flagged read.
        assertTrue(shown(rows.getChildAt(0).findViewById(R.id.is_read)));
        for (Store.Note n : BackendServer.notifications(ben)) assertTrue(n.read);

        laidOut(rows).getChildAt(0).performClick();
        Intent mealCanceled = next(NotificationMessageDetails.class);
        assertTrue(mealCanceled.getBooleanExtra("mealCanceled", false));
        // Tapping the row hides its unread mark.
        assertFalse(shown(laidOut(rows).getChildAt(0).findViewById(R.id.is_read)));
        laidOut(rows).getChildAt(1).performClick();
        next(RateAndReview.class);
        // The rating row opens RateAndReview and leaves the booking for it in the orderId pref.
        assertEquals(eaten, Prefs.read(app, "orderId"));
        // Row 2, Citra's acceptance of Soto, is skipped, and row 3 is Budi's decline.
        laidOut(rows).getChildAt(3).performClick();
        Intent notAccepted = next(NotificationMessageDetails.class);
        assertTrue(notAccepted.getBooleanExtra("notAccepted", false));
        laidOut(rows).getChildAt(4).performClick();
        // An accepted request goes to RequestAccepted, and the meal and message travel as extras.
        Intent accepted = next(RequestAccepted.class);
        assertEquals(rendang.id, accepted.getStringExtra("mealId"));
        assertEquals("Ana accepted your request for Rendang.", accepted.getStringExtra("message"));

        // NotificationMessageDetails in these modes: the message as title, "find another meal".
        NotificationMessageDetails canceledDetails = open(NotificationMessageDetails.class, mealCanceled);
        assertEquals("Citra canceled Soto.", text(canceledDetails, R.id.tv_notification_message_title));
        assertEquals(app.getString(R.string.we_are_sorry), text(canceledDetails, R.id.tv_notification_message_description));
        NotificationMessageDetails declined = open(NotificationMessageDetails.class, notAccepted);
        assertEquals("Budi declined your request for Gado-gado.", text(declined, R.id.tv_notification_message_title));
        declined.findViewById(R.id.btn_notification_message_another_meal).performClick();
        // "Find another meal" leads to MainActivity.
        next(MainActivity.class);
    }

    /** 4. The cook_rating push opens RateAndReview on the booking: stars first, then the review. */
    @Test
    public void rateTheCookFromTheRatingPush() throws IOException {
        Store.User ana = cook("Ana", null), ben = guest("Ben");
        // The cook ends Ben's accepted meal after its start, which creates the rating push for
        // Ben.
        String orderId = endedMeal(ana, ben);
        logIn(ben);
        pushLatest(ben);
        android.app.Notification n = notifications().getAllNotifications().get(0);
        // The screen is opened from the notification's saved content Intent, as a tap on the
        // notification would open it.
        RateAndReview rate = open(RateAndReview.class, shadowOf(n.contentIntent).getSavedIntent());
        // Waits for the cook's name, which the screen loads from the backend.
        waitUntil(() -> "Ana Cook".equals(text(rate, R.id.tv_rating_name)));

        rate.findViewById(R.id.btn_rating_done).performClick();
        // Done with no stars chosen only shows the mandatory rating popup.
        assertEquals(app.getString(R.string.rating_mandatory), popupText());
        popup().dismiss();
        ((ViewGroup) rate.findViewById(R.id.rating_stars_holder)).getChildAt(3).performClick();
        ((EditText) rate.findViewById(R.id.et_rating_description)).setText(" Lovely ");
        rate.findViewById(R.id.btn_rating_done).performClick();
        waitUntil(() -> "Thank you for rating Ana.".equals(popupText()));
        Store.Review review = BackendServer.store().reviews.get(0);
        // The review records the type "cook", the cook as the rated user, Ben as reviewer, the
        // booking, the stars and the trimmed text.
        assertEquals(Arrays.asList("cook", ana.id, ben.id, orderId, "4", "Lovely"),
                Arrays.asList(review.type, review.userId, review.reviewerId, review.orderId, "" + review.rate, review.feedback));
        popup().getOkButton().performClick();
        // The popup's OK goes on to MainActivity.
        next(MainActivity.class);
    }

    /** A rating answered while the screen is away is shown on return, and Done works again. */
    @Test
    public void ratingAnsweredWhileAwayIsShownOnReturn() throws Exception {
        Store.User ana = cook("Ana", null), ben = guest("Ben");
        endedMeal(ana, ben);
        logIn(ben);
        pushLatest(ben);
        ActivityController<RateAndReview> rate = Robolectric.buildActivity(RateAndReview.class,
                shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        waitUntil(() -> "Ana Cook".equals(text(rate.get(), R.id.tv_rating_name)));
        ((ViewGroup) rate.get().findViewById(R.id.rating_stars_holder)).getChildAt(3).performClick();
        synchronized (BackendServer.store()) { // the server answers once the screen is stopped
            // Done and the stop both happen while the lock is held, so the server's answer can
            // only reach a stopped activity.
            rate.get().findViewById(R.id.btn_rating_done).performClick();
            rate.pause().stop();
        }
        while (BackendServer.store().reviews.isEmpty()) Thread.sleep(20);
        // Extra time for the HTTP response to travel back to the app.
        Thread.sleep(300);
        // Runs the callbacks the response posted to the main thread while the screen was stopped.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        rate.restart().start().resume();
        // On return the screen shows the answer it got while stopped, and Done is enabled for
        // another try.
        assertEquals("Thank you for rating Ana.", popupText());
        assertTrue(rate.get().findViewById(R.id.btn_rating_done).isEnabled());
    }

    /** Offline on a later day, earlier on the clock than the last network popup: it shows again. */
    @Test
    public void ratingOfflineOnALaterDayShowsTheNetworkError() throws IOException {
        Store.User ana = cook("Ana", null), ben = guest("Ben");
        endedMeal(ana, ben);
        logIn(ben);
        pushLatest(ben);
        RateAndReview rate = open(RateAndReview.class, shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitUntil(() -> "Ana Cook".equals(text(rate, R.id.tv_rating_name)));
        ((ViewGroup) rate.findViewById(R.id.rating_stars_holder)).getChildAt(3).performClick();
        // 72000 is a later time of day than the 9:00 set below, as the stored 32400 (9 × 3600)
        // shows, so the check must take the day into account.
        Prefs.save(app, "errorShownTime", "72000");
        // Joda time is fixed to 9:00 on the next day.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(1).withTime(9, 0, 0, 0).getMillis());
        // With the backend down, the rating request fails.
        BackendServer.stop();
        try {
            rate.findViewById(R.id.btn_rating_done).performClick();
            // Done becomes enabled again only after the failed request has finished.
            waitUntil(() -> rate.findViewById(R.id.btn_rating_done).isEnabled());
            assertEquals(app.getString(R.string.internet_not_available), popupText());
            // The popup time is rewritten to 9:00 on the fixed clock, 32400 = 9 × 3600.
            assertEquals("32400", Prefs.read(app, "errorShownTime"));
        } finally {
            // The system clock and the backend are restored even if an assertion fails, since
            // other tests rely on both.
            DateTimeUtils.setCurrentMillisSystem();
            BackendServer.ensureStarted();
        }
    }

    /** 5. From the rating screen: a required text, createReport, and the report button hides. */
    @Test
    public void reportAProblemHidesTheReportButton() throws IOException {
        Store.User ana = cook("Ana", null), ben = guest("Ben");
        String orderId = endedMeal(ana, ben);
        logIn(ben);
        Notifications list = open(Notifications.class, new Intent(app, Notifications.class));
        RecyclerView rows = list.findViewById(R.id.rv_notifications);
        // Ben has two rows, his acceptance and the rating note, and the rating is the newer, row
        // 0.
        waitUntil(() -> laidOut(rows).getChildCount() == 2);
        laidOut(rows).getChildAt(0).performClick();
        // Built with a controller so the rating screen can be paused and resumed after the report.
        ActivityController<RateAndReview> rating = Robolectric.buildActivity(RateAndReview.class, next(RateAndReview.class)).setup();
        waitUntil(() -> "Ana Cook".equals(text(rating.get(), R.id.tv_rating_name)));
        rating.get().findViewById(R.id.btn_rating_report_a_problem).performClick();
        ReportAProblem report = open(ReportAProblem.class, next(ReportAProblem.class));
        assertEquals("Soup", text(report, R.id.tv_report_a_problem_meal_name));
        // The order label is the order_id string, a space and the booking's id.
        assertEquals(app.getString(R.string.order_id) + " " + orderId, text(report, R.id.tv_report_a_problem_order_id));

        report.findViewById(R.id.btn_report_a_problem_submit).performClick();
        // Submitting with no text only shows the required explanation popup.
        assertEquals(app.getString(R.string.explanation_required), popupText());
        popup().dismiss();
        ((EditText) report.findViewById(R.id.et_report_a_problem_description)).setText("Cold food ");
        report.findViewById(R.id.btn_report_a_problem_submit).performClick();
        waitUntil(() -> app.getString(R.string.thank_you_feedback).equals(popupText()));
        Store.Report sent = BackendServer.store().reports.get(0);
        // The report stores the trimmed text, the cook, the booking and Ben as reporter.
        assertEquals(Arrays.asList("Cold food", ana.id, orderId, ben.id), Arrays.asList(sent.message, sent.cookId, sent.orderId, sent.reporterId));
        popup().getOkButton().performClick();
        // OK on the thank-you popup closes the report screen.
        assertTrue(report.isFinishing());

        // Resuming makes the rating screen apply the sent report, and its report button turns
        // invisible.
        rating.pause().resume();
        assertEquals(View.INVISIBLE, rating.get().findViewById(R.id.btn_rating_report_a_problem).getVisibility());
        // reportSent reads back as "failed" afterwards, the same value the cook's chat test
        // expects for chatMealId.
        assertEquals("failed", Prefs.read(app, "reportSent"));
    }

    /** Opened with the rating's extras and no booking, the report opens on that cook, meal and order. */
    @Test
    public void reportAProblemWithoutABooking() {
        // Only extras are given, and no booking or order exists in the Store for these ids.
        RateAndReview rate = open(RateAndReview.class, new Intent(app, RateAndReview.class).putExtra("cookId", "7")
                .putExtra("mealId", "8").putExtra("mealName", "Soup").putExtra("cookName", "Ana Cook").putExtra("orderId", "9"));
        rate.findViewById(R.id.btn_rating_report_a_problem).performClick();
        ReportAProblem report = open(ReportAProblem.class, next(ReportAProblem.class));
        assertEquals("Soup", text(report, R.id.tv_report_a_problem_meal_name));
        assertEquals("Ana Cook", text(report, R.id.tv_report_a_problem_name));
        // The report takes the cook name, meal name and order id "9" straight from the rating
        // screen's extras.
        assertEquals(app.getString(R.string.order_id) + " 9", text(report, R.id.tv_report_a_problem_order_id));
    }

    // ======================= rules, branches, error paths =======================

    /** Chat without a meal, with a meal that is gone, and for the cook (no bell). */
    @Test
    public void chatWithoutMealOrAsTheCook() {
        Store.User ana = cook("Ana", null);
        logIn(ana);
        // With no chatMealId saved, Chat shows the unknown error popup.
        ActivityController<Chat> none = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)).setup();
        assertEquals(app.getString(R.string.unknown_error), popupText());
        popup().getOkButton().performClick();
        // OK sends the user to MainActivity.
        next(MainActivity.class);

        // "999" is a meal id the Store does not hold, so Chat reports the meal as ended.
        Prefs.save(app, "chatMealId", "999");
        ActivityController<Chat> gone = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)).setup();
        waitUntil(() -> app.getString(R.string.meal_ended).equals(popupText()));
        popup().getOkButton().performClick();
        next(MainActivity.class);

        // The cook opens the chat of her own meal.
        Prefs.save(app, "chatMealId", BackendServer.placeMeal(ana, "Soup", "event", 4, 25000).id);
        ActivityController<Chat> cooks = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)).setup();
        Chat own = cooks.get();
        waitUntil(() -> "Ana".equals(text(own, R.id.toolbar_title)));
        // The cook has no push bell in her own room.
        assertEquals(View.GONE, own.findViewById(R.id.chat_notification_button).getVisibility());
        // Once the cook's chat has opened, chatMealId reads back as "failed".
        assertEquals("failed", Prefs.read(app, "chatMealId"));
        // Paused, none of them stays in a room or on the event bus for later tests.
        none.pause();
        gone.pause();
        cooks.pause();
    }

    /** The other keys' routes, the empty list, and NotificationMessageDetails' other modes. */
    @Test
    public void otherKeysAndMessageModes() {
        Store.User ana = cook("Ana", null);
        logIn(ana);
        Notifications empty = open(Notifications.class, new Intent(app, Notifications.class));
        // A user with no notifications sees the empty-state holder and not the list.
        waitUntil(() -> shown(empty, R.id.no_content_holder));
        assertFalse(shown(empty, R.id.rv_notifications));

        Store store = BackendServer.store();
        synchronized (store) {
            // Seven notes inserted oldest first, so the newest-first list shows guest_rating at
            // row 0, chat at row 1, and rows 2 to 6 from time_out back to new_follower.
            store.notify(ana.id, "new_follower", "5", null, "Ben follows you now.", null);
            store.notify(ana.id, "CookRejected", "4", null, "Your cook application was declined.", null);
            store.notify(ana.id, "CookApproved", "4", "Welcome, cook!", "Your cook application was approved.", null);
            store.notify(ana.id, "payment_failed", "3", null, "Your card was declined.", null);
            store.notify(ana.id, "time_out", "2", null, "The cook did not answer in time.", null);
            store.notify(ana.id, "chat", "8", null, "Ben: Hello", null);
            store.notify(ana.id, "guest_rating", "9", null, "Rate your guests of Soup.", null);
        }
        Notifications screen = open(Notifications.class, new Intent(app, Notifications.class));
        RecyclerView rows = screen.findViewById(R.id.rv_notifications);
        waitUntil(() -> laidOut(rows).getChildCount() == 7);
        laidOut(rows).getChildAt(0).performClick();
        next(GuestRating.class);
        // guest_rating opens GuestRating and stores its meal id "9" in the mealId pref.
        assertEquals("9", Prefs.read(app, "mealId"));
        laidOut(rows).getChildAt(1).performClick();
        next(Chat.class);
        // chat opens Chat with its meal id "8" in the chatMealId pref.
        assertEquals("8", Prefs.read(app, "chatMealId"));
        // Each mode flag in the order of rows 2 to 6, as mapped by the insert order above.
        String[] flags = {"timeOut", "paymentFailed", "cookRequestAccepted", "cookRequestDeclined", "notification"};
        List<NotificationMessageDetails> details = new ArrayList<>();
        for (int i = 0; i < flags.length; i++) {
            laidOut(rows).getChildAt(2 + i).performClick();
            Intent intent = next(NotificationMessageDetails.class);
            // The flag name is the assertion message, so a failure names the row's mode.
            assertTrue(flags[i], intent.getBooleanExtra(flags[i], false));
            details.add(open(NotificationMessageDetails.class, intent));
        }
        // Time out and payment failed: the message as title, and "find another meal".
        assertEquals("The cook did not answer in time.", text(details.get(0), R.id.tv_notification_message_title));
        assertTrue(shown(details.get(0), R.id.btn_notification_message_another_meal));
        assertEquals("Your card was declined.", text(details.get(1), R.id.tv_notification_message_title));
        assertTrue(shown(details.get(1), R.id.btn_notification_message_another_meal));
        // The cook application's outcome: the logo and its description, no button.
        assertTrue(shown(details.get(2), R.id.img_notification_message_logo));
        assertEquals(app.getString(R.string.cook_request_accepted_description), text(details.get(2), R.id.tv_notification_message_description));
        assertFalse(shown(details.get(2), R.id.btn_notification_message_another_meal));
        assertEquals("Your cook application was declined.", text(details.get(3), R.id.tv_notification_message_title));
        assertEquals(app.getString(R.string.cook_request_declined_description), text(details.get(3), R.id.tv_notification_message_description));
        // Any other key: a plain message, no button; Close goes back.
        assertEquals("Ben follows you now.", text(details.get(4), R.id.tv_notification_message_description));
        assertFalse(shown(details.get(4), R.id.btn_notification_message_another_meal));
        details.get(4).findViewById(R.id.btn_notification_message_close).performClick();
        // Close finishes the details screen.
        assertTrue(details.get(4).isFinishing());
    }

    // =============================== helpers ===============================

    /** The guest's accepted order for the cook's meal "Soup", which the cook ends after its start. */
    private static String endedMeal(Store.User cook, Store.User guest) throws IOException {
        // The meal belongs to the given cook and is named "Soup", which the report screen test
        // reads back.
        Store.Meal meal = BackendServer.placeMeal(cook, "Soup", "event", 4, 25000);
        String orderId = order(guest, meal);
        answer(cook, orderId, Store.ORDER_APPROVED);
        // The start is moved a minute into the past on the Store's clock so that ending the meal
        // counts as eaten, not canceled.
        meal.startAt = BackendServer.store().now() - 60_000;
        call(cook, "POST", "/meal/end", "meal_id=" + meal.id);
        return orderId;
    }

    /** The next screen started, skipping none: it must be of that class. */
    private Intent next(Class<?> screen) {
        // A one-slot array lets the lambda hand back the Intent, since it cannot assign a local.
        Intent[] got = new Intent[1];
        // Each call takes one started Intent off Robolectric's queue, so asserting its class on
        // each call means none is skipped.
        waitUntil(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    /**
     * The text of each attached row in screen order, as the list shows it, newest first.
     */
    private static List<String> messages(RecyclerView rows) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) list.add(text(rows.getChildAt(i), R.id.message));
        return list;
    }

    /** The chat's rows, oldest first, each as "own", "cook" or "guest" (by layout) and its text. */
    private static List<String> chatRows(RecyclerView messages) {
        List<String> list = new ArrayList<>();
        // No adapter yet means the history has not arrived, which gives an empty list.
        if (messages.getAdapter() == null) return list;
        // Laying out first gives the adapter positions view holders to look up.
        laidOut(messages);
        // The adapter holds the newest message at position 0, so walking from the last position
        // down gives oldest first.
        for (int i = messages.getAdapter().getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder row = messages.findViewHolderForAdapterPosition(i);
            // The view type is the index into this array: 0 cook, 1 own, 2 another guest.
            String type = new String[]{"cook", "own", "guest"}[row.getItemViewType()];
            list.add(type + " " + text(row.itemView, R.id.tv_chat_message));
        }
        return list;
    }

    /** Another member's phone: a plain socket.io client, joined to the meal's room. */
    private static SocketIOClient phone(Store.User user, Store.Meal meal) throws Exception {
        // One queue first carries the connect result and then the history event.
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // The callback queues the exception when connecting fails and the client when it succeeds.
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), "http://127.0.0.1:" + BackendServer.CHAT_PORT,
                (ex, client) -> got.add(ex != null ? ex : client));
        Object connected = got.poll(30, TimeUnit.SECONDS);
        // Anything but a client, including null after the 30 s timeout, fails the test with what
        // was received.
        if (!(connected instanceof SocketIOClient)) throw new AssertionError("chat connect: " + connected);
        SocketIOClient client = (SocketIOClient) connected;
        // The history listener is registered before join so the server's reply cannot be missed.
        client.on("history", (args, ack) -> got.add(args));
        // Socket.io arguments go as a JSON array that wraps one object carrying meal, user and
        // access token.
        client.emit("join", new JSONArray().put(new JSONObject().put("meal_id", meal.id).put("user_id", user.id).put("access_token", user.token)));
        // Receiving history is the sign that the server accepted the join.
        if (got.poll(30, TimeUnit.SECONDS) == null) throw new AssertionError("no history for " + user.firstName);
        return client;
    }

    /** A message from a phone; waits until the room's history holds `count` messages. */
    private static void say(SocketIOClient phone, Store.Meal meal, String text, int count) throws Exception {
        // The server is told only the meal and the text; the sender comes from the socket's join.
        phone.emit("message", new JSONArray().put(new JSONObject().put("meal_id", meal.id).put("message", text)));
        // count is the room's total, so callers pass running totals and each call waits for its
        // own message to be stored.
        waitLong(() -> ChatServer.texts(meal.id).size() == count);
    }
}
