/*
 * Drives the cook-application flow under Robolectric against the in-process stub backend. Each
 * test creates users in BackendServer's store, logs one in, and builds each activity by hand from
 * the intent the previous screen started. It then clicks views and checks both the screen and the
 * store records that the server changed. Many screens answer only after a server round trip, so
 * later states are reached through waitUntil, nextStarted or popup. Results of started activities,
 * such as the place picker and the gallery, are delivered by answer, and pickFromGallery builds on
 * it.
 */
package id.koki;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import id.koki.activities.Cook;
import id.koki.activities.CookRequest;
import id.koki.activities.CookRequestDetails;
import id.koki.activities.CreateNewMeal;
import id.koki.activities.CreateNewMealVerification;
import id.koki.activities.GetVerified;
import id.koki.activities.Help;
import id.koki.activities.InVerificationProcess;
import id.koki.activities.MainActivity;
import id.koki.activities.MealEditPhotos;
import id.koki.activities.MealPlaced;
import id.koki.activities.ProfileEditPhotos;
import id.koki.activities.RateAndReview;
import id.koki.fragments.CookRequestInReviewTab;
import id.koki.fragments.CookRequestRequestsTab;
import id.koki.helper.Prefs;
import id.koki.other.AppetitPhotoDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Becoming a cook (GetVerified → CreateNewMeal → CreateNewMealVerification → MealPlaced), the
 * pending application, the cook details editor and the staff review of applications.
 */
public class VerificationTest extends AppTest {

    @Test
    public void applyToBecomeACook() throws Exception {
        // The test reads ana's fields directly at the end, so it depends on this record reflecting
        // what the server stored.
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        logIn(ana);
        // Every photo step below runs with both storage permissions already granted.
        grantStorage();

        ActivityController<GetVerified> controller = Robolectric.buildActivity(GetVerified.class,
                new Intent(app(), GetVerified.class)).setup();
        GetVerified get = controller.get();
        // Clicking the address field starts the place picker for a result. answer then returns
        // coordinates, and the screen fills in the address and city from them.
        get.findViewById(R.id.et_get_verified_address).performClick();
        answer(get, new Intent().putExtra("latitude", -6.1949).putExtra("longitude", 106.823));
        // Filling the fields happens after the coordinates are looked up, so the check waits until
        // the address is no longer empty.
        waitUntil(() -> text(get, R.id.et_get_verified_address).length() > 0);
        assertEquals("Jalan M.H. Thamrin 1", text(get, R.id.et_get_verified_address));
        assertEquals("Jakarta", text(get, R.id.et_get_verified_city));
        type(get, R.id.et_get_verified_address_note, "Blue gate");
        type(get, R.id.et_get_verified_phone, "812345678");
        type(get, R.id.et_get_verified_about_you, "I cook Padang food.");

        // One photo here, a second one in MealEditPhotos; back here the grid shows both.
        get.findViewById(R.id.btn_get_verified_upload_photo).performClick();
        // The pause before the gallery result and the resume after it follow the real lifecycle,
        // where onActivityResult comes before onResume.
        controller.pause(); // the gallery covers the screen, which resumes after the result
        pickFromGallery(get);
        controller.resume();
        // The screen counts its chosen cook photos in the imgCookCount pref. Once it reads "1",
        // the first photo has been handled.
        waitUntil(() -> "1".equals(Prefs.read(app(), "imgCookCount")));
        ViewGroup grid = get.findViewById(R.id.gl_get_verified);
        // The last tile in the grid is the edit tile. Its click starts MealEditPhotos with the
        // cookPhotos flag set.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Intent editIntent = shadowOf(get).getNextStartedActivity();
        assertTrue(editIntent.getBooleanExtra("cookPhotos", false));
        // GetVerified stays paused while the editor is on top. On resume, its grid is rebuilt with
        // the second photo added in the editor.
        controller.pause();
        MealEditPhotos edit = Robolectric.buildActivity(MealEditPhotos.class, editIntent).setup().get();
        RecyclerView editList = edit.findViewById(R.id.rv_meal_edit_photos);
        assertEquals(1, editList.getAdapter().getItemCount());
        edit.findViewById(R.id.btn_new_meal_edit_photos_upload_plus).performClick();
        pickFromGallery(edit);
        waitUntil(() -> editList.getAdapter().getItemCount() == 2);
        edit.findViewById(R.id.btn_new_meal_edit_photos_done).performClick();
        controller.resume();
        assertEquals(2 + 2, grid.getChildCount()); // two photos, the upload and the edit tile

        get.findViewById(R.id.btn_get_verified_next).performClick();
        // Next waits for the server's answer before starting CreateNewMeal, so a plain
        // getNextStartedActivity could still be null here.
        Intent mealIntent = nextStarted(get);
        assertTrue(mealIntent.getBooleanExtra("verification", false));
        CreateNewMeal meal = Robolectric.buildActivity(CreateNewMeal.class, mealIntent).setup().get();
        type(meal, R.id.et_new_meal_name, "Rendang");
        type(meal, R.id.et_new_meal_description, "Beef slow-cooked in coconut milk.");
        meal.findViewById(R.id.btn_new_meal_upload_photo).performClick();
        pickFromGallery(meal);
        // For meal photos the counter is kept in imgMealCount instead.
        waitUntil(() -> "1".equals(Prefs.read(app(), "imgMealCount")));
        meal.findViewById(R.id.btn_new_meal_place_meal).performClick();

        // Placing the meal starts the verification screen without a server round trip, so the
        // intent can be read at once.
        CreateNewMealVerification send = Robolectric.buildActivity(CreateNewMealVerification.class,
                shadowOf(meal).getNextStartedActivity()).setup().get();
        assertEquals("Rendang", text(send, R.id.tv_new_meal_verification_meal_name));
        send.findViewById(R.id.btn_new_meal_verification_send).performClick();
        // Send does wait for the server, and its reply starts MealPlaced with the verification
        // flag set.
        Intent placed = nextStarted(send);
        assertTrue(placed.getBooleanExtra("verification", false));
        Robolectric.buildActivity(MealPlaced.class, placed).setup();
        // By the time MealPlaced has been set up, the pending state is cached in the
        // inVerificationProcess pref.
        assertEquals("1", Prefs.read(app(), "inVerificationProcess"));

        Store.CookApplication application = BackendServer.store().openApplicationOf(ana.id);
        assertEquals("pending", application.status);
        // The test meal belongs to the application: it has one photo. The two cook photos belong
        // to ana's gallery instead.
        Store.Meal testMeal = BackendServer.store().meals.get(application.mealId);
        assertEquals("Rendang", testMeal.title);
        assertEquals(1, testMeal.photos.size());
        assertEquals(2, ana.gallery.size());
        assertEquals("Jalan M.H. Thamrin 1, Jakarta", ana.address + ", " + ana.city);
        assertEquals("Blue gate / 812345678 / I cook Padang food.", ana.addressNote + " / " + ana.phone + " / " + ana.cookDescription);
    }

    @Test
    public void pendingApplicationIsCanceled() {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        // The application is filed straight on the server, so the app can only learn about it from
        // its own requests.
        Store.CookApplication application = BackendServer.applyAsCook(ana, "Rendang");
        logIn(ana);

        // The drawer's cook entry opens InVerificationProcess because the application is pending.
        Intent pending = drawerCookEntry();
        assertEquals(InVerificationProcess.class.getName(), pending.getComponent().getClassName());
        InVerificationProcess screen = Robolectric.buildActivity(InVerificationProcess.class, pending).setup().get();
        screen.findViewById(R.id.btn_in_verification_process_cancel).performClick();
        // Canceling shows two popups in order: a confirmation answered with the positive button,
        // then a notice closed with OK.
        popup(app().getString(R.string.are_you_sure_cancel_verification)).findViewById(R.id.btn_dialog_positive).performClick();
        popup(app().getString(R.string.verification_canceled)).findViewById(R.id.btn_dialog_ok).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is one bit of the flags. A nonzero AND result means the home
        // screen replaces the whole task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("canceled", application.status);

        // Nothing pending any more: the cook entry leads to the application form again.
        assertEquals(GetVerified.class.getName(), drawerCookEntry().getComponent().getClassName());
    }

    @Test
    public void cookEditsDetailsAndGallery() throws Exception {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        BackendServer.applyAsCook(ana, "Rendang");
        BackendServer.makeCook(ana, null);
        logIn(ana);
        grantStorage();
        drawerCookEntry(); // any drawer screen caches the user data, as before Profile's cook tab

        GetVerified get = Robolectric.buildActivity(GetVerified.class,
                new Intent(app(), GetVerified.class).putExtra("editCook", true)).setup().get();
        assertEquals(app().getString(R.string.cook_details), text(get, R.id.toolbar_title));
        assertEquals(app().getString(R.string.save), text(get, R.id.btn_get_verified_next));
        assertEquals("Blue gate", text(get, R.id.et_get_verified_address_note));

        // A gallery photo goes to the server at once; the grid's edit tile opens ProfileEditPhotos.
        get.findViewById(R.id.btn_get_verified_upload_photo).performClick();
        pickFromGallery(get);
        // In editing mode a photo is uploaded at once, so the server's gallery is checked instead
        // of a photo-count pref.
        waitUntil(() -> ana.gallery.size() == 1);
        ViewGroup grid = get.findViewById(R.id.gl_get_verified);
        // The grid holds one photo plus the upload tile and the edit tile.
        waitUntil(() -> grid.getChildCount() == 1 + 2);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Intent editIntent = shadowOf(get).getNextStartedActivity();
        assertEquals(ProfileEditPhotos.class.getName(), editIntent.getComponent().getClassName());
        assertTrue(editIntent.getBooleanExtra("cookPhotos", false));
        ProfileEditPhotos edit = Robolectric.buildActivity(ProfileEditPhotos.class, editIntent).setup().get();
        RecyclerView list = edit.findViewById(R.id.rv_meal_edit_photos);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Without a layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layOut(edit);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_edit_photo_delete_btn).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_dialog_positive).performClick();
        // The check waits until the server's gallery and the on-screen list both reflect the
        // deletion.
        waitUntil(() -> ana.gallery.isEmpty() && list.getAdapter().getItemCount() == 0);

        type(get, R.id.et_get_verified_address_note, "Green door");
        type(get, R.id.et_get_verified_phone, "811111111");
        get.findViewById(R.id.btn_get_verified_next).performClick();
        popup(app().getString(R.string.cook_details_updated)).findViewById(R.id.btn_dialog_ok).performClick();
        // Confirming the saved-details notice closes the screen.
        assertTrue(get.isFinishing());
        assertEquals("Green door / 811111111", ana.addressNote + " / " + ana.phone);
    }

    /** With no user data cached yet, the details saved are cached from the server's answer. */
    @Test
    public void cookSavesDetailsWithNoCachedUserData() throws Exception {
        // Unlike cookEditsDetailsAndGallery, this test skips drawerCookEntry, so the editor has to
        // load the address note from the server before it appears.
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        BackendServer.applyAsCook(ana, "Rendang");
        BackendServer.makeCook(ana, null);
        logIn(ana);
        GetVerified get = Robolectric.buildActivity(GetVerified.class,
                new Intent(app(), GetVerified.class).putExtra("editCook", true)).setup().get();
        waitUntil(() -> "Blue gate".equals(text(get, R.id.et_get_verified_address_note)));
        type(get, R.id.et_get_verified_phone, "811111111");
        get.findViewById(R.id.btn_get_verified_next).performClick();
        popup(app().getString(R.string.cook_details_updated)).findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(get.isFinishing());
        assertEquals("811111111", ana.phone);
    }

    @Test
    public void staffVerifiesACook() {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        Store.CookApplication application = BackendServer.applyAsCook(ana, "Rendang");
        // Requests are reviewed by a staff user, not by the applicant.
        logIn(staff());

        // The tab titles carry live counts. One request is waiting and none is in review, so the
        // application sits in the Requests tab.
        CookRequestDetails details = openRequest(CookRequestRequestsTab.class, "Requests (1)", "In review (0)");
        assertEquals("Rendang", text(details, R.id.tv_cook_request_details_meal_name));
        assertEquals("Ana Lee", text(details, R.id.tv_cook_request_details_user_name));
        details.findViewById(R.id.btn_cook_request_details_review_the_cook).performClick();
        popup(app().getString(R.string.are_you_sure_review)).findViewById(R.id.btn_dialog_positive).performClick();
        // The notice names the applicant by first name.
        popup("You are now reviewing Ana's application.").findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(CookRequest.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Reviewing moves the application to in_progress, which moves it to the In review tab
        // below.
        assertEquals("in_progress", application.status);

        // The counts have swapped, showing the application moved from Requests to In review.
        details = openRequest(CookRequestInReviewTab.class, "Requests (0)", "In review (1)");
        details.findViewById(R.id.btn_cook_request_details_verify).performClick();
        popup(app().getString(R.string.are_you_sure_verify)).findViewById(R.id.btn_dialog_positive).performClick();
        Intent rateIntent = shadowOf(details).getNextStartedActivity();
        assertTrue(rateIntent.getBooleanExtra("staffRate", false));
        RateAndReview rate = Robolectric.buildActivity(RateAndReview.class, rateIntent).setup().get();
        assertEquals("Ana Lee", text(rate, R.id.tv_rating_name));
        ((ViewGroup) rate.findViewById(R.id.rating_stars_holder)).getChildAt(3).performClick();
        type(rate, R.id.et_rating_description, "Tidy kitchen, great rendang.");
        rate.findViewById(R.id.btn_rating_done).performClick();
        popup("Ana is a cook now.").findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(rate).getNextStartedActivity().getComponent().getClassName());
        assertEquals("approved", application.status);
        assertEquals(4, application.rate);
        assertEquals("Tidy kitchen, great rendang.", application.feedback);
        assertTrue(ana.cook);

        // The applicant's drawer now leads to the cook's screen.
        logIn(ana);
        assertEquals(Cook.class.getName(), drawerCookEntry().getComponent().getClassName());
    }

    @Test
    public void staffDeclinesACook() {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        Store.CookApplication application = BackendServer.applyAsCook(ana, "Rendang");
        Store.User sam = staff();
        // The application is put into review by sam directly, under the store's monitor, instead
        // of through the review button.
        synchronized (BackendServer.store()) {
            application.status = "in_progress";
            application.reviewerId = sam.id;
        }
        logIn(sam);

        CookRequestDetails details = openRequest(CookRequestInReviewTab.class, "Requests (0)", "In review (1)");
        details.findViewById(R.id.btn_cook_request_details_decline).performClick();
        popup(app().getString(R.string.are_you_sure_decline)).findViewById(R.id.btn_dialog_positive).performClick();
        popup("Ana's application was declined.").findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(CookRequest.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Declining leaves ana with neither the cook flag nor the request-sent flag.
        assertEquals("rejected", application.status);
        assertFalse(ana.cook);
        assertFalse(ana.cookRequestSent);
    }

    @Test
    public void requiredFields() throws Exception {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        logIn(ana);
        grantStorage();

        // GetVerified: the server checks the address first, then the screen wants every field.
        GetVerified get = Robolectric.buildActivity(GetVerified.class, new Intent(app(), GetVerified.class)).setup().get();
        // With an empty form, the server's address check fails first.
        get.findViewById(R.id.btn_get_verified_next).performClick();
        popup("The address field is required.").dismiss();
        // The city field also opens the place picker, and answer fills in the address through it.
        get.findViewById(R.id.et_get_verified_city).performClick();
        answer(get, new Intent().putExtra("latitude", -6.1949).putExtra("longitude", 106.823));
        waitUntil(() -> text(get, R.id.et_get_verified_city).length() > 0);
        type(get, R.id.et_get_verified_phone, "812345678");
        get.findViewById(R.id.btn_get_verified_next).performClick();
        // Once the address is accepted, the screen's own check still wants the remaining fields,
        // such as the note and the description.
        popup(app().getString(R.string.input_fields_required)).dismiss();
        // Neither refusal starts another screen.
        assertNull(shadowOf(get).getNextStartedActivity());

        // CreateNewMeal in verification mode: a name and a description, then a photo.
        CreateNewMeal meal = Robolectric.buildActivity(CreateNewMeal.class,
                new Intent(app(), CreateNewMeal.class).putExtra("verification", true)).setup().get();
        type(meal, R.id.et_new_meal_name, "Rendang");
        meal.findViewById(R.id.btn_new_meal_place_meal).performClick();
        // The checks come in order: the missing description is reported first, and the missing
        // photo after the description is given.
        popup(app().getString(R.string.marked_required)).dismiss();
        type(meal, R.id.et_new_meal_description, "Beef slow-cooked in coconut milk.");
        meal.findViewById(R.id.btn_new_meal_place_meal).performClick();
        popup(app().getString(R.string.upload_photo)).dismiss();
        assertNull(shadowOf(meal).getNextStartedActivity());

        // A second application while one is pending is refused, and the screen can send again.
        BackendServer.applyAsCook(ana, "Soto");
        // The intent is built directly, carrying meal and address extras, without going through
        // CreateNewMeal.
        CreateNewMealVerification send = Robolectric.buildActivity(CreateNewMealVerification.class,
                new Intent(app(), CreateNewMealVerification.class).putExtra("mealName", "Rendang")
                        .putExtra("mealDescription", "Beef.").putExtra("address", "Jalan M.H. Thamrin 1")
                        .putExtra("city", "Jakarta")).setup().get();
        send.findViewById(R.id.btn_new_meal_verification_send).performClick();
        popup("Your application is already being reviewed.");
        // After the refusal the send button is enabled again, so the user can retry.
        assertTrue(send.findViewById(R.id.btn_new_meal_verification_send).isEnabled());
        assertNull(shadowOf(send).getNextStartedActivity());

        // The staff's rating needs a star.
        Store.User sam = staff();
        logIn(sam);
        RateAndReview rate = Robolectric.buildActivity(RateAndReview.class, new Intent(app(), RateAndReview.class)
                .putExtra("staffRate", true).putExtra("cookId", ana.id).putExtra("cookName", "Ana Lee")).setup().get();
        rate.findViewById(R.id.btn_rating_done).performClick();
        // Done with no star chosen is refused, and the application stays pending.
        popup(app().getString(R.string.rating_mandatory));
        assertEquals("pending", BackendServer.store().openApplicationOf(ana.id).status);
    }

    // ---- helpers ----

    private static Store.User staff() {
        // Creates a user and promotes them to staff on the server.
        Store.User sam = BackendServer.createUser("Sam", "Staff", "sam@example.com", "secret1");
        BackendServer.makeStaff(sam);
        return sam;
    }

    private static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Measures and lays out the whole screen, so pagers and lists make their pages and rows. */
    private static void layOut(Activity a) {
        // Measures the whole tree at exactly 480 × 800 pixels and lays it out at the origin,
        // independent of the configured display.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The activity the screen starts next, once the server has answered. */
    private static Intent nextStarted(Activity a) {
        // The one-slot array lets the lambda store the intent it found. A lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent found by the
        // condition has to be kept here rather than fetched again.
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the AppetitPopupDialog showing this text. */
    private static Dialog popup(String description) {
        // Only the latest dialog is inspected. It must be showing, and its description must equal
        // the text exactly. The dialog seen by the final, successful check is the one returned.
        Dialog[] shown = new Dialog[1];
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView tv = d == null ? null : (TextView) d.findViewById(R.id.tv_dialog_description);
            shown[0] = d;
            return d != null && d.isShowing() && tv != null && tv.getText().toString().equals(description);
        });
        return shown[0];
    }

    /** The drawer's cook entry, tapped on a drawer screen once its user data has arrived. */
    private static Intent drawerCookEntry() {
        // The cached request state is cleared first, so the routing checked below follows this
        // Help screen's own fetch of the user data.
        Prefs.remove(app(), "isCookRequestSent");
        Help help = Robolectric.buildActivity(Help.class, Help.newInstance(app())).setup().get();
        waitUntil(() -> !Prefs.read(app(), "isCookRequestSent").equals("failed"));
        ListView rows = help.findViewById(R.id.drawer_list);
        // Position 1 is the drawer's second row, the cook entry. The row view is passed as null.
        rows.performItemClick(null, 1, 1);
        // The started intent is returned without building its activity, so callers can check its
        // target or build it themselves.
        return shadowOf(help).getNextStartedActivity();
    }

    /** CookRequest with these tab titles; the first row of the given tab opens its details. */
    private static CookRequestDetails openRequest(Class<?> tab, String requestsTitle, String inReviewTitle) {
        // The tab titles include counts from the server, so the check waits until both titles
        // match.
        CookRequest requests = Robolectric.buildActivity(CookRequest.class, CookRequest.newInstance(app())).setup().get();
        waitUntil(() -> {
            PagerAdapter now = ((ViewPager) requests.findViewById(R.id.pager)).getAdapter();
            return requestsTitle.equals(String.valueOf(now.getPageTitle(0))) && inReviewTitle.equals(String.valueOf(now.getPageTitle(1)));
        });
        RecyclerView[] list = new RecyclerView[1];
        waitUntil(() -> {
            // The pager's fragments and their lists only take shape after layout, so every polling
            // round lays the screen out again.
            layOut(requests);
            for (Fragment f : requests.getSupportFragmentManager().getFragments()) {
                // The fragment class must match exactly; a subclass of the given tab is not
                // accepted.
                if (f.getClass() == tab && f.getView() != null) list[0] = f.getView().findViewById(R.id.rv_cook_request);
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        // Lays out again so that row 0 has a view holder to click.
        layOut(requests);
        list[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(requests).getNextStartedActivity();
        return Robolectric.buildActivity(CookRequestDetails.class, intent).setup().get();
    }

    /** Answers the screen's last startActivityForResult (the place picker, the gallery). */
    private static void answer(Activity a, Intent result) {
        // Started activities are listed app-wide, for-result ones in both lists: take it off both.
        shadowOf(a).getNextStartedActivity();
        // The result is sent against the intent that was requested for a result, along with
        // RESULT_OK and the given data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /** Chooses "select" in the photo dialog and answers the gallery with a small JPEG. */
    private static void pickFromGallery(Activity a) throws Exception {
        ((AppetitPhotoDialog) ShadowDialog.getLatestDialog()).getSelectButton().performClick();
        // The image is a 16 × 12 RGB JPEG written by ImageIO into a temp file in the app's cache
        // directory. Its file URI is returned as the gallery's data.
        File jpeg = File.createTempFile("dish", ".jpg", app().getCacheDir());
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        answer(a, new Intent().setData(Uri.fromFile(jpeg)));
    }
}
