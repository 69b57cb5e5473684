package id.koki;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import id.koki.gcm.GcmIntentService;
import id.koki.helper.Prefs;
import id.koki.other.AppetitPopupDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the real activities run under Robolectric against the backend
 * replacement (stubs/server), started in-process on the port the app's settings name. Each test
 * starts from an empty server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        BackendServer.ensureStarted();
    }

    @Before
    public void resetServer() {
        BackendServer.reset();
    }

    /**
     * Retrofit 1 answers on the main looper, so the looper is run while waiting. Fails after
     * about 10 s.
     */
    protected static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitUntil, for answers that may first sit out a network time-out and a retry (the
     *  chat's socket): about 30 s. */
    protected static void waitLong(BooleanSupplier cond) {
        for (int i = 0; ; i++) {
            try {
                waitUntil(cond);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    /** Writes the prefs a successful login leaves (SplashConnect, BaseActivity.loginWithFacebook). */
    protected void logIn(Store.User user) {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.saveToPreferences(context, "userAccessToken", user.token);
        Prefs.saveToPreferences(context, "userId", user.id);
        Prefs.saveToPreferences(context, "isStaff", user.staff ? "1" : "0");
        Prefs.saveToPreferences(context, "userFb", user.fbToken != null ? "true" : "false");
        if (user.email != null) {
            Prefs.saveToPreferences(context, "userEmail", user.email);
        }
    }

    // ---- helpers shared by the test classes ----

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds the screen the intent starts (it must be of that class). */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** A list laid out as on a phone, so its rows exist as views (rows on their way out, kept
     *  by the item animator, are let go). */
    protected static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        if (rv.getItemAnimator() != null) rv.getItemAnimator().endAnimations();
        return rv;
    }

    /** The newest message dialog still showing, or null (the progress dialog is a Dialog too). */
    protected static AppetitPopupDialog popup() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AppetitPopupDialog && shown.get(i).isShowing()) return (AppetitPopupDialog) shown.get(i);
        }
        return null;
    }

    /** The drawable resource a round photo (RoundedImageView) shows, read from its bitmap; 0 for none. */
    protected static int photoRes(ImageView iv) {
        if (iv.getDrawable() == null) return 0;
        Bitmap b = ((RoundedDrawable) iv.getDrawable()).getSourceBitmap();
        return shadowOf(b).getCreatedFromResId();
    }

    protected static String popupText() {
        AppetitPopupDialog d = popup();
        return d == null ? null : ((TextView) d.findViewById(R.id.tv_dialog_description)).getText().toString();
    }

    /** GCM's push intent, broadcast to the app; the receiver's started service is run. */
    protected static void push(String openLocation, String id, String message, String... typeExtra) {
        Application app = app();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message).putExtra("open_location", openLocation).putExtra("open_location_id", id);
        if (typeExtra.length > 0) intent.putExtra("message_type", typeExtra[0]);
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    /** The push GCM delivers for the user's newest notification. */
    protected static void pushLatest(Store.User to) {
        List<Store.Note> notes = BackendServer.notifications(to);
        Store.Note n = notes.get(notes.size() - 1);
        push(n.key, n.itemId, n.message);
    }

    // ---- the server, as other users would use it ----

    protected static Store.User cook(String name, String place) {
        Store.User u = BackendServer.createUser(name, "Cook", name.toLowerCase() + "@example.com", "secret12");
        BackendServer.makeCook(u, place);
        return u;
    }

    /** A REST call as that user (the way the cook's or another guest's app calls it). */
    protected static JsonObject call(Store.User as, String method, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.REST_PORT + "/api/v1" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Access-Token", as.token);
        c.setRequestProperty("User-ID", as.id);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(body, status < 400);
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    /** A booking request; market meals are bought at once. Gives the order id. */
    protected static String order(Store.User as, Store.Meal meal) throws IOException {
        return call(as, "POST", "/order", "meal_id=" + meal.id + "&number_of_portions=1").get("orderID").getAsString();
    }

    /** The cook's answer to a request: cook_approved or cook_declined. */
    protected static void answer(Store.User cook, String orderId, String status) throws IOException {
        call(cook, "POST", "/order/" + orderId + "/status", "status=" + status);
    }

    protected static Store.User guest(String name) {
        return BackendServer.createUser(name, "Guest", name.toLowerCase() + "@example.com", "secret12");
    }

    protected static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen a shown notification opens on tap. */
    protected static String tapTarget(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
