/*
 * Collects static helpers for formatting prices and dates, reading server error bodies from
 * Retrofit errors, sizing views to 16:9, Gson round trips, email checks, runtime permissions,
 * image files and follow-button animations, plus one instance-based flow for the navigation drawer
 * header. That flow starts at setDrawer, which stores the activity, context, toolbar and header
 * views in fields, fills the header from Prefs and then calls fetchUserData. The response reaches
 * the callback field, which refreshes Prefs and the header and may call downloadFile. A finished
 * download saves the local path and calls setupUserData, which shows the image or refetches when
 * the file is gone. setDrawer must run before any of these instance methods, because they all read
 * the fields it sets.
 */
package id.koki.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.ion.Ion;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.squareup.picasso.Picasso;

import id.koki.R;
import id.koki.activities.BaseActivity;
import id.koki.activities.SplashConnect;
import id.koki.api.APIManager;
import id.koki.fragments.NavigationDrawerFragment;
import id.koki.helper.image_picker.ImagePicker;
import id.koki.helper.image_picker.ImageRotator;
import id.koki.models.ErrorModel;
import id.koki.models.ServerError;
import id.koki.models.UserResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class Helper implements Constants {
    public static final String API_MAIN_URL = "http://api.example";
    /**
     * Cook request states and booking states are kept apart, but some pairs share a value:
     * COOK_APPROVED and STATUS_APPROVED, COOK_DECLINED and STATUS_DECLINED, and USER_DECLINED and
     * STATUS_USER_DECLINED each hold the same string.
     */
    public static final String COOK_APPROVED = "cook_approved";
    public static final String COOK_DECLINED = "cook_declined";
    public static final String COOK_REQUEST_APPROVED = "approved";
    public static final String COOK_REQUEST_DECLINED = "rejected";
    public static final String COOK_REQUEST_IN_PROGRESS = "in_progress";
    public static final String COOK_REQUEST_PENDING = "pending";
    public static final String FB_IMAGE_END = "/picture?type=large";
    public static final String FB_IMAGE_START = "https://graph.facebook.com/";
    public static final String STATUS_APPROVED = "cook_approved";
    public static final String STATUS_DECLINED = "cook_declined";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_PENDING = "pending_cook_approval";
    public static final String STATUS_USER_DECLINED = "user_declined";
    public static final String USER_DECLINED = "user_declined";

    /**
     * Drawer state shared by setDrawer, the user callback, downloadFile and setupUserData; each of
     * these fields stays null until setDrawer assigns it.
     */
    private boolean drawerOnToolbar;
    private Toolbar toolbar;
    private View rootView;
    private Context context;
    private BaseActivity activity;
    private ImageView imgProfile;
    private TextView tvProfileName;

    /**
     * Holds the Ion future of the most recent downloadFile call; each call replaces it.
     */
    private Future<FileOutputStream> downloading;

    /**
     * Logs the Base64 of a SHA digest for every signing certificate under the tag "KeyHash:". A
     * failed package lookup or a missing digest algorithm ends the method without logging
     * anything.
     */
    public static void showKeyHash(Activity activity) {
        // Print out the key hash of each signing certificate
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest per signature keeps the hashes separate; reusing one instance after
                // digest() would still work, but creating it here keeps each hash tied to a single
                // certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Returns true only for a non-empty array in which every entry is PERMISSION_GRANTED. An empty
     * array, as delivered when a request is interrupted, gives false. For {GRANTED, DENIED} the
     * loop returns false at index 1.
     */
    public static boolean isAllGranted(int[] grantResults) {
        boolean result = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Removes every comma and dot before parsing, so "25.000" becomes "25000" and is returned as
     * "25,000". Any other non-digit text makes parseDouble throw NumberFormatException, and null
     * throws on replace.
     */
    public static String getPriceFormatted(String priceText) {
        priceText = priceText.replace(",", "");
        priceText = priceText.replace(".", "");
        double newAmount = Double.parseDouble(priceText);
        // "%,.0f" with Locale.US drops all decimals and groups thousands with commas, whatever the
        // device locale is.
        return String.format(Locale.US, "%,.0f", newAmount);
    }

    /**
     * Formats with the same pattern; the Formatter rounds half up, so 1234.5 gives "1,235" and
     * 999.4 gives "999".
     */
    public static String getPriceFormatted(double priceNum) {
        return String.format(Locale.US, "%,.0f", priceNum);
    }

    /**
     * Returns the raw error body decoded in the platform charset. Any failure gives the fixed
     * English fallback: for example, a network error with no response makes getResponse() null,
     * and a body that is not a TypedByteArray fails the cast.
     */
    public static String getFullErrorJson(RetrofitError error) {
        String errorString;
        try {
            TypedByteArray body = (TypedByteArray) error.getResponse().getBody();
            errorString = new String(body.getBytes());
            Log.e("JSON_ERROR", errorString);
        } catch (Throwable e) {
            errorString = "Sorry, something went wrong";
        }
        return errorString;
    }

    /**
     * The context must be an Activity, because of the cast, and the view must already have layout
     * params. For a 1080 px wide display, w = 1080 and h = 1080 * 9 / 16 = 607.5, which is
     * truncated to 607.
     */
    public static void setRatio16By9FullWidth(Context context, View view) {
        // Get device size
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = (int) (w * 9.0f / 16.0f);

        view.getLayoutParams().height = h;
        view.getLayoutParams().width = w;
        view.requestLayout();
    }

    /**
     * The margin is applied on both sides, so dpMargin is doubled before conversion. At 320 dpi,
     * 16 dp becomes 32 dp = 64 px; a 1080 px display then gives w = 1016 and h = 571 (571.5
     * truncated).
     */
    public static void setRatio16By9WithMargin(Context context, View view, int dpMargin) {
        // Get device size
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x - dpToPx(context, dpMargin * 2);
        int h = (int) (w * 9.0f / 16.0f);

        view.getLayoutParams().height = h;
        view.getLayoutParams().width = w;
        view.requestLayout();
    }

    /**
     * Resolution order: without a response, or when the parsed ServerError or its inner ErrorModel
     * is null, the result comes from getErrorJson. If the body cannot be converted to ServerError
     * at all, that fallback is used immediately. For payment-method keys with detailed errors, the
     * first detail message is returned. Otherwise, validation messages from the raw JSON win over
     * the model's localized message.
     */
    public static String getErrorLocalizedMessage(RetrofitError retrofitError, Context context) {
        String localizedMessage;
        if (retrofitError.getResponse() != null) {
            ServerError errorModel;
            try {
                errorModel = (ServerError) retrofitError.getBodyAs(ServerError.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return getErrorJson(retrofitError, context);
            }
            if (errorModel != null) {
                if (errorModel.getErrorModel() != null) {
                    ErrorModel errorDetail = errorModel.getErrorModel();
                    String validationErrorString = null;
                    // Only the two payment-method keys take this shortcut. With an empty or null
                    // errors list they fall through to the validation parsing below.
                    if (errorDetail.getKey() != null && (errorDetail.getKey().equals("payment_method_updating_failed")
                            || errorDetail.getKey().equals("payment_method_creation_failed"))) {
                        if (errorDetail.getErrors() != null && errorDetail.getErrors().size() > 0) {
                            localizedMessage = errorDetail.getErrors().get(0).getMessage();
                            return localizedMessage;
                        }
                    }
                    StringBuilder validationErrBuilder = null;
                    // The raw bytes are read again because the converted model does not expose the
                    // individual validation fields. This assumes the body is a TypedByteArray,
                    // like every other body read in this class.
                    String bodyAsJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    JSONObject jsonObjectError;
                    JSONObject jsonObjectValidationError;
                    try {
                        // getJSONObject throws JSONException when "error" or its
                        // "validationErrors" object is missing. The catch below then leaves
                        // validationErrorString null, so the model's localized message is used.
                        jsonObjectError = new JSONObject(bodyAsJson).getJSONObject("error");
                        jsonObjectValidationError = jsonObjectError.getJSONObject("validationErrors");
                        if (jsonObjectValidationError != null) {
                            // Each value is appended as JSON text followed by a newline, in the
                            // order JSONObject returns the keys. For example,
                            // {"email":["Taken"],"name":["Required"]} produces
                            // ["Taken"]\n["Required"]\n before cleanup.
                            Iterator<String> iter = jsonObjectValidationError.keys();
                            validationErrBuilder = new StringBuilder();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jsonObjectValidationError.getString(key);
                                validationErrBuilder.append(value + "\n");
                            }
                        }
                        if (validationErrBuilder != null) {
                            if (validationErrBuilder.length() > 0) {
                                validationErrorString = validationErrBuilder.toString();
                                // Strips brackets, quotes and braces left over from the JSON
                                // arrays. Any such character inside a message text is removed as
                                // well; the example above becomes "Taken\nRequired\n".
                                validationErrorString = validationErrorString.replace("[", "");
                                validationErrorString = validationErrorString.replace("\"", "");
                                validationErrorString = validationErrorString.replace("]", "");
                                validationErrorString = validationErrorString.replace("{", "");
                                validationErrorString = validationErrorString.replace("}", "");

                                // Drops the single separator after the last message, so the result
                                // ends with the last message text.
                                if (validationErrorString.endsWith("\n")) {
                                    validationErrorString = validationErrorString.substring(0,
                                            validationErrorString.length() - 1);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (validationErrorString != null) {
                        localizedMessage = validationErrorString;
                    } else {
                        localizedMessage = errorDetail.getLocalizedMessage();
                    }
                    Log.d("MYTAG", "\n\n" + localizedMessage + "\n\n");
                    return localizedMessage;
                }
            }
        }
        // Reached when there is no response, or when the converted body has no usable error
        // object; the raw-body fallback is both logged and returned.
        Log.d("MYTAG", "\n\n" + getErrorJson(retrofitError, context) + "\n\n");
        localizedMessage = getErrorJson(retrofitError, context);
        return localizedMessage;
    }

    /**
     * Follows the same flow as getErrorLocalizedMessage, but converts the body straight to
     * ErrorModel and looks for "validationErrors" at the top level of the JSON rather than under
     * "error".
     */
    public static String getErrorLocalizedMessageV2(RetrofitError retrofitError, Context context) {
        String localizedMessage;
        if (retrofitError.getResponse() != null) {
            ErrorModel errorModel;
            try {
                errorModel = (ErrorModel) retrofitError.getBodyAs(ErrorModel.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return getErrorJson(retrofitError, context);
            }
            if (errorModel != null) {
                String validationErrorString = null;
                if (errorModel.getKey() != null && (errorModel.getKey().equals("payment_method_updating_failed")
                        || errorModel.getKey().equals("payment_method_creation_failed"))) {
                    if (errorModel.getErrors() != null && errorModel.getErrors().size() > 0) {
                        localizedMessage = errorModel.getErrors().get(0).getMessage();
                        return localizedMessage;

                    }
                }
                StringBuilder validationErrBuilder = null;
                String bodyAsJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                JSONObject jsonObjectValidationError;
                try {
                    // A body without a top-level "validationErrors" object throws JSONException
                    // here, so the model's localized message is returned.
                    jsonObjectValidationError = new JSONObject(bodyAsJson).getJSONObject("validationErrors");
                    if (jsonObjectValidationError != null) {
                        Iterator<String> iter = jsonObjectValidationError.keys();
                        validationErrBuilder = new StringBuilder();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObjectValidationError.getString(key);
                            validationErrBuilder.append(value + "\n");
                        }
                    }
                    if (validationErrBuilder != null) {
                        if (validationErrBuilder.length() > 0) {
                            validationErrorString = validationErrBuilder.toString();
                            validationErrorString = validationErrorString.replace("[", "");
                            validationErrorString = validationErrorString.replace("\"", "");
                            validationErrorString = validationErrorString.replace("]", "");
                            validationErrorString = validationErrorString.replace("{", "");
                            validationErrorString = validationErrorString.replace("}", "");

                            if (validationErrorString.endsWith("\n")) {
                                validationErrorString = validationErrorString.substring(0,
                                        validationErrorString.length() - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (validationErrorString != null) {
                    localizedMessage = validationErrorString;
                } else {
                    localizedMessage = errorModel.getLocalizedMessage();
                }
                Log.d("MYTAG", "\n\n" + localizedMessage + "\n\n");
                return localizedMessage;
            }
        }
        Log.d("MYTAG", "\n\n" + getErrorJson(retrofitError, context) + "\n\n");
        localizedMessage = getErrorJson(retrofitError, context);
        return localizedMessage;
    }

    /**
     * Returns the raw body text unless it looks like an HTML exception page (detected by the
     * exception_title span) or a 502 gateway page; those are replaced with the localized
     * something_went_wrong string. Any throw, such as a missing response or a non-TypedByteArray
     * body, also returns that string.
     */
    public static String getErrorJson(RetrofitError error, Context context) {
        String errorString;
        try {
            TypedByteArray body = (TypedByteArray) error.getResponse().getBody();
            errorString = new String(body.getBytes());

            Log.d("MYTAG", "\n\n" + errorString + "\n\n");

            if (errorString.contains("<span class=\"exception_title\">")) {
                context.getString(R.string.something_went_wrong);
                errorString = context.getString(R.string.something_went_wrong);
            } else if (errorString.contains("502 Bad Gateway")) {
                context.getString(R.string.something_went_wrong);
                errorString = context.getString(R.string.something_went_wrong);
            }
        } catch (Throwable e) {
            Log.d("MYTAG", "\n\n" + "getErrorJson failed to parse" + "\n\n");
            errorString = context.getString(R.string.something_went_wrong);
        }
        return errorString;
    }

    /**
     * Reads fixed positions of a string laid out as YYYY-MM-DD (year at 0–3, month at 5–6, day at
     * 8–9) and returns "DD.MM.YYYY." with a trailing dot. Anything after position 10, such as a
     * time part, is ignored, and a string shorter than 10 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getDateFromTimestamp(String timestamp) {
        String day = timestamp.substring(8, 10);
        String month = timestamp.substring(5, 7);
        String year = timestamp.substring(0, 4);
        return day + "." + month + "." + year + ".";
    }

    /**
     * Creates a new default Gson for each call, so no custom adapters or naming policies apply.
     */
    public static <T> String serializeObject(T object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    /**
     * The TypeToken carries the full generic type, so collections such as List<Foo> deserialize
     * into Foo elements rather than into maps. Malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public static <T> T deserializeObject(String object, TypeToken<T> typeToken) {
        Gson gson = new Gson();
        return gson.fromJson(object, typeToken.getType());
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density (densityDpi against the 160 baseline). With densityDpi
        // 320, 16 dp gives 32 px.
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * month is 1-based: 1 returns the first month name in the default locale. A value of 0 or less
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getMonthName(int month) {
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Must run before fetchUserData, the callback, downloadFile and setupUserData, because all of
     * them use the fields assigned here. Steps: start the socket manager, bind the views, set up
     * the action bar, wire the drawer fragment, show the cached name and image, then start a
     * network refresh.
     */
    public void setDrawer(final BaseActivity activity, final Context context,
                          Toolbar toolbar, boolean drawerOnToolbar) {
        SocketIOManager.with(activity).init();
        this.activity = activity;
        this.toolbar = toolbar;
        this.drawerOnToolbar = drawerOnToolbar;
        this.context = context;
        // The header views are looked up under the activity's content root, so the drawer layout
        // must already be inflated when this is called.
        rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        imgProfile = (ImageView) rootView.findViewById(R.id.drawer_profile_image);

        tvProfileName = (TextView) rootView.findViewById(R.id.drawer_profile_name);

        // getSupportActionBar() returns the toolbar's bar only after setSupportActionBar, so this
        // call must come before the three settings that follow.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);

        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // On screens without the drawer fragment, findFragmentById returns null and setUp throws.
        // The catch lets setDrawer continue, so the header and network refresh still run.
        try {
            // Set up the drawer.
            NavigationDrawerFragment drawerFragment =
                    (NavigationDrawerFragment)
                            activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            drawerFragment.setUp(
                    R.id.fragment_navigation_drawer,
                    (DrawerLayout) rootView.findViewById(R.id.drawer_layout),
                    toolbar,
                    drawerOnToolbar);
        } catch (Throwable e) {
            // fragment not here
        }


        // The name is shown only when neither preference equals "failed"; otherwise the label
        // keeps its layout text until the callback fills it.
        if (!Prefs.read(context, "userFirstName").equals("failed") &&
                !Prefs.read(context, "userLastName").equals("failed")) {
            String fullName = Prefs.read(context, "userFirstName") + " " + Prefs.read(context, "userLastName");
            tvProfileName.setText(fullName);
        }

        // The cached local image is shown before the network fetch so the header has a picture
        // while the request runs. The error drawable covers a file that exists but cannot be
        // decoded.
        if (!Prefs.read(context, "userImgLocal").equals("failed")) {
            File file = new File(Prefs.read(context, "userImgLocal"));
            if (file != null && file.exists()) {
                Picasso.with(activity).load(new File(Prefs.read(activity, "userImgLocal"))).error(R.drawable.avatar_placeholder).into(imgProfile);
            }
        }

        fetchUserData();
    }

    /**
     * The access token and user id come from Prefs, and the result is delivered to the callback
     * field below.
     */
    private void fetchUserData() {
        APIManager.getAPIService(context).
                userFetchData(Prefs.read(context, "userAccessToken"),
                        Prefs.read(context, "userId"), callback);
    }

    /**
     * Both branches do nothing unless the activity is in the foreground, so views of a screen that
     * is no longer shown are not touched. On success, the callback updates the name label and
     * several preference keys, caches the whole response under "cacheUserData", and then decides
     * whether to reuse, reload or download the profile image.
     */
    Callback<UserResponse> callback = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse apiResponse, Response response) {
            if (activity.isInForeground()) {
                List<UserResponse.ProfileGallery> myImages = apiResponse.getProfilePhotos();

                // The label is rewritten only when the text differs, so an unchanged name causes
                // no extra layout pass.
                if (!tvProfileName.getText().toString().
                        equals(apiResponse.getFirstName() + " " + apiResponse.getLastName()))
                    tvProfileName.setText(apiResponse.getFirstName() + " " + apiResponse.getLastName());

                if (!Prefs.read(context, "userFirstName").equals(apiResponse.getFirstName()))
                    Prefs.save(context, "userFirstName", apiResponse.getFirstName());

                if (!Prefs.read(context, "userLastName").equals(apiResponse.getLastName()))
                    Prefs.save(context, "userLastName", apiResponse.getLastName());

                if (!Prefs.read(context, "userId").equals(apiResponse.getId()))
                    Prefs.save(context, "userId", "" + apiResponse.getId());

                if (apiResponse.getIsCook() == 1) {
                    Prefs.saveToPreferences(context, "isCook", "1");
                } else {
                    Prefs.saveToPreferences(activity, "isCook", "0");
                }

                if (apiResponse.getIsCookRequestSent() == 1) {
                    Prefs.saveToPreferences(activity, "isCookRequestSent", "1");
                } else {
                    Prefs.saveToPreferences(activity, "isCookRequestSent", "0");
                    // A cancelled or declined request ends the verification MealPlaced marked.
                    Prefs.save(activity, "inVerificationProcess", "0");
                }

                // getThumbsRate() must be non-null here; the counts are stored as decimal text.
                Prefs.save(context, "userThumbsUp", String.valueOf(apiResponse.getThumbsRate().getThumbsUp()));
                Prefs.save(context, "userThumbsDown", String.valueOf(apiResponse.getThumbsRate().getThumbsDown()));

                Prefs.storeCache(context, apiResponse, "cacheUserData");

                // Only the first profile photo is used. A changed URL is saved and loaded straight
                // from the network through ContentManager.
                if (myImages != null && myImages.size() > 0) {
                    String imgUrl = myImages.get(0).getOriginal();
                    if (!Prefs.read(context, "userImgUrl").equals(imgUrl)) {
                        Prefs.save(context, "userImgUrl", imgUrl);
                        ContentManager.loadImage(activity, Prefs.read(activity, "userImgUrl"), imgProfile);
                    }
                    if (!Prefs.read(context, "userImgLocal").equals("failed")) {
                        File firstFile = new File(Prefs.read(context, "userImgLocal"));
                        // Reuse the local copy if it matches the current remote image name
                        if (imgUrl.contains(Prefs.read(context, "userImgLocal")
                                .substring(Prefs.read(context, "userImgLocal")
                                        .lastIndexOf("/"), Prefs.read(context, "userImgLocal")
                                        .length())) && firstFile != null && firstFile.exists()) {
                            Picasso.with(context).load(firstFile).error(
                                    R.drawable.avatar_placeholder).into(imgProfile);
                        } else {
                            downloadFile(Prefs.read(activity, "userImgUrl"));
                        }
                    } else {
                        downloadFile(Prefs.read(activity, "userImgUrl"));
                    }
                }
                // userType and isCook are written last through Prefs.save, using the values from
                // this response.
                Prefs.save(context, "userType", apiResponse.getType());
                Prefs.save(context, "isCook", "" + apiResponse.getIsCook());
            }
        }

        // After APIManager handles the error, the header falls back to the stored local image when
        // both image preferences are set. Otherwise it shows the placeholder. fit() and
        // centerCrop() scale the picture to the view bounds.
        @Override
        public void failure(RetrofitError error) {
            if (activity.isInForeground()) {
                APIManager.handleFailure(activity, error);
                if (!Prefs.read(context, "userImgLocal").equals("failed") &&
                        !Prefs.read(context, "userImgUrl").equals("failed")) {
                    File firstFile = new File(Prefs.read(context, "userImgLocal"));
                    Picasso.with(context).load(firstFile).error(
                            R.drawable.avatar_placeholder).fit().centerCrop().into(imgProfile);
                } else {
                    imgProfile.setImageResource(R.drawable.avatar_placeholder);
                }
            }
        }
    };

    private ConnectCallback onConnectCallback(final AppCompatActivity activity) {
        return new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, SocketIOClient client) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });

            }
        };
    }

    /**
     * Saves the image into a folder named after the app under the public Pictures directory,
     * created if needed. The file name is the URL part after the last "/", e.g.
     * ".../photos/abc.jpg" gives "abc.jpg"; a download with the same name replaces the earlier
     * file.
     */
    public void downloadFile(String url) {
        final File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        storageDir.mkdirs();

        final File file = new File(storageDir,
                url.substring(url.lastIndexOf("/") + 1, url.length()));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // Without a file to write (e.g. no storage permission) there is nothing to download
            // into; the drawer keeps the image it shows.
            return;
        }

        // The response is written into fos. On error the partly written file is deleted. On
        // success, its absolute path becomes userImgLocal and setupUserData shows it.
        downloading = Ion.with(this.activity)
                .load(url).write(fos).setCallback(new FutureCallback<FileOutputStream>() {
            @Override
            public void onCompleted(Exception e, FileOutputStream result) {
                if (e != null) {
                    file.delete();
                } else {
                    Prefs.save(activity, "userImgLocal", file.getAbsolutePath());
                    setupUserData();
                }
            }
        });
    }

    /**
     * Shows the saved local image if the file exists. Otherwise it removes the path and refetches
     * the user data, so the success callback decides again whether to download.
     */
    private void setupUserData() {
        // show saved user image here

        String localFileUrl = Prefs.read(activity, "userImgLocal");

        if (localFileUrl != null) {
            File file = new File(localFileUrl);

            if (file.exists()) {
                Picasso.with(activity).load(new File(Prefs.read(activity, "userImgLocal")))
                        .error(R.drawable.avatar_placeholder).into(imgProfile);
            } else {
                Prefs.remove(activity, "userImgLocal");
                fetchUserData();
            }

        }
    }

    /**
     * Preferences are cleared first. The Facebook session is logged out only when a token exists,
     * and then the splash screen is started.
     */
    public static void userLogout(Activity activity) {
        Prefs.clearAllPreferences(activity);
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        NavigationManager.startActivity(activity, SplashConnect.newInstance(activity));
    }

    /**
     * Returns true only when both the GPS and network providers are enabled. A check that throws
     * counts as disabled, including a null LocationManager, whose call throws inside the try.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return gps_enabled && network_enabled;
    }


    /**
     * Recycles oldBitmap only when it is a different instance from bitmap, is non-null and is not
     * yet recycled. When a transform returns its input unchanged, nothing is recycled; bitmap
     * itself is never recycled here.
     */
    public static void recycleIfNeeded(Bitmap bitmap, Bitmap oldBitmap) {
        if (bitmap != oldBitmap && oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
    }


    /**
     * Null-safe and idempotent: a null or already recycled bitmap is left alone.
     */
    public static void recycleIfNeeded(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static File getSmallBitmap(final boolean isCamera, final Context context, final Uri imageUri) {
        return getSmallBitmap(isCamera, context, imageUri, null);
    }

    /**
     * Returns the target file at once, and it stays empty until the background work finishes. The
     * background step decodes the image and rotates it by the angle ImageRotator reports.
     * Completion writes it as JPEG at quality 100 and then forwards the bitmap or the error to
     * completionCallback when one is given. A write failure is only logged, and the callback still
     * receives the bitmap.
     */
    public static File getSmallBitmap(final boolean isCamera, final Context context, final Uri imageUri, final Completion<Bitmap> completionCallback) {
        // The file name prefix comes from the URI's hash, and createTempFile adds random digits,
        // so repeated calls for one URI create separate files.
        final File file = getTempFile(context, String.valueOf(Math.abs(imageUri.hashCode())));
        Tasks.executeInBackground(context, new BackgroundWork<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws Exception {
                final Bitmap bm = ImagePicker.decodeBitmap(context, imageUri);
                final int rotation = ImageRotator.getRotation(context, imageUri, isCamera);
                return ImageRotator.rotate(bm, rotation);
            }
        }, new Completion<Bitmap>() {
            @Override
            public void onSuccess(Context context, Bitmap bitmap) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (completionCallback != null) {
                    completionCallback.onSuccess(context, bitmap);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                e.printStackTrace();
                if (completionCallback != null) {
                    completionCallback.onError(context, e);
                }
            }
        });
        return file;
    }


    /**
     * Maps the EXIF rotate orientations to clockwise degrees (90, 180, 270). Every other value,
     * including normal and mirrored orientations, maps to 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        int rotate = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }


    /**
     * Creates a unique empty file in the app cache directory, named with fileName, random digits
     * and ".jpg". It returns null when creation fails with an IOException.
     */
    public static File getTempFile(Context context, String fileName) {
        File file = null;
        try {
            file = File.createTempFile(fileName, ".jpg", context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static File createImageFile(Activity context) throws IOException {
        return createImageFile(context, false);
    }

    /**
     * The name prefix is "JPEG_" plus the local time as yyyyMMdd_HHmmss, and createTempFile adds
     * random digits, so two calls in the same second still get different files. savePrivate
     * selects the app cache; otherwise the file goes to the app-named folder under public
     * Pictures.
     */
    public static File createImageFile(Activity context, boolean savePrivate) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir;
        if (savePrivate) {
            storageDir = context.getCacheDir();
        } else {
            storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
            storageDir.mkdirs();
        }
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    /**
     * Shrinks the unfollow view over 300 ms. After the same 300 ms delay, so the swap happens as
     * the shrink ends, it hides that view and grows the follow view from scale 0. The hidden
     * button is enabled again at the end, so it works when it is shown later.
     */
    public static void showFollowButton(final View followButton, final View unfollowButton) {
        unfollowButton.animate().scaleX(0).scaleY(0).setDuration(300);
        unfollowButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                unfollowButton.setEnabled(false);
                unfollowButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
                followButton.setScaleX(0);
                followButton.setScaleY(0);
                followButton.animate().scaleX(1).scaleY(1).setDuration(300);
                unfollowButton.setEnabled(true);
            }
        }, 300);
    }

    /**
     * Mirror of showFollowButton: the follow view shrinks and is hidden, and the unfollow view
     * grows in its place after 300 ms.
     */
    public static void showUnfollowButton(final View followButton, final View unfollowButton) {
        followButton.animate().scaleX(0).scaleY(0).setDuration(300);
        followButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                followButton.setEnabled(false);
                followButton.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.VISIBLE);
                unfollowButton.setScaleX(0);
                unfollowButton.setScaleY(0);
                unfollowButton.animate().scaleX(1).scaleY(1).setDuration(300);
                followButton.setEnabled(true);
            }
        }, 300);
    }

    /**
     * Shrinks the view over 300 ms, then regrows it from scale 0. Scale is forced to 0 first, so
     * the regrowth starts from zero even if the shrink did not finish.
     */
    public static void showScaleAnimation(final View view) {
        view.animate().scaleX(0).scaleY(0).setDuration(300);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setScaleX(0);
                view.setScaleY(0);
                view.animate().scaleX(1).scaleY(1).setDuration(300);
            }
        }, 300);
    }

    /**
     * Clears the given list and refills it in place, so references held elsewhere see the new
     * items. A null list is replaced with a new ArrayList, and a null additionList throws in
     * addAll.
     */
    public static List addToLinkedList(List linkedList, List additionList) {
        if (linkedList == null) {
            linkedList = new ArrayList();
        }

        linkedList.clear();
        linkedList.addAll(additionList);
        return linkedList;
    }

    /**
     * Deletes each entry of the app_name_temp folder under public Pictures, then the folder
     * itself. File.delete does not recurse, so a non-empty subdirectory stays, and the folder is
     * then not removed either.
     */
    public static void deletePreviousPictures(Context context){
        File dir = new File(
                android.os.Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
                , context.getString(R.string.app_name_temp));
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
            dir.delete();
        }
    }

    /**
     * Requires both fine and coarse location; either one missing gives false.
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both location permissions whenever either is missing. The answer arrives in the
     * activity's permission callback under REQUEST_CODE_ASK_LOCATION_PERMISSION from Constants,
     * where isAllGranted can check it.
     */
    public static void requestLocationPermission(BaseActivity activity) {
        List<String> permissionsList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(
                                new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_LOCATION_PERMISSION);
            }
        }
    }

    /**
     * Requires both write and read external storage; either one missing gives false.
     */
    public static boolean isStoragePermissionEnabled(BaseActivity activity) {
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When either storage permission is missing, one dialog asks for both storage permissions and
     * both location permissions, all under REQUEST_CODE_ASK_STORAGE_PERMISSION. The result handler
     * therefore sees four entries, and isAllGranted is true only if all four are granted.
     */
    public static void requestStoragePermission(BaseActivity activity) {
        List<String> permissionsList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsList.toArray(
                                new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_STORAGE_PERMISSION);
            }
        }
    }
}
