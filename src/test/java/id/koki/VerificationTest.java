package id.koki;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import id.koki.activities.CreateNewMeal;
import id.koki.activities.CreateNewMealVerification;
import id.koki.activities.GetVerified;
import id.koki.activities.MealEditPhotos;
import id.koki.activities.MealPlaced;
import id.koki.helper.Prefs;
import id.koki.other.AppetitPhotoDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Becoming a cook (GetVerified → CreateNewMeal → CreateNewMealVerification → MealPlaced), the
 * pending application, the cook details editor and the staff review of applications.
 */
public class VerificationTest extends AppTest {

    @Test
    public void applyToBecomeACook() throws Exception {
        Store.User ana = BackendServer.createUser("Ana", "Lee", "ana@example.com", "secret1");
        logIn(ana);
        grantStorage();

        GetVerified get = Robolectric.buildActivity(GetVerified.class, new Intent(app(), GetVerified.class)).setup().get();
        get.findViewById(R.id.et_get_verified_address).performClick();
        answer(get, new Intent().putExtra("latitude", -6.1949).putExtra("longitude", 106.823));
        TextView address = get.findViewById(R.id.et_get_verified_address);
        waitUntil(() -> address.length() > 0);
        assertEquals("Jalan M.H. Thamrin 1", address.getText().toString());
        assertEquals("Jakarta", text(get, R.id.et_get_verified_city));
        type(get, R.id.et_get_verified_address_note, "Blue gate");
        type(get, R.id.et_get_verified_phone, "812345678");
        type(get, R.id.et_get_verified_about_you, "I cook Padang food.");

        // A photo from the gallery; the grid's edit tile opens it in MealEditPhotos.
        get.findViewById(R.id.btn_get_verified_upload_photo).performClick();
        pickFromGallery(get);
        waitUntil(() -> "1".equals(Prefs.read(app(), "imgCookCount")));
        ViewGroup grid = get.findViewById(R.id.gl_get_verified);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Intent editIntent = shadowOf(get).getNextStartedActivity();
        assertTrue(editIntent.getBooleanExtra("cookPhotos", false));
        MealEditPhotos edit = Robolectric.buildActivity(MealEditPhotos.class, editIntent).setup().get();
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.rv_meal_edit_photos)).getAdapter().getItemCount());

        get.findViewById(R.id.btn_get_verified_next).performClick();
        Intent mealIntent = nextStarted(get);
        assertTrue(mealIntent.getBooleanExtra("verification", false));
        CreateNewMeal meal = Robolectric.buildActivity(CreateNewMeal.class, mealIntent).setup().get();
        type(meal, R.id.et_new_meal_name, "Rendang");
        type(meal, R.id.et_new_meal_description, "Beef slow-cooked in coconut milk.");
        meal.findViewById(R.id.btn_new_meal_upload_photo).performClick();
        pickFromGallery(meal);
        waitUntil(() -> "1".equals(Prefs.read(app(), "imgMealCount")));
        meal.findViewById(R.id.btn_new_meal_place_meal).performClick();

        CreateNewMealVerification send = Robolectric.buildActivity(CreateNewMealVerification.class,
                shadowOf(meal).getNextStartedActivity()).setup().get();
        assertEquals("Rendang", text(send, R.id.tv_new_meal_verification_meal_name));
        send.findViewById(R.id.btn_new_meal_verification_send).performClick();
        Intent placed = nextStarted(send);
        Robolectric.buildActivity(MealPlaced.class, placed).setup();
        assertEquals("1", Prefs.read(app(), "inVerificationProcess"));

        Store.CookApplication application = BackendServer.store().openApplicationOf(ana.id);
        assertEquals("pending", application.status);
        Store.Meal testMeal = BackendServer.store().meals.get(application.mealId);
        assertEquals("Rendang", testMeal.title);
        assertEquals(1, testMeal.photos.size());
        assertEquals(1, ana.gallery.size());
        assertEquals("Jalan M.H. Thamrin 1", ana.address);
        assertEquals("Jakarta", ana.city);
        assertEquals("Blue gate", ana.addressNote);
        assertEquals("812345678", ana.phone);
        assertEquals("I cook Padang food.", ana.cookDescription);
    }

    // ---- helpers ----

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The activity the screen starts next, once the server has answered. */
    private static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Answers the screen's last startActivityForResult (the place picker, the gallery). */
    private static void answer(Activity a, Intent result) {
        // Started activities are listed app-wide, for-result ones in both lists: take it off both.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /** Chooses "select" in the photo dialog and answers the gallery with a small JPEG. */
    private static void pickFromGallery(Activity a) throws Exception {
        ((AppetitPhotoDialog) ShadowDialog.getLatestDialog()).getSelectButton().performClick();
        File jpeg = File.createTempFile("dish", ".jpg", app().getCacheDir());
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        answer(a, new Intent().setData(Uri.fromFile(jpeg)));
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
