/*
 * Popup that shows a notification message and picks one layout variant from boolean intent extras.
 * checkOption reads the extras, then applies only the first true flag in a fixed order:
 * notification, notAccepted, mealCanceled, timeOut, cookRequestDeclined, cookRequestAccepted,
 * paymentFailed. Afterwards, hideButton can hide the another-meal button whichever variant ran.
 * The another-meal button opens the main screen, and close acts as the back key.
 */
package id.koki.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.NavigationManager;

public class NotificationMessageDetails extends BasePopupActivity implements View.OnClickListener {

    private TextView tvDescription;
    private TextView btnAnotherMeal;
    private TextView tvTitle;
    private Button btnClose ;

    private ImageView imgLogo;
    private RelativeLayout expiredHolder;

    /**
     * These flags come from intent extras, and checkOption acts on only the first one that is
     * true.
     */
    boolean notAccepted = false;
    boolean mealCanceled = false;
    boolean timeOut = false;
    boolean cookRequestDeclined = false;
    boolean cookRequestAccepted = false;
    private String title;
    private String message;
    private View separator;
    /**
     * Set by the "notification" extra; it has the highest priority in checkOption.
     */
    private boolean generalNotification = false;
    private boolean paymentError;
    /**
     * Hides the another-meal button after whichever variant was applied.
     */
    private boolean hideButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_message_details);
        // initializeViews must run first, because every variant setter works on the views it
        // binds.
        initializeViews();
        checkOption();
    }

    /**
     * Initialize view types here
     */
    private void initializeViews() {


        //Initialize notification button, description fields
        btnAnotherMeal = (TextView) findViewById(R.id.btn_notification_message_another_meal);
        tvDescription = (TextView) findViewById(R.id.tv_notification_message_description);
        tvTitle = (TextView) findViewById(R.id.tv_notification_message_title);

        btnAnotherMeal.setOnClickListener(this);


        imgLogo = (ImageView) findViewById(R.id.img_notification_message_logo);
        expiredHolder = (RelativeLayout) findViewById(R.id.img_notification_message_expired);



        btnClose =  (Button) findViewById(R.id.btn_notification_message_close);
            btnClose.setOnClickListener(this);


        separator = findViewById(R.id.separator);


    }

    public void checkOption() {

        Bundle extras = getIntent().getExtras();
        // Without extras, all flags stay false and title and message stay null, so no variant runs
        // and the layout shows as inflated.
        if (extras != null) {
            title = extras.getString("title");
            message = extras.getString("message");
            generalNotification = extras.getBoolean("notification", false);
            notAccepted = extras.getBoolean("notAccepted", false);
            mealCanceled = extras.getBoolean("mealCanceled", false);
            timeOut = extras.getBoolean("timeOut", false);
            cookRequestAccepted = extras.getBoolean("cookRequestAccepted", false);
            cookRequestDeclined = extras.getBoolean("cookRequestDeclined", false);
            paymentError = extras.getBoolean("paymentFailed", false);
            hideButton = extras.getBoolean("hideButton", false);

        }
        // Priority follows this chain: with notAccepted and timeOut both true, only the
        // not-accepted layout is used.
        if (generalNotification == true) {
            setGeneralNotificationScreen();
        } else if (notAccepted == true) {
            setNotAcceptedScreen();
        } else if (mealCanceled == true) {
            setMealCanceledScreen();
        } else if (timeOut == true) {
            setTimeOutScreen();
        } else if (cookRequestDeclined == true) {
            setCookRequestDeclinedScreen();
        } else if (cookRequestAccepted == true) {
            setCookRequestAcceptedScreen();
        } else if (paymentError == true) {
            // A payment failure reuses the not-accepted layout.
            setNotAcceptedScreen();
        }
        // Checked after the variant, so the button is hidden whichever variant ran.
        if (hideButton == true) {
            btnAnotherMeal.setVisibility(View.GONE);
        }

    }


    @Override

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_notification_message_another_meal:
                NavigationManager.startActivity(activity, MainActivity.newInstance(this));
                break;

            case R.id.btn_notification_message_close:
                // Close behaves like the back key.
                onBackPressed();
                break;


        }

    }

    /**
     * The only variant that uses title. Title and message are rendered from HTML into the title
     * and description views.
     */
    private void setGeneralNotificationScreen() {
        if (title != null)
            tvTitle.setText(Html.fromHtml(title));
        if (message != null)
            tvDescription.setText(Html.fromHtml(message));
        tvDescription.setVisibility(View.VISIBLE);
btnAnotherMeal.setVisibility(View.GONE);

            separator.setVisibility(View.GONE);
        expiredHolder.setVisibility(View.GONE);
    }

    public void setNotAcceptedScreen() {

        // The message, not the title, goes into the title view, rendered from HTML as spannable
        // text.
        if (message != null)
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
    }

    public void setMealCanceledScreen() {

        if (message != null)
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.we_are_sorry));
    }

    public void setTimeOutScreen() {

        if (message != null)
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);


    }

    public void setCookRequestAcceptedScreen() {

        if (message != null)
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);


btnAnotherMeal.setVisibility(View.GONE);

            separator.setVisibility(View.GONE);
            expiredHolder.setVisibility(View.GONE);

        imgLogo.setVisibility(View.VISIBLE);
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.cook_request_accepted_description));
    }

    public void setCookRequestDeclinedScreen() {
        // Starts from the accepted layout, including the visible logo and hidden button, then
        // replaces the description text.
        setCookRequestAcceptedScreen();
        if (message != null)
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        tvDescription.setText(getString(R.string.cook_request_declined_description));
    }
}
