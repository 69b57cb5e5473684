/*
 * Robolectric tests that drive the cook's screens end to end against an in-process BackendServer
 * whose Store holds users, meals, orders, reviews and shares. Each test sets up Store data
 * directly or through the server's own routes, opens real activities through the controller
 * helper, taps views, and checks both the screens and the Store. Every controller is recorded in
 * the opened list so closeScreens can destroy it after the test. A synchronized block on the Store
 * holds back server answers while the test stops a screen; sticky EventBus posts stand in for push
 * messages. Helpers lay lists out at a fixed size, pick spinner entries, drag rows and consume
 * started intents.
 */
package id.koki;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import id.koki.activities.Cook;
import id.koki.activities.CookActive;
import id.koki.activities.CookingTips;
import id.koki.activities.CookingTipsDetails;
import id.koki.activities.CreateNewMeal;
import id.koki.activities.DietTags;
import id.koki.activities.GuestInfo;
import id.koki.activities.GuestRating;
import id.koki.activities.MainActivity;
import id.koki.activities.Meal;
import id.koki.activities.MealEditPhotos;
import id.koki.activities.MealPlaced;
import id.koki.activities.PayoutDetails;
import id.koki.fragments.CookActiveRequestsTab;
import id.koki.helper.Prefs;
import id.koki.models.NewGuestEvent;
import id.koki.models.NewRequestEvent;
import id.koki.models.UserRejectEvent;
import id.koki.other.AppetitPhoneDialog;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.AppetitShareDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cook's side (issue 9): meal history, placing and editing a meal, sharing it, the active
 * meal with its requests and guests, ending it and rating the guests, cooking tips and payout
 * details, each driven through the real screens against the backend replacement.
 */
public class CookSideTest extends AppTest {

    // ---- the jobs ----

    @Test
    public void mealHistoryTapOpensTheMealForEditing() {
        Store.User cook = cook();
        // The trailing "2" is a diet id for the old meal; the edit intent is expected to carry
        // that diet's name as dietItemName0, which the test asserts is "Vegan".
        Store.Meal old = BackendServer.placeMeal(cook, "Old soup", "event", 4, 25000, "2");
        // Set straight on the Store object, without a lock, before any screen is open, so no
        // server thread is reading the meal yet.
        old.closed = true;
        Cook screen = launch(Cook.class, Cook.newInstance(app()));
        RecyclerView rv = screen.findViewById(R.id.rv_meals);
        // The wait uses rows, which measures and lays the list out, because a RecyclerView that is
        // never laid out has no children to read.
        waitUntil(() -> rows(rv) == 1);
        assertEquals("Old soup", text(rv.getChildAt(0), R.id.item_tv_cook_history_meal_name));
        rv.getChildAt(0).performClick();
        // waitStarted drains the screen's queue of started intents until it finds CreateNewMeal,
        // so the extras below come from the tap on the history row.
        Intent edit = waitStarted(screen, CreateNewMeal.class);
        assertEquals(old.id, edit.getStringExtra("mealId"));
        assertTrue(edit.getBooleanExtra("oldMeal", false));
        assertEquals("Vegan", edit.getStringExtra("dietItemName0"));
    }

    @Test
    public void mealHistoryShowsTheDateOfAMealFromAnEarlierYear() {
        Store.User cook = cook();
        Store.Meal old = BackendServer.placeMeal(cook, "Old soup", "event", 4, 25000);
        old.closed = true;
        // Four years back: the same day of the year, leap days included.
        old.startAt = new DateTime().minusYears(4).getMillis();
        Cook screen = launch(Cook.class, Cook.newInstance(app()));
        RecyclerView rv = screen.findViewById(R.id.rv_meals);
        waitUntil(() -> rows(rv) == 1);
        assertEquals(new DateTime(old.startAt).toString("EEE dd/MM/yy"), text(rv.getChildAt(0), R.id.item_tv_cook_history_meal_time));
    }

    @Test
    public void createMealWithDietsAndPhotosPlacesIt() throws Exception {
        Store.User cook = cook();
        Cook history = launch(Cook.class, Cook.newInstance(app()));
        click(history, R.id.btn_cook_create_new_meal);
        ActivityController<CreateNewMeal> c = controller(CreateNewMeal.class, waitStarted(history, CreateNewMeal.class));
        CreateNewMeal screen = c.get();
        // The price spinner holds only its blank entry until the settings arrive from the server,
        // so a count above one means the form is ready to take input.
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.spinner_new_meal_prices)).getCount() > 1);
        type(screen, R.id.et_new_meal_name, "Fish curry");
        type(screen, R.id.et_new_meal_description, "Mild, with rice.");
        // This button selects the market type, which the Store is later expected to record as
        // "market".
        click(screen, R.id.btn_layout_market);

        // Diet tags: tick two, Done, and the form shows them on return.
        click(screen, R.id.btn_new_meal_plus_diet_tags);
        DietTags tags = launch(DietTags.class, waitStarted(screen, DietTags.class));
        RecyclerView rvTags = tags.findViewById(R.id.rv_diet_tags);
        // Six tags are listed. Rows 2 and 5, counted from zero, are ticked below, and the placed
        // meal carries diet ids [3, 6]. That shows the ids run one above the row position.
        waitUntil(() -> rows(rvTags) == 6);
        ((CheckBox) rvTags.getChildAt(2).findViewById(R.id.item_cb_diet_tags_name)).performClick();
        ((CheckBox) rvTags.getChildAt(5).findViewById(R.id.item_cb_diet_tags_name)).performClick();
        click(tags, R.id.btn_diet_tags_done);
        assertTrue(tags.isFinishing());
        // Pausing and resuming the form stands in for coming back from DietTags, so the form reads
        // the saved tags again and lists two of them.
        c.pause().resume();
        assertEquals(2, rows(screen.findViewById(R.id.rv_new_meal_diet_tags)));

        // Two photos from the gallery; in MealEditPhotos drag the first below the second, then
        // delete the one now on top.
        addPhotoFromGallery(screen, screen.findViewById(R.id.btn_new_meal_upload_photo), "imgMealCount", "1");
        // The second through the photo grid's plus tile, after the first photo.
        addPhotoFromGallery(screen, ((ViewGroup) screen.findViewById(R.id.gl_new_meal)).getChildAt(1), "imgMealCount", "2");
        // The form keeps its photos in Prefs as a count plus numbered paths. These two paths are
        // used to check the reordering and the delete below.
        String first = Prefs.read(app(), "imgMealPath1"), second = Prefs.read(app(), "imgMealPath2");
        click(screen, R.id.btn_new_meal_edit_photos);
        MealEditPhotos edit = launch(MealEditPhotos.class, waitStarted(screen, MealEditPhotos.class));
        RecyclerView rvPhotos = edit.findViewById(R.id.rv_meal_edit_photos);
        waitUntil(() -> rows(rvPhotos) == 2);
        // The drag moves the first row past the middle of the second. The two paths then swap in
        // Prefs, so imgMealPath1 holds the second photo and imgMealPath2 the first.
        dragDown(rvPhotos);
        assertEquals(second, Prefs.read(app(), "imgMealPath1"));
        assertEquals(first, Prefs.read(app(), "imgMealPath2"));
        // Row 0 now shows the photo added second. Deleting it and confirming leaves a count of 1,
        // and imgMealPath1 holds the first photo again.
        rvPhotos.getChildAt(0).findViewById(R.id.item_edit_photo_delete_btn).performClick();
        popup().getPositiveButton().performClick();
        assertEquals("1", Prefs.read(app(), "imgMealCount"));
        assertEquals(first, Prefs.read(app(), "imgMealPath1"));
        click(edit, R.id.btn_new_meal_edit_photos_done);
        // Another pause and resume, so the form picks up the photo list that MealEditPhotos left
        // in Prefs.
        c.pause().resume();

        // Index 0 of each spinner is the blank entry, so portions index 5 means five servings.
        // Price index 2 is stored as 35000, which the final-price test shows as 38,500 after the
        // commission.
        choose(screen, R.id.spinner_new_meal_portions, 5);
        choose(screen, R.id.spinner_new_meal_prices, 2);
        click(screen, R.id.btn_new_meal_place_meal);
        Intent placed = waitStarted(screen, MealPlaced.class);
        Store.Meal meal = BackendServer.store().activeMealOf(cook.id);
        assertEquals(meal.id, placed.getStringExtra("createdMealId"));
        assertEquals("Fish curry", meal.title);
        assertEquals("market", meal.type);
        assertEquals(5, meal.servings);
        assertEquals(35000, meal.price, 0);
        assertEquals("[3, 6]", meal.dietIds.toString());
        assertEquals(1, meal.photos.size());
        // Placing the meal sets the activeMeal flag in Prefs to "1". Cancelling a meal sets it
        // back to "0".
        assertEquals("1", Prefs.read(app(), "activeMeal"));
    }

    /** Opened with extras that are not the cook-photos flag, the screen shows the meal's photos. */
    @Test
    public void mealPhotosShowWhenOpenedWithOtherExtras() throws IOException {
        cook();
        // The file is written into the app's cache directory, and its absolute path is stored
        // under imgMealPath1, so the screen has one real photo file to list.
        File photo = File.createTempFile("meal", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png());
        }
        Prefs.save(app(), "imgMealCount", "1");
        Prefs.save(app(), "imgMealPath1", photo.getAbsolutePath());
        // The only extra is cookPhotos set to false, and the screen is expected to fall back to
        // the meal photos listed in Prefs.
        MealEditPhotos edit = launch(MealEditPhotos.class, new Intent(app(), MealEditPhotos.class).putExtra("cookPhotos", false));
        assertEquals(1, rows(edit.findViewById(R.id.rv_meal_edit_photos)));
    }

    @Test
    public void settingsThatCameWhileAwayAreFetchedAgainOnReturn() throws Exception {
        cook();
        // The activity is built but not set up yet, so that setup can run inside the Store lock
        // below. It is added to opened by hand because the controller helper would set it up at
        // once.
        ActivityController<CreateNewMeal> c = Robolectric.buildActivity(CreateNewMeal.class, new Intent(app(), CreateNewMeal.class));
        opened.add(c);
        // The server answers only once the screen is stopped.
        synchronized (BackendServer.store()) {
            // While this thread holds the Store lock, the settings request cannot be answered.
            // Setup, pause and stop all happen before any reply exists.
            c.setup().pause().stop();
        }
        // After the lock is released, the one-second sleep gives the server thread time to answer.
        // Idling the main looper then runs the reply's callbacks while the screen is still
        // stopped.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        c.restart().resume();
        // After restart and resume, the settings must be fetched again. The expected counts are
        // six price entries (blank plus five prices) and eleven portion entries.
        waitUntil(() -> ((Spinner) c.get().findViewById(R.id.spinner_new_meal_prices)).getCount() == 6);
        assertEquals(11, ((Spinner) c.get().findViewById(R.id.spinner_new_meal_portions)).getCount());
    }

    @Test
    public void mealPlacedWhileAwayMovesOnOnReturn() throws Exception {
        Store.User cook = cook();
        ActivityController<CreateNewMeal> c = controller(CreateNewMeal.class, new Intent(app(), CreateNewMeal.class));
        CreateNewMeal screen = c.get();
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.spinner_new_meal_prices)).getCount() > 1);
        type(screen, R.id.et_new_meal_name, "Fish curry");
        type(screen, R.id.et_new_meal_description, "Mild, with rice.");
        addPhotoFromGallery(screen, screen.findViewById(R.id.btn_new_meal_upload_photo), "imgMealCount", "1");
        choose(screen, R.id.spinner_new_meal_portions, 2);
        choose(screen, R.id.spinner_new_meal_prices, 1);
        // The server answers only once the screen is stopped.
        synchronized (BackendServer.store()) {
            // The place-meal request is sent while the lock is held, and the screen is stopped
            // before the lock is released. The server can only answer after the screen has
            // stopped.
            screen.findViewById(R.id.btn_new_meal_place_meal).performClick();
            c.pause().stop();
        }
        // The meal exists in the Store once the server has handled the request. The sleep and idle
        // then let the answer reach the stopped screen.
        waitUntil(() -> BackendServer.store().activeMealOf(cook.id) != null);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped screen does not go on to MealPlaced. It only does so, and finishes, after
        // restart and resume below.
        assertFalse(screen.isFinishing());
        c.restart().resume();
        Intent placed = waitStarted(screen, MealPlaced.class);
        assertEquals(BackendServer.store().activeMealOf(cook.id).id, placed.getStringExtra("createdMealId"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editAnEarlierMealPlacesItAgainWithItsPhotosAndDiets() throws Exception {
        Store.User cook = cook();
        Store.Meal old = BackendServer.placeMeal(cook, "Old soup", "event", 4, 25000, "1", "4");
        // The photo list and the closed flag are changed under the Store lock, so that no server
        // thread reads the meal halfway through the change.
        synchronized (BackendServer.store()) {
            old.photos.add(BackendServer.store().addPhoto(png(), "image/png"));
            old.closed = true;
        }
        Cook history = launch(Cook.class, Cook.newInstance(app()));
        RecyclerView rv = history.findViewById(R.id.rv_meals);
        waitUntil(() -> rows(rv) == 1);
        rv.getChildAt(0).performClick();
        CreateNewMeal screen = launch(CreateNewMeal.class, waitStarted(history, CreateNewMeal.class));
        // The old photo is downloaded into the form, and the old diets are kept. Picasso hands a
        // download over after a 200 ms pause on its own looper, which passes only as Robolectric's
        // paused clock moves, so the clock is moved on while waiting.
        waitUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            return "1".equals(Prefs.read(app(), "imgMealCount"));
        });
        assertEquals("Old soup", ((EditText) screen.findViewById(R.id.et_new_meal_name)).getText().toString());
        // The two old diet ids, 1 and 4, are written to Prefs as dietsCount "2". After placing
        // again, the new meal has the same ids [1, 4].
        assertEquals("2", Prefs.read(app(), "dietsCount"));
        type(screen, R.id.et_new_meal_name, "New soup");
        choose(screen, R.id.spinner_new_meal_portions, 3);
        choose(screen, R.id.spinner_new_meal_prices, 1);
        click(screen, R.id.btn_new_meal_place_meal);
        waitStarted(screen, MealPlaced.class);
        Store.Meal meal = BackendServer.store().activeMealOf(cook.id);
        assertEquals("New soup", meal.title);
        assertEquals("[1, 4]", meal.dietIds.toString());
        assertEquals(1, meal.photos.size());
        assertEquals(3, meal.servings);
    }

    @Test
    public void sharePlacedMealThenCloseGoesHome() {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 4, 25000);
        // With the userFb flag set, the share button first starts a login screen for a result. The
        // test answers that request with RESULT_OK.
        Prefs.save(app(), "userFb", "true");
        MealPlaced screen = launch(MealPlaced.class, new Intent(app(), MealPlaced.class).putExtra("createdMealId", meal.id));
        click(screen, R.id.btn_meal_placed_share_facebook);
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Delivering the login result is what opens the share dialog. The latest dialog is
        // expected to be an AppetitShareDialog.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof AppetitShareDialog);
        ((EditText) share.findViewById(R.id.et_share_dialog_description)).setText("Come and eat!");
        share.findViewById(R.id.btn_share_dialog_share).performClick();
        waitUntil(() -> popup() != null);
        assertEquals(app().getString(R.string.meal_shared), popupText());
        // The description typed into the dialog reaches the Store's first share, so the text was
        // sent to the server and not only shown.
        assertEquals("Come and eat!", BackendServer.store().shares.get(0).description);
        popup().getOkButton().performClick();
        waitStarted(screen, MainActivity.class);

        // The close button goes to MainActivity on its own as well, without a share.
        click(screen, R.id.btn_meal_placed_close);
        waitStarted(screen, MainActivity.class);
    }

    /** The share answered while the screen was stopped: its message shows on return. */
    @Test
    public void shareAnsweredWhileStoppedShowsOnReturn() throws Exception {
        Store.Meal meal = BackendServer.placeMeal(cook(), "Fish curry", "event", 4, 25000);
        Prefs.save(app(), "userFb", "true");
        ActivityController<MealPlaced> c = controller(MealPlaced.class, new Intent(app(), MealPlaced.class).putExtra("createdMealId", meal.id));
        click(c.get(), R.id.btn_meal_placed_share_facebook);
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.et_share_dialog_description)).setText("Come and eat!");
        share.findViewById(R.id.btn_share_dialog_share).performClick();
        // The screen is stopped right after the share is sent. The wait on the Store and the 300
        // ms sleep let the answer arrive while the screen is stopped.
        c.pause().stop();
        waitUntil(() -> !BackendServer.store().shares.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // No popup appears while the screen is stopped. It appears only after restart and resume.
        assertNull(popup());
        c.restart().resume();
        assertEquals(app().getString(R.string.meal_shared), popupText());
    }

    @Test
    public void activeMealShowsRequestsAndGuestsAndRefreshesOnEvents() throws Exception {
        Store.User cook = cook();
        // Six servings. The first guest asks for two portions and stays pending; the second asks
        // for one and is accepted. That gives one request and one guest in the tab titles.
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 6, 25000);
        Store.User guest = guest("Bea"), other = guest("Cid");
        book(guest, meal, 2);
        String cid = book(other, meal, 1);
        accept(cook, cid);
        CookActive screen = launch(CookActive.class, CookActive.newInstance(app()));
        ViewPager pager = screen.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals("Requests (1)", pager.getAdapter().getPageTitle(0));
        assertEquals(app().getString(R.string.guests_capitalized) + " (1)", pager.getAdapter().getPageTitle(1));
        waitUntil(() -> screen.findViewById(R.id.rv_cook_active_requests) != null
                && rows(screen.findViewById(R.id.rv_cook_active_requests)) == 1);
        RecyclerView requests = screen.findViewById(R.id.rv_cook_active_requests);
        View row = requests.getChildAt(0);
        assertEquals("Bea Guest", text(row, R.id.item_tv_cook_active_request_name));
        // The pattern accepts any time from 14:00 to 15:59.
        assertTrue(text(row, R.id.item_tv_cook_active_request_respond_until).matches("1[45]:\\d\\d"));

        // The pushes "profile", "guests" and "user_reject_order" post these events; each reloads
        // the tabs from the server.
        String dan = book(guest("Dan"), meal, 1);
        EventBus.getDefault().postSticky(new NewRequestEvent(meal.id, "Dan wants to join"));
        waitUntil(() -> "Requests (2)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));
        accept(cook, dan);
        EventBus.getDefault().postSticky(new NewGuestEvent(meal.id, "Dan is coming"));
        waitUntil(() -> String.valueOf(pager.getAdapter().getPageTitle(1)).endsWith("(2)"));
        // After sixteen minutes the first guest's request is expected to be gone. The reject
        // event's reload then shows zero requests.
        BackendServer.passMinutes(16);
        EventBus.getDefault().postSticky(new UserRejectEvent(meal.id, "Bea's request ran out"));
        waitUntil(() -> "Requests (0)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));

        // Cid, who has no photos (an empty list), rates the cook: the details get no reviewer photo.
        synchronized (BackendServer.store()) {
            // The photo list is emptied under the Store lock, so that a server thread reading the
            // user never sees a partly cleared list.
            other.profilePhotos.clear();
        }
        // The second guest rates the cook through the server's route. The meal details intent then
        // carries the review, with an empty reviewerImage because this reviewer has no photos.
        call(other, "POST", "/order/" + cid + "/cook-review", "rate=5");
        click(screen, R.id.btn_toolbar_meal_details);
        Intent details = waitStarted(screen, Meal.class);
        assertTrue(details.getBooleanExtra("isCook", false));
        assertTrue(details.getBooleanExtra("mealActive", false));
        assertEquals(meal.id, details.getStringExtra("mealId"));
        assertEquals("", details.getStringExtra("reviewerImage"));
        // Sticky events stay on the default bus until they are removed. Removing them here keeps
        // them from reaching screens in later tests.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A requester without photos (an empty list) is listed with the placeholder. */
    @Test
    public void requestFromAGuestWithoutPhotosShowsThePlaceholder() throws Exception {
        Store.Meal meal = BackendServer.placeMeal(cook(), "Fish curry", "event", 6, 25000);
        Store.User bea = guest("Bea");
        synchronized (BackendServer.store()) {
            bea.profilePhotos.clear();
        }
        book(bea, meal, 2);
        CookActive screen = launch(CookActive.class, CookActive.newInstance(app()));
        waitUntil(() -> screen.findViewById(R.id.rv_cook_active_requests) != null
                && rows(screen.findViewById(R.id.rv_cook_active_requests)) == 1);
        View row = ((RecyclerView) screen.findViewById(R.id.rv_cook_active_requests)).getChildAt(0);
        assertEquals("Bea Guest", text(row, R.id.item_tv_cook_active_request_name));
        ImageView photo = row.findViewById(R.id.item_iv_cook_active_request_image);
        // photoRes reads which drawable the request row's image shows. With an empty photo list it
        // must be the avatar placeholder.
        assertEquals(R.drawable.avatar_placeholder, photoRes(photo));
    }

    @Test
    public void requestsTabCountdownRunsOnceAndEndsWithTheTab() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 6, 25000);
        book(guest("Bea"), meal, 1);
        // A snapshot of the live threads taken before the screen opens, so tickers counts only
        // countdown threads this screen started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<CookActive> controller = controller(CookActive.class, CookActive.newInstance(app()));
        ViewPager pager = controller.get().findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null && "Requests (1)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));
        // A reload builds new tabs; the dropped requests tab's ticker ends, and the screen's close
        // ends the last one.
        book(guest("Cid"), meal, 1);
        EventBus.getDefault().postSticky(new NewRequestEvent(meal.id, "Cid wants to join"));
        waitUntil(() -> "Requests (2)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));
        EventBus.getDefault().removeAllStickyEvents();
        // After the reload, exactly one requests-tab ticker is alive. The dropped tab's ticker has
        // ended.
        waitUntil(() -> tickers(before) == 1);
        controller.pause().stop().destroy();
        // Destroying the screen must end the last ticker, leaving zero new countdown threads.
        waitUntil(() -> tickers(before) == 0);
    }

    @Test
    public void activeMarketMealShowsOnlyItsGuests() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "market", 3, 25000);
        book(guest("Bea"), meal, 1);
        CookActive screen = launch(CookActive.class, CookActive.newInstance(app()));
        ViewPager pager = screen.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        // A market meal's pager has one page, the guests tab, with no requests tab.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(app().getString(R.string.guests_capitalized) + " (1)", pager.getAdapter().getPageTitle(0));
    }

    @Test
    public void guestRequestShowsTheGuestAndIsAcceptedOrDeclined() throws Exception {
        Store.User cook = cook();
        // The Facebook tokens on the cook, the friend and the guest feed the mutual-friends and
        // mutual-interests counts, which are asserted to be one each.
        cook.fbToken = "fb-cook";
        Store.User friend = guest("Eve");
        friend.fbToken = "fb-eve";
        Store.Meal earlier = BackendServer.placeMeal(cook, "Salad", "event", 4, 25000, "1");
        Store.User guest = guest("Bea");
        guest.fbToken = "fb-bea";
        guest.fbUid = "fbBea";
        guest.deliveryPhone = "812345678";
        accept(cook, book(guest, earlier, 1));
        // The form keys are user_id[0] and rate[0], percent-encoded. A rate of 1 on the earlier
        // meal is what the guest info later shows as one thumbs up.
        call(cook, "POST", "/meal/" + earlier.id + "/guest-reviews", "user_id%5B0%5D=" + guest.id + "&rate%5B0%5D=1");
        earlier.closed = true;
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 6, 25000, "1");
        // The second meal gets two requests: this one, which is accepted below, and the one that
        // is declined through the second GuestInfo.
        String orderId = book(guest, meal, 2);
        String declinedId = book(guest("Cid"), meal, 1);

        GuestInfo info = openRequest(0);
        assertEquals("Bea Guest", text(info, R.id.tv_guest_info_name));
        assertEquals("2 " + app().getString(R.string.portions), text(info, R.id.tv_guest_info_portions));
        assertEquals("1", text(info, R.id.tv_guest_info_thumbs_up));
        assertEquals(1, ((ViewPager) info.findViewById(R.id.vp_image_slider)).getAdapter().getCount());
        assertEquals("1 " + app().getString(R.string.mutual_friends), text(info, R.id.tv_guest_info_number_mutual_friends));
        assertEquals("1 " + app().getString(R.string.mutual_interests), text(info, R.id.tv_guest_info_number_mutual_interests));
        // The countdown starts after the screen opens, so the test waits until the time text is in
        // the 14:00–15:59 range.
        waitUntil(() -> text(info, R.id.tv_guest_info_time).matches("1[45]:\\d\\d"));

        click(info, R.id.btn_phone);
        Dialog phone = ShadowDialog.getLatestDialog();
        assertTrue(phone instanceof AppetitPhoneDialog);
        ((AppetitPhoneDialog) phone).getSelectButton().performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().endsWith("812345678"));

        click(info, R.id.btn_guest_info_accept);
        assertEquals(app().getString(R.string.are_you_sure_accept_request), popupText());
        popup().getPositiveButton().performClick();
        // The accept is confirmed in the Store first. Only after that does the test wait for the
        // "You accepted" message, whose OK closes GuestInfo.
        waitUntil(() -> Store.ORDER_APPROVED.equals(BackendServer.store().orders.get(orderId).status));
        waitUntil(() -> popup() != null && popupText().startsWith("You accepted"));
        popup().getOkButton().performClick();
        assertTrue(info.isFinishing());

        // The accepted request is no longer pending. In a fresh CookActive, row 0 is therefore the
        // other guest's request, which is declined here.
        GuestInfo second = openRequest(0);
        click(second, R.id.btn_guest_info_reject);
        popup().getPositiveButton().performClick();
        waitUntil(() -> Store.ORDER_DECLINED.equals(BackendServer.store().orders.get(declinedId).status));
    }

    /** Made again (rotated) later, the countdown runs from the server's time left; it stops with the screen. */
    @Test
    public void guestRequestCountdownFollowsTheServerAndStopsWithTheScreen() throws Exception {
        Store.User cook = cook();
        book(guest("Bea"), BackendServer.placeMeal(cook, "Fish curry", "event", 6, 25000, "1"), 2);
        CookActive active = launch(CookActive.class, CookActive.newInstance(app()));
        // A one-element array lets the lambda store the list it found, so the list can be used
        // after the wait.
        RecyclerView[] requests = new RecyclerView[1];
        waitUntil(() -> (requests[0] = active.findViewById(R.id.rv_cook_active_requests)) != null && rows(requests[0]) > 0);
        requests[0].getChildAt(0).performClick();
        ActivityController<GuestInfo> screen = controller(GuestInfo.class, waitStarted(active, GuestInfo.class));
        waitUntil(() -> text(screen.get(), R.id.tv_guest_info_time).matches("1[45]:\\d\\d"));
        // Five minutes pass on the server, and the screen is recreated. The countdown must restart
        // from the server's remaining time, which is now in the 09 or 10 minute range, not from
        // the old local value.
        BackendServer.passMinutes(5);
        screen.recreate();
        waitUntil(() -> text(screen.get(), R.id.tv_guest_info_time).matches("(09|10):\\d\\d"));
        screen.pause().stop().destroy();
        // Countdown threads are instances of GuestInfo's nested or anonymous classes, whose names
        // start with "GuestInfo$". None may stay alive after the screen is destroyed.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(GuestInfo.class.getName() + "$")));
    }

    @Test
    public void removePortionFromGuestsTabKeepsAtLeastOne() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "market", 3, 25000);
        book(guest("Bea"), meal, 1);
        CookActive screen = launch(CookActive.class, CookActive.newInstance(app()));
        TextView left = waitForGuestsTab(screen);
        // Three servings minus one booked portion leaves two. After one removal the meal has two
        // servings and one free portion, and the second removal is refused.
        assertEquals("2 " + app().getString(R.string.meals_left), left.getText().toString());
        click(screen, R.id.btn_cook_active_remove_portion);
        assertEquals(app().getString(R.string.are_you_sure_remove_portion), popupText());
        popup().getPositiveButton().performClick();
        waitUntil(() -> left.getText().toString().startsWith("1 "));
        assertEquals(app().getString(R.string.portion_deleted), popupText());
        popup().dismiss();
        // A second removal on the same screen sees the count that came back, and is refused.
        click(screen, R.id.btn_cook_active_remove_portion);
        assertEquals(app().getString(R.string.at_least_one_active_portion), popupText());
        assertEquals(2, meal.servings);
        assertEquals(1, BackendServer.store().availablePortions(meal));
    }

    @Test
    public void cancelMealBeforeItStartsGoesHome() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 4, 25000);
        Meal screen = openMealDetails();
        click(screen, R.id.btn_meal_cancel);
        waitUntil(() -> popup() != null);
        assertEquals(app().getString(R.string.cancel_meal_description), popupText());
        popup().getPositiveButton().performClick();
        // The cancel completes when the Store marks the meal closed and a message containing
        // "canceled" is shown. OK then returns to MainActivity.
        waitUntil(() -> meal.closed && popup() != null && popupText().contains("canceled"));
        popup().getOkButton().performClick();
        waitStarted(screen, MainActivity.class);
        assertEquals("0", Prefs.read(app(), "activeMeal"));
    }

    @Test
    public void endMealWithGuestsThenRateThem() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 4, 25000);
        Store.User bea = guest("Bea"), cid = guest("Cid");
        accept(cook, book(bea, meal, 1));
        accept(cook, book(cid, meal, 2));
        // Moves the server clock just past the start time. For example, if the start is 90.5
        // minutes away, the division gives 90, plus one is 91 minutes. Once the meal has started,
        // the same button ends it.
        BackendServer.passMinutes((int) ((meal.startAt - BackendServer.store().now()) / 60_000) + 1);
        Meal screen = openMealDetails();
        click(screen, R.id.btn_meal_cancel);
        waitUntil(() -> popup() != null);
        assertEquals(app().getString(R.string.end_meal_description), popupText());
        popup().getPositiveButton().performClick();
        GuestRating rating = launch(GuestRating.class, waitStarted(screen, GuestRating.class));
        RecyclerView rv = rating.findViewById(R.id.rv_guest_rating);
        assertEquals(2, rows(rv));
        // Row 1 gets a thumbs down and a text. Row 0 is left as it is. The untouched guest is
        // counted in thumbs index 0 and the marked one in index 1.
        rv.getChildAt(1).findViewById(R.id.item_rb_guest_rating_thumbs_down).performClick();
        ((EditText) ((android.view.ViewGroup) rv.getChildAt(1).findViewById(R.id.item_guest_rating_description_holder)).getChildAt(0)).setText("Came late.");
        click(rating, R.id.btn_guest_rating_submit);
        waitUntil(() -> BackendServer.store().reviews.size() == 2);
        assertEquals(1, BackendServer.store().thumbs(bea.id)[0]);
        assertEquals(1, BackendServer.store().thumbs(cid.id)[1]);
        waitUntil(() -> popup() != null && app().getString(R.string.reviews_created).equals(popupText()));
        popup().getOkButton().performClick();
        waitStarted(rating, MainActivity.class);
    }

    /** Opened from the push for a meal that has no guests left: a message, and OK closes it. */
    @Test
    public void guestRatingForAMealWithNoGuestsSaysSoAndCloses() {
        Store.User cook = cook();
        // The screen takes the meal id from Prefs, as it would when opened from a push. This meal
        // has no guests.
        Prefs.save(app(), "mealId", BackendServer.placeMeal(cook, "Fish curry", "event", 4, 25000).id);
        GuestRating rating = launch(GuestRating.class, new Intent(app(), GuestRating.class));
        waitUntil(() -> popup() != null);
        assertEquals(app().getString(R.string.something_went_wrong), popupText());
        popup().getOkButton().performClick();
        assertTrue(rating.isFinishing());
    }

    @Test
    public void cookingTipOpensItsDetails() {
        cook();
        CookingTips tips = launch(CookingTips.class, CookingTips.newInstance(app()));
        RecyclerView rv = tips.findViewById(R.id.rv_cooking_tips);
        waitUntil(() -> rows(rv) == 3);
        // Row 2 is the third tip. The details screen must show the same title and the start of its
        // description.
        assertEquals("Rest the rice", text(rv.getChildAt(2), R.id.item_tv_cooking_tips_title));
        rv.getChildAt(2).performClick();
        CookingTipsDetails details = launch(CookingTipsDetails.class, waitStarted(tips, CookingTipsDetails.class));
        assertEquals("Rest the rice", text(details, R.id.tv_cooking_tips_details_title));
        assertTrue(text(details, R.id.tv_cooking_tips_details_description).startsWith("Leave cooked rice"));
    }

    @Test
    public void cookingTipsFromTheCacheStayWhenTheRefreshFails() {
        Store.User cook = cook();
        CookingTips first = launch(CookingTips.class, CookingTips.newInstance(app()));
        waitUntil(() -> rows(first.findViewById(R.id.rv_cooking_tips)) == 3);
        // Changing the stored token makes the server refuse this cook. The second CookingTips can
        // then only show what the first one cached.
        cook.token = "expired";
        CookingTips tips = launch(CookingTips.class, CookingTips.newInstance(app()));
        // Both the drawer's fetch and the refresh are refused.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AppetitPopupDialog).count() == 2);
        RecyclerView rv = tips.findViewById(R.id.rv_cooking_tips);
        // The list stays visible with the three cached rows, and the empty-content holder stays
        // hidden, even though the refresh was refused.
        assertTrue(shown(rv));
        assertEquals(3, rows(rv));
        assertFalse(shown(tips, R.id.no_content_holder));
    }

    @Test
    public void payoutDetailsAreAddedThenUpdated() {
        Store.User cook = cook();
        PayoutDetails screen = launch(PayoutDetails.class, new Intent(app(), PayoutDetails.class));
        // The looper is idled so the screen's initial load finishes before the fields are typed
        // into.
        shadowOf(Looper.getMainLooper()).idle();
        fillPayout(screen, "Ana", "Cook", "Jl. Merdeka 1", "Jakarta", "DKI", "ID123", "BANKIDJA");
        click(screen, R.id.btn_payout_details_save);
        // The save must reach the Store and be confirmed with a popup. OK then finishes the
        // screen.
        waitUntil(() -> cook.payoutDetails != null && popup() != null);
        popup().getOkButton().performClick();
        assertTrue(screen.isFinishing());

        PayoutDetails again = launch(PayoutDetails.class, new Intent(app(), PayoutDetails.class));
        // The second launch loads the stored details into the form. The IBAN field showing ID123
        // means the load has finished, so the city edit below changes only the city.
        waitUntil(() -> "ID123".equals(text(again, R.id.et_payout_details_iban)));
        type(again, R.id.et_payout_details_city, "Bandung");
        click(again, R.id.btn_payout_details_save);
        waitUntil(() -> "Bandung".equals(cook.payoutDetails.get("city")));
    }

    // ---- the rules they rest on ----

    @Test
    public void finalPriceIsPriceTimesCommissionRounded() {
        cook();
        CreateNewMeal screen = launch(CreateNewMeal.class, new Intent(app(), CreateNewMeal.class));
        Spinner prices = screen.findViewById(R.id.spinner_new_meal_prices);
        waitUntil(() -> prices.getCount() == 6);
        // Settings: 25000 ... 100000 and a commission of 1.1.
        assertEquals("25,000 IDR", prices.getItemAtPosition(1));
        // Each final price is the base price times 1.1, with a thousands separator. For example,
        // 25000 × 1.1 = 27,500 and 35000 × 1.1 = 38,500. Index 0 is the blank entry and has no
        // value.
        String[] finals = {null, "27,500", "38,500", "55,000", "82,500", "110,000"};
        for (int i = 1; i < finals.length; i++) {
            choose(screen, R.id.spinner_new_meal_prices, i);
            assertEquals(finals[i], text(screen, R.id.tv_new_meal_final_price));
        }
        // The blank entry keeps the last price.
        choose(screen, R.id.spinner_new_meal_prices, 0);
        assertEquals("110,000", text(screen, R.id.tv_new_meal_final_price));
        // Eleven portion entries: the blank entry and ten more.
        assertEquals(11, ((Spinner) screen.findViewById(R.id.spinner_new_meal_portions)).getCount());
    }

    @Test
    public void requiredFieldsBlockPlacingAMealAndSavingPayout() throws Exception {
        cook();
        CreateNewMeal screen = launch(CreateNewMeal.class, new Intent(app(), CreateNewMeal.class));
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.spinner_new_meal_prices)).getCount() > 1);
        // An empty form is refused with the required-fields message.
        click(screen, R.id.btn_new_meal_place_meal);
        assertEquals(app().getString(R.string.marked_required), popupText());
        // Name, description, portions and price, but no photo: still refused.
        type(screen, R.id.et_new_meal_name, "Fish curry");
        type(screen, R.id.et_new_meal_description, "Mild.");
        choose(screen, R.id.spinner_new_meal_portions, 2);
        choose(screen, R.id.spinner_new_meal_prices, 1);
        popup().dismiss();
        click(screen, R.id.btn_new_meal_place_meal);
        assertEquals(app().getString(R.string.marked_required), popupText());
        // With a photo but no portions picked: refused too.
        addPhotoFromGallery(screen, screen.findViewById(R.id.btn_new_meal_upload_photo), "imgMealCount", "1");
        // Choosing the blank entry, index 0, clears the portions picked earlier. The form then
        // lacks only the portions.
        choose(screen, R.id.spinner_new_meal_portions, 0);
        popup().dismiss();
        click(screen, R.id.btn_new_meal_place_meal);
        assertEquals(app().getString(R.string.marked_required), popupText());
        // None of the refusals reached the server; the Store has no meals.
        assertTrue(BackendServer.store().meals.isEmpty());

        // Payout details: one empty field and nothing is sent.
        PayoutDetails payout = launch(PayoutDetails.class, new Intent(app(), PayoutDetails.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The last value, the SWIFT field, is empty.
        fillPayout(payout, "Ana", "Cook", "Jl. Merdeka 1", "Jakarta", "DKI", "ID123", "");
        click(payout, R.id.btn_payout_details_save);
        // Any request would have had time to arrive during the sleep and idle. The screen stays
        // open, and the only user in the Store, the cook, still has no payout details.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(payout.isFinishing());
        assertNull(BackendServer.store().users.values().iterator().next().payoutDetails);
    }

    @Test
    public void everyGuestNeedsARateOrAText() throws Exception {
        Store.User cook = cook();
        Store.Meal meal = BackendServer.placeMeal(cook, "Fish curry", "event", 4, 25000);
        accept(cook, book(guest("Bea"), meal, 1));
        accept(cook, book(guest("Cid"), meal, 1));
        BackendServer.passMinutes((int) ((meal.startAt - BackendServer.store().now()) / 60_000) + 1);
        Meal screen = openMealDetails();
        click(screen, R.id.btn_meal_cancel);
        waitUntil(() -> popup() != null);
        popup().getPositiveButton().performClick();
        GuestRating rating = launch(GuestRating.class, waitStarted(screen, GuestRating.class));
        RecyclerView rv = rating.findViewById(R.id.rv_guest_rating);
        // The call is made only for its layout, so the rows below have views.
        rows(rv);
        // Thumbs down with no text is refused; back does not leave the screen either.
        rv.getChildAt(0).findViewById(R.id.item_rb_guest_rating_thumbs_down).performClick();
        click(rating, R.id.btn_guest_rating_submit);
        assertEquals(app().getString(R.string.input_fields_required), popupText());
        // Pressing back while the form is incomplete does not finish the screen.
        rating.onBackPressed();
        assertFalse(rating.isFinishing());
        // Thumbs up alone, or a text alone, is enough.
        rv.getChildAt(0).findViewById(R.id.item_rb_guest_rating_thumbs_up).performClick();
        popup().dismiss();
        click(rating, R.id.btn_guest_rating_submit);
        // Both guests are reviewed after row 0's thumbs up, so a thumbs up alone is accepted.
        waitUntil(() -> BackendServer.store().reviews.size() == 2);
    }

    // ---- helpers ----

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens are closed after each test, so none stays subscribed to the event bus. */
    @After
    public void closeScreens() {
        // Controllers that a test has already destroyed are skipped, because a destroyed activity
        // cannot be paused and stopped again.
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /**
     * setup runs the screen through create, start and resume. The controller is recorded so
     * closeScreens can destroy it after the test.
     */
    private <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c;
    }

    /**
     * For tests that only need the activity and never drive its lifecycle again.
     */
    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return controller(screen, intent).get();
    }

    /**
     * Creates a user, makes that user a cook and logs in as the cook. Each test calls this once,
     * because every call uses the same email.
     */
    private Store.User cook() {
        Store.User cook = BackendServer.createUser("Ana", "Cook", "ana@example.com", "secret1");
        BackendServer.makeCook(cook, null);
        logIn(cook);
        return cook;
    }

    /** A guest's request for a meal, made through the server's own route; gives the order id. */
    private static String book(Store.User guest, Store.Meal meal, int portions) throws IOException {
        // The order route answers with JSON. Its orderID is what accept and the Store lookups use.
        return call(guest, "POST", "/order", "meal_id=" + meal.id + "&number_of_portions=" + portions).get("orderID").getAsString();
    }

    private static void accept(Store.User cook, String orderId) throws IOException {
        // Approves the order as the cook, through the same answer route the app uses.
        answer(cook, orderId, Store.ORDER_APPROVED);
    }

    /** CookActive's requests tab, a tap on row i, and the GuestInfo that opens. */
    private GuestInfo openRequest(int i) {
        // Each call launches a new CookActive, so the row list reflects the server as it stands
        // now.
        CookActive active = launch(CookActive.class, CookActive.newInstance(app()));
        waitUntil(() -> active.findViewById(R.id.rv_cook_active_requests) != null
                && rows(active.findViewById(R.id.rv_cook_active_requests)) > i);
        ((RecyclerView) active.findViewById(R.id.rv_cook_active_requests)).getChildAt(i).performClick();
        return launch(GuestInfo.class, waitStarted(active, GuestInfo.class));
    }

    /** CookActive's meal details button, and the Meal screen in cook mode it opens. */
    private Meal openMealDetails() {
        // The pager adapter is set once the meal is loaded. Waiting for it makes sure the details
        // button has a meal to open.
        CookActive active = launch(CookActive.class, CookActive.newInstance(app()));
        waitUntil(() -> ((ViewPager) active.findViewById(R.id.pager)).getAdapter() != null);
        click(active, R.id.btn_toolbar_meal_details);
        return launch(Meal.class, waitStarted(active, Meal.class));
    }

    /** Live countdown threads of requests tabs, started since before. */
    private static long tickers(Set<Thread> before) {
        // A thread counts only if it did not exist in the snapshot and its class is nested in
        // CookActiveRequestsTab.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && t.getClass().getName().startsWith(CookActiveRequestsTab.class.getName() + "$")).count();
    }

    private static TextView waitForGuestsTab(CookActive screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        // Asks for page 1. In a pager with a single page, as for a market meal, ViewPager keeps
        // the only page.
        pager.setCurrentItem(1);
        waitUntil(() -> screen.findViewById(R.id.tv_cook_active_meals_left) != null);
        return screen.findViewById(R.id.tv_cook_active_meals_left);
    }

    /** Grants storage, taps the upload control, picks "select" and returns a small image file. */
    private static void addPhotoFromGallery(Activity screen, View button, String countKey, String count) throws IOException {
        // Storage permissions are granted first, so the upload control opens its photo dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_photo_select).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image is a real file in the cache directory, returned as a file Uri like a
        // gallery result.
        File image = File.createTempFile("pick", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png());
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The photo counts as added once its count key in Prefs reaches the expected value, for
        // example "2" for the second photo.
        waitUntil(() -> count.equals(Prefs.read(app(), countKey)));
    }

    /**
     * A long press on the first row, a move past the middle of the second, and a release. While
     * dragging, the drag manager redraws on every frame, so the looper is run a bounded number of
     * tasks at a time instead of until idle.
     */
    private static void dragDown(RecyclerView rv) {
        View a = rv.getChildAt(0), b = rv.getChildAt(1);
        // The drag runs from the centre of the first row to two pixels above the second row's
        // bottom. For rows at 0–200 and 200–400, it goes from y 100 to 398.
        float x = a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f, to = b.getBottom() - 2;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock is moved past the long-press timeout, so the press counts as a long press and
        // the drag starts.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        runTasks(20);
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of the way, with the last at the target. The looper runs a
            // few tasks after each move so the drag can follow.
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
            runTasks(5);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // After the release, more tasks run so the drop and the reorder callbacks complete. The
        // rows call lays out the final order.
        runTasks(50);
        rows(rv);
    }

    private static void runTasks(int max) {
        // Runs at most max tasks, and stops early once the main looper is idle.
        for (int i = 0; i < max && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Image bytes decoded from the base64 text below. They are written to temp files or added to
     * the Store as image/png.
     */
    private static byte[] png() {
        return Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    }

    private static void fillPayout(Activity screen, String... values) {
        // Values go into the fields in this order, so at least seven values must be passed.
        int[] ids = {R.id.et_payout_details_first_name, R.id.et_payout_details_last_name, R.id.et_payout_details_address,
                R.id.et_payout_details_city, R.id.et_payout_details_state, R.id.et_payout_details_iban, R.id.et_payout_details_swift};
        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], values[i]);
        }
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs any work the click posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a spinner entry as the dropdown would, and lets its listener run. */
    private static void choose(Activity screen, int id, int position) {
        Spinner spinner = screen.findViewById(id);
        // The listener is also called directly, with the position as the row id and a null view,
        // so its effect is in place when this returns.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** Lays the list out at a phone's size and gives the number of rows it shows. */
    private static int rows(RecyclerView rv) {
        // Exact sizes of 1080 × 5000 pixels let the list create views for its rows. Only rows that
        // fit inside 5000 pixels are counted.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv.getChildCount();
    }

    /** The next screen the activity starts, once it has started it (earlier starts are skipped). */
    private static Intent waitStarted(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each pass takes started intents off the queue and drops those for other classes. The
            // loop stops at the first match, so later starts stay queued for the next call.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

}
