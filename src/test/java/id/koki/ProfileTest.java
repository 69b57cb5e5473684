/*
 * Robolectric tests cover the profile and settings screens against the in-process stub backend.
 * Each test prepares a user in the server's Store, logs in and builds a screen, then reads both
 * the views and the Store objects that the server's handlers change, so asserting on a user's
 * fields shows what a request sent. Button taps are checked through the intents the shadows
 * record, and gallery and place-picker answers are fed back with receiveResult. Dialog messages
 * are read through popup and popupText. The helpers at the end wrap intent checks, password entry,
 * photo picking and a simulated drag.
 */
package id.koki;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Base64;

import id.koki.activities.ChangePassword;
import id.koki.activities.EditProfile;
import id.koki.activities.FollowFriends;
import id.koki.activities.MainActivity;
import id.koki.activities.PayoutDetails;
import id.koki.activities.Profile;
import id.koki.activities.ProfileEditPhotos;
import id.koki.helper.Prefs;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPhotoDialog;
import id.koki.stubserver.BackendServer;
import id.koki.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile and settings: Profile's tabs, EditProfile, ProfileEditPhotos, ChangePassword, FollowFriends. */
public class ProfileTest extends AppTest {

    /**
     * The Robolectric application used for permissions, resources, the cache directory and Prefs,
     * so all of them refer to the app the screens run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerHeaderOpensProfileWhoseTabsShowTheUserAndOpenTheirScreens() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        BackendServer.makeCook(u, null);
        // Fields set on the Store user before logging in are what the server returns, so the
        // profile tabs show them.
        u.deliveryAddress = "Jl. Sabang 5";
        u.deliveryCity = "Jakarta";
        u.deliveryPhone = "0812345";
        u.cookDescription = "Rendang every Sunday.";
        logIn(u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newInstance(app)).setup().get();
        // The header tap starts Profile through an intent; next checks the class and hands the
        // intent to buildActivity.
        main.findViewById(R.id.drawer_header).performClick();
        Profile profile = Robolectric.buildActivity(Profile.class, next(main, Profile.class)).setup().get();
        TextView name = profile.findViewById(R.id.tv_profile_user_name);
        TextView about = profile.findViewById(R.id.tv_profile_cook_about);
        // The user tab and the cook tab fill in separately after their loads, so both are waited
        // for.
        waitUntil(() -> name.length() > 0 && about.length() > 0);

        assertEquals("Rina Sari", name.getText().toString());
        // Address and city are joined with a comma and a space.
        assertEquals("Jl. Sabang 5, Jakarta", text(profile, R.id.tv_profile_user_address));
        // endsWith allows other text before the number.
        assertTrue(text(profile, R.id.tv_profile_user_phone).endsWith("0812345"));
        assertEquals("Rendang every Sunday.", about.getText().toString());
        // The cook address ends with the user's city field, not with the deliveryCity set above.
        assertTrue(text(profile, R.id.tv_profile_cook_address).endsWith(", " + u.city));
        // An email user changes the password here; friends who cook are for Facebook users.
        assertEquals(View.GONE, profile.findViewById(R.id.btn_profile_user_my_cook_friends).getVisibility());

        // click taps a button and returns the intent it started; each target is checked either by
        // class name or by the boolean extra it carries.
        assertEquals(EditProfile.class.getName(), click(profile, R.id.btn_profile_user_edit_profile).getComponent().getClassName());
        // The default here is true, so the check passes only if cookPhotos is present and false;
        // the cook checks below use a default of false for the same reason.
        assertEquals(false, click(profile, R.id.btn_profile_user_edit_photos).getBooleanExtra("cookPhotos", true));
        assertEquals(ChangePassword.class.getName(), click(profile, R.id.btn_profile_user_change_password).getComponent().getClassName());
        assertTrue(click(profile, R.id.btn_profile_cook_details).getBooleanExtra("editCook", false));
        assertTrue(click(profile, R.id.btn_profile_cook_photos).getBooleanExtra("cookPhotos", false));
        assertEquals(PayoutDetails.class.getName(), click(profile, R.id.btn_profile_cook_payout_details).getComponent().getClassName());
    }

    @Test
    public void cookTabIsForCooksAndFriendsWhoCookForFacebookUsers() {
        // This user has no email or password but does have an fbToken.
        Store.User u = BackendServer.createUser("Budi", "Santoso", null, null);
        u.fbToken = "fb-budi";
        u.profilePhotos.clear();
        logIn(u);
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        View notCook = profile.findViewById(R.id.tv_profile_cook_not_cook);
        // The not-a-cook text is waited for because the cook tab fills in after its load.
        waitUntil(() -> notCook.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, profile.findViewById(R.id.ll_profile_cook_holder).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_profile_user_change_password).getVisibility());
        // For this user the button is shown, and it starts a screen with myCookingFriends set to
        // true.
        assertTrue(click(profile, R.id.btn_profile_user_my_cook_friends).getBooleanExtra("myCookingFriends", false));
    }

    @Test
    public void editProfileSavesNamesPhoneAndPickedAddressAndAddsAPhoto() throws IOException {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        // Both storage permissions are granted up front, so the photo flow does not stop to ask
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfile edit = Robolectric.buildActivity(EditProfile.class).setup().get();
        View form = edit.findViewById(R.id.edit_profile_holder);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);

        // The grid: the photo, then the upload tile, then the edit tile.
        GridLayout grid = edit.findViewById(R.id.gl_edit_profile);
        // With one photo, child 1 is the upload tile; tapping it opens the photo dialog that
        // pickPhoto answers.
        grid.getChildAt(1).performClick();
        pickPhoto(edit);
        // An upload adds one tile, taking the grid from 3 to 4 children and the server's list from
        // one photo to two.
        waitUntil(() -> grid.getChildCount() == 4);
        assertEquals(2, u.profilePhotos.size());

        ((EditText) edit.findViewById(R.id.et_edit_profile_first_name)).setText("Dewi");
        ((EditText) edit.findViewById(R.id.et_edit_profile_last_name)).setText("Lestari");
        ((EditText) edit.findViewById(R.id.et_edit_profile_phone)).setText("0819999");
        edit.findViewById(R.id.et_edit_profile_address).performClick();
        // Tapping the address field starts the place picker for a result instead of taking typed
        // text.
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        // The place picker stand-in answers with the point the user chose (a place of places.json).
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, -6.1949).putExtra(PlacePicker.EXTRA_LONGITUDE, 106.823));
        TextView city = edit.findViewById(R.id.et_edit_profile_city);
        // The city is filled in from the picked point only after a lookup, so the test waits for
        // it.
        waitUntil(() -> city.length() > 0);
        String address = text(edit, R.id.et_edit_profile_address);
        assertEquals("Jakarta", city.getText().toString());
        // The address is checked by a street part and its number instead of in full, and the full
        // text is used below to compare with the saved value.
        assertTrue(address, address.contains("Thamrin") && address.endsWith(" 1"));

        edit.findViewById(R.id.btn_edit_profile_save).performClick();
        waitUntil(() -> popup() != null);
        assertEquals("Your profile was saved.", popupText());
        assertEquals("Dewi", u.firstName);
        assertEquals("Lestari", u.lastName);
        // The Store user holds what the save request sent, so each field shows what the server
        // received.
        assertEquals(address, u.deliveryAddress);
        assertEquals("Jakarta", u.deliveryCity);
        assertEquals("0819999", u.deliveryPhone);
        // The save also writes the names and city to Prefs and updates the cached user response
        // under cacheUserData.
        assertEquals("Dewi", Prefs.read(app, "userFirstName"));
        assertEquals("Jakarta", Prefs.read(app, "userDeliveryCity"));
        UserResponse cached = Prefs.readCache(app, "cacheUserData", new TypeToken<UserResponse>() {
        });
        assertEquals("Lestari", cached.getLastName());
        assertEquals("0819999", cached.getDeliveryPhone());
        // OK on the confirmation closes the screen.
        popup().getOkButton().performClick();
        assertTrue(edit.isFinishing());
    }

    /** A user without photos (an empty list): the grid starts with the upload tile, the photo screen lists none. */
    @Test
    public void editProfileWithoutPhotosOffersTheUploadTileFirst() throws IOException {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        u.profilePhotos.clear();
        logIn(u);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfile edit = Robolectric.buildActivity(EditProfile.class).setup().get();
        View form = edit.findViewById(R.id.edit_profile_holder);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);
        GridLayout grid = edit.findViewById(R.id.gl_edit_profile);
        // Without photos the grid holds only the upload and edit tiles, two children instead of
        // three.
        assertEquals(2, grid.getChildCount());

        // With no photo, child 1 is the edit tile, which opens ProfileEditPhotos; that screen is
        // built from the intent it started.
        grid.getChildAt(1).performClick();
        ProfileEditPhotos photos = Robolectric.buildActivity(ProfileEditPhotos.class, next(edit, ProfileEditPhotos.class)).setup().get();
        RecyclerView rv = photos.findViewById(R.id.rv_meal_edit_photos);
        waitUntil(() -> rv.getAdapter() != null);
        assertEquals(0, rv.getAdapter().getItemCount());

        // Child 0 is the upload tile here; one upload makes three tiles and one stored photo.
        grid.getChildAt(0).performClick();
        pickPhoto(edit);
        waitUntil(() -> grid.getChildCount() == 3);
        assertEquals(1, u.profilePhotos.size());
    }

    @Test
    public void editProfileWithoutACacheShowsTheServersAddressAndPhoneAndKeepsThemOnSave() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        u.deliveryAddress = "Jl. Sabang 5";
        u.deliveryCity = "Jakarta";
        u.deliveryPhone = "0812345";
        logIn(u);
        EditProfile edit = Robolectric.buildActivity(EditProfile.class).setup().get();
        View form = edit.findViewById(R.id.edit_profile_holder);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);
        assertEquals("Jl. Sabang 5", text(edit, R.id.et_edit_profile_address));
        assertEquals("Jakarta", text(edit, R.id.et_edit_profile_city));
        assertEquals("0812345", text(edit, R.id.et_edit_profile_phone));

        edit.findViewById(R.id.btn_edit_profile_save).performClick();
        waitUntil(() -> popup() != null);
        assertEquals("Jl. Sabang 5", u.deliveryAddress);
        assertEquals("Jakarta", u.deliveryCity);
        assertEquals("0812345", u.deliveryPhone);
    }

    @Test
    public void editProfileReportsAPickedImageThatCannotBeRead() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfile edit = Robolectric.buildActivity(EditProfile.class).setup().get();
        View form = edit.findViewById(R.id.edit_profile_holder);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);
        ((GridLayout) edit.findViewById(R.id.gl_edit_profile)).getChildAt(1).performClick();
        ((AppetitPhotoDialog) ShadowDialog.getLatestDialog()).getSelectButton().performClick();
        // The select button starts the gallery for a result; the answer points at a file that was
        // never written.
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        // The picked file is gone by the time it is read.
        File gone = new File(app.getCacheDir(), "gone.png");
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        waitUntil(() -> popup() != null);
        // The read fails, so the screen shows the generic error and the server keeps its single
        // photo.
        assertEquals(app.getString(R.string.something_went_wrong), popupText());
        assertEquals(1, u.profilePhotos.size());
    }

    @Test
    public void galleryPhotosAreAddedDeletedAndReordered() throws IOException {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        BackendServer.makeCook(u, null);
        // Three photos, a, b and c in that order, are added straight to the Store and to the
        // user's gallery.
        Store.Photo a = addGalleryPhoto(u), b = addGalleryPhoto(u), c = addGalleryPhoto(u);
        logIn(u);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // cookPhotos true makes the screen edit the cook gallery instead of the profile photos.
        ProfileEditPhotos photos = Robolectric.buildActivity(ProfileEditPhotos.class,
                new Intent(app, ProfileEditPhotos.class).putExtra("cookPhotos", true)).setup().get();
        RecyclerView rv = photos.findViewById(R.id.rv_meal_edit_photos);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);

        photos.findViewById(R.id.btn_new_meal_edit_photos_upload_plus).performClick();
        pickPhoto(photos);
        waitUntil(() -> rv.getAdapter().getItemCount() == 4);
        // The upload is appended to the user's gallery in the Store, taking it from 3 to 4 photos.
        assertEquals(4, u.gallery.size());

        // Delete the second photo (b), confirming the question.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_edit_photo_delete_btn).performClick();
        popup().getPositiveButton().performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        assertFalse(u.gallery.contains(b));

        // Drag the second row (c) above the first (a), then Done sends the order.
        drag(rv, 1, 0);
        photos.findViewById(R.id.btn_new_meal_edit_photos_done).performClick();
        // The order is checked only after the screen finishes, once Done has sent it.
        waitUntil(photos::isFinishing);
        assertEquals(c, u.gallery.get(0));
        assertEquals(a, u.gallery.get(1));
    }

    @Test
    public void theLastProfilePhotoCannotBeDeleted() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        ProfileEditPhotos photos = Robolectric.buildActivity(ProfileEditPhotos.class,
                new Intent(app, ProfileEditPhotos.class).putExtra("cookPhotos", false)).setup().get();
        RecyclerView rv = photos.findViewById(R.id.rv_meal_edit_photos);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        // Deleting the only profile photo is refused even after confirmation: a dialog explains
        // why, and neither the list nor the server loses the photo.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_edit_photo_delete_btn).performClick();
        popup().getPositiveButton().performClick();
        assertEquals(app.getString(R.string.one_photo_required), popupText());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(1, u.profilePhotos.size());
    }

    @Test
    public void changePasswordIsRefusedForAWrongCurrentOneAndThenChanged() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();

        // The server refuses a wrong current password, and the Store user keeps the old one.
        enterPasswords(screen, "wrong1", "secret22", "secret22");
        waitUntil(() -> popup() != null);
        assertEquals("The current password is wrong.", popupText());
        assertEquals("secret1", u.password);
        // Dismissing the dialog lets the next wait see the second answer instead of this one.
        popup().dismiss();

        enterPasswords(screen, "secret1", "secret22", "secret22");
        waitUntil(() -> popup() != null);
        assertEquals("Your password was changed.", popupText());
        assertEquals("secret22", u.password);
        popup().getOkButton().performClick();
        assertTrue(screen.isFinishing());
    }

    /** Answers that come while the screen is away are shown when the user comes back. */
    @Test
    public void changePasswordAnswersThatCameWhileAwayAreShownOnReturn() throws InterruptedException {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        // The controller is kept so the loop can pause, stop, restart and resume the same screen.
        ActivityController<ChangePassword> c = Robolectric.buildActivity(ChangePassword.class).setup();
        String[][] cases = {
                {"wrong1", "The current password is wrong."},
                {"secret1", "Your password was changed."},
        };
        for (String[] answer : cases) {
            // The server answers only once the screen is stopped.
            synchronized (BackendServer.store()) {
                // Entering and stopping happen while this thread holds the Store's monitor, so a
                // server handler that locks the same Store cannot answer before the screen is
                // stopped.
                enterPasswords(c.get(), answer[0], "secret22", "secret22");
                c.pause().stop();
            }
            // The pause gives the server time to answer on its own thread; idling the main looper
            // then delivers the answer while the screen is stopped, and no dialog may appear yet.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(popup());
            // Coming back to the front shows the answer held while the screen was away.
            c.restart().resume();
            assertEquals(answer[1], popupText());
            popup().dismiss();
        }
        // Only the second case, with the right current password, changes it.
        assertEquals("secret22", u.password);
    }

    @Test
    public void changePasswordChecksTheFieldsBeforeAsking() {
        Store.User u = BackendServer.createUser("Rina", "Sari", "rina@example.com", "secret1");
        logIn(u);
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        String[][] cases = {
                {"secret1", "", "", "input_fields_required"},
                {"secret1", "secret1", "secret1", "create_different_password"},
                {"secret1", "secret22", "secret23", "password_mismatch"},
                {"secret1", "short", "short", "password_short"},
        };
        for (String[] c : cases) {
            enterPasswords(screen, c[0], c[1], c[2]);
            // getIdentifier turns the resource name in the fourth column into its string id.
            int id = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(app.getString(id), popupText());
            popup().dismiss();
        }
        assertEquals("secret1", u.password);
    }

    @Test
    public void myCookFriendsAreListedAndFollowedAndUnfollowed() {
        Store.User u = BackendServer.createUser("Budi", "Santoso", null, null);
        u.fbToken = "fb-budi";
        Store.User ani = BackendServer.createUser("Ani", "Wijaya", null, null);
        Store.User eko = BackendServer.createUser("Eko", "Putra", null, null);
        for (Store.User cook : new Store.User[]{ani, eko}) {
            // Both cooks get an fbToken made from their id and become cooks.
            cook.fbToken = "fb-" + cook.id;
            BackendServer.makeCook(cook, null);
        }
        ani.profilePhotos.clear();
        // The user already follows the second cook, so that row shows unfollow instead of follow.
        u.followedCookIds.add(eko.id);
        logIn(u);
        FollowFriends screen = Robolectric.buildActivity(FollowFriends.class,
                new Intent(app, FollowFriends.class).putExtra("myCookingFriends", true)).setup().get();
        RecyclerView rv = screen.findViewById(R.id.rv_follow_friends);
        waitUntil(() -> rv.getAdapter() != null);
        assertEquals(app.getString(R.string.my_cook_friends), text(screen, R.id.follow_friends_title));
        // Rows follow the order of the cooks: the first cook, then the second.
        View aniRow = rv.findViewHolderForAdapterPosition(0).itemView;
        View ekoRow = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Ani Wijaya", text(aniRow, R.id.item_tv_fb_cook_name));
        assertEquals(View.GONE, ekoRow.findViewById(R.id.item_btn_fb_cook_follow).getVisibility());

        aniRow.findViewById(R.id.item_btn_fb_cook_follow).performClick();
        ekoRow.findViewById(R.id.item_btn_fb_cook_unfollow).performClick();
        // Both taps reach the server: the first cook is added to followedCookIds and the second is
        // removed.
        waitUntil(() -> u.followedCookIds.contains(ani.id) && !u.followedCookIds.contains(eko.id));
        // The unfollowed row switches back to showing its follow button.
        assertEquals(View.VISIBLE, ekoRow.findViewById(R.id.item_btn_fb_cook_follow).getVisibility());
        screen.findViewById(R.id.btn_done_follow).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----

    private static Intent next(Activity from, Class<?> expected) {
        // Fails unless the next started activity is the expected class, then returns its intent so
        // the caller can build that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null if the tap started nothing, which would make the callers' checks fail.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void enterPasswords(ChangePassword screen, String current, String next, String again) {
        ((EditText) screen.findViewById(R.id.et_change_password_current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.et_change_password_new_password)).setText(next);
        ((EditText) screen.findViewById(R.id.et_change_password_new_password_again)).setText(again);
        // All three fields are filled before every save, so each case sets the whole form.
        screen.findViewById(R.id.btn_change_password_save).performClick();
    }

    /** Chooses "select a photo" in the photo dialog and answers the gallery with a PNG file. */
    private void pickPhoto(Activity activity) throws IOException {
        // The caller's tap must already have opened the photo dialog, since this reads the latest
        // dialog.
        AppetitPhotoDialog dialog = (AppetitPhotoDialog) ShadowDialog.getLatestDialog();
        dialog.getSelectButton().performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File png = new File(app.getCacheDir(), "picked.png");
        // try-with-resources closes the file before the result is sent, so the screen reads the
        // complete image.
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static Store.Photo addGalleryPhoto(Store.User u) {
        // Added straight to the Store, bypassing the upload; one byte of content is enough because
        // only identity and order are checked.
        Store.Photo p = BackendServer.store().addPhoto(new byte[]{1}, "image/png");
        u.gallery.add(p);
        return p;
    }

    /** A long press on a row, a move onto another row and a release, as a finger drags. */
    private static void drag(RecyclerView rv, int from, int to) {
        View fromRow = rv.findViewHolderForAdapterPosition(from).itemView;
        View toRow = rv.findViewHolderForAdapterPosition(to).itemView;
        // Touches start at the middle of the source row and end at the vertical middle of the
        // target row.
        float x = fromRow.getWidth() / 2f, y = fromRow.getTop() + fromRow.getHeight() / 2f;
        float toY = toRow.getTop() + toRow.getHeight() / 2f;
        // While dragging, the manager asks for a frame on every frame: frames then run only as the
        // clock moves on, or idling would never end.
        ShadowChoreographer.setPaused(true);
        try {
            // Every event carries the same down time as the start of the gesture.
            long down = SystemClock.uptimeMillis();
            rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Idling past the long-press timeout lets the long press fire, which starts the drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            // Ten moves of a tenth of the distance each, 20 ms apart: with centres at 150 and 50
            // the moves pass 140, 130 and so on down to 50.
            for (int i = 1; i <= 10; i++) {
                rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // Releasing at the target drops the row there.
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        } finally {
            // The finally block unpauses the choreographer even if a touch event throws, so later
            // tests see frames again.
            ShadowChoreographer.setPaused(false);
        }
        // The frame asked for while paused runs only once the clock moves on; until then its
        // pending layout holds back the other messages (Retrofit's answers among them).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
