/*
 * Runs the screen where a cook enters a meal's name, description, type ("event" or "market"),
 * portions, price, diet tags and photos, and then creates a new meal or updates an existing one
 * through APIManagerV3. Settings are fetched first; their callback fills the portion and price
 * spinners and only then loads a meal passed for editing. Diet tags and photo paths live in Prefs
 * ("dietsCount", "diets"+i, "dietsName"+i, "imgMealCount", "imgMealPath"+n), and onResume rebuilds
 * the tag list and photo grid from those entries each time. In verification mode the form skips
 * price and portions and hands its data to CreateNewMealVerification instead of posting.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import id.koki.BuildConfig;
import id.koki.R;
import id.koki.adapters.RecyclerViewNewMealDietTagsAdapter;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.api.APIManagerV3;
import id.koki.helper.Animations;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.DietListItem;
import id.koki.models.MealCreatedResponse;
import id.koki.models.MealListItem;
import id.koki.models.SettingsResponse;
import id.koki.other.AppetitPhotoDialog;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.MyLinearLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Handles its own click dispatch through onClick; most buttons built in initializeViews register
 * this activity as their listener.
 */
public class CreateNewMeal extends BaseActivity implements View.OnClickListener {

    /**
     * Photo files sent as meal_pictures[i] in postNewMeal; preloadImages replaces this list with
     * files read from the "imgMealPath" Prefs entries whenever it finds photos.
     */
    private List<File> imgListNew;
    /**
     * Paths read from imgMealPath1..imgMealPathN in preloadImages, kept in the same order as
     * imageViews.
     */
    private List<String> imgPaths;
    /**
     * Portion spinner entries; index 0 is an empty string so that choosing it leaves tvPortions
     * blank and the field counts as missing.
     */
    private List<String> portionSizes;
    private List<DietListItem> diets;
    /**
     * The two text fields that checkInfoAndPlaceMeal marks as required when empty; filled by
     * fillEditTextArray.
     */
    private List<EditText> editTexts;
    /**
     * The two photo ImageViews from the layout; the list must exist before initializeViews runs,
     * which is why onCreate creates it first.
     */
    private List<ImageView> imgPhotos;
    private GridLayout gridLayout;
    /**
     * Meal being edited, deserialized from the "key_object" extra in getAllExtras; stays null for
     * a new meal.
     */
    private MealListItem meal;
    private SettingsResponse.SettingsItem mealSettings;
    /**
     * Thumbnails that setupImages places in the grid; rebuilt by preloadImages and appended to by
     * onActivityResult.
     */
    private List<ImageView> imageViews;

    private TextView tvFinalPrice;
    private Button btnPlaceMeal;
    private TextView tvPortions;
    private ImageView ivEventCheck;
    private ImageView ivMarketCheck;
    private LinearLayout holderPhoto;
    private LinearLayout finalPriceHolder;
    private LinearLayout btnPlusDietTags;
    private LinearLayout btnEditDietTags;
    private LinearLayout btnUploadPhoto;
    private LinearLayout btnUploadPhotoPlus;
    private LinearLayout btnEditPhotos;
    private LinearLayout portionsCostHolder;
    private LinearLayout pricesBigHolder;
    private LinearLayout portionsBigHolder;
    private LinearLayout priceBorderHolder;
    private LinearLayout portionsHolder;

    private RecyclerView rvDiets;
    private RecyclerView.Adapter rvDietsAdapter;
    private RecyclerView.LayoutManager rvDietsLayoutManager;
    private List<DietListItem> dietsSelected;

    private TextView tvEvent;
    private TextView tvMarket;
    private TextView tvMealDescriptionTitle;
    private TextView tvMealNameTitle;
    private View btnEvent;
    private View btnMarket;
    private EditText etMealName;
    private EditText etMealDescription;
    private TextView tvPrice;

    private Spinner spinnerPortions;
    private Spinner spinnerCost;

    private View tvMealTypeTitle;
    private ArrayAdapter<String> portionsAdapter;
    private ArrayAdapter<String> pricesAdapter;

    private TextView tvChooseDateTitle;

    /**
     * Sent as the meal type to the API; only setEventActive, setMarketActive and setupOldData
     * assign it, each to "event" or "market".
     */
    private String mealType = "event";
    private String mealDate = "today";
    /**
     * Ends up holding the id of the last diet read in setupDietTags, or keeps its earlier value
     * when no tag is selected, starting at "0"; checkInfoAndPlaceMeal requires it to parse as a
     * number of zero or more.
     */
    private String dietId = "0";
    /**
     * Highest portion count offered, taken from the settings' maximum servings in setupSpinners.
     */
    private int portionsCount;
    private int selectedDietsCount = 0;
    /**
     * Id of the meal to update, read from the "mealId" extra and passed to mealUpdateV3.
     */
    private String mealId;
    private String address;
    private String addressNote;
    private String city;
    /**
     * Price shown to the cook after commission: commissionFee times the chosen price, rounded half
     * up to one decimal in the tvPrice watcher.
     */
    private double finalPrice = 0;
    private String phoneNumber;
    private String aboutCook;
    private boolean isVerificationMeal;
    /**
     * Number of photos; each new photo increments it and writes it to "imgMealCount", and
     * preloadImages overwrites it from that entry, so the field and Prefs must stay in step.
     */
    private int imgCount = 0;
    /**
     * Set by setupOldData; postNewMeal then calls mealUpdateV3 with mealId instead of
     * mealCreateNewV3.
     */
    private boolean isOldMeal = false;
    /**
     * Multiplier applied to the chosen price; 1 until settings arrive, so the final price equals
     * the chosen price until then.
     */
    private double commissionFee = 1;
    /** Set when the settings answer came while the screen was stopped; onResume fetches again. */
    private boolean fetchSettingsOnResume;

    /**
     * Receives the settings used to build both spinners and the commission fee; without a settings
     * object neither the spinners nor the edited meal's data are loaded.
     */
    private retrofit.Callback<SettingsResponse> callbackSettings = new retrofit.Callback<SettingsResponse>() {
        @Override
        public void success(SettingsResponse settingsResponse, Response response) {
            // Responses that arrive while the screen is not in the foreground are dropped, so no
            // view is touched then; onResume fetches them again.
            if (!isInForeground()) {
                fetchSettingsOnResume = true;
                return;
            }
            // Spinners are built before getAllExtras so that the edited meal's values are written
            // into a form whose spinners already exist.
            if (settingsResponse != null && settingsResponse.getSettings() != null) {
                mealSettings = settingsResponse.getSettings();

                if (mealSettings != null) {
                    setupSpinners();
                    getAllExtras();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isInForeground()) {
                fetchSettingsOnResume = true;
                return;
            }

            APIManager.handleFailure(activity, error);
        }
    };

    /**
     * Sets up the form, resets the shared Prefs counters and starts the asynchronous settings
     * request; the rest of the setup happens in the settings callback and in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_step_1);

        // Both counters are reset so that diet tags or photos left in Prefs by an earlier use of
        // the screen are not shown when onResume reads them.
        Prefs.save(activity, "dietsCount", "0");
        Prefs.save(this.getApplicationContext(), "imgMealCount", "0");

        // These lists must exist before initializeViews adds to imgPhotos and before the first
        // preloadImages call.
        imgListNew = new ArrayList<>();
        imgPhotos = new ArrayList<>();
        editTexts = new ArrayList<>();

        // initializeViews has to run first: fillEditTextArray adds the EditTexts it finds, and
        // checkIfVerificationMeal hides holders it binds.
        initializeViews();
        fillEditTextArray();
        checkIfVerificationMeal();
        fetchSettings();
        Helper.deletePreviousPictures(activity);
        setEventActive();

        // In verification mode the meal type cannot be chosen, so its title and both type buttons
        // are hidden.
        if (isVerificationMeal) {
            tvMealTypeTitle.setVisibility(View.GONE);
            btnEvent.setVisibility(View.GONE);
            btnMarket.setVisibility(View.GONE);
        } else {
            tvMealTypeTitle.setVisibility(View.VISIBLE);
            btnEvent.setVisibility(View.VISIBLE);
            btnMarket.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the access token and user id from Prefs for the request; the answer goes to
     * callbackSettings, and onResume calls this again when an answer was dropped while the screen
     * was stopped.
     */
    private void fetchSettings() {
        APIManager.MyService apiService = APIManager.getAPIService(getApplicationContext());
        apiService.getSettings(Prefs.read(this.getApplicationContext(), "userAccessToken"), Prefs.read(this.getApplicationContext(), "userId"), callbackSettings);
    }

    /**
     * Runs only from the settings callback; when extras exist and the screen is not in
     * verification mode, the "key_object" string is deserialized as the meal to edit and copied
     * into the form.
     */
    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (!extras.getBoolean("verification", false)) {
                String objectString = extras.getString("key_object");

                meal = Helper.deserializeObject(objectString, new TypeToken<MealListItem>() {
                });

                setupOldData();
            }
        }
    }

    /**
     * Fills the form from meal and marks it as an update. Diets are written to Prefs with 0-based
     * keys and read back by setupDietTags; photos are downloaded one at a time through target,
     * which stores each one as a local file like a newly added photo.
     */
    private void setupOldData() {
        isOldMeal = true;
        etMealName.setText(meal.getTitle());
        etMealDescription.setText(meal.getDescription());
        // Portions are copied only when the meal has a start date; otherwise tvPortions stays
        // empty and must be chosen again.
        if (meal.getDateTimeStart() != null) {
            tvPortions.setText("" + meal.getNumOfServings());
        }
        // The count is written on every pass with the same value; with an empty diet list the loop
        // does not run and dietsCount keeps its earlier value.
        for (int i = 0; i < meal.getDiets().size(); i++) {
            Prefs.save(getApplicationContext(), "dietsCount", "" + meal.getDiets().size());

            Prefs.save(this.getApplicationContext(), "dietsName" + i, meal.getDiets().get(i).getName());
            Prefs.save(this.getApplicationContext(), "diets" + i, "" + meal.getDiets().get(i).getId());
        }
        setupDietTags();
        if (meal.getPhotos() != null) {
            // The post-increment loads photo 0 and leaves the position at 1, so the chain in
            // target continues from the second photo.
            oldMealPicturesCount = meal.getPhotos().size();
            if (oldMealPicturesCount > 0) {
                Picasso.with(context)
                        .load(meal.getPhotos().get(oldMealPicturesPosition++).getOriginal())
                        .into(target);
            }

        }
        // Any type other than "market", including null, is treated as "event".
        if (meal.getType() != null && meal.getType().equals("market")) {
            mealType = "market";
            setMarketActive();
        } else {
            mealType = "event";
            setEventActive();
        }
    }

    /**
     * Number of photos of the edited meal and the index of the next one to download; the download
     * chain stops when the position reaches the count.
     */
    private int oldMealPicturesCount;
    private int oldMealPicturesPosition;
    /**
     * Picasso target for the edited meal's photos; each loaded bitmap is written to a file in a
     * background task, and the completion records the file in Prefs the same way a new photo is
     * recorded.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

            Tasks.executeInBackground(CreateNewMeal.this, new BackgroundWork<File>() {
                @Override
                public File doInBackground() throws Exception {
                    // Files go to a subfolder of the public Pictures directory named by the
                    // app_name_temp string; mkdirs is needed before the first file can be created
                    // there.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name_temp));
                    folder.mkdirs();
                    // The name joins hour, minute of the day, second and millisecond with no
                    // separators; at 14:05:09.123 it is "image" + "14" + "845" + "9" + "123" +
                    // ".jpg", that is image148459123.jpg.
                    File myImageFile = new File(folder, File.separator + "image" + String.valueOf(DateTime.now().getHourOfDay()) +
                            String.valueOf(DateTime.now().getMinuteOfDay()) + String.valueOf(DateTime.now().getSecondOfMinute()) +
                            String.valueOf(DateTime.now().getMillisOfSecond()) + ".jpg");
                    myImageFile.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(myImageFile);
                    // The stream is closed after compress so the file is complete before it is
                    // returned to onSuccess.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    ostream.close();

                    return myImageFile;
                }
            }, new Completion<File>() {
                @Override
                public void onSuccess(Context context, File myImageFile) {
                    // The count is incremented before the path is stored, so keys are 1-based: the
                    // first saved photo becomes imgMealPath1, which matches the i + 1 read in
                    // preloadImages.
                    imgCount++;
                    Prefs.save(getApplicationContext(), "imgMealCount", "" + imgCount);
                    Prefs.save(getApplicationContext(), "imgMealPath" + imgCount, myImageFile.getAbsolutePath());
                    imgListNew.add(myImageFile);
                    // Rebuilds imgListNew and the grid from the Prefs entries just written, so the
                    // new photo appears at once.
                    preloadImages();
                    // The next photo is requested only after the previous file is saved, so the
                    // files and their imgMealPath numbers follow the order of meal.getPhotos(). If
                    // a download fails, onBitmapFailed does not start the next one; a failed save
                    // is reported and goes on with the next in onError.
                    if (oldMealPicturesPosition < oldMealPicturesCount) {
                        Picasso.with(context)
                                .load(meal.getPhotos().get(oldMealPicturesPosition++).getOriginal())
                                .into(target);
                    }
                }

                @Override
                public void onError(Context context, Exception e) {
                    showSmallPopup(getString(R.string.something_went_wrong));
                    if (oldMealPicturesPosition < oldMealPicturesCount) {
                        Picasso.with(context)
                                .load(meal.getPhotos().get(oldMealPicturesPosition++).getOriginal())
                                .into(target);
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Builds both spinners from the settings and stores the commission fee. With a maximum of 3
     * servings the portion entries are "", "1", "2", "3"; price entries are each setting price
     * formatted with the currency string appended.
     */
    private void setupSpinners() {
        /*Portions*/
        portionSizes = new ArrayList<>();
        portionSizes.add("");

        // Both meal types take their maximum from the same setting.
        if (mealType.equals("event") || mealType.equals("market")) {
            portionsCount = mealSettings.getMaxServingsEatOut();
        }

        for (int i = 0; i < portionsCount; i++) {
            portionSizes.add("" + (i + 1));
        }

        portionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, portionSizes);

        portionsAdapter.setDropDownViewResource(R.layout.dropdown_item);
        spinnerPortions.setAdapter(portionsAdapter);
        spinnerPortions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                      @Override
                                                      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                          // Choosing the blank first entry writes empty text,
                                                          // which checkInfoAndPlaceMeal then flags as missing.
                                                          tvPortions.setText(portionSizes.get(i));
                                                      }

                                                      @Override
                                                      public void onNothingSelected(AdapterView<?> adapterView) {
                                                          tvPortions.setText("");
                                                      }
                                                  }
        );

        spinnerPortions.setSelected(false);

        /*Prices*/
        List<String> originalPrices = mealSettings.getPrices();

        List<String> pricesEuro = new ArrayList<>();
        pricesEuro.add("");

        for (int i = 0; i < originalPrices.size(); i++) {
            pricesEuro.add(Helper.getPriceFormatted(originalPrices.get(i)) + " " + getString(R.string.currency));
        }

        // A final reference is needed so the anonymous listener below can read the list.
        final List<String> prices = pricesEuro;

        pricesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, prices);

        pricesAdapter.setDropDownViewResource(R.layout.dropdown_item);
        spinnerCost.setAdapter(pricesAdapter);

        // Read here so the tvPrice watcher multiplies by the server's fee once a price can be
        // chosen; the price spinner has no entries before this point.
        commissionFee = mealSettings.getCommissionFee();

        spinnerCost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                  @Override
                                                  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                      // The blank entry at index 0 is ignored, so choosing
                                                      // it keeps whatever price tvPrice already shows.
                                                      if (i != 0) {
                                                          tvPrice.setText(prices.get(i));
                                                      }
                                                  }

                                                  @Override
                                                  public void onNothingSelected(AdapterView<?> adapterView) {
                                                      tvPrice.setText("");
                                                  }
                                              }
        );
    }

    /**
     * Clears the diet count so the next opening of the screen starts without tags, the same reset
     * that onCreate also does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Prefs.save(this, "dietsCount", "0");
    }

    /**
     * Re-reads photos and diet tags from Prefs each time the screen comes back, so the form shows
     * what those entries hold after returning from the screens this one starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        preloadImages();
        setupDietTags();
        if (fetchSettingsOnResume) {
            fetchSettingsOnResume = false;
            fetchSettings();
        }
    }

    private String pathString;
    private File cameraFile;

    /**
     * Rebuilds the selected-diet list from Prefs entries 0..dietsCount-1 and sets a new adapter
     * each time. The edit button shows when at least one tag is stored, the plus button otherwise.
     * A stored count that is not a number makes Integer.parseInt throw.
     */
    private void setupDietTags() {
        dietsSelected = new ArrayList<>();

        selectedDietsCount = Integer.parseInt(Prefs.readFromPreferences(this.getApplicationContext(), "dietsCount", "0"));

        if (selectedDietsCount > 0) {
            btnEditDietTags.setVisibility(View.VISIBLE);
            btnPlusDietTags.setVisibility(View.GONE);
        } else {
            btnEditDietTags.setVisibility(View.GONE);
            btnPlusDietTags.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < selectedDietsCount; i++) {
            dietId = Prefs.read(activity, "diets" + i);
            String dietName = Prefs.read(activity, "dietsName" + i);
            dietsSelected.add(new DietListItem(dietId, dietName));
        }

        rvDietsAdapter = new RecyclerViewNewMealDietTagsAdapter(dietsSelected);
        rvDiets.setAdapter(rvDietsAdapter);
        rvDietsAdapter.notifyDataSetChanged();
    }

    private void editPhotos() {
        NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this, MealEditPhotos.class));
    }

    /**
     * Dispatches clicks on the views that registered this activity; the portion and cost holders
     * only open their spinner's dropdown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_meal_portions_holder:
            case R.id.new_meal_portions_spinner_big_holder:
                spinnerPortions.performClick();
                break;
            case R.id.btn_layout_event:
                setEventActive();
                break;
            case R.id.btn_layout_market:
                setMarketActive();
                break;
            case R.id.btn_new_meal_plus_diet_tags:
                NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this, DietTags.class));
                break;
            case R.id.btn_new_meal_edit_diet_tags:
                NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this, DietTags.class));
                break;
            case R.id.btn_new_meal_upload_photo:
            case R.id.btn_new_meal_upload_photo_plus:
                // The picker opens only with storage permission; otherwise permission is requested
                // and onRequestPermissionsResult opens the picker once it is granted.
                if (Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;
            case R.id.btn_new_meal_edit_photos:
                this.hideSoftKeyboard();
                editPhotos();
                break;
            case R.id.new_meal_price_border_holder:
            case R.id.new_meal_cost_big_holder:
                spinnerCost.performClick();
                break;
            case R.id.btn_new_meal_place_meal:
                this.hideSoftKeyboard();
                checkInfoAndPlaceMeal();
                break;
        }
    }

    /**
     * Only the first grant result is checked; a denial or an empty result does nothing, and the
     * cook has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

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
     * First paints every required field red when empty and normal otherwise, then decides.
     * Verification mode needs name, description and at least one photo and moves on to
     * CreateNewMealVerification; otherwise name, description, a photo, a numeric dietId of zero or
     * more, a price and a portion count are all required before postNewMeal runs.
     */
    public void checkInfoAndPlaceMeal() {
        for (EditText et : editTexts) {
            if (et.length() == 0) {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            } else {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            }
        }
        // tvPrice is empty until a price other than the blank first entry has been chosen.
        if (tvPrice.getText().length() == 0) {
            priceBorderHolder.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            tvPrice.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
        } else {
            priceBorderHolder.setBackgroundResource(R.drawable.button_bg_send_report_2);
            tvPrice.setBackgroundResource(R.drawable.button_bg_send_report_2);
        }
        if (tvPortions.getText().length() == 0) {
            tvPortions.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            portionsHolder.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
        } else {
            tvPortions.setBackgroundResource(R.drawable.button_bg_send_report_2);
            portionsHolder.setBackgroundResource(R.drawable.button_bg_send_report_2);
        }
        // The photo border is judged by imgListNew while the decision below uses imgCount; both
        // are normally filled together.
        if (imgListNew.size() == 0) {
            findViewById(R.id.new_meal_upload_photo_border).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
        } else {
            findViewById(R.id.new_meal_upload_photo_border).setBackgroundResource(android.R.color.transparent);
        }
        AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        if (isVerificationMeal) {
            if (etMealName.length() > 0 && (etMealDescription.length() > 0)) {
                if (imgCount == 0) {
                    dialog.setDescription(getString(R.string.upload_photo));
                    dialog.show();
                } else {
                    // Diet ids are collected from the list built by setupDietTags; with no tags an
                    // empty list is passed on.
                    ArrayList<String> dietIds = new ArrayList<>();
                    if (dietsSelected != null && dietsSelected.size() > 0) {
                        for (DietListItem item : dietsSelected) {
                            dietIds.add(item.getId());
                        }
                    }
                    // Address, city, note, phone and about text are the extras read in
                    // checkIfVerificationMeal, passed through unchanged.
                    NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this, CreateNewMealVerification.class)
                            .putExtra("mealName", etMealName.getText().toString())
                            .putExtra("mealDescription", etMealDescription.getText().toString())
                            .putStringArrayListExtra("dietIds", dietIds)
                            .putExtra("address", address)
                            .putExtra("city", city)
                            .putExtra("address_note", addressNote)
                            .putExtra("phone_number", phoneNumber)
                            .putExtra("about_you", aboutCook));
                }

            } else {
                dialog.setDescription(getString(R.string.marked_required));
                dialog.show();
            }
        } else {
            // Long.parseLong throws NumberFormatException if dietId is not a number, so a stored
            // diet id must be numeric.
            if ((etMealName.length() > 0) && (etMealDescription.length() > 0) && imgCount > 0 && Long.parseLong(dietId) >= 0 && tvPrice.length() > 0 && tvPortions.getText().toString().length() > 0) {
                postNewMeal();
            } else {
                dialog.setDescription(getString(R.string.marked_required));
                dialog.show();
            }
        }
    }

    /**
     * Handles the create answer. When the screen is not in the foreground the same call is queued
     * with actOnResume and replayed when it returns, so dialogs and navigation only happen on a
     * visible screen.
     */
    private retrofit.Callback<MealCreatedResponse> callbackNewMeal = new retrofit.Callback<MealCreatedResponse>() {
        @Override
        public void success(final MealCreatedResponse mealCreatedResponse, final Response response) {
            if (!isInForeground()) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(mealCreatedResponse, response);
                    }
                });
                return;
            }
            ProgressManager.getDefault().close(activity);
            // Marks an active meal in Prefs before the confirmation screen opens with the new
            // meal's id.
            Prefs.saveToPreferences(getApplicationContext(), "activeMeal", "1");
            NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this.getApplicationContext(), MealPlaced.class)
                    .putExtra("createdMealId", mealCreatedResponse.getMeal().getId()));
            CreateNewMeal.this.finish();
            btnPlaceMeal.setEnabled(true);
            // Clears the diet count so a later new meal starts without these tags.
            Prefs.save(activity, "dietsCount", "0");
        }

        @Override
        public void failure(final RetrofitError error) {
            if (!isInForeground()) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
                return;
            }
            // The button is enabled again so the cook can retry after the failure is reported.
            APIManager.handleFailure(activity, error);
            ProgressManager.getDefault().close(activity);
            btnPlaceMeal.setEnabled(true);
        }
    };
    /**
     * Same flow as callbackNewMeal for the update request, except that failures are reported
     * through APIManagerV2.
     */
    private retrofit.Callback<MealCreatedResponse> callbackUpdateMeal = new retrofit.Callback<MealCreatedResponse>() {
        @Override
        public void success(final MealCreatedResponse mealCreatedResponse, final Response response) {
            if (!isInForeground()) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(mealCreatedResponse, response);
                    }
                });
                return;
            }
            ProgressManager.getDefault().close(activity);
            Prefs.saveToPreferences(getApplicationContext(), "activeMeal", "1");
            NavigationManager.startActivity(activity, new Intent(CreateNewMeal.this.getApplicationContext(), MealPlaced.class)
                    .putExtra("createdMealId", mealCreatedResponse.getMeal().getId()));
            CreateNewMeal.this.finish();
            btnPlaceMeal.setEnabled(true);
            Prefs.save(activity, "dietsCount", "0");
        }

        @Override
        public void failure(final RetrofitError error) {
            if (!isInForeground()) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
                return;
            }
            APIManagerV2.handleFailure(activity, error);
            ProgressManager.getDefault().close(activity);
            btnPlaceMeal.setEnabled(true);
        }
    };

    /**
     * Needs at least one photo; otherwise it only shows an info dialog. Builds the multipart maps,
     * disables the place button until a callback enables it again, and sends either the create or
     * the update request.
     */
    public void postNewMeal() {

        if (imgCount > 0) {

            ProgressManager.getDefault().show(activity);
            Map<String, TypedFile> images = new HashMap<>();
            // Keys are indexed from 0 in list order: two photos give meal_pictures[0] and
            // meal_pictures[1].
            for (int i = 0; i < imgListNew.size(); i++) {
                images.put("meal_pictures[" + i + "]", new TypedFile("image/*", imgListNew.get(i)));
            }

            Map<String, Integer> diets = new HashMap<>();
            // Each diet id is parsed into an Integer, which throws NumberFormatException if an id
            // is not numeric; one tag with id "7" gives meal_diets[0] = 7.
            for (int i = 0; i < dietsSelected.size(); i++) {
                diets.put("meal_diets[" + i + "]", new Integer(dietsSelected.get(i).getId()));
            }

            DateTime.now();
            DateTime.now().plusDays(1);
            if (mealDate.equals("today")) {
            }

            // The meal start is fixed to 23:55 of the current day
            DateTime dateTimeMeal = null;
            if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
                DateTime timeNow = DateTime.now();
                dateTimeMeal = new DateTime(timeNow.getYear(), timeNow.getMonthOfYear(), timeNow.getDayOfMonth(), 23, 55);
                new DateTime(timeNow.getYear(), timeNow.getMonthOfYear(), timeNow.getDayOfMonth(), 23, 54);
                new DateTime(timeNow.getYear(), timeNow.getMonthOfYear(), timeNow.getDayOfMonth(), 23, 56);
            }

            // The formatter is only used for the log lines below and always prints 00 seconds.
            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:00");

            // Disabling the button blocks a second submission while the request runs; both
            // callbacks re-enable it on success and failure.
            btnPlaceMeal.setEnabled(false);
            btnPlaceMeal.setTextColor(Color.WHITE);

            if (!isOldMeal) {
                Log.d("MYTAG", "Meal start: " + dateFormatter.print(dateTimeMeal));
                ProgressManager.getDefault().show(activity);
                // The price is parsed back from its display text: the currency string's length is
                // cut from the end and commas are removed. If the text is "1,250.00 ABC" with a
                // three-character currency string, the cut leaves "1,250.00 ", the comma removal
                // gives "1250.00 ", and parseDouble yields 1250.0.
                APIManagerV3.getAPIService(getApplicationContext())
                        .mealCreateNewV3(Prefs.read(activity, "userAccessToken"),
                                Prefs.read(activity, "userId"),
                                etMealName.getText().toString().trim(),
                                mealType,
                                etMealDescription.getText().toString().trim(),
                                Integer.parseInt(tvPortions.getText().toString()),
                                Double.parseDouble(tvPrice.getText().toString().substring(0, tvPrice.length() - getString(R.string.currency).length()).replace(",", "")),
                                diets,
                                images,
                                callbackNewMeal);

            } else {
                ProgressManager.getDefault().show(activity);
                Log.d("MYTAG", "Meal start: " + dateFormatter.print(dateTimeMeal));
                APIManagerV3.getAPIService(getApplicationContext())
                        .mealUpdateV3(Prefs.read(activity, "userAccessToken"),
                                Prefs.read(activity, "userId"),
                                mealId,
                                etMealName.getText().toString().trim(),
                                mealType,
                                etMealDescription.getText().toString().trim(),
                                Integer.parseInt(tvPortions.getText().toString()),
                                Double.parseDouble(tvPrice.getText().toString().substring(0, tvPrice.length() - getString(R.string.currency).length()).replace(",", "")),
                                diets,
                                images,
                                callbackUpdateMeal);
            }
        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            dialog.setTitle(getString(R.string.info));
            dialog.setDescription(getString(R.string.upload_at_least_one));
            dialog.show();
        }

    }

    private File imageFile;

    /**
     * Shows a dialog with two choices: the gallery picker, answered in onActivityResult with
     * request code 2, and the camera, which writes straight into a file made by
     * Helper.createImageFile and is answered with REQUEST_IMAGE_CAPTURE.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(selectFromGalleryIntent, 2);
                dialog.dismiss();
            }
        });
        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is started only when some app can handle the capture intent and a
                // target file exists; the dialog is dismissed in every case.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        cameraFile = Helper.createImageFile(CreateNewMeal.this);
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
     * Adds a photo from the camera or the gallery: Helper.getSmallBitmap returns the file to use,
     * and its success callback counts the photo, stores its path under the next 1-based key and
     * appends a thumbnail to the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera result comes in too, so its empty file is deleted below.
        if (resultCode == RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            Uri selectedImage;
            // The returned file replaces cameraFile, and its path is what gets stored in Prefs and
            // uploaded.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {
                imageFile = cameraFile;
                imageFile = Helper.getSmallBitmap(true, getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap response) {
                        imgCount++;
                        Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);

                        Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                        if (imageFile != null) {
                            imgListNew.add(imageFile);
                            btnUploadPhoto.setVisibility(View.GONE);
                            findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);
                            ImageView imageView = new ImageView(getApplicationContext());

                            ContentManager.loadImage(context, imageFile, imageView);

                            imageViews.add(imageView);
                            setupImages();
                        }
                    }

                    @Override
                    public void onError(Context context, Exception exception) {

                    }
                });

            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                cameraFile.delete();
            } else if (requestCode == 2) {
                // Gallery results carry the chosen image's Uri in the intent data; a null Uri adds
                // nothing.
                selectedImage = data.getData();
                if (selectedImage != null) {
                    imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                        @Override
                        public void onSuccess(Context context, Bitmap response) {
                            imgListNew.add(imageFile);
                            imgCount++;

                            Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);
                            if (imageFile != null) {
                                btnUploadPhoto.setVisibility(View.GONE);
                                findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);

                                ImageView imageView = new ImageView(context);
                                imageView.setImageBitmap(response);

                                imageViews.add(imageView);

                                setupImages();
                            }
                        }

                        @Override
                        public void onError(Context context, Exception exception) {

                        }
                    });
                }
            }
        }
    }

    /**
     * The toolbar's home arrow behaves like the back button; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionItemSelected;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isOptionItemSelected = true;
                break;
            default:
                isOptionItemSelected = super.onOptionsItemSelected(item);
        }

        return isOptionItemSelected;
    }

    /**
     * Must run after initializeViews, since it adds the EditTexts bound there.
     */
    private void fillEditTextArray() {
        editTexts.add(etMealName);
        editTexts.add(etMealDescription);
    }

    /**
     * Reads the verification flag, the contact data passed on in verification mode and the id of
     * the meal to update. Verification mode hides the portions, cost and final-price holders
     * because that path does not send them.
     */
    private void checkIfVerificationMeal() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isVerificationMeal = extras.getBoolean("verification", false);
            address = extras.getString("address");
            city = extras.getString("city");
            addressNote = extras.getString("address_note");
            phoneNumber = extras.getString("phone_number");
            aboutCook = extras.getString("about_you");
            mealId = extras.getString("mealId");
        }

        if (isVerificationMeal) {
            portionsCostHolder.setVisibility(View.GONE);
            finalPriceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Binds all views and attaches click listeners and text watchers. imageViews is created here,
     * so preloadImages and onActivityResult can add to it later.
     */
    public void initializeViews() {
        imageViews = new ArrayList<>();

        tvMealTypeTitle = findViewById(R.id.tv_new_meal_type_title);
        btnEvent = findViewById(R.id.btn_layout_event);
        btnMarket = findViewById(R.id.btn_layout_market);
        tvEvent = (TextView) findViewById(R.id.text_event);
        tvMarket = (TextView) findViewById(R.id.text_market);

        ivEventCheck = (ImageView) findViewById(R.id.right_image_event_checked);
        ivMarketCheck = (ImageView) findViewById(R.id.right_image_market_checked);

        btnEvent.setOnClickListener(CreateNewMeal.this);
        btnMarket.setOnClickListener(CreateNewMeal.this);
        gridLayout = (GridLayout) findViewById(R.id.gl_new_meal);
        portionsCostHolder = (LinearLayout) findViewById(R.id.new_meal_portions_cost_holder);

        btnEditDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_edit_diet_tags);
        btnEditDietTags.setOnClickListener(CreateNewMeal.this);
        btnEditPhotos = (LinearLayout) findViewById(R.id.btn_new_meal_edit_photos);
        btnEditPhotos.setOnClickListener(CreateNewMeal.this);

        tvMealNameTitle = (TextView) findViewById(R.id.tv_new_meal_title_name);
        tvMealDescriptionTitle = (TextView) findViewById(R.id.tv_new_meal_title_description);
        etMealName = (EditText) findViewById(R.id.et_new_meal_name);
        etMealDescription = (EditText) findViewById(R.id.et_new_meal_description);
        btnPlaceMeal = (Button) findViewById(R.id.btn_new_meal_place_meal);
        btnPlaceMeal.setOnClickListener(CreateNewMeal.this);
        btnPlusDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_plus_diet_tags);
        btnPlusDietTags.setOnClickListener(CreateNewMeal.this);
        btnEditDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_edit_diet_tags);
        btnEditDietTags.setOnClickListener(CreateNewMeal.this);

        btnUploadPhoto = (LinearLayout) findViewById(R.id.btn_new_meal_upload_photo);
        btnUploadPhoto.setOnClickListener(CreateNewMeal.this);
        btnUploadPhotoPlus = (LinearLayout) findViewById(R.id.btn_new_meal_upload_photo_plus);
        btnUploadPhotoPlus.setOnClickListener(CreateNewMeal.this);

        btnEditPhotos = (LinearLayout) findViewById(R.id.btn_new_meal_edit_photos);
        btnEditPhotos.setOnClickListener(CreateNewMeal.this);

        imgPhotos.add((ImageView) findViewById(R.id.img_new_meal_photo_1));
        imgPhotos.add((ImageView) findViewById(R.id.img_new_meal_photo_2));

        holderPhoto = (LinearLayout) findViewById(R.id.new_meal_photo_holder);

        finalPriceHolder = (LinearLayout) findViewById(R.id.meal_final_price_holder);
        tvPrice = (TextView) findViewById(R.id.tv_new_meal_price);
        tvPortions = (TextView) findViewById(R.id.tv_new_meal_portions);
        tvFinalPrice = (TextView) findViewById(R.id.tv_new_meal_final_price);

        // The title above the field fades in with the first character and fades out when the field
        // is cleared; the INVISIBLE check keeps the fade-in from replaying on every keystroke.
        etMealName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    if (tvMealNameTitle.getVisibility() == View.INVISIBLE) {
                        tvMealNameTitle.startAnimation(Animations.fadeInAnim);
                        tvMealNameTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvMealNameTitle.startAnimation(Animations.fadeOutAnim);
                    tvMealNameTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etMealDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    if (tvMealDescriptionTitle.getVisibility() == View.INVISIBLE) {
                        tvMealDescriptionTitle.startAnimation(Animations.fadeInAnim);
                        tvMealDescriptionTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvMealDescriptionTitle.startAnimation(Animations.fadeOutAnim);
                    tvMealDescriptionTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Recomputes the final price whenever tvPrice changes. With a fee of 1.5 and a price of
        // 7.25 the product is 10.875, rounded half up to 10.9. Text too short to hold the currency
        // suffix, such as empty text, makes substring throw; the exception is swallowed and the
        // previous final price stays.
        tvPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    double p = Double.parseDouble(tvPrice.getText().toString().substring(0, tvPrice.length() - getString(R.string.currency).length()).replace(",", ""));
                    finalPrice = commissionFee * p;

                    finalPrice = new BigDecimal(finalPrice).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

                    tvFinalPrice.setText(Helper.getPriceFormatted(finalPrice));
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        rvDiets = (RecyclerView) findViewById(R.id.rv_new_meal_diet_tags);
        rvDiets.setHasFixedSize(true);

        // Diet tags are listed vertically with MyLinearLayoutManager.
        rvDietsLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvDiets.setLayoutManager(rvDietsLayoutManager);

        spinnerPortions = (Spinner) findViewById(R.id.spinner_new_meal_portions);
        spinnerCost = (Spinner) findViewById(R.id.spinner_new_meal_prices);

        pricesBigHolder = (LinearLayout) findViewById(R.id.new_meal_cost_big_holder);
        pricesBigHolder.setOnClickListener(this);

        portionsBigHolder = (LinearLayout) findViewById(R.id.new_meal_portions_spinner_big_holder);
        portionsBigHolder.setOnClickListener(this);

        priceBorderHolder = (LinearLayout) findViewById(R.id.new_meal_price_border_holder);
        priceBorderHolder.setOnClickListener(this);

        portionsHolder = (LinearLayout) findViewById(R.id.new_meal_portions_holder);
        // Tapping the portions box or its text opens the portion dropdown, as tapping the price
        // text opens the price dropdown.
        portionsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerPortions.performClick();
            }
        });

        tvPortions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerPortions.performClick();
            }
        });
        tvPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerCost.performClick();
            }
        });
        // The toolbar is set up through Helper.setDrawer.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Helper helper = new Helper();
        helper.setDrawer(this, CreateNewMeal.this.getApplicationContext(), toolbar, false);
    }

    /**
     * Selects the event type and colours the two labels; the check marks swap with a fade only
     * when the event mark is currently INVISIBLE, so repeated taps do not replay the animation.
     */
    public void setEventActive() {
        mealType = "event";
        tvEvent.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
        tvMarket.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));

        if (ivEventCheck.getVisibility() == View.INVISIBLE) {
            ivEventCheck.startAnimation(Animations.fadeInAnim);
            ivEventCheck.setVisibility(View.VISIBLE);
            ivMarketCheck.startAnimation(Animations.fadeOutAnim);
            ivMarketCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of setEventActive for the market type.
     */
    public void setMarketActive() {
        mealType = "market";
        tvMarket.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
        tvEvent.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));

        if (ivMarketCheck.getVisibility() == View.INVISIBLE) {
            ivMarketCheck.startAnimation(Animations.fadeInAnim);
            ivMarketCheck.setVisibility(View.VISIBLE);
            ivEventCheck.startAnimation(Animations.fadeOutAnim);
            ivEventCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the photo list and thumbnails from Prefs and lays them out; it does nothing once
     * the screen is finishing. With "imgMealCount" at 2 it reads imgMealPath1 and imgMealPath2
     * into indexes 0 and 1 and hides the upload button.
     */
    private void preloadImages() {
        if (activity == null || activity.isFinishing())
            return;
        btnUploadPhoto.setVisibility(View.VISIBLE);
        findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.VISIBLE);

        // The stored count overrides the field, so a photo that was counted but whose Prefs entry
        // was not written is not kept.
        imgCount = Integer.parseInt(Prefs.readFromPreferences(this.getApplicationContext(), "imgMealCount", "0"));

        if (imgCount > 0) {
            pathString = "imgMealPath";

            imgListNew = new ArrayList<>();
            imgPaths = new ArrayList<>();

            for (int i = 0; i < imgCount; i++) {
                // A missing entry reads as "", which still produces a File entry in imgListNew.
                imgPaths.add(Prefs.readFromPreferences(this.getApplicationContext(), pathString + (i + 1), ""));
                imgListNew.add(new File(imgPaths.get(i)));
            }

            if (imgPaths.size() > 0) {
                imageViews = new ArrayList<>();
                for (String path : imgPaths) {
                    ImageView iv = new ImageView(this);

                    ContentManager.loadImage(context, new File(path), iv);

                    imageViews.add(iv);
                }
                findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);
                btnUploadPhoto.setVisibility(View.GONE);
            }
            setupImages();
        } else {
            setupImages();
            btnUploadPhoto.setVisibility(View.VISIBLE);
            findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays out the photo grid: the first photo spans all three columns at full width, the others
     * fill three columns per row below it, followed by an upload tile when fewer than three photos
     * exist and always an edit tile. With no photos the grid is hidden and the upload button
     * shown.
     */
    private void setupImages() {
        if (imgCount > 0) {
            gridLayout.setVisibility(View.VISIBLE);
            // Widths come from the name field's measured width, which is 0 before layout. With 900
            // px the first photo is 900 by 508 (900 / 1.77 truncated) and each smaller tile 300 by
            // 169.
            int blockWidthWithBorders = etMealName.getWidth();
            int innerWidth = blockWidthWithBorders / 3;

            gridLayout.removeAllViews();
            int totalImageCount = imageViews.size();

            int columns = 3;
            // Rows are set to the photo count divided by 3, plus 3; with 4 photos that gives 4
            // rows.
            int rows = totalImageCount / 3;
            gridLayout.setColumnCount(columns);
            gridLayout.setRowCount(rows + 3);

            // The first image spans the top row, so the smaller ones start at column 0
            int currentRow = 1;
            int currentColumn = -1;
            // Tracing 3 photos: photo 0 takes row 0 across all columns, photo 1 goes to row 1
            // column 0, photo 2 to row 1 column 1, leaving currentColumn at 2.
            for (int imageNo = 0; imageNo < totalImageCount; imageNo++) {
                // A full row wraps to column 0 of the next row; with 4 photos the fourth goes to
                // row 1 column 2 and the next tile wraps to row 2.
                if (currentColumn == columns) {
                    currentColumn = 0;
                    currentRow++;
                }

                if (imageNo == 0) {
                    GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                    param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                    param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                    param.width = blockWidthWithBorders;
                    param.height = (int) ((blockWidthWithBorders) / 1.77);
                    param.setGravity(Gravity.LEFT);
                    param.columnSpec = GridLayout.spec(0, 3);
                    param.rowSpec = GridLayout.spec(0);

                    imageViews.get(imageNo).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViews.get(imageNo).setLayoutParams(param);

                    gridLayout.addView(imageViews.get(imageNo));
                } else {
                    GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                    param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                    param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                    param.width = innerWidth;
                    param.height = (int) ((innerWidth) / 1.77);
                    param.setGravity(Gravity.LEFT);
                    param.columnSpec = GridLayout.spec(currentColumn);
                    param.rowSpec = GridLayout.spec(currentRow);

                    imageViews.get(imageNo).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViews.get(imageNo).setLayoutParams(param);

                    gridLayout.addView(imageViews.get(imageNo));
                }
                currentColumn++;
            }

            // The upload tile appears only with one or two photos; with three or more it is left
            // out.
            if (imageViews.size() < 3) {

                if (currentColumn == columns) {
                    currentColumn = 0;
                    currentRow++;
                }

                final LinearLayout btnUpload = new LinearLayout(this);
                btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
                btnUpload.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

                ImageView image = new ImageView(this);
                image.setBackgroundResource(R.drawable.upload_photo_plus);
                btnUpload.addView(image);

                // The tile opens the same permission-checked picker as the upload buttons in
                // onClick.
                btnUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.isStoragePermissionEnabled(activity))
                            selectImage();
                        else
                            Helper.requestStoragePermission(activity);
                    }
                });

                GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
                paramBtn.width = innerWidth;
                paramBtn.height = (int) ((innerWidth) / 1.77);
                // The post-increment moves the column past this tile, so the edit tile goes next
                // to it or wraps; with 3 photos the upload tile is at row 1 column 2 and the edit
                // tile at row 2 column 0.
                paramBtn.columnSpec = GridLayout.spec(currentColumn++);
                paramBtn.rowSpec = GridLayout.spec(currentRow);
                paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.leftMargin = 0;
                paramBtn.topMargin = 0;
                paramBtn.setGravity(Gravity.LEFT);

                btnUpload.setLayoutParams(paramBtn);

                gridLayout.addView(btnUpload);
            }

            // The edit tile opens MealEditPhotos; onResume rebuilds the grid from Prefs when the
            // screen comes back.
            LinearLayout btnEdit = new LinearLayout(this);
            btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPhotos();
                }
            });

            TextView textEdit = new TextView(this);
            textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            textEdit.setTextColor(getResources().getColor(R.color.appetit_logo));
            textEdit.setText(getString(R.string.edit));
            textEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            btnEdit.addView(textEdit);

            if (currentColumn == columns) {
                currentColumn = 0;
                currentRow++;
            }
            GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
            paramBtn.width = innerWidth;
            paramBtn.height = (int) ((innerWidth) / 1.77);
            paramBtn.columnSpec = GridLayout.spec(currentColumn++);
            paramBtn.rowSpec = GridLayout.spec(currentRow);
            paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.leftMargin = 0;
            paramBtn.topMargin = 0;
            paramBtn.setGravity(Gravity.LEFT);

            btnEdit.setLayoutParams(paramBtn);

            gridLayout.addView(btnEdit);

        } else {
            // Clearing the thumbnails keeps the next layout from reusing views that belong to
            // removed photos.
            imageViews.clear();
            gridLayout.setVisibility(View.GONE);
            btnUploadPhoto.setVisibility(View.VISIBLE);
        }
    }
}
