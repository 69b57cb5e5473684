/*
 * Drives the account screens end to end under Robolectric. Each test builds real activities, types
 * into fields and clicks buttons, then checks which screen was started, what popup text shows,
 * what the stub server's Store holds and what Prefs keeps. Robolectric only records started
 * activities, so helpers pop intents from the shadow queue and tests build the next screen from
 * that intent by hand. Server answers reach the UI only while the main looper runs, so every wait
 * polls a condition while idling it. Several tests hold the Store's monitor while clicking and
 * stopping a screen, so the reply lands while the screen is stopped, then check what happens after
 * it comes back.
 */
package id.koki;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import id.koki.activities.FollowFriends;
import id.koki.activities.ForgotPassword;
import id.koki.activities.MainActivity;
import id.koki.activities.PrivacyPolicy;
import id.koki.activities.Profile;
import id.koki.activities.RegisterAccountDetails;
import id.koki.activities.RegisterAccountPicture;
import id.koki.activities.SplashConnect;
import id.koki.activities.TermsOfService;
import id.koki.helper.Prefs;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the app and accounts: launcher, email login, registration, Facebook, password reset,
 * legal texts and logout, through the real screens against stubs/server.
 */
public class AccountsTest extends AppTest {

    /**
     * Application context that pref reads and hand-built intents use, fetched once per test
     * instance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next started intent, so a second call sees the one after it. It asserts the intent
     * targets expected by class name, and fails naming the launching screen's class when nothing
     * was started.
     */
    private static Intent opened(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started from " + activity.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity a screen started for a result (dropped from the plain started list too). */
    private static ShadowActivity.IntentForResult openedForResult(Activity activity) {
        // A for-result start is also queued on the plain started list. Popping that copy first
        // keeps a later opened() or assertNull on that list from finding it.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent waitOpened(Activity activity, Class<?> expected) {
        // Peeks rather than pops, so the intent stays queued for opened() to take and check.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return opened(activity, expected);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String waitPopup() {
        // Returns the newest showing popup's text once one exists. The text is read again after
        // the wait because the condition's value is discarded.
        waitUntil(() -> popupText() != null);
        return popupText();
    }

    /** Waits until the server's state holds cond, then lets its answer reach the (stopped) screen. */
    private static void waitServer(java.util.function.BooleanSupplier cond) {
        // The 10 s deadline is checked only after cond has failed, so a condition that is already
        // true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The check takes the Store's monitor, the same lock tests hold to hold back the
            // answer, so it cannot run until such a block is left.
            synchronized (BackendServer.store()) {
                if (cond.getAsBoolean()) break;
            }
            assertTrue("server state not reached", System.currentTimeMillis() < end);
            // Between checks the main looper runs for about 20 ms, so callbacks already posted go
            // ahead.
            idleFor(20);
        }
        // Once the server state is reached, 300 ms more of looper runs give the HTTP reply time to
        // return and be handled by the stopped screen.
        idleFor(300);
    }

    /** Runs the main looper for a while, so answers that arrive meanwhile are delivered. */
    private static void idleFor(long millis) {
        // Wall-clock loop that idles the looper and then sleeps 20 ms, so idleFor(300) idles about
        // 15 times. With millis 0 or less the loop body never runs.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so the test stops instead of going on
                // after a cut-short wait.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The tests expect "failed" here for a key with nothing saved, as after a wrong password or
     * after logout.
     */
    private String pref(String key) {
        return Prefs.read(app, key);
    }

    /**
     * Cook with no email or password whose Facebook fields come from the name and id. For example
     * "Rina" gives token "fb-Rina" and a uid of "fb" followed by her id. makeCook gets a null
     * place.
     */
    private static Store.User fbCook(String firstName) {
        Store.User cook = BackendServer.createUser(firstName, "Cook", null, null);
        cook.fbToken = "fb-" + firstName;
        cook.fbUid = "fb" + cook.id;
        BackendServer.makeCook(cook, null);
        return cook;
    }

    @Test
    public void startOffersTheWayInAndSendsALoggedInUserToMain() {
        // With no saved session the launcher starts nothing and shows every login, register and
        // reset control.
        SplashConnect splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        assertNull(shadowOf(splash).getNextStartedActivity());
        for (int id : new int[]{R.id.et_splash_email, R.id.et_splash_password, R.id.btn_splash_login,
                R.id.btn_splash_connect_with_facebook, R.id.btn_splash_register, R.id.btn_splash_forgot_password}) {
            assertTrue(splash.findViewById(id).isShown());
        }
        // Each button starts its screen, and that intent is popped before the next click, so the
        // second opened() checks only the forgot-password start.
        click(splash, R.id.btn_splash_register);
        opened(splash, RegisterAccountDetails.class);
        click(splash, R.id.btn_splash_forgot_password);
        opened(splash, ForgotPassword.class);

        // logIn writes the session prefs directly, so a fresh launcher finds a session, starts
        // MainActivity and finishes itself.
        logIn(BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1"));
        splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        opened(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void emailLoginSavesTheSessionAndOpensMain() {
        Store.User ana = BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        SplashConnect splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        type(splash, R.id.et_splash_email, "ana@example.com");
        type(splash, R.id.et_splash_password, "secret1");
        click(splash, R.id.btn_splash_login);

        // Login goes through the server. The prefs then hold the user's token and id, "0" for a
        // user not made staff and "false" for no Facebook token.
        waitOpened(splash, MainActivity.class);
        assertEquals(ana.token, pref("userAccessToken"));
        assertEquals(ana.id, pref("userId"));
        assertEquals("0", pref("isStaff"));
        assertEquals("false", pref("userFb"));
    }

    @Test
    public void loginChecksEmptyFieldsAndShowsTheServersAnswerToAWrongPassword() {
        BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        SplashConnect splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        type(splash, R.id.et_splash_email, "ana@example.com");
        // With the password still empty the popup is checked with no wait, since no server call is
        // involved.
        click(splash, R.id.btn_splash_login);
        assertEquals(app.getString(R.string.input_fields_required), popupText());

        type(splash, R.id.et_splash_password, "wrong12");
        click(splash, R.id.btn_splash_login);
        // The popup shows the server's own error text. The token pref still reads "failed", so no
        // session was saved.
        waitUntil(() -> "Wrong email or password.".equals(popupText()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("failed", pref("userAccessToken"));
    }

    /** Details → Picture (a photo from the gallery through AppetitPhotoDialog) → Done. */
    private ActivityController<RegisterAccountPicture> registerUpToPicture(ActivityController<RegisterAccountDetails> details,
                                                                            String email) throws Exception {
        // Takes a set-up details controller and an email that passes the format check. It stops
        // the details screen as a real launch would, then builds the picture screen from the
        // popped intent.
        RegisterAccountDetails screen = details.get();
        type(screen, R.id.et_first_name, "Mia");
        type(screen, R.id.et_last_name, "Green");
        type(screen, R.id.et_email_register, email);
        type(screen, R.id.et_password_register, "secret1");
        click(screen, R.id.btn_details_next);
        Intent next = opened(screen, RegisterAccountPicture.class);
        details.pause().stop();

        ActivityController<RegisterAccountPicture> picture = Robolectric.buildActivity(RegisterAccountPicture.class, next).setup();
        RegisterAccountPicture pictureScreen = picture.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(pictureScreen, R.id.iv_register_account_profile_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_photo_select).performClick();
        // Choosing select in the photo dialog starts a pick for a result; that same intent is used
        // below to hand the result back.
        ShadowActivity.IntentForResult pick = openedForResult(pictureScreen);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A real 40 by 30 PNG is written to the cache dir, so the returned file Uri points at a
        // decodable image.
        File photo = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(pictureScreen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo is handled asynchronously. The screen is ready once imgProfilePath no
        // longer reads "failed".
        waitUntil(() -> !pref("imgProfilePath").equals("failed"));
        // Done sends the registration. The controller is returned so callers can wait for that
        // answer, or stop the screen before it arrives.
        click(pictureScreen, R.id.btn_done_picture);
        return picture;
    }

    @Test
    public void registrationWithAPhotoOpensMain() throws Exception {
        RegisterAccountPicture picture = registerUpToPicture(
                Robolectric.buildActivity(RegisterAccountDetails.class).setup(), "mia@example.com").get();

        waitOpened(picture, MainActivity.class);
        // The store record shows what the app sent: the names, the plain password and exactly one
        // uploaded profile photo.
        Store.User mia = BackendServer.store().userByEmail("mia@example.com");
        assertEquals("Mia", mia.firstName);
        assertEquals("secret1", mia.password);
        assertEquals(1, mia.profilePhotos.size());
        assertEquals(mia.token, pref("userAccessToken"));
        assertEquals(mia.id, pref("userId"));
        assertEquals("false", pref("userFb"));
    }

    @Test
    public void registrationAnsweredWhileAwayOpensMainOnReturn() throws Exception {
        ActivityController<RegisterAccountPicture> picture;
        synchronized (BackendServer.store()) { // the server answers once the screen is stopped
            picture = registerUpToPicture(Robolectric.buildActivity(RegisterAccountDetails.class).setup(), "mia@example.com");
            picture.pause().stop();
        }
        // The user record appearing proves the registration was handled while the picture screen
        // stayed stopped. Nothing may have been started by then.
        waitServer(() -> BackendServer.store().userByEmail("mia@example.com") != null);
        assertNull(shadowOf(picture.get()).peekNextStartedActivity());

        // Only after a full restart, start and resume does MainActivity open, with the new user's
        // token saved.
        picture.restart().start().resume();
        waitOpened(picture.get(), MainActivity.class);
        assertEquals(BackendServer.store().userByEmail("mia@example.com").token, pref("userAccessToken"));
    }

    @Test
    public void takenEmailIsShownAndFocusedOnReturn() throws Exception {
        BackendServer.createUser("Ana", "Home", "mia@example.com", "secret1");
        ActivityController<RegisterAccountDetails> details = Robolectric.buildActivity(RegisterAccountDetails.class).setup();
        RegisterAccountPicture picture = registerUpToPicture(details, "mia@example.com").get();

        // The duplicate-email message from the server shows on the picture screen, no screen
        // starts, and emailTaken is set to "true".
        assertEquals("The email has already been taken.", waitPopup());
        assertNull(shadowOf(picture).getNextStartedActivity());
        assertEquals("true", pref("emailTaken"));

        // Going back and resuming the details screen puts focus on the email field and resets
        // emailTaken to "failed".
        picture.onBackPressed();
        details.start().resume();
        assertTrue(details.get().findViewById(R.id.et_email_register).hasFocus());
        assertEquals("failed", pref("emailTaken"));
    }

    @Test
    public void registrationChecksFieldsInOrderAndRequiresAPhoto() {
        // Fields are checked in a fixed order. An empty password is reported before the malformed
        // email, then the email format, then the password length.
        RegisterAccountDetails details = open(RegisterAccountDetails.class, new Intent(app, RegisterAccountDetails.class));
        type(details, R.id.et_first_name, "Mia");
        type(details, R.id.et_last_name, "Green");
        type(details, R.id.et_email_register, "mia@example");
        click(details, R.id.btn_details_next);
        assertEquals(app.getString(R.string.input_fields_required), popupText());

        type(details, R.id.et_password_register, "abc");
        click(details, R.id.btn_details_next);
        assertEquals(app.getString(R.string.email_format_invalid), popupText());

        type(details, R.id.et_email_register, "mia@example.com");
        click(details, R.id.btn_details_next);
        // "abc" is refused as short while "abcdef" below passes, so the minimum length lies
        // between 4 and 6 characters.
        assertEquals(app.getString(R.string.password_short), popupText());
        assertNull(shadowOf(details).getNextStartedActivity());

        type(details, R.id.et_password_register, "abcdef");
        click(details, R.id.btn_details_next);
        Intent next = opened(details, RegisterAccountPicture.class);
        // The details travel to the picture screen as extras; the email extra carries the typed
        // address.
        assertEquals("mia@example.com", next.getStringExtra("email"));

        RegisterAccountPicture picture = open(RegisterAccountPicture.class, next);
        // Done without a photo is refused on the device, and no user reaches the store.
        click(picture, R.id.btn_done_picture);
        assertEquals(app.getString(R.string.profile_picture_required), popupText());
        assertNull(BackendServer.store().userByEmail("mia@example.com"));
    }

    @Test
    public void facebookConnectListsFriendsWhoCookToFollowThenMain() {
        Store.User cook = fbCook("Rina");
        SplashConnect splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        click(splash, R.id.btn_splash_connect_with_facebook);
        // The Facebook login activity is started for a result. Handing back RESULT_OK with no data
        // lets the app go on and log in with the server.
        ShadowActivity.IntentForResult login = openedForResult(splash);
        assertEquals(com.facebook.FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_OK, null);

        // After Facebook login the app opens FollowFriends flagged fromLogin instead of
        // MainActivity. The saved prefs match the account the server created, with userFb "true".
        Intent follow = waitOpened(splash, FollowFriends.class);
        assertTrue(follow.getBooleanExtra("fromLogin", false));
        Store.User me = BackendServer.store().users.get(pref("userId"));
        assertEquals(me.token, pref("userAccessToken"));
        assertEquals("true", pref("userFb"));

        FollowFriends friends = open(FollowFriends.class, follow);
        RecyclerView list = friends.findViewById(R.id.rv_follow_friends);
        // The list fills asynchronously. Exactly one row is expected, for the single cook with a
        // Facebook uid.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Rina Cook", ((TextView) row.findViewById(R.id.item_tv_fb_cook_name)).getText().toString());

        // Follow adds the cook to followedCookIds on the server. A further 400 ms of looper time
        // lets the row show its unfollow button.
        row.findViewById(R.id.item_btn_fb_cook_follow).performClick();
        waitUntil(() -> me.followedCookIds.contains(cook.id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View unfollow = row.findViewById(R.id.item_btn_fb_cook_unfollow);
        assertEquals(View.VISIBLE, unfollow.getVisibility());
        // Unfollow reverses both: the server drops the id and the row shows follow again.
        unfollow.performClick();
        waitUntil(() -> !me.followedCookIds.contains(cook.id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_btn_fb_cook_follow).getVisibility());

        click(friends, R.id.btn_done_follow);
        opened(friends, MainActivity.class);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        SplashConnect splash = open(SplashConnect.class, SplashConnect.newInstance(app));
        click(splash, R.id.btn_splash_forgot_password);
        ForgotPassword forgot = open(ForgotPassword.class, opened(splash, ForgotPassword.class));

        type(forgot, R.id.et_forgot_password_email, "ana@example.com");
        click(forgot, R.id.btn_forgot_password_reset_password);
        // The success message repeats the typed address. Tapping OK on that popup finishes the
        // screen.
        assertEquals("We sent instructions to reset your password to ana@example.com.", waitPopup());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(forgot.isFinishing());
    }

    /** The answer that comes while the screen is away is shown when the user comes back. */
    @Test
    public void forgotPasswordAnswerThatCameWhileAwayIsShownOnReturn() throws InterruptedException {
        BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        ActivityController<ForgotPassword> c = Robolectric.buildActivity(ForgotPassword.class, new Intent(app, ForgotPassword.class)).setup();
        type(c.get(), R.id.et_forgot_password_email, "ana@example.com");
        // The server answers only once the screen is stopped.
        synchronized (BackendServer.store()) {
            click(c.get(), R.id.btn_forgot_password_reset_password);
            c.pause().stop();
        }
        // A second of real time lets the server answer after the lock is released. Idling then
        // delivers that answer to the stopped screen, which must show no popup yet.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
        // On return the answer is shown at once, with no wait, and its OK button finishes the
        // screen.
        c.restart().resume();
        assertEquals("We sent instructions to reset your password to ana@example.com.", popupText());
        popup().getOkButton().performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndReportsAnUnknownOne() {
        ForgotPassword forgot = open(ForgotPassword.class, new Intent(app, ForgotPassword.class));
        // Both an empty email and one with no dot in its domain fail the format check.
        click(forgot, R.id.btn_forgot_password_reset_password);
        assertEquals(app.getString(R.string.email_format_invalid), popupText());
        type(forgot, R.id.et_forgot_password_email, "nobody@example");
        click(forgot, R.id.btn_forgot_password_reset_password);
        assertEquals(app.getString(R.string.email_format_invalid), popupText());

        // A well-formed unknown address does reach the server. Its message is shown and the screen
        // stays open.
        type(forgot, R.id.et_forgot_password_email, "nobody@example.com");
        click(forgot, R.id.btn_forgot_password_reset_password);
        waitUntil(() -> "There is no account with the email nobody@example.com.".equals(popupText()));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void termsAndPrivacyOpenFromTheRegistrationLinksWithTheirLinks() {
        // The picture screen is opened straight from hand-made extras, skipping the details step.
        Intent extras = new Intent(app, RegisterAccountPicture.class).putExtra("firstName", "Mia")
                .putExtra("lastName", "Green").putExtra("email", "mia@example.com").putExtra("password", "secret1");
        RegisterAccountPicture picture = open(RegisterAccountPicture.class, extras);

        click(picture, R.id.tv_register_account_terms_of_service);
        TermsOfService terms = open(TermsOfService.class, opened(picture, TermsOfService.class));
        click(picture, R.id.tv_register_account_privacy_policy);
        PrivacyPolicy privacy = open(PrivacyPolicy.class, opened(picture, PrivacyPolicy.class));

        // Both screens use the same text view id. Once the fetched text is visible it must carry
        // link spans, the first a mailto link, and the no-content holder is gone.
        for (Activity screen : new Activity[]{terms, privacy}) {
            TextView text = screen.findViewById(R.id.tv_terms_of_service);
            waitUntil(() -> text.getVisibility() == View.VISIBLE);
            Spanned shown = (Spanned) text.getText();
            URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
            assertEquals("mailto:help@example.com", links[0].getURL());
            assertEquals(View.GONE, screen.findViewById(R.id.no_content_holder).getVisibility());
        }
        assertTrue(((TextView) terms.findViewById(R.id.tv_terms_of_service)).getText().toString().startsWith("Terms of use"));
        assertTrue(((TextView) privacy.findViewById(R.id.tv_terms_of_service)).getText().toString().startsWith("Privacy policy"));
    }

    @Test
    public void termsAndPrivacyAnsweredWhileAwayAreFetchedAgainOnReturn() {
        Intent extras = new Intent(app, RegisterAccountPicture.class).putExtra("firstName", "Mia")
                .putExtra("lastName", "Green").putExtra("email", "mia@example.com").putExtra("password", "secret1");
        RegisterAccountPicture picture = open(RegisterAccountPicture.class, extras);
        // Each row holds the link id to click, the screen class it opens and the start of that
        // screen's text.
        Object[][] screens = {{R.id.tv_register_account_terms_of_service, TermsOfService.class, "Terms of use"},
                {R.id.tv_register_account_privacy_policy, PrivacyPolicy.class, "Privacy policy"}};
        for (Object[] screen : screens) {
            click(picture, (Integer) screen[0]);
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) screen[1];
            ActivityController<? extends Activity> shown;
            synchronized (BackendServer.store()) { // the server answers once the screen is stopped
                // The screen is built and stopped under the lock, so its fetch is answered only
                // while it is stopped. Two seconds later its text is still INVISIBLE.
                shown = Robolectric.buildActivity(type, opened(picture, type)).setup();
                shown.pause().stop();
            }
            idleFor(2000);
            TextView text = shown.get().findViewById(R.id.tv_terms_of_service);
            assertEquals(View.INVISIBLE, text.getVisibility());

            // The text becomes visible with the right content only after the screen comes back.
            shown.restart().start().resume();
            waitUntil(() -> text.getVisibility() == View.VISIBLE);
            assertTrue(text.getText().toString().startsWith((String) screen[2]));
        }
    }

    @Test
    public void logoutFromProfileDropsThePushTokenAndReturnsToTheLauncher() {
        Store.User ana = BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        // A push token is set so the logout's server call can be seen clearing it.
        ana.pushToken = "device-1";
        logIn(ana);
        Profile profile = open(Profile.class, new Intent(app, Profile.class));

        click(profile, R.id.btn_profile_logout);
        // Logout first asks in a dialog; the dialog's logout button makes the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_logout).performClick();
        // On success the launcher is started, the server has dropped the push token and both
        // session prefs read "failed".
        Intent launcher = waitOpened(profile, SplashConnect.class);
        assertNull(ana.pushToken);
        assertEquals("failed", pref("userAccessToken"));
        assertEquals("failed", pref("userId"));

        SplashConnect splash = open(SplashConnect.class, launcher);
        // The new launcher finds no session, so it starts nothing and shows the login button.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.findViewById(R.id.btn_splash_login).isShown());
    }

    @Test
    public void logoutAnsweredWhileProfileIsAwayLogsOutOnReturn() {
        Store.User ana = BackendServer.createUser("Ana", "Home", "ana@example.com", "secret1");
        ana.pushToken = "device-1";
        logIn(ana);
        ActivityController<Profile> profile = Robolectric.buildActivity(Profile.class, new Intent(app, Profile.class)).setup();

        click(profile.get(), R.id.btn_profile_logout);
        synchronized (BackendServer.store()) { // the server answers once the screen is stopped
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_logout).performClick();
            profile.pause().stop();
        }
        // A cleared push token proves the logout was handled while the profile was stopped. No
        // launcher may have been started then.
        waitServer(() -> ana.pushToken == null);
        assertNull(shadowOf(profile.get()).peekNextStartedActivity());

        // Only after the full return does the profile start the launcher, and the session prefs
        // are cleared.
        profile.restart().start().resume();
        waitOpened(profile.get(), SplashConnect.class);
        assertEquals("failed", pref("userAccessToken"));
        assertEquals("failed", pref("userId"));
    }
}
