/*
 * Collects a cook's address, city, address note, phone number, self-description and photos, in one
 * of two modes chosen by the "editCook" intent extra. Address and city come from a Place Picker
 * result that the geocoding API turns into street and city. In edit mode the Next button becomes
 * Save and sends the text fields with updateCookData. Each new photo is uploaded straight to the
 * server gallery, and fetchUserData then rebuilds the grid from the server. In the other mode
 * photo paths are kept in preferences under "imgCookCount" and "imgCookPath1".."imgCookPathN", and
 * a successful checkAddress forwards the text fields to CreateNewMeal. skipResume and
 * scrollToBottom carry state from activity results and navigation into the next onResume and
 * user-data callback.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.nanotasks.Completion;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Animations;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.LocationHelper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.models.UserResponse;
import id.koki.models.maps.LocationAddressModel;
import id.koki.models.maps.MapsApiGeocodingResponse;
import id.koki.other.AppetitPhotoDialog;
import id.koki.other.AppetitPopupDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Handles clicks for the address and city fields and the fixed layout buttons. Grid tiles built in
 * code get their own listeners.
 */
public class GetVerified extends BaseActivity implements View.OnClickListener {

    /**
     * The place from the last Place Picker result. The geocoding callback reads its coordinates
     * again when it builds selectedParsedLocation.
     */
    private Place selectedPlace;

    private TextView etAddress;
    private TextView etCity;
    private EditText etAddressNote;
    private EditText etPhoneNumber;
    private EditText etAboutYou;

    private Button btnNext;
    private TextView tvAddressTitle;
    private TextView tvCityTitle;
    private TextView tvAddressNoteTitle;
    private TextView tvPhoneNumberTitle;
    private TextView tvAboutYouTitle;

    private Toolbar toolbar;
    private TextView tvAboutYouExampleHint;
    private TextView tvAddressNoteExampleHint;
    private TextView tvToolbarTitle;
    /**
     * Street, number and city parsed from the geocoding response; setupParsedCityWithAddress
     * copies them into the address and city fields.
     */
    private LocationAddressModel selectedParsedLocation;
    private LinearLayout btnEditPhotos;
    private LinearLayout btnUploadPhoto;
    private LinearLayout btnUploadPhotoPlus;
    /**
     * The views that checkInputFields styles in its loop: address, city, about-you and address
     * note. The phone number is styled on its own because it sits in a holder with a prefix view.
     */
    private List<View> editTexts;
    /**
     * Thumbnails of locally stored photos, in the order of their "imgCookPath" keys. setupImages
     * lays them out; onResume clears the list in edit mode, where the grid comes from the server
     * gallery.
     */
    private List<ImageView> imageViews;

    private Bitmap bitmap;
    private File imageFile;
    private List<ImageView> imgPhotos;
    private LinearLayout holderPhoto;

    private List<File> imgListNew;

    /**
     * Number of locally stored cook photos, kept in step with the "imgCookCount" preference. It
     * decides whether setupImages draws the grid and whether checkInputFields marks the photo
     * border as required.
     */
    private int imgCount = 0;
    private List<String> imgPaths;
    private List<File> imageFiles;
    /**
     * Key prefix for stored photo paths; a 1-based index is appended, so the first photo is under
     * "imgCookPath1".
     */
    private String pathString;
    /**
     * Set from the "editCook" extra in onCreate and again in onResume. It picks saving over
     * forwarding and the server gallery over preference-stored photos.
     */
    private boolean editCook = false;
    private boolean cookDetails = false;
    /**
     * Server gallery from the last user fetch in edit mode, never null after a fetch;
     * setupImagesEditCook draws one tile per entry.
     */
    private List<UserResponse.ProfileGallery> gallery;
    private boolean imagesFetched = false;
    /**
     * One-shot flag. onActivityResult sets it so the onResume that follows returning from a picker
     * or camera does not reload photos or refetch user data; onResume clears it.
     */
    private boolean skipResume = false;
    private GridLayout gridLayout;
    /**
     * Asks the next successful user fetch to scroll to the bottom, where the photo grid is. It is
     * set after an upload or before opening ProfileEditPhotos, and cleared after use or on
     * failure.
     */
    private boolean scrollToBottom = false;
    /**
     * User data loaded from the "cacheUserData" cache, or else from the first server fetch.
     * callbackSaved updates it and writes it back to that cache.
     */
    private UserResponse user;

    /**
     * Output file handed to the camera app; it receives the full-size capture and is deleted if
     * the capture is cancelled.
     */
    private File cameraFile;

    /**
     * Result of fetchUserData. Every call path shows the progress indicator first, and both
     * branches close it again. Nothing is done once the activity has left the foreground.
     */
    private retrofit.Callback<UserResponse> callbackUserData = new retrofit.Callback<UserResponse>() {
        @Override
        public void success(UserResponse userResponse, Response response) {
            if (isInForeground()) {
                // Cached user data wins. The server response fills the fields only when onCreate
                // found no "cacheUserData" entry, and is then kept as the user that saving
                // caches. After that, this callback only refreshes titles, scroll position and
                // the progress indicator.
                if (user == null) {
                    user = userResponse;
                    etAddress.setText(userResponse.getAddress());
                    etCity.setText(userResponse.getCity());
                    etAddressNote.setText(userResponse.getAddressNote());
                    etAboutYou.setText(userResponse.getCookDescription());
                    etPhoneNumber.setText(userResponse.getPhone());

                    if (etAboutYou.length() > 0) {
                        tvAboutYouExampleHint.setVisibility(View.GONE);
                    }
                }

                setupTitles();

                // In edit mode the photo grid shows the server gallery, with its upload and edit
                // tiles. An empty gallery comes as null.
                if (editCook) {
                    gallery = userResponse.getProfileGallery() != null ? userResponse.getProfileGallery()
                            : new ArrayList<UserResponse.ProfileGallery>();
                    setupImagesEditCook();
                }

                // Posting defers the scroll to a later pass of the main thread, so the scroll view
                // measures the grid that setupImagesEditCook has just rebuilt rather than the old,
                // shorter one.
                if (scrollToBottom) {
                    ((ScrollView) findViewById(R.id.get_verified_scroll)).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.get_verified_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                    scrollToBottom = false;
                }

                // Also closes the indicator left open by callbackImageUploaded, which hands over
                // to this fetch without closing it.
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);

                // Cleared so that a later, unrelated fetch does not jump to the bottom.
                scrollToBottom = false;
            }
        }
    };

    /**
     * Result of saveDetails. On success a popup confirms the update, and the local cache is only
     * written once the user taps OK.
     */
    private retrofit.Callback<KeyMessageResponse> callbackSaved = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(GetVerified.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.cook_details_updated));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Copies the on-screen values into the cached user so that screens reading
                        // "cacheUserData" see the saved details without another fetch.
                        user.setAddress(etAddress.getText().toString());
                        user.setAddressNote(etAddressNote.getText().toString());
                        user.setCity(etCity.getText().toString());
                        user.setPhone(etPhoneNumber.getText().toString());
                        user.setCookDescription(etAboutYou.getText().toString());
                        Prefs.storeCache(activity, user, "cacheUserData");

                        dialog.dismiss();
                        // Leaves the screen after the cache is written, so the caller sees the
                        // updated cache.
                        onBackPressed();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Result of uploading one gallery picture in edit mode. On success the progress indicator
     * stays open and fetchUserData takes over, closing it when the fresh gallery arrives.
     */
    private retrofit.Callback<KeyMessageResponse> callbackImageUploaded = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                scrollToBottom = true;
                // Refetching is how the new picture reaches the grid: setupImagesEditCook draws
                // only what the server returns in the profile gallery.
                fetchUserData();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Builds the form, fills it from cached user data if any, and reads the mode from the intent
     * extras. Photos and server data are not loaded here; onResume does that on every return to
     * the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_verified);
        // Must run before fillEditTextArray, which adds the views found here to the list it also
        // creates.
        initializeViews();
        fillEditTextArray();

        // The anonymous TypeToken subclass keeps the generic type UserResponse at runtime so the
        // cache can be deserialized into it.
        user = Prefs.readCache(getApplicationContext(), "cacheUserData", new TypeToken<UserResponse>() {
        });
        if (user != null) {
            etAddress.setText(user.getAddress());
            etCity.setText(user.getCity());
            etAddressNote.setText(user.getAddressNote());
            etAboutYou.setText(user.getCookDescription());
            etPhoneNumber.setText(user.getPhone());

            if (etAboutYou.length() > 0) {
                tvAboutYouExampleHint.setVisibility(View.GONE);
            } else {
                tvAboutYouExampleHint.setVisibility(View.VISIBLE);
            }

            if (etAddressNote.length() > 0) {
                tvAddressNoteExampleHint.setVisibility(View.GONE);
            } else {
                tvAddressNoteExampleHint.setVisibility(View.VISIBLE);
            }

            setupTitles();
        }

        // Resets the meal photo counter in preferences each time this screen is created.
        Prefs.save(getApplicationContext(), "imgMealCount", "0");
        Bundle extras = getIntent().getExtras();
        // Any extras at all set cookDetails; only a true "editCook" extra switches the title to
        // cook details and the Next button to Save.
        if (extras != null) {
            cookDetails = true;
            editCook = extras.getBoolean("editCook", false);
            if (editCook) {
                tvToolbarTitle.setText(getString(R.string.cook_details));
                btnNext.setText(getString(R.string.save));
            }
        }
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
        // Registered after the cached values are set above, so filling from the cache does not run
        // the fade animations. Later setText calls from the server fetch or the place result do
        // trigger them.
        titlesToggleOnTextChanged();
    }

    /**
     * Shows the floating title of each non-empty field. It never hides a title, so titles of empty
     * fields keep whatever visibility they already have.
     */
    private void setupTitles() {
        if (etAddress.length() > 0)
            tvAddressTitle.setVisibility(View.VISIBLE);
        if (etCity.length() > 0)
            tvCityTitle.setVisibility(View.VISIBLE);
        if (etPhoneNumber.length() > 0)
            tvPhoneNumberTitle.setVisibility(View.VISIBLE);
        if (etAboutYou.length() > 0)
            tvAboutYouTitle.setVisibility(View.VISIBLE);
        if (etAddressNote.length() > 0)
            tvAddressNoteTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onActivityResult when returning from a picker or the camera, so skipResume set
     * there is seen here and that one reload is skipped. Otherwise, with extras in edit mode, it
     * resets local photo state and refetches the user. Without extras it re-reads stored photos.
     */
    @Override
    protected void onResume() {
        super.onResume();
        imagesFetched = false;
        Bundle extras = getIntent().getExtras();
        if (!skipResume) {
            if (extras != null) {
                editCook = extras.getBoolean("editCook", false);
                if (editCook) {
                    // Edit mode shows the server gallery, so local thumbnails and the count are
                    // dropped before fetching. With extras but no edit mode, nothing is loaded
                    // here.
                    imageViews.clear();
                    imgCount = 0;
                    fetchUserData();
                }
            } else {
                // An application's photos live in preferences, which MealEditPhotos changes.
                preloadImages();
            }
        } else {
            skipResume = false;
        }
    }

    /**
     * The progress shown here is closed by callbackUserData in both success and failure.
     */
    private void fetchUserData() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userFetchData(
                Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callbackUserData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.recycleIfNeeded(bitmap);
    }

    /**
     * Rebuilds the local thumbnails from preferences. For example, a count of 2 loads the paths
     * under "imgCookPath1" and "imgCookPath2" into two new image views.
     */
    private void preloadImages() {
        btnUploadPhoto.setVisibility(View.VISIBLE);
        findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
        // The count is written as a decimal string by onActivityResult, so parseInt gets digits;
        // "0" is the default when nothing is stored.
        imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount", "0"));

        if (imgCount > 0) {
            pathString = "imgCookPath";
            imgPaths = new ArrayList<>();
            imageFiles = new ArrayList<>();


            // Indices run 1..imgCount because onActivityResult increments the count before storing
            // the path under the new count.
            for (int i = 0; i < imgCount; i++) {
                imgPaths.add(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), ""));
                imageFiles.add(new File(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), "")));
            }

            if (imgPaths.size() > 0) {
                imageViews = new ArrayList<>();

                for (String path : imgPaths) {
                    ImageView iv = new ImageView(this);
                    ContentManager.loadImage(context, new File(path), iv);
                    imageViews.add(iv);
                }
                // With at least one photo the large upload button is hidden; the grid's own "+"
                // tile takes its place.
                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                btnUploadPhoto.setVisibility(View.GONE);
            }
            setupImages();
        } else {
            // With a count of 0, setupImages clears imageViews and hides the grid, and the large
            // upload button is shown instead.
            setupImages();
            btnUploadPhoto.setVisibility(View.VISIBLE);
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lays out the server gallery three tiles per row, followed by a "+" upload tile while there
     * are fewer than 5 pictures and then an "Edit" tile. It mirrors setupImages, but creates new
     * image views loaded from the gallery entries' original URLs.
     */
    private void setupImagesEditCook() {
        // Only the upload border's visibility depends on whether the gallery is empty; the grid is
        // set visible after this branch in both cases.
        if (gallery.size() > 0) {
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);
        }
        gridLayout.setVisibility(View.VISIBLE);
        // Tiles are a third of the address field's width, with height at a 1.77 ratio. For
        // example, a width of 900 px gives 300 px tiles that are (int)(300 / 1.77) = 169 px tall.
        int width = etAddress.getWidth();
        int oneThird = width / 3;
        gridLayout.removeAllViews();
        int total = gallery.size();
        int column = 3;
        // Rows are total / 3 plus 3, enough for the photos and the two extra tiles. For example, 5
        // pictures give 5 / 3 = 1 and 4 rows; placement starts at row 1, so row 0 stays empty.
        int row = total / column;
        gridLayout.setColumnCount(column);
        gridLayout.setRowCount(row + 3);

        int c = 0;
        int r = 1;
        // c moves one column per tile and wraps to the next row at 3. For example, 4 pictures fill
        // row 1 columns 0 to 2 and row 2 column 0, leaving c at 1 for the next tile.
        for (int i = 0; i < total; i++, c++) {

            if (c == column) {
                c = 0;
                r++;
            }
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            param.width = oneThird;
            param.height = (int) (oneThird / 1.77);
            param.setGravity(Gravity.LEFT);
            param.columnSpec = GridLayout.spec(c);
            param.rowSpec = GridLayout.spec(r);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(param);
            ContentManager.loadImage(this, gallery.get(i).getOriginal(), imageView);
            gridLayout.addView(imageView);
        }

        // The upload tile appears only below 5 pictures, which caps additions from this grid at 5.
        // It reuses the same wrap check, so with 4 pictures it lands at row 2, column 1.
        if (gallery.size() < 5) {
            if (c == column) {
                c = 0;
                r++;
            }
            LinearLayout btnUpload = new LinearLayout(this);
            btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnUpload.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(this);
            image.setBackgroundResource(R.drawable.upload_photo_plus);
            btnUpload.addView(image);
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Helper.isStoragePermissionEnabled(activity)) {
                        selectImage();
                    } else {
                        Helper.requestStoragePermission(activity);
                    }
                }
            });
            GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
            paramBtn.width = oneThird;
            paramBtn.height = (int) (oneThird / 1.77);
            paramBtn.columnSpec = GridLayout.spec(c);
            paramBtn.rowSpec = GridLayout.spec(r);
            paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.leftMargin = 0;
            paramBtn.topMargin = 0;
            paramBtn.setGravity(Gravity.LEFT);
            btnUpload.setLayoutParams(paramBtn);
            gridLayout.addView(btnUpload);
            c++;
        }
        // The "Edit" tile is always added, even for an empty gallery, where it is the first tile
        // after the upload tile.
        LinearLayout btnEdit = new LinearLayout(this);
        btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
        btnEdit.setGravity(Gravity.CENTER);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPhotos();
            }
        });

        TextView textEdit = new TextView(this);
        textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textEdit.setTextColor(getResources().getColor(R.color.appetit_logo));
        textEdit.setText(getString(R.string.edit));
        textEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textEdit.setGravity(Gravity.CENTER);
        btnEdit.addView(textEdit);

        // Wraps once more in case the previous tile filled the last column. For example, 2
        // pictures plus upload put Edit at row 2, column 0.
        if (c == column) {
            c = 0;
            r++;
        }

        GridLayout.LayoutParams paramBtn2 = new GridLayout.LayoutParams();
        paramBtn2.width = oneThird;
        paramBtn2.height = (int) (oneThird / 1.77);
        paramBtn2.columnSpec = GridLayout.spec(c);
        paramBtn2.rowSpec = GridLayout.spec(r);
        paramBtn2.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
        paramBtn2.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
        paramBtn2.leftMargin = 0;
        paramBtn2.topMargin = 0;
        paramBtn2.setGravity(Gravity.LEFT);
        btnEdit.setLayoutParams(paramBtn2);
        gridLayout.addView(btnEdit);
    }

    /**
     * Address and city are not typed; both open the Place Picker, whose result fills them. Photo
     * buttons first check storage permission, and a granted request opens the photo dialog from
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_get_verified_city:
            case R.id.et_get_verified_address:
                openPlacePicker();
                break;
            case R.id.btn_get_verified_upload_photo:
            case R.id.btn_get_verified_upload_photo_plus:
                hideSoftKeyboard();
                if (Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;
            case R.id.btn_get_verified_edit_photos:
                hideSoftKeyboard();
                editPhotos();
                break;
            case R.id.btn_get_verified_next:
                hideSoftKeyboard();
                // checkInputFields runs first on every tap, so missing fields are highlighted in
                // both modes. Only edit mode with all fields filled saves; every other case goes
                // through checkAddress.
                if (checkInputFields() && editCook) {
                    saveDetails();
                } else {
                    checkAddress();
                }
                break;
        }
    }

    /**
     * Starts the Place Picker with request code 666, which onActivityResult matches. A repairable
     * Play Services problem shows the platform error dialog; an unavailable service shows a short
     * popup.
     */
    private void openPlacePicker() {
        try {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(activity);
            startActivityForResult(intent, 666);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            showSmallPopup("Google Play Services is not available.");
        }
    }

    /**
     * A granted storage permission opens the photo dialog at once, so the user does not have to
     * tap the upload button again. An empty result array from a cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
            }
        }
    }

    /**
     * Sends the trimmed address and city to the checkAddress endpoint. A successful answer
     * re-validates the form, and outside edit mode continues to CreateNewMeal; a failed call is
     * reported through APIManager.handleFailure.
     */
    private void checkAddress() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).checkAddress(
                Prefs.read(getApplicationContext(), "userAccessToken"), Prefs.read(getApplicationContext(), "userId"),
                etAddress.getText().toString().trim(), etCity.getText().toString().trim(), new retrofit.Callback<KeyMessageResponse>() {
                    @Override
                    public void success(KeyMessageResponse keyMessageResponse, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            AppetitPopupDialog dialog = new AppetitPopupDialog(GetVerified.this);
                            // Validation is repeated after the server answers because the user can
                            // keep editing fields while the request is in flight.
                            if (checkInputFields()) {
                                if (!editCook) {
                                    // Carries the untrimmed field values as extras, with
                                    // "verification" set to true.
                                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CreateNewMeal.class)
                                            .putExtra("verification", true)
                                            .putExtra("address", etAddress.getText().toString())
                                            .putExtra("address_note", etAddressNote.getText().toString())
                                            .putExtra("phone_number", etPhoneNumber.getText().toString())
                                            .putExtra("city", etCity.getText().toString())
                                            .putExtra("about_you", etAboutYou.getText().toString())
                                    );
                                }
                            } else {
                                // The popup shows only the description; no title is set here.
                                dialog.setDescription(getString(R.string.input_fields_required));
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressManager.getDefault().close(activity);
                        APIManager.handleFailure(activity, error);
                    }
                }
        );
    }

    /**
     * Sends the five trimmed text fields to updateCookData with null for the argument after the
     * phone number. callbackSaved closes the progress indicator and caches the values.
     */
    private void saveDetails() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).updateCookData(
                Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                etAddress.getText().toString().trim(), etCity.getText().toString().trim(),
                etAddressNote.getText().toString().trim(), etAboutYou.getText().toString().trim(),
                etPhoneNumber.getText().toString().trim(), null, callbackSaved);
    }

    /**
     * Edit mode opens ProfileEditPhotos and arranges a refetch that scrolls to the grid on return.
     * The other mode opens MealEditPhotos, and onResume then re-reads the photo preferences that
     * screen can change.
     */
    private void editPhotos() {
        if (editCook) {
            scrollToBottom = true;
            // Cleared so that the next onResume is not skipped and does refetch the gallery.
            skipResume = false;
            NavigationManager.startActivity(activity, new Intent(this, ProfileEditPhotos.class).putExtra("cookPhotos", true));
        } else {
            NavigationManager.startActivity(activity, new Intent(this, MealEditPhotos.class).putExtra("cookPhotos", true));
        }
    }

    /**
     * Marks every empty required field with the red background and hint colour and resets filled
     * ones. It returns true only when address, city, address note, phone and about-you are all
     * non-empty.
     */
    private boolean checkInputFields() {
        // Because the list holds only TextView instances (EditText extends TextView), the first
        // branch styles all four views.
        for (View et : editTexts) {
            if (et instanceof TextView) {
                if (((TextView) et).length() == 0) {
                    et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                    ((TextView) et).setHintTextColor(getResources().getColor(R.color.appetit_logo));
                } else {
                    et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                    ((TextView) et).setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
                }
            } else {
                if (((EditText) et).length() == 0) {
                    et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                    ((EditText) et).setHintTextColor(getResources().getColor(R.color.appetit_logo));
                } else {
                    et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                    ((EditText) et).setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
                }
            }

        }
        // City is also in the loop, but its right-edge background variant replaces the one set
        // there.
        if (etCity.length() == 0) {
            etCity.setBackgroundResource(R.drawable.button_bg_send_report_2_right_required);
        } else {
            etCity.setBackgroundResource(R.drawable.button_bg_send_report_2_right);
        }

        // Phone is styled here on its holder and prefix view, since it is not in editTexts.
        if (etPhoneNumber.length() == 0) {
            findViewById(R.id.ll_get_verified_phone_number_holder).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            findViewById(R.id.tv_get_verified_phone_prefix).setBackgroundResource(R.drawable.button_bg_send_report_required_2_right);
            findViewById(R.id.prefix_separator_line).setVisibility(View.VISIBLE);
            etPhoneNumber.setHintTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            findViewById(R.id.tv_get_verified_phone_prefix).setBackgroundResource(R.drawable.button_bg_send_report_grey_2_right);
            findViewById(R.id.ll_get_verified_phone_number_holder).setBackgroundResource(R.drawable.button_bg_send_report_2);
            etPhoneNumber.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
        }
        if (etAboutYou.length() == 0) {
            tvAboutYouExampleHint.setTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            tvAboutYouExampleHint.setTextColor(getResources().getColor(R.color.input_text_color_hint));
        }

        if (etAddressNote.length() == 0) {
            tvAddressNoteExampleHint.setTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            tvAddressNoteExampleHint.setTextColor(getResources().getColor(R.color.input_text_color_hint));
        }

        // Photos only change the border's look; the return value below ignores imgCount.
        if (imgCount == 0) {
            findViewById(R.id.get_verified_upload_photo_border).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
        } else {
            findViewById(R.id.get_verified_upload_photo_border).setBackgroundResource(android.R.color.transparent);
        }

        if (imgCount > 0 && imgCount < 3) {
        }

        // Each field counts as filled with a single character, since only length() is checked.
        if ((etAddress.length() == 0 || etCity.length() == 0
                || etAddressNote.length() == 0 || etPhoneNumber.length() == 0 || etAboutYou.length() == 0
        )) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Finds and wires the layout views and creates the lists the rest of the activity appends to,
     * so it has to run before any other setup.
     */
    public void initializeViews() {
        imageViews = new ArrayList<>();
        gridLayout = (GridLayout) findViewById(R.id.gl_get_verified);
        editTexts = new ArrayList<>();
        btnNext = (Button) findViewById(R.id.btn_get_verified_next);
        btnNext.setOnClickListener(this);
        tvAddressTitle = (TextView) findViewById(R.id.tv_get_verified_title_address);
        tvAddressNoteTitle = (TextView) findViewById(R.id.tv_get_verified_title_address_note);
        tvPhoneNumberTitle = (TextView) findViewById(R.id.tv_get_verified_title_phone_number);
        tvAboutYouTitle = (TextView) findViewById(R.id.tv_get_verified_title_about_you);
        etAddress = (TextView) findViewById(R.id.et_get_verified_address);
        etCity = (TextView) findViewById(R.id.et_get_verified_city);
        etAddressNote = (EditText) findViewById(R.id.et_get_verified_address_note);
        etPhoneNumber = (EditText) findViewById(R.id.et_get_verified_phone);
        etAboutYou = (EditText) findViewById(R.id.et_get_verified_about_you);
        tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvAboutYouExampleHint = (TextView) findViewById(R.id.tv_get_verified_about_you_example_hint);
        tvAddressNoteExampleHint = (TextView) findViewById(R.id.tv_get_verified_address_note_example_hint);
        tvCityTitle = (TextView) findViewById(R.id.tv_get_verified_title_city);
        btnUploadPhoto = (LinearLayout) findViewById(R.id.btn_get_verified_upload_photo);
        btnUploadPhoto.setOnClickListener(this);
        btnUploadPhotoPlus = (LinearLayout) findViewById(R.id.btn_get_verified_upload_photo_plus);
        btnUploadPhotoPlus.setOnClickListener(this);
        btnEditPhotos = (LinearLayout) findViewById(R.id.btn_get_verified_edit_photos);
        btnEditPhotos.setOnClickListener(this);
        imgListNew = new ArrayList<>();

        imgPhotos = new ArrayList<>();
        imgPhotos.add((ImageView) findViewById(R.id.img_get_verified_photo_1));
        imgPhotos.add((ImageView) findViewById(R.id.img_get_verified_photo_2));
        holderPhoto = (LinearLayout) findViewById(R.id.get_verified_photo_holder);

        etCity.setOnClickListener(this);
        etAddress.setOnClickListener(this);
    }

    /**
     * Phone is left out on purpose: checkInputFields styles its holder and prefix separately.
     */
    public void fillEditTextArray() {
        editTexts.add(etAddress);
        editTexts.add(etCity);
        editTexts.add(etAboutYou);
        editTexts.add(etAddressNote);
    }

    /**
     * Offers a gallery pick (request code 2) or a camera capture (REQUEST_IMAGE_CAPTURE); both
     * results are handled in onActivityResult.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });

        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera starts only if an app can handle the capture intent and an output
                // file exists; the dialog is dismissed in every case.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        cameraFile = Helper.createImageFile(GetVerified.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cameraFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles results from the Place Picker, the camera and the gallery. Each handled result sets
     * skipResume, so the following onResume does not overwrite what was done here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera capture comes in too, so its empty file is deleted below.
        if (resultCode == RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            skipResume = true;
            if (requestCode == 666) {
                selectedPlace = PlacePicker.getPlace(data, activity);
                Map<String, Object> map = new HashMap<>();
                // The geocoding request takes the coordinates as "latitude,longitude", for example
                // "-6.2,106.8", plus the API key from string resources.
                map.put("latlng", selectedPlace.getLatLng().latitude + "," + selectedPlace.getLatLng().longitude);
                map.put("key", getString(R.string.google_api_key));
                ProgressManager.getDefault().show(activity);
                APIManagerV2.getMapService().getFullAddress(map, new retrofit.Callback<MapsApiGeocodingResponse>() {

                    @Override
                    public void success(MapsApiGeocodingResponse mapsApiGeocodingResponse, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (mapsApiGeocodingResponse != null && mapsApiGeocodingResponse.getResults() != null && mapsApiGeocodingResponse.getResults().size() > 0) {
                                // Parses only when the response has at least one result;
                                // otherwise, as on a failed request, an unknown-error popup is
                                // shown.
                                selectedParsedLocation = LocationHelper.getFilledModel(new LatLng(selectedPlace.getLatLng().latitude, selectedPlace.getLatLng().longitude), mapsApiGeocodingResponse);
                                setupParsedCityWithAddress();
                            } else {
                                showSmallPopup(getString(R.string.unknown_error));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showSmallPopup(getString(R.string.unknown_error));
                        ProgressManager.getDefault().close(activity);
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {
                // Helper.getSmallBitmap returns the file used from then on, replacing the camera
                // file in imageFile; the completion runs once the bitmap is ready.
                imageFile = cameraFile;
                imageFile = Helper.getSmallBitmap(true, getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        if (editCook) {
                            if (imageFile != null) {
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                            }
                            Map<String, TypedFile> photo = new HashMap<>();
                            // One picture per request, sent as the multipart part
                            // "gallery_pictures[0]". callbackImageUploaded then refetches so the
                            // grid shows it.
                            photo.put("gallery_pictures" + "[0]", new TypedFile("image/*", imageFile));
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(
                                    Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                                    photo, callbackImageUploaded);
                        } else {
                            imgListNew.add(imageFile);
                            // The count goes up before the path is stored, so keys stay 1-based.
                            // For example, a count of 1 becomes 2 and the path goes under
                            // "imgCookPath2", which preloadImages reads back.
                            imgCount++;
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                            if (imageFile != null) {
                                btnUploadPhoto.setVisibility(View.GONE);
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                                ImageView imageView = new ImageView(getApplicationContext());
                                ContentManager.loadImage(context, imageFile, imageView);
                                imageViews.add(imageView);

                                setupImages();
                            }
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        showSmallPopup(getString(R.string.something_went_wrong));
                    }
                });

            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                // Cancelled capture: the camera file prepared in selectImage is deleted, since
                // nothing was written to it for this screen.
                cameraFile.delete();
            } else if (requestCode == 2) {
                Uri selectedImage = data.getData();
                // Gallery pick: the content Uri is resized into a file, which is uploaded in edit
                // mode and otherwise stored like a camera photo.
                imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap bitmap) {
                        imgListNew.add(imageFile);
                        if (editCook) {
                            if (imageFile != null) {
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                            }
                            Map<String, TypedFile> photo = new HashMap<>();
                            photo.put("gallery_pictures" + "[0]", new TypedFile("image/*", imageFile));
                            skipResume = true;
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(
                                    Prefs.read(context, "userAccessToken"), Prefs.read(context, "userId"),
                                    photo, callbackImageUploaded);
                        } else {
                            imgCount++;
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);

                            if (imageFile != null) {
                                btnUploadPhoto.setVisibility(View.GONE);
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                                ImageView imageView = new ImageView(context);
                                // This thumbnail shows the bitmap passed to the completion, while
                                // the camera path loads its thumbnail from the file.
                                imageView.setImageBitmap(bitmap);
                                imageViews.add(imageView);
                                setupImages();
                            }
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        showSmallPopup(getString(R.string.something_went_wrong));
                    }
                });
            }
        } else {
            // Cancelled pick or place result: the next onResume is still skipped, so the screen
            // stays as it was.
            skipResume = true;
        }
    }

    /**
     * Fills address and city from the parsed location. For example, street "Main Street" with
     * number "12" gives "Main Street 12"; with no number, only the street name is used. The text
     * watchers then fade in the titles.
     */
    private void setupParsedCityWithAddress() {
        if (selectedParsedLocation != null) {
            if (selectedParsedLocation.getStreetNumber() != null) {
                etAddress.setText(selectedParsedLocation.getStreetName() + " " + selectedParsedLocation.getStreetNumber());
            } else {
                etAddress.setText(selectedParsedLocation.getStreetName());
            }
            etCity.setText(selectedParsedLocation.getCity());
        }
    }

    /**
     * Lays out the local thumbnails like setupImagesEditCook, three per row with up to one "+"
     * tile and an "Edit" tile. With no stored photos it clears the thumbnails, hides the grid and
     * shows the large upload button.
     */
    private void setupImages() {
        if (imgCount > 0) {
            gridLayout.setVisibility(View.VISIBLE);
            int width = etAddress.getWidth();
            int oneThird = width / 3;
            // Removing all views first detaches the reused thumbnails; a view already in a parent
            // cannot be added again.
            gridLayout.removeAllViews();
            int total = imageViews.size();
            int column = 3;
            int row = total / column;
            gridLayout.setColumnCount(column);
            gridLayout.setRowCount(row + 3);

            int c = 0;
            int r = 1;
            // Same placement as the gallery grid. For example, 3 thumbnails fill row 1, and the
            // "+" and "Edit" tiles wrap to row 2, columns 0 and 1.
            for (int i = 0; i < total; i++, c++) {

                if (c == column) {
                    c = 0;
                    r++;
                }
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                param.width = oneThird;
                param.height = (int) (oneThird / 1.77);
                param.setGravity(Gravity.LEFT);
                param.columnSpec = GridLayout.spec(c);
                param.rowSpec = GridLayout.spec(r);
                imageViews.get(i).setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViews.get(i).setLayoutParams(param);
                gridLayout.addView(imageViews.get(i));
            }

            // The "+" tile is shown only while there are fewer than 5 thumbnails.
            if (imageViews.size() < 5) {
                if (c == column) {
                    c = 0;
                    r++;
                }
                LinearLayout btnUpload = new LinearLayout(this);
                btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
                btnUpload.setGravity(Gravity.CENTER);
                ImageView image = new ImageView(this);
                image.setBackgroundResource(R.drawable.upload_photo_plus);
                btnUpload.addView(image);
                btnUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.isStoragePermissionEnabled(activity)) {
                            selectImage();
                        } else {
                            Helper.requestStoragePermission(activity);
                        }
                    }
                });
                GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
                paramBtn.width = oneThird;
                paramBtn.height = (int) (oneThird / 1.77);
                paramBtn.columnSpec = GridLayout.spec(c);
                paramBtn.rowSpec = GridLayout.spec(r);
                paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.leftMargin = 0;
                paramBtn.topMargin = 0;
                paramBtn.setGravity(Gravity.LEFT);
                btnUpload.setLayoutParams(paramBtn);
                gridLayout.addView(btnUpload);
                c++;
            }
            LinearLayout btnEdit = new LinearLayout(this);
            btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnEdit.setGravity(Gravity.CENTER);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPhotos();
                }
            });

            TextView textEdit = new TextView(this);
            textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textEdit.setTextColor(getResources().getColor(R.color.appetit_logo));
            textEdit.setText(getString(R.string.edit));
            textEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textEdit.setGravity(Gravity.CENTER);
            btnEdit.addView(textEdit);

            if (c == column) {
                c = 0;
                r++;
            }

            GridLayout.LayoutParams paramBtn2 = new GridLayout.LayoutParams();
            paramBtn2.width = oneThird;
            paramBtn2.height = (int) (oneThird / 1.77);
            paramBtn2.columnSpec = GridLayout.spec(c);
            paramBtn2.rowSpec = GridLayout.spec(r);
            paramBtn2.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn2.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn2.leftMargin = 0;
            paramBtn2.topMargin = 0;
            paramBtn2.setGravity(Gravity.LEFT);
            btnEdit.setLayoutParams(paramBtn2);
            gridLayout.addView(btnEdit);
        } else {
            imageViews.clear();
            gridLayout.setVisibility(View.GONE);
            btnUploadPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a watcher to each input that fades its floating title in when text appears and out when
     * the field is emptied. For the address note and about-you fields, the example hint is hidden
     * while text is present.
     */
    public void titlesToggleOnTextChanged() {

        //address
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // Fading in only from INVISIBLE keeps further keystrokes from restarting the
                    // animation.
                    if (tvAddressTitle.getVisibility() == View.INVISIBLE) {
                        tvAddressTitle.startAnimation(Animations.fadeInAnim);
                        tvAddressTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvAddressTitle.startAnimation(Animations.fadeOutAnim);
                    tvAddressTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //city
        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvCityTitle.getVisibility() == View.INVISIBLE) {
                        tvCityTitle.startAnimation(Animations.fadeInAnim);
                        tvCityTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvCityTitle.startAnimation(Animations.fadeOutAnim);
                    tvCityTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //address note
        etAddressNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvAddressNoteTitle.getVisibility() == View.INVISIBLE) {
                        tvAddressNoteTitle.startAnimation(Animations.fadeInAnim);
                        tvAddressNoteTitle.setVisibility(View.VISIBLE);
                        // The example hint is hidden together with the fade-in, so while the title
                        // is already visible the hint is not touched again.
                        tvAddressNoteExampleHint.setVisibility(View.GONE);
                    }
                } else {
                    tvAddressNoteTitle.startAnimation(Animations.fadeOutAnim);
                    tvAddressNoteTitle.setVisibility(View.INVISIBLE);
                    tvAddressNoteExampleHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //phone number
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvPhoneNumberTitle.getVisibility() == View.INVISIBLE) {
                        tvPhoneNumberTitle.startAnimation(Animations.fadeInAnim);
                        tvPhoneNumberTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvPhoneNumberTitle.startAnimation(Animations.fadeOutAnim);
                    tvPhoneNumberTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //about you
        etAboutYou.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvAboutYouTitle.getVisibility() == View.INVISIBLE) {
                        tvAboutYouTitle.startAnimation(Animations.fadeInAnim);
                        tvAboutYouTitle.setVisibility(View.VISIBLE);
                        tvAboutYouExampleHint.setVisibility(View.GONE);
                    }
                } else {
                    tvAboutYouTitle.startAnimation(Animations.fadeOutAnim);
                    tvAboutYouTitle.setVisibility(View.INVISIBLE);
                    tvAboutYouExampleHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }
}
