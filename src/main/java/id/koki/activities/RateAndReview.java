/*
 * Lets a user rate a cook with one to five stars and a written review after a booking, or, in
 * staff mode, rate the cook while approving a cook request. onCreate binds the views, then reads
 * the extras and preferences to pick the mode and the order. It fills the header from a booking
 * that came as an extra or is fetched by order id. Star taps set the score, and Done checks that a
 * star was tapped before sending one of two requests. Each result callback either shows a dialog
 * leading to MainActivity or, when the screen is not in front, is replayed on resume.
 */
package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CookRequestTakeoverResponse;
import id.koki.models.KeyMessageResponse;
import id.koki.models.MyBookingsListItem;
import id.koki.models.SingleBookingResponse;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateAndReview extends BasePopupActivity implements View.OnClickListener
{

    /**
     * Cook and meal ids and names start from the intent extras and are replaced by the booking's
     * values once setupData has a booking; they feed both the review request and the report
     * screen.
     */
    private String cookId;
    private String mealId;
    private String cookName;
    private String cookImgUrl;
    private String mealName;
    /**
     * Order id sent with a user review; in user mode a stored "orderId" preference replaces the
     * extra when present.
     */
    private String orderId;

    private EditText etDescription;
    private ImageView ivImage;
    private TextView tvRatingName;

    /**
     * Star views in layout order, so a star's index plus one is the score it stands for.
     */
    private List<ImageView> ratingStars;
    private LinearLayout ratingStarsHolder;
    private Button btnDone;
    private LinearLayout btnReport;

    /**
     * Booking the header is drawn from; it comes deserialized from the "key_object" extra or from
     * fetchSingleBooking, and may stay null.
     */
    private MyBookingsListItem singleBooking;
    /**
     * True once any star has been tapped; checkIfRated blocks submission until then.
     */
    private boolean ratingChanged;
    /**
     * Current score, 0 until a star is tapped and then from 1 up to the number of stars.
     */
    int ratingScoreSelected = 0;

    /**
     * Staff mode hides the report button, ignores the order id and sends a cook request approval
     * instead of a review.
     */
    private boolean staffRate = false;
    private boolean bookingFound = false;
    /**
     * Stays true for the life of this screen once a report was flagged, so the report button stays
     * hidden on later resumes.
     */
    private boolean isReportSent = false;

    /** Set when the booking arrives while the screen is stopped; onResume then fetches it again. */
    private boolean fetchMissed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        ratingChanged = false;
        // Views must be bound first, because getAllExtras hides the report button and may call
        // setupData, which writes to the header views.
        initializeViews();
        getAllExtras();
        // Runs again after getAllExtras so the header reflects whatever booking or staff extras
        // were read; with no booking and no staff flag it changes nothing, and the user's own name
        // from initializeViews remains.
        setupData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A "reportSent" preference of "1" marks a sent report; it is removed right after, so each
        // flag is consumed once.
        if (Prefs.read(activity, "reportSent").equals("1"))
        {
            isReportSent = true;
        }
        Prefs.remove(activity, "reportSent");

        if (isReportSent)
        {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for staff
            // mode.
            btnReport.setVisibility(View.INVISIBLE);
        }
        if (fetchMissed)
        {
            // Cleared before refetching so that a response missed again can set it anew.
            fetchMissed = false;
            fetchSingleBooking();
        }
    }

    private void getAllExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            cookId = extras.getString("cookId");
            mealId = extras.getString("mealId");
            mealName = extras.getString("mealName");
            cookName = extras.getString("cookName");
            cookImgUrl = extras.getString("cookImgUrl");


            // Staff mode has no order, so the order id extra is read only for user reviews.
            staffRate = extras.getBoolean("staffRate", false);
            if (staffRate)
            {
                btnReport.setVisibility(View.GONE);
            } else
            {
                orderId = extras.getString("orderId");
            }

            // A booking passed in as JSON under "key_object" spares the network fetch below.
            singleBooking = Helper.deserializeObject(extras.getString("key_object"), new TypeToken<MyBookingsListItem>() {});
        }

        // In user mode the stored "orderId" preference, unless it reads "failed", overrides the
        // extra and is removed so a later opening does not reuse it; with no booking yet, the
        // booking for that order is fetched, else the header is filled at once. When it reads
        // "failed", nothing is fetched and the extra's order id stays.
        if (!staffRate && !Prefs.read(getApplicationContext(), "orderId").equals("failed"))
        {
            orderId = Prefs.read(activity, "orderId");
            Prefs.remove(activity, "orderId");

            if (singleBooking == null)
            {
                fetchSingleBooking();
            } else {
                setupData();
            }
        }
    }

    private void fetchSingleBooking()
    {
        // The callbacks close this progress indicator only when the screen is in front.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).userSingleBooking(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                orderId,
                new Callback<SingleBookingResponse>()
                {
                    @Override
                    public void success(SingleBookingResponse booking, Response response)
                    {
                        // Responses that arrive after the screen left the foreground are dropped,
                        // and the booking is fetched again on return.
                        if (isInForeground())
                        {
                            // A response without a booking leaves the header as it was and
                            // bookingFound false, but still closes the progress indicator.
                            if (booking != null && booking.getBooking() != null)
                            {
                                singleBooking = booking.getBooking();
                                bookingFound = true;
                                setupData();
                            }
                            ProgressManager.getDefault().close(activity);
                        } else
                        {
                            fetchMissed = true;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        if (isInForeground())
                        {
                            ProgressManager.getDefault().close(activity);
                            // The dialog cannot be dismissed by back or by outside taps, so the
                            // way on is OK, which opens MainActivity.
                            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                            dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.getOkButton().setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    dialog.dismiss();
                                    NavigationManager.startActivity(activity, new Intent(activity, MainActivity.class));
                                }
                            });
                            dialog.show();
                        } else
                        {
                            fetchMissed = true;
                        }
                    }
                });
    }

    private void setupData()
    {
        if (singleBooking != null)
        {
            // The first profile photo's original URL replaces the one from the extras; with no
            // photos the extras' URL is kept, which may be null.
            if (singleBooking.getMeal().getCook().getProfilePhotos() != null
                    && !singleBooking.getMeal().getCook().getProfilePhotos().isEmpty())
            {
                cookImgUrl = singleBooking.getMeal().getCook().getProfilePhotos().get(0).getOriginal();
            }

            ContentManager.loadImage(getApplicationContext(), cookImgUrl , ivImage);

            // First and last name joined by a space, overwriting the user's own name set in
            // initializeViews.
            tvRatingName.setText(
                    singleBooking.getMeal().getCook().getFirstName() + " " + singleBooking.getMeal().getCook().getLastName());

            // The booking's cook and meal override the extras, so the review and a report go to
            // the booking's cook and meal.
            cookId = singleBooking.getMeal().getCook().getId();
            mealId = singleBooking.getMeal().getId();
            mealName = singleBooking.getMeal().getTitle();
            cookName = singleBooking.getMeal().getCook().getFirstName() + " " + singleBooking.getMeal().getCook().getLastName();

        } else if (staffRate)
        {
            // Without a cook name extra the header keeps the user's own name from initializeViews.
            if (cookName != null)
            {
                tvRatingName.setText(cookName);
            }

            ContentManager.loadImage(this, cookImgUrl , ivImage);
        }
    }

    //rating panel DYNAMIC
    private void changeRating(View v)
    {
        // Finds which star was tapped; a view not in the list leaves the score unchanged and the
        // stars are just redrawn. For example, tapping the third star (index 2) sets the score to
        // 3.
        for (int i = 0; i < ratingStars.size(); i++)
        {
            if (ratingStars.get(i).equals(v))
            {
                ratingScoreSelected = i + 1;
                ratingChanged = true;
                break;
            }
        }
        // Fills every star up to the score and empties the rest; with five stars and a score of 3,
        // stars 1 to 3 are full and 4 and 5 are empty.
        for (int i = 0; i < ratingStars.size(); i++)
        {
            if ((i + 1) <= ratingScoreSelected)
            {
                ratingStars.get(i).setImageResource(R.drawable.food_rating_bar_full);
            } else
            {
                ratingStars.get(i).setImageResource(R.drawable.food_rating_bar_empty);
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        // Any ImageView click is treated as a star tap before the id switch runs.
        if (v instanceof ImageView)
        {
            changeRating(v);
        }

        switch (v.getId())
        {
            case R.id.btn_rating_report_a_problem:
                hideSoftKeyboard();
                startReportAProblem();
                break;

            case R.id.btn_rating_done:
                hideSoftKeyboard();
                // Sends only after a star was tapped; otherwise checkIfRated shows a notice and
                // nothing is sent.
                if (checkIfRated())
                {
                    rateCook();
                }
                break;
        }
    }

    private void startReportAProblem()
    {
        // Uses the booking's values that setupData copied, else those from the extras. Staff mode
        // never reaches this, because the report button is gone.
        NavigationManager.startActivity(activity, new Intent(this, ReportAProblem.class)
                .putExtra("cookId", cookId)
                .putExtra("mealId", mealId)
                .putExtra("mealName", mealName)
                .putExtra("cookName", cookName)
                .putExtra("cookImgUrl", cookImgUrl)
                .putExtra("orderId", orderId));
    }

    private void rateCook()
    {
        ProgressManager.getDefault().show(activity);
        // The button is disabled while the request runs, to block repeat submissions. The
        // callbacks re-enable it when in the foreground, else once the screen resumes.
        btnDone.setText(getString(R.string.please_wait));
        btnDone.setEnabled(false);

        // Staff mode approves the cook request with the score and trimmed text; user mode posts a
        // review tied to orderId. Each path has its own callback field.
        if (staffRate)
        {
            APIManager.getAPIService(getApplicationContext()).completeCookRequest(Prefs.read(activity, "userAccessToken"),
                    Prefs.read(activity, "userId"),
                    cookId,
                    "approved",
                    mealId,
                    ratingScoreSelected,
                    etDescription.getText().toString().trim(),
                    callbackCompleteCook);

        } else
        {
            APIManager.getAPIService(getApplicationContext()).createCookReview(Prefs.read(activity, "userAccessToken"),
                    Prefs.read(activity, "userId"),
                    cookId,
                    mealId,
                    orderId,
                    ratingScoreSelected,
                    etDescription.getText().toString().trim(),
                    callback);
        }
    }

    /*
    callback for user reviewing ORDER
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>()
    {
        @Override
        public void success(final KeyMessageResponse cookResponse, final Response response)
        {
            // When the screen is not in front, the whole handler is queued with actOnResume and
            // replayed with the same response, so the dialog is shown after the screen returns.
            if (isInForeground())
            {
                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(RateAndReview.this);
                dialog.setTitle(getString(R.string.info));
                // The server's message is shown as is; the dialog cannot be cancelled, so OK,
                // which opens MainActivity, is the way out.
                dialog.setDescription(cookResponse.getMessage());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                        dialog.dismiss();
                    }
                });
                dialog.show();

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));
            } else
            {
                actOnResume(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        success(cookResponse, response);
                    }
                });
            }
        }

        @Override
        public void failure(final RetrofitError error)
        {
            if (isInForeground())
            {
                ProgressManager.getDefault().close(activity);

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });

                // Errors whose message mentions an access token skip the logging and the throttle;
                // they get the internet text only for network errors, and otherwise the dialog is
                // shown with no description set here.
                if (!Helper.getErrorLocalizedMessage(error, activity).toLowerCase().contains("access token"))
                {
                    Log.e("API_RESPONSE", "Failure: " + context.toString() + error.toString());

                    if (error.getKind() == RetrofitError.Kind.NETWORK)
                    {
                        // skip the network error if one was shown within the last two seconds; a
                        // stamp ahead of now is from an earlier day, so the error shows
                        int shownTime = Integer.valueOf(Prefs.readFromPreferences(context, "errorShownTime", "0"));
                        // True when the stored second lies less than two seconds either side of
                        // now: stored 3600 and now 3601 give 3601 < 3602 and 3600 < 3603, so the
                        // dialog is skipped; at now 3602 the first test fails and it shows. A skip
                        // shows no dialog, though the progress was already closed and Done
                        // re-enabled above.
                        if (DateTime.now().getSecondOfDay() < shownTime + 2 && shownTime < DateTime.now().getSecondOfDay() + 2)
                        {
                            return;
                        }

                        dialog.setDescription(getString(R.string.internet_not_available));

                        // Stamps the second of the day at which this network error was shown, for
                        // the check above.
                        Prefs.save(context, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay()));
                    } else
                    {
                        dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                    }
                    dialog.show();
                } else
                {
                    if (error.getKind() == RetrofitError.Kind.NETWORK)
                    {
                        dialog.setDescription(getString(R.string.internet_not_available));
                    }
                    dialog.show();
                }
            } else
            {
                actOnResume(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        failure(error);
                    }
                });
            }
        }
    };

    private Callback<CookRequestTakeoverResponse> callbackCompleteCook = new Callback<CookRequestTakeoverResponse>()
    {
        @Override
        public void success(final CookRequestTakeoverResponse cookResponse, final Response response)
        {
            if (isInForeground())
            {
                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(RateAndReview.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(cookResponse.getMessage());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                        dialog.dismiss();
                    }
                });
                dialog.show();

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));
            } else
            {
                actOnResume(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        success(cookResponse, response);
                    }
                });
            }
        }

        @Override
        public void failure(final RetrofitError error)
        {
            if (isInForeground())
            {
                ProgressManager.getDefault().close(activity);
                // Error display is left to APIManager.handleFailure; this handler only closes the
                // progress and restores Done.
                APIManager.handleFailure(activity, error);

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));
            } else
            {
                actOnResume(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        failure(error);
                    }
                });
            }
        }
    };

    /**
     * Back is swallowed, so the screen is left through a dialog's OK or by opening the report
     * screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    // check if user rated the cook
    public boolean checkIfRated()
    {
        hideSoftKeyboard();

        // ratingChanged is set only together with a score of at least 1, so true here means a
        // valid score.
        if (ratingChanged)
        {
            return true;
        } else
        {
            // The notice only informs; the user stays on this screen to pick a star.
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.rating_mandatory));
            dialog.show();
            return false;
        }
    }

    public void initializeViews()
    {
        // rating panel dynamic
        ratingStars = new ArrayList<>();
        // Holder whose ImageView children become the stars, in their layout order.
        ratingStarsHolder = (LinearLayout) findViewById(R.id.rating_stars_holder);

        btnDone = (Button) findViewById(R.id.btn_rating_done);
        btnDone.setOnClickListener(this);

        btnReport = (LinearLayout) findViewById(R.id.btn_rating_report_a_problem);
        btnReport.setOnClickListener(this);

        tvRatingName = (TextView) findViewById(R.id.tv_rating_name);

        ivImage = (ImageView) findViewById(R.id.iv_rating_profile_image);

        String firstName = Prefs.read(activity, "userFirstName");
        String lastName = Prefs.read(activity, "userLastName");

        // Header shows the user's stored first and last name until setupData replaces it with the
        // cook's.
        tvRatingName.setText(firstName + " " + lastName);

        etDescription = (EditText) findViewById(R.id.et_rating_description);

        // rating panel dynamic
        for (int i = 0; i < ratingStarsHolder.getChildCount(); i++)
        {
            View child = ratingStarsHolder.getChildAt(i);

            // Non-image children are skipped, so the star count equals the number of ImageView
            // children.
            if (child instanceof ImageView)
            {
                child.setOnClickListener(this);
                ratingStars.add((ImageView) child);
            }
        }
    }

}
