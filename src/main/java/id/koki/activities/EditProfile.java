/*
 * Shows and edits the signed-in user's profile: first and last name, delivery address, city,
 * phone, and a grid of profile photos. onCreate fills the form from a cached user and preferences.
 * Each onResume hides the form and refetches the user, and that callback rebuilds the photo grid
 * and fades the form back in. Address and city come from the place picker plus reverse geocoding,
 * while photos come from the camera or gallery, are downscaled and uploaded, and then trigger a
 * refetch. Saving posts the fields, stores them in preferences and the user cache, and leaves the
 * screen after a confirmation dialog; the save, upload and geocoding-success callbacks replay
 * themselves through actOnResume when they arrive while the screen is not in the foreground.
 */
package id.koki.activities;

import android.app.Activity;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The activity is its own click listener for the city, address and save views, while the photo
 * tiles built in setupImages get their own anonymous listeners.
 */
public class EditProfile extends BaseActivity implements View.OnClickListener {

    private LinearLayout btnEditPhotos,
            btnUploadImage,
            btnAddPhoto;
    /**
     * etCity and etAddress are TextViews, not EditTexts: clicking either opens the place picker,
     * and only geocoding results or setupData write their text.
     */
    private TextView tvFirstNameTitle, tvLastNameTitle, tvCityTitle, tvAddressTitle, tvPhoneNumberTitle,
            etCity, etAddress;

    private EditText etFirstName, etLastName, etPhoneNumber;
    private Toolbar toolbar;
    private GridLayout gridLayout;
    private Button btnSave;
    private Bitmap bitmap;
    /**
     * cameraFile is where the camera app writes its capture; imageFile is the file the upload
     * sends, taken from Helper.getSmallBitmap's return value.
     */
    private File imageFile, cameraFile;
    /**
     * The place picked in the place picker; its coordinates are what gets reverse-geocoded into
     * selectedParsedLocation.
     */
    private Place selectedPlace;
    private LocationAddressModel selectedParsedLocation;
    /**
     * Read from the cache in onCreate. Replaced by a fetched user only when that cache was empty,
     * and updated with the trimmed field values after each successful save.
     */
    private UserResponse user;
    /**
     * Photos from the last fetch, where entry 0 is drawn large. It becomes null when the fetch
     * returns no list, and then the grid is left as it was.
     */
    private List<UserResponse.ProfileGallery> profilePhotos;
    private LinearLayout editProfileHolder;
    private boolean isFbUser = false;
    /**
     * Set when the camera or gallery result starts an upload. onActivityResult runs before
     * onResume, so this stops that onResume from hiding the form and refetching while the upload
     * is still running. Both upload callbacks clear it, and so does a failed downscale.
     */
    private boolean imagePickerOpened = false;
    /**
     * Set by onResume so that the fetch callback fades the form in once for that fetch and then
     * clears it.
     */
    private boolean startedOnResume;

    /**
     * Handles the save response. On a non-null body it stores the field values, refreshes the form
     * and shows a dialog whose OK leaves the screen.
     */
    private Callback<KeyMessageResponse> callbackProfile = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
            if (isInForeground()) {
                if (keyMessageResponse != null) {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(EditProfile.this);
                    // Values are trimmed here, while saveProfile sends them untrimmed, so a typed
                    // " Ana " goes out with spaces but is stored as "Ana".
                    Prefs.save(getApplicationContext(), "userFirstName", etFirstName.getText().toString().trim());
                    Prefs.save(getApplicationContext(), "userLastName", etLastName.getText().toString().trim());
                    Prefs.save(getApplicationContext(), "userDeliveryAddress", etAddress.getText().toString().trim());
                    Prefs.save(getApplicationContext(), "userDeliveryCity", etCity.getText().toString().trim());
                    Prefs.save(getApplicationContext(), "userDeliveryPhone", etPhoneNumber.getText().toString().trim());

                    if (user == null)
                        user = new UserResponse();

                    user.setFirstName(etFirstName.getText().toString().trim());
                    user.setLastName(etLastName.getText().toString().trim());
                    user.setDeliveryAddress(etAddress.getText().toString().trim());
                    user.setDeliveryCity(etCity.getText().toString().trim());
                    user.setDeliveryPhone(etPhoneNumber.getText().toString().trim());

                    // Caching the whole user keeps the next onCreate's setupData in step with what
                    // was just saved.
                    Prefs.storeCache(activity, user, "cacheUserData");
                    // Because user is now non-null, setupData overwrites every field with the
                    // trimmed values just stored.
                    setupData();
                    dialog.setTitle(getString(R.string.info));
                    // A message from the server takes priority; profile_updated is shown only when
                    // the message is null.
                    if (keyMessageResponse.getMessage() != null) {
                        dialog.setDescription(keyMessageResponse.getMessage());
                    }
                    else
                    dialog.setDescription(getString(R.string.profile_updated));

                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Leaving happens only through the dialog's OK button, so the screen
                            // stays open until the user confirms.
                            onBackPressed();
                        }
                    });
                    dialog.show();
                }
                // Runs for a null body too, which closes the progress without storing anything or
                // showing a dialog.
                ProgressManager.getDefault().close(activity);
            } else {
                // Outside the foreground the same success call is wrapped in a Runnable with its
                // original arguments and handed to actOnResume.
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(keyMessageResponse, response);
                    }
                });
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                // Resets the form to the stored values, so edits that failed to save disappear
                // from the fields.
                setupData();
            } else {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
            }

        }
    };

    /**
     * Handles every user fetch, from onResume and after an upload. Unlike the save and upload
     * callbacks, it does nothing outside the foreground, including leaving the progress open, and
     * the next onResume fetches again.
     */
    private Callback<UserResponse> callback = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse apiResponse, Response response) {
            if (isInForeground()) {
                // Without a cached user (a fresh install) the fields are filled from this answer,
                // once, so later fetches keep what the user entered.
                if (user == null) {
                    user = apiResponse;
                    setupData();
                }
                // The old list is emptied before the reference is replaced by the list from the
                // response.
                if (profilePhotos != null)
                    profilePhotos.clear();
                profilePhotos = apiResponse.getProfilePhotos();
                if (profilePhotos != null) {
                    // The URL of the first photo is kept in preferences as userImgUrl; an empty
                    // list leaves the stored value untouched.
                    if (!profilePhotos.isEmpty())
                        Prefs.save(getApplicationContext(), "userImgUrl", profilePhotos.get(0).getOriginal());
                    setupImages();
                }
                // Only a fetch started by onResume fades the form in, and only while it is still
                // INVISIBLE, so a refetch after an upload does not replay the animation.
                if (startedOnResume) {
                    startedOnResume = false;
                    if (editProfileHolder.getVisibility() == View.INVISIBLE) {
                        editProfileHolder.startAnimation(Animations.fadeInAnim);
                        editProfileHolder.setVisibility(View.VISIBLE);
                    }
                }
                ScrollView scrollView = (ScrollView) findViewById(R.id.edit_profile_scroll);
                // Each completed fetch scrolls back to the top of the form.
                scrollView.fullScroll(View.FOCUS_UP);
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity,error);
            }
        }
    };

    /**
     * Handles a photo upload. Success clears imagePickerOpened and refetches the user so the grid
     * shows the new photo.
     */
    private Callback<KeyMessageResponse> callbackImageUploaded  = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
            if (isInForeground()) {
                imagePickerOpened = false;
                // The progress shown for the upload is not closed here; fetchUserData shows it
                // again and the fetch callback closes it.
                fetchUserData();
            } else {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(keyMessageResponse, response);
                    }
                });
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                // The flag is cleared only after the failure is reported, so the following
                // onResume fetches again.
                imagePickerOpened = false;
            } else {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Views are bound first because setDrawer uses the toolbar and every later step uses the
        // fields.
        initializeViews();
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
        // Watchers are registered before setupData, so the text it sets already fades in the
        // matching titles.
        titlesToggleOnTextChanged();
        // On a fresh install the cache is empty and user stays null, so setupData fills only the
        // names from preferences.
        user = Prefs.readCache(getApplicationContext(), "cacheUserData", new TypeToken<UserResponse>() {
        });
        setupData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a camera or gallery pick, the resume that follows onActivityResult is skipped, so
        // the form stays visible and no second fetch races the upload.
        if (!imagePickerOpened) {
            editProfileHolder.setVisibility(View.INVISIBLE);
            fetchUserData();
            // Tells the fetch callback that this fetch came from onResume, so it should fade the
            // hidden form back in.
            startedOnResume = true;
        }
    }

    /**
     * Fills address and city from the geocoded location. The address is street name plus number,
     * e.g. "Main St" and "12" give "Main St 12", or the street name alone when the number is null.
     * With no parsed location nothing changes.
     */
    private void setupParsedCityWithAddress() {
        if (selectedParsedLocation != null) {
            if (selectedParsedLocation.getStreetNumber() != null) {
                etAddress.setText(selectedParsedLocation.getStreetName() + " " + selectedParsedLocation.getStreetNumber());
            }
            else
                etAddress.setText(selectedParsedLocation.getStreetName());
            etCity.setText(selectedParsedLocation.getCity());
        }
    }

    /**
     * Fetches the user with the access token and id kept in preferences; callback handles the
     * result and closes the progress.
     */
    private void fetchUserData() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userFetchData(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                callback
        );
    }

    /**
     * Names come from prefs first, then user values replace them when non-null. Address, phone
     * and city come only from the user: the cached one, else the first fetched one.
     */
    private void setupData() {
        etFirstName.setText(Prefs.readFromPreferences(this, "userFirstName", ""));
        etLastName.setText(Prefs.readFromPreferences(this, "userLastName", ""));

        if (user != null) {
            if (user.getFirstName() != null)
                etFirstName.setText(user.getFirstName());
            if (user.getLastName() != null)
                etLastName.setText(user.getLastName());
            // These three are set even when null, and TextView shows a null text as empty, so the
            // fields are cleared rather than keeping older text.
            etAddress.setText(user.getDeliveryAddress());
            etPhoneNumber.setText(user.getDeliveryPhone());
            etCity.setText(user.getDeliveryCity());
        }
    }

    @Override
    public void onClick(View v) {
        // City and address open the same picker, because one picked place fills both fields.
        switch (v.getId()) {
            case R.id.et_edit_profile_city:
            case R.id.et_edit_profile_address:
                openPlacePicker();
                break;
            case R.id.btn_edit_profile_save:
                saveProfile();
                break;
        }
    }

    private void openPlacePicker() {

        try {
            PlacePicker.IntentBuilder intentBuilder =
                    new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(activity);
            // Request code 666 is the one onActivityResult routes to reverse geocoding.
            startActivityForResult(intent, 666);

        } catch (GooglePlayServicesRepairableException e) {
            // For a repairable Play Services problem the library's own error dialog is shown, with
            // request code 0.
            GooglePlayServicesUtil
                    .getErrorDialog(e.getConnectionStatusCode(), activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            showSmallPopup("Google Play Services is not available.");
        }

    }

    private void editPhotos() {
        Intent intent = new Intent(getApplicationContext(), ProfileEditPhotos.class);
        // The photo list goes to ProfileEditPhotos serialized into the key_object extra.
        intent.putExtra("key_object", Helper.serializeObject(profilePhotos));
        NavigationManager.startActivity(activity, intent);
    }

    /**
     * Rebuilds the photo grid from profilePhotos. Photo 0 fills row 0 across all three columns,
     * and the rest go three per row from row 1. With fewer than three photos an upload tile
     * follows, and an edit tile always comes last. With 2 photos: photo 0 in row 0, photo 1 at row
     * 1 col 0, upload at col 1 and edit at col 2.
     */
    private void setupImages() {
        gridLayout.setVisibility(View.VISIBLE);
        // first row: the first image, following rows: the other images
        int screenWidth = etFirstName.getWidth();
        int smallWidth = screenWidth / 3;
        int rowIndex = 1;
        int colIndex = -1;

        gridLayout.removeAllViews();

        int count = profilePhotos.size();
        int gridLayoutColumnCount = 3;
        // Integer division, e.g. 5 photos give 1, so the row count is set to 4, which leaves room
        // for the first row plus the small tiles and the action tiles.
        int gridLayoutRowCount = count / 3;

        gridLayout.setColumnCount(gridLayoutColumnCount);
        gridLayout.setRowCount(gridLayoutRowCount + 3);

        for (int i = 0; i < count; i++) {
            // colIndex starts at -1 and photo 0 bumps it to 0, so photos 1 to 3 fill columns 0 to
            // 2 of row 1. Photo 4 sees 3, wraps to column 0 and moves to row 2.
            if (colIndex == gridLayoutColumnCount) { // 3
                colIndex = 0;
                rowIndex++;
            }

            if (i == 0) { // first image
                GridLayout.LayoutParams paramLarge = new GridLayout.LayoutParams();
                paramLarge.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramLarge.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramLarge.width = screenWidth;
                paramLarge.height = screenWidth;
                paramLarge.setGravity(Gravity.LEFT);
                // The large photo spans columns 0 to 2 of row 0.
                paramLarge.columnSpec = GridLayout.spec(0, 3);
                paramLarge.rowSpec = GridLayout.spec(0);

                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(paramLarge);
                ContentManager.loadImage(this, profilePhotos.get(i).getOriginal(), image);
                gridLayout.addView(image);
            } else {

                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.rightMargin = Helper.dpToPx(getApplicationContext(), 6);
                param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                param.topMargin = Helper.dpToPx(activity, 4);
                // Small photos are slightly narrower than a third of the width so that three tiles
                // plus their right margins fit in one row.
                param.width = smallWidth - Helper.dpToPx(activity, 2);
                param.height = smallWidth;
                param.setGravity(Gravity.LEFT);
                param.columnSpec = GridLayout.spec(colIndex);
                param.rowSpec = GridLayout.spec(rowIndex);

                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(param);
                ContentManager.loadImage(this, profilePhotos.get(i).getOriginal(), image);
                gridLayout.addView(image);
            }

            colIndex++;
        }
        // With no photos the loop never ran, so the tiles start at column 0.
        if (count == 0) {
            colIndex = 0;
        }

        // The upload tile is offered only below three photos, e.g. with 1 photo it goes to row 1
        // col 0 and the edit tile to col 1.
        if (profilePhotos.size() < 3) {
            if (colIndex == gridLayoutColumnCount) {
                colIndex = 0;
                rowIndex++;
            }

            btnUploadImage = new LinearLayout(this);
            btnUploadImage.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnUploadImage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(this);
            image.setBackgroundResource(R.drawable.upload_photo_plus);
            btnUploadImage.addView(image);
            btnUploadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without storage permission a request is made instead;
                    // onRequestPermissionsResult opens the chooser if it is granted.
                    if (Helper.isStoragePermissionEnabled(activity))
                        selectImage();
                    else
                        Helper.requestStoragePermission(activity);
                }
            });

            GridLayout.LayoutParams paramSmall = new GridLayout.LayoutParams();
            paramSmall.width = smallWidth - Helper.dpToPx(activity, 3);
            paramSmall.height = smallWidth + Helper.dpToPx(activity, 9);
            // The post-increment moves colIndex on so the edit tile takes the next column.
            paramSmall.columnSpec = GridLayout.spec(colIndex++);
            paramSmall.rowSpec = GridLayout.spec(rowIndex);
            paramSmall.rightMargin = Helper.dpToPx(getApplicationContext(), 4);
            paramSmall.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramSmall.leftMargin = 0;
            paramSmall.topMargin = 0;
            paramSmall.setGravity(Gravity.LEFT);
            btnUploadImage.setLayoutParams(paramSmall);

            gridLayout.addView(btnUploadImage);
        }


        // The edit tile is always added, even with no photos, and opens the photo editing screen.
        btnEditPhotos = new LinearLayout(this);
        btnEditPhotos.setBackgroundResource(R.drawable.button_bg_material_card_selector);
        btnEditPhotos.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        btnEditPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPhotos();
            }
        });

        TextView tvEditPhotos = new TextView(this);
        tvEditPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvEditPhotos.setTextColor(getResources().getColor(R.color.appetit_logo));
        tvEditPhotos.setText(getString(R.string.edit));
        tvEditPhotos.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tvEditPhotos.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        btnEditPhotos.addView(tvEditPhotos);
        // A full row moves the edit tile to column 0 of the next row, e.g. 4 photos fill row 1
        // with photos 1 to 3 and put the edit tile at row 2 col 0.
        if (colIndex == gridLayoutColumnCount) {
            colIndex = 0;
            rowIndex++;
        }

        GridLayout.LayoutParams paramSmall = new GridLayout.LayoutParams();
        paramSmall.width = smallWidth - Helper.dpToPx(activity, 3);
        paramSmall.height = smallWidth + Helper.dpToPx(activity, 9);
        paramSmall.columnSpec = GridLayout.spec(colIndex);
        paramSmall.rowSpec = GridLayout.spec(rowIndex);
        paramSmall.rightMargin = Helper.dpToPx(getApplicationContext(), 4);
        paramSmall.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
        paramSmall.leftMargin = 0;
        paramSmall.topMargin = 0;
        paramSmall.setGravity(Gravity.LEFT);
        btnEditPhotos.setLayoutParams(paramSmall);

        gridLayout.addView(btnEditPhotos);
    }

    private void saveProfile() {
        hideSoftKeyboard();
        // gather data to edit
        ProgressManager.getDefault().show(activity);
        // Sends the fields as typed, without trimming; callbackProfile stores trimmed copies on
        // success.
        APIManager.getAPIService(getApplicationContext()).userEditData(
                Prefs.read(activity, "userAccessToken")
                , Prefs.read(activity, "userId")
                , etFirstName.getText().toString()
                , etLastName.getText().toString()
                , etAddress.getText().toString()
                , etCity.getText().toString()
                , etPhoneNumber.getText().toString()
                , ""
                , callbackProfile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the storage request is handled. The chooser opens only when the first result is a
        // grant, and an empty result array does nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                break;
            }
        }
    }

    /**
     * Offers a gallery pick with request code 2 or a camera capture with REQUEST_IMAGE_CAPTURE,
     * and each is finished in onActivityResult.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(EditProfile.this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });
        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        // Creation can throw, and then the exception is only printed and no
                        // capture starts from this assignment.
                        cameraFile = Helper.createImageFile(EditProfile.this);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (cameraFile != null) {
                        // With EXTRA_OUTPUT the camera writes the full image into cameraFile, so
                        // onActivityResult reads that file rather than the returned data.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                // The dialog closes in every case, including when no camera app resolves and
                // nothing is started.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, except a cancelled camera capture, whose empty
        // file is deleted.
        if (resultCode == Activity.RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            if (requestCode == 666) {
                ScrollView scrollView = (ScrollView) findViewById(R.id.edit_profile_scroll);
                // The delayed scroll to the bottom keeps the address fields in view after the
                // picker closes. The check skips it if the screen has left the foreground or is
                // finishing within those 500 ms.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isInForeground() && !activity.isFinishing()) {
                            ScrollView scrollView = (ScrollView) findViewById(R.id.edit_profile_scroll);
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                }, 500);

                selectedPlace = PlacePicker.getPlace(data, activity);
                Map<String, Object> map = new HashMap<>();
                // The geocoding request sends "latitude,longitude" as one string, e.g.
                // "44.8,20.4", plus the API key from resources.
                map.put("latlng", selectedPlace.getLatLng().latitude + "," + selectedPlace.getLatLng().longitude);
                map.put("key", getString(R.string.google_api_key));
                ProgressManager.getDefault().show(activity);
                APIManagerV2.getMapService().getFullAddress(map, new retrofit.Callback<MapsApiGeocodingResponse>() {
                    @Override
                    public void success(final MapsApiGeocodingResponse mapsApiGeocodingResponse, final Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            // A null response, a null result list or an empty one all lead to the
                            // same unknown_error popup, and the fields stay as they were.
                            if (mapsApiGeocodingResponse != null && mapsApiGeocodingResponse.getResults() != null && mapsApiGeocodingResponse.getResults().size() > 0) {
                                // LocationHelper builds the parsed location from the picked
                                // coordinates and the geocoding results, and
                                // setupParsedCityWithAddress writes it into the fields.
                                selectedParsedLocation = LocationHelper.getFilledModel(new LatLng(selectedPlace.getLatLng().latitude, selectedPlace.getLatLng().longitude), mapsApiGeocodingResponse);
                                setupParsedCityWithAddress();
                            } else {
                                showSmallPopup(getString(R.string.unknown_error));
                            }
                        } else {
                            actOnResume(new Runnable() {
                                @Override
                                public void run() {
                                    success(mapsApiGeocodingResponse, response);
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The failure path has no foreground check and shows its popup and closes
                        // the progress right away.
                        showSmallPopup(getString(R.string.unknown_error));
                        ProgressManager.getDefault().close(activity);
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {
                // imageFile holds the camera file first, and the return value of getSmallBitmap
                // then replaces it; onSuccess uploads whatever the field holds when it runs.
                imageFile = cameraFile;
                // Set before the downscale so the onResume after this result neither hides the
                // form nor refetches.
                imagePickerOpened = true;
                imageFile = Helper.getSmallBitmap(true, getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(final Context context, Bitmap result) {
                        Map<String, TypedFile> photo = new HashMap<>();
                        photo.put("profile_pictures[]", new TypedFile("image/*", imageFile));
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(
                                Prefs.read(activity, "userAccessToken")
                                , Prefs.read(activity, "userId")
                                , photo
                                , callbackImageUploaded);
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        // Nothing is uploaded, so the next onResume fetches again.
                        imagePickerOpened = false;
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                // A cancelled capture leaves an empty file behind, which is deleted here.
                cameraFile.delete();
            } else if (requestCode == 2) { // GALERIJA
                imagePickerOpened = true;
                // The gallery returns a content Uri, which is handed to getSmallBitmap with false,
                // where the camera path passes true.
                Uri selectedImage = data.getData();
                // Here imageFile is set only by the return value, and onSuccess uploads the field
                // just as the camera branch does.
                imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(final Context context, Bitmap result) {
                        Map<String, TypedFile> photo = new HashMap<>();
                        photo.put("profile_pictures[]", new TypedFile("image/*", imageFile));
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(
                                Prefs.read(context, "userAccessToken")
                                , Prefs.read(context, "userId")
                                , photo
                                , callbackImageUploaded);
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        // Nothing is uploaded, so the next onResume fetches again.
                        imagePickerOpened = false;
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                    }
                });
            }
        }
    }

    public void initializeViews() {
        editProfileHolder = (LinearLayout) findViewById(R.id.edit_profile_holder);
        // The form starts hidden, and the fetch started by onResume fades it in.
        editProfileHolder.setVisibility(View.INVISIBLE);

        // An empty list until the first fetch, so editPhotos and the fetch callback's clear have a
        // list to work on.
        profilePhotos = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        etFirstName = (EditText) findViewById(R.id.et_edit_profile_first_name);
        etLastName = (EditText) findViewById(R.id.et_edit_profile_last_name);
        tvFirstNameTitle = (TextView) findViewById(R.id.tv_edit_profile_first_name_title);
        tvLastNameTitle = (TextView) findViewById(R.id.tv_edit_profile_last_name_title);
        btnSave = (Button) findViewById(R.id.btn_edit_profile_save);
        btnSave.setOnClickListener(this);
        gridLayout = (GridLayout) findViewById(R.id.gl_edit_profile);
        etCity = (TextView) findViewById(R.id.et_edit_profile_city);
        etAddress = (TextView) findViewById(R.id.et_edit_profile_address);
        etPhoneNumber = (EditText) findViewById(R.id.et_edit_profile_phone);
        tvCityTitle = (TextView) findViewById(R.id.tv_edit_profile_title_city);
        tvAddressTitle = (TextView) findViewById(R.id.tv_edit_profile_title_address);
        tvPhoneNumberTitle = (TextView) findViewById(R.id.tv_edit_profile_title_phone_number);
        // City and address respond to clicks, which open the place picker, instead of taking typed
        // input.
        etCity.setOnClickListener(this);
        etAddress.setOnClickListener(this);
    }

    /**
     * Gives each of the five fields a watcher that fades its title in once the field has text and
     * fades it out when it is empty.
     */
    public void titlesToggleOnTextChanged() {
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The visibility check keeps typing from restarting the fade-in on every keystroke
                // while the title is already shown.
                if (s.length() > 0) {
                    if (tvFirstNameTitle.getVisibility() == View.INVISIBLE) {
                        tvFirstNameTitle.startAnimation(Animations.fadeInAnim);
                        tvFirstNameTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The fade-out has no visibility check, so it starts on every change that
                    // leaves the field empty, even when the title is already hidden.
                    tvFirstNameTitle.startAnimation(Animations.fadeOutAnim);
                    tvFirstNameTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same title toggle for the phone field.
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

        // Same toggle for the address, which also fires when geocoding or setupData sets its text.
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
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

        // Same toggle for the city, also driven by setText calls from geocoding and setupData.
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

        // Same toggle for the last name, the fifth field.
        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvLastNameTitle.getVisibility() == View.INVISIBLE) {
                        tvLastNameTitle.startAnimation(Animations.fadeInAnim);
                        tvLastNameTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvLastNameTitle.startAnimation(Animations.fadeOutAnim);
                    tvLastNameTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
