/*
 * Lets a user book one meal. The meal's id, name, type, start time, portions and price arrive as
 * intent extras, the total shown is the price times the guest counter, and the send button posts
 * an order request. Each resume reloads the active promo code and the user profile, and the
 * profile fills the delivery address and phone blocks. Coming back from the promo code screen
 * reloads the meal so the total uses its current price. Every network callback first checks
 * isInForeground: the profile and promo callbacks drop the reply, the meal fetch sets
 * fetchMealOnResume, and the order callbacks replay themselves through actOnResume.
 */
package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.koki.BuildConfig;
import id.koki.R;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.CardMessageResponse;
import id.koki.models.MealListItem;
import id.koki.models.PromoCodeResponse;
import id.koki.models.RequestSentResponse;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPopupDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives its own clicks. The guest plus and minus buttons, the address and phone edit buttons,
 * the promo code row, the add-card button and the send button are all wired to onClick in
 * initializeViews.
 */
public class BookingRequest extends BaseActivity implements View.OnClickListener {

    /**
     * Taken from the mealId extra. It is sent with the order and used to fetch the meal again
     * after a promo code is chosen.
     */
    private String mealId;

    private TextView tvNumOfGuests;
    private TextView tvName;
    private LinearLayout btnSendRequest;
    private LinearLayout btnSubGuests;
    private LinearLayout btnAddGuests;
    private TextView tvTotalResult;

    /**
     * Guest count sent with the order. It is assigned only in the send branch of onClick, while
     * the counter the user changes lives in the text of tvNumOfGuests.
     */
    private int numOfGuests;
    /**
     * Upper bound for the guest counter, from the mealPortions extra.
     */
    private int servingsAvailable;
    /**
     * Price per guest. initializeViews sets a starting value, getAllExtras replaces it with the
     * mealPrice extra, and each successful meal fetch replaces it again.
     */
    private BigDecimal price;
    /**
     * Price times the guest counter, rounded half up to two decimals by calculateTotal before it
     * is displayed.
     */
    private BigDecimal total;
    private LinearLayout btnAddCard;
    private LinearLayout cardHolder;
    private LinearLayout llCardLoaderHolder;
    private TextView tvAddCard;
    /**
     * Checked by the send button; in builds whose flavor is not FLAVOR_KOKI, a null card stops the
     * order and shows a prompt to enter a credit card.
     */
    private CardMessageResponse card;
    private TextView tvBookingRequestButton;
    private TextView tvPromoCode;
    private LinearLayout llPromoCodeHolder;
    private ProgressBar pbPromo;
    private ProgressBar pbPrice;
    private TextView tvPromoCodeDescription;

    /**
     * When this extra equals market, the send button label becomes book_and_pay instead of the
     * layout's text.
     */
    private String mealType;

    /**
     * Used by both promo code displays and set in onCreate to show zero to two fraction digits, so
     * a discount of 0.2 reads 20% and 0.155 reads 15.5%.
     */
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();
    private LinearLayout btnEditAddAddress;
    private LinearLayout btnEditAddPhone;
    private TextView tvEditAddAddress;
    private TextView tvEditAddPhone;
    private TextView tvAddress;
    private TextView tvPhone;
    private LinearLayout llAddressHolder;
    private LinearLayout llPhoneHolder;
    /**
     * Last profile received by callbackProfile.
     */
    private UserResponse user;
    private LinearLayout llPortionsBigHolder;
    private LinearLayout llPhoneBigHolder;
    private LinearLayout llAddressBigHolder;
    private LinearLayout llPaymentBigHolder;
    private LinearLayout llPaymentHolder;
    /** Set when the meal's price came while the screen was stopped; onResume fetches it again. */
    private boolean fetchMealOnResume;

    /**
     * The order of steps matters: initializeViews binds the views and sets a starting price before
     * getAllExtras writes into tvName and the button label, and before calculateTotal reads the
     * counter text and the price.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_request);

        percentFormat.setMaximumFractionDigits(2);
        percentFormat.setMinimumFractionDigits(0);

        // initializing views
        initializeViews();

        getAllExtras(); // get intent extras
        calculateTotal(); // calculate total from guests and price per guest

        // The portions block stays hidden on this screen; the address and phone blocks stay hidden
        // until callbackProfile shows them.
        llPortionsBigHolder.setVisibility(View.GONE);
        llPhoneBigHolder.setVisibility(View.GONE);
        llAddressBigHolder.setVisibility(View.GONE);
    }

    /**
     * Also runs on the first show, so the promo code and profile are fetched at start and again
     * whenever the user returns, for example from EditProfile or PromotionalCode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchPromoCode();
        // The address and phone blocks are filled from the profile, again after EditProfile.
        APIManager.getAPIService(getApplicationContext()).userFetchData(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callbackProfile);
        // Repeats a meal fetch whose reply came while the screen was not in the foreground. The
        // flag is cleared first so the fetch is repeated once per such reply.
        if (fetchMealOnResume) {
            fetchMealOnResume = false;
            fetchSingleMeal(mealId);
        }
    }

    /**
     * Shows a spinner in place of the promo text and opens the blocking progress dialog;
     * callbackActivePromoCode reverses both and fills in the text.
     */
    private void fetchPromoCode() {
        pbPromo.setVisibility(View.VISIBLE);
        tvPromoCode.setVisibility(View.INVISIBLE);
        tvPromoCodeDescription.setVisibility(View.GONE);

        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).
                activePromoCode(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                        callbackActivePromoCode);
    }

    /**
     * Reads the meal data passed in by the launching screen. Without extras it shows an error
     * popup, finishes and throws, so onCreate never reaches calculateTotal.
     */
    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            mealId = extras.getString("mealId");
            String mealName = extras.getString("mealName");
            tvName.setText(mealName);
            mealType = extras.getString("mealType");

            if(mealType.equals("market")) {
                tvBookingRequestButton.setText(getString(R.string.book_and_pay));
            }

            // The start time is parsed as yyyy-MM-dd HH:mm:ss, so characters 5 to 7 hold the month
            // number and characters 8 to 10 hold the day of the month.
            String startDateTime = extras.getString("mealStartDateTime");
            String trimmedDate = startDateTime.substring(8, 10);
            int trimmedDateInt = Integer.parseInt( trimmedDate );

            String monthString = Helper.getMonthName( Integer.parseInt(startDateTime.substring(5, 7)) );

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = null;
            // A parse failure is only printed and leaves date1 null.
            try {
                date1 = formatter.parse( startDateTime );
            } catch (Throwable e) {
                e.printStackTrace();
            }

            SimpleDateFormat df = new SimpleDateFormat("EEE");
            String day = df.format(date1);

            // Bundle.getInt returns 0 when this extra is absent, and the plus button then never
            // raises the counter.
            servingsAvailable = extras.getInt( "mealPortions");
            // A BigDecimal built from a double keeps the double's exact binary value;
            // calculateTotal rounds the product to cents.
            price = new BigDecimal( extras.getDouble("mealPrice") );
        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.show();
            finish();
            throw new IllegalArgumentException("No extras");
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;

        switch ( v.getId() ) {
            case R.id.btn_booking_request_subtract_guests:
                addOrSubGuests("-");
                break;

            case R.id.btn_booking_request_add_guests:
                addOrSubGuests("+");
                break;

            // Both edit buttons open the same profile editor, and onResume fetches the profile
            // again so the blocks show the new values.
            case R.id.btn_booking_edit_add_address:
            case R.id.btn_booking_edit_add_phone:
                i = new Intent(this, EditProfile.class);
                NavigationManager.startActivity(activity, i);
                break;

            // Opens the promo code list with the extra_result flag set; the code the user picks
            // comes back to onActivityResult under REQUEST_CODE_PROMO_CODE.
            case R.id.ll_booking_request_promo_code_holder:
                i = new Intent(activity, PromotionalCode.class);
                i.putExtra("extra_result", true);
                startActivityForResult(i, REQUEST_CODE_PROMO_CODE);
                break;

            case R.id.btn_booking_request_send:
                // FLAVOR_KOKI builds, whose payment section initializeViews hides, can send
                // without a card; builds of other flavors need card to be set.
                if( card == null && !BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setDescription(getString(R.string.enter_your_credit_card));
                    dialog.show();

                } else {
                    numOfGuests = Integer.parseInt( "1" );

                    // The progress dialog opened here is closed by the order callback on success
                    // and on failure.
                    ProgressManager.getDefault().show(activity);
                    APIManager.getAPIService( getApplicationContext() ).
                            orderRequest(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                                    mealId, numOfGuests, callback);
                }
                break;

            default: break;
        }
    }

    /**
     * Only a RESULT_OK reply to the promo code request is handled; a cancelled reply or any other
     * request code leaves the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == RESULT_OK ) {

            if ( requestCode == REQUEST_CODE_PROMO_CODE ) {
                pbPromo.setVisibility(View.GONE);
                tvPromoCode.setVisibility(View.VISIBLE);

                String promo = data.getStringExtra("result_promo");
                // The discount defaults to 0 when absent, which then displays as 0% OFF.
                double discount = data.getDoubleExtra("result_promo_discount", 0);
                String description = data.getStringExtra("result_promo_description");

                // Uses the same format as callbackActivePromoCode; for example, code X with a
                // discount of 0.15 shows as X - 15% OFF.
                tvPromoCode.setText( promo + " - " + percentFormat.format(discount) + " OFF" );
                tvPromoCodeDescription.setVisibility(View.VISIBLE);
                tvPromoCodeDescription.setText(description);

                // Reloads the meal so the total is recomputed from the price the server now
                // returns for it.
                fetchSingleMeal(mealId);

            }

        }
    }

    /**
     * Hides the total behind a spinner until the singleMeal reply from APIManagerV2 arrives. On
     * success the reply replaces price and the total is recomputed; on failure the previous total
     * is shown again and the error is passed to handleFailure.
     */
    private void fetchSingleMeal(String mealId) {
        tvTotalResult.setVisibility(View.GONE);
        pbPrice.setVisibility(View.VISIBLE);
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).
                singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                        mealId, new retrofit.Callback<MealListItem>() {
                            @Override
                            public void success(MealListItem mealListItem, Response response) {
                                // Callbacks can arrive after the screen has left the foreground.
                                // In that case they return without touching any views, and
                                // onResume fetches again.
                                if ( !isInForeground() ) {
                                    fetchMealOnResume = true;
                                    return;
                                }
                                ProgressManager.getDefault().close(activity);
                                // The new price is wrapped in a BigDecimal, and calculateTotal
                                // applies it to the current guest counter.
                                price = new BigDecimal(mealListItem.getPrice());
                                calculateTotal();
                                tvTotalResult.setVisibility(View.VISIBLE);
                                pbPrice.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if ( !isInForeground() ) {
                                    fetchMealOnResume = true;
                                    return;
                                }
                                tvTotalResult.setVisibility(View.VISIBLE);
                                pbPrice.setVisibility(View.GONE);
                                ProgressManager.getDefault().close(activity);
                                APIManagerV2.handleFailure(activity, error);
                            }
                        });
    }

    /**
     * Reads the counter from the text of tvNumOfGuests, moves it one step while keeping it between
     * 1 and servingsAvailable, writes it back and recomputes the total. With 3 servings, plus at 3
     * stays at 3 and minus at 1 stays at 1; any action other than + or - only recomputes the
     * total.
     */
    public void addOrSubGuests( String action ) {
        int num = 0;
        num = Integer.parseInt( tvNumOfGuests.getText().toString() );

        if (action.equals("+")) {
            if ( num < servingsAvailable ) num++;
        }
        if (action.equals("-")) {
            if ( num > 1 ) num--;
        }

        tvNumOfGuests.setText(""+num);
        calculateTotal();
    }

    /**
     * Multiplies the price by the counter text and rounds half up to cents. For example, 9.20
     * times 3 gives 27.60, and a price of 4.125 for one guest gives 4.13.
     */
    public void calculateTotal() {
        BigDecimal numOfGuestsBD = new BigDecimal( tvNumOfGuests.getText().toString() );
        total = price.multiply( numOfGuestsBD );
        total = total.setScale(2, BigDecimal.ROUND_HALF_UP);

        tvTotalResult.setText( Helper.getPriceFormatted( total.doubleValue() ) );
    }

    // initializes views
    public void initializeViews() {

        // get action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        btnSendRequest = (LinearLayout) findViewById(R.id.btn_booking_request_send);
        btnSendRequest.setOnClickListener(this);

        btnSubGuests = (LinearLayout) findViewById(R.id.btn_booking_request_subtract_guests);
        btnSubGuests.setOnClickListener(this);
        btnAddGuests = (LinearLayout) findViewById(R.id.btn_booking_request_add_guests);
        btnAddGuests.setOnClickListener(this);

        tvNumOfGuests = (TextView) findViewById(R.id.tv_num_of_guests);

        tvName = (TextView) findViewById(R.id.tv_booking_request_meal_name);

        tvTotalResult = (TextView) findViewById(R.id.tv_booking_request_final_price);

        // Starting price until getAllExtras replaces it. new BigDecimal(9.20) holds a value just
        // below 9.20, and the setScale call further down rounds it half up to 9.20.
        price = new BigDecimal( 9.20 );

        cardHolder = (LinearLayout) findViewById(R.id.profile_card_holder);

        tvAddCard = (TextView) findViewById(R.id.tv_profile_add_card);
        // The card area starts with the add-card prompt visible and the card details hidden.
        tvAddCard.setVisibility(View.VISIBLE); cardHolder.setVisibility(View.GONE);

        price = price.setScale(2, BigDecimal.ROUND_HALF_UP);

        btnAddCard = (LinearLayout) findViewById(R.id.btn_booking_request_add_card);
        btnAddCard.setOnClickListener(this);

        llCardLoaderHolder = (LinearLayout) findViewById(R.id.ll_card_loader_holder);

        tvBookingRequestButton = (TextView) findViewById(R.id.tv_booking_request_button);

        // promo code
        tvPromoCode = (TextView) findViewById(R.id.tv_booking_request_promo_code);
        llPromoCodeHolder = (LinearLayout) findViewById(R.id.ll_booking_request_promo_code_holder);
        llPromoCodeHolder.setOnClickListener(this);
        pbPromo = (ProgressBar) findViewById(R.id.progress_bar_promo);
        pbPrice = (ProgressBar) findViewById(R.id.progress_bar_price);
        tvPromoCodeDescription = (TextView) findViewById(R.id.tv_booking_request_promo_code_description);

        llPaymentBigHolder = (LinearLayout) findViewById(R.id.ll_booking_request_payment_big_holder);
        llPaymentHolder = (LinearLayout) findViewById(R.id.ll_booking_request_payment_holder);

        btnEditAddAddress = (LinearLayout) findViewById(R.id.btn_booking_edit_add_address);
        btnEditAddPhone = (LinearLayout) findViewById(R.id.btn_booking_edit_add_phone);
        tvEditAddAddress = (TextView) findViewById(R.id.tv_booking_edit_add_address);
        tvEditAddPhone = (TextView) findViewById(R.id.tv_booking_edit_add_phone);

        llAddressHolder = (LinearLayout) findViewById(R.id.ll_booking_address_holder);
        llPhoneHolder = (LinearLayout) findViewById(R.id.ll_booking_phone_holder);

        tvAddress = (TextView) findViewById(R.id.tv_booking_address);
        tvPhone = (TextView) findViewById(R.id.tv_booking_phone);

        llPortionsBigHolder = (LinearLayout) findViewById(R.id.ll_booking_request_portions);

        llAddressBigHolder = (LinearLayout) findViewById(R.id.ll_booking_address_big_holder);
        llPhoneBigHolder = (LinearLayout) findViewById(R.id.ll_booking_phone_big_holder);

        btnEditAddAddress.setOnClickListener(this);
        btnEditAddPhone.setOnClickListener(this);

        llAddressBigHolder.setVisibility(View.GONE);
        llPhoneBigHolder.setVisibility(View.GONE);

        // FLAVOR_KOKI builds hide the payment section, which matches onClick letting them send an
        // order without a card.
        if(BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
            llPaymentHolder.setVisibility(View.GONE);
        }
    }

    /**
     * For each block, shows either the stored value with an edit label, or no value with an add
     * label. An address needs both a non-blank street and a non-blank city and is shown as street,
     * city. The phone is shown after the phone prefix string.
     */
    private retrofit.Callback<UserResponse> callbackProfile = new retrofit.Callback<UserResponse>() {

        @Override
        public void success(final UserResponse apiResponse, Response response) {
            // Drops the reply while the screen is in the background; the next onResume fetches the
            // profile again anyway.
            if ( !isInForeground() ) return;
            ProgressManager.getDefault().close(activity);

            if( apiResponse.getDeliveryAddress() != null && apiResponse.getDeliveryAddress().trim().length() > 0 &&
                    apiResponse.getDeliveryCity() != null && apiResponse.getDeliveryCity().trim().length() > 0) {
                tvAddress.setText( apiResponse.getDeliveryAddress() + ", " + apiResponse.getDeliveryCity() );
                llAddressBigHolder.setVisibility(View.VISIBLE);
                llAddressHolder.setVisibility(View.VISIBLE);
                tvEditAddAddress.setText(getString(R.string.edit_address));
            } else {
                llAddressBigHolder.setVisibility(View.VISIBLE);
                llAddressHolder.setVisibility(View.GONE);
                tvEditAddAddress.setText(getString(R.string.add_new_address));
            }

            if( apiResponse.getDeliveryPhone() != null && apiResponse.getDeliveryPhone().trim().length() > 0 ) {
                tvPhone.setText( getString(R.string.app_restricted_location_phone_prefix) + apiResponse.getDeliveryPhone() );
                llPhoneBigHolder.setVisibility(View.VISIBLE);
                llPhoneHolder.setVisibility(View.VISIBLE);
                tvEditAddPhone.setText(getString(R.string.edit_phone));
            } else {
                llPhoneBigHolder.setVisibility(View.VISIBLE);
                llPhoneHolder.setVisibility(View.GONE);
                tvEditAddPhone.setText(getString(R.string.add_new_phone_number));
            }

            user = apiResponse;
        }

        @Override
        public void failure(RetrofitError error) {
            if ( !isInForeground() ) return;
            ProgressManager.getDefault().close(activity);
            APIManager.handleFailure(activity, error);
        }
    };

    /**
     * Shows the active promo as name - percent OFF with its description, or the have_a_promo_code
     * prompt when the reply or its promo code is null. Both paths replace the spinner with the
     * promo text.
     */
    private retrofit.Callback<PromoCodeResponse> callbackActivePromoCode = new retrofit.Callback<PromoCodeResponse>() {
        @Override
        public void success(PromoCodeResponse promoCodeResponse, Response response) {
            if ( !isInForeground() ) return;

            if (promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
                tvPromoCode.setText(promoCodeResponse.getPromoCode().getName() + " - " + percentFormat.format(promoCodeResponse.getPromoCode().getDiscount()) + " OFF");
                tvPromoCodeDescription.setVisibility(View.VISIBLE);
                tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
            } else {
                tvPromoCode.setText(getString(R.string.have_a_promo_code));
                tvPromoCodeDescription.setVisibility(View.GONE);
            }

            ProgressManager.getDefault().close(activity);

            pbPromo.setVisibility(View.GONE);
            tvPromoCode.setVisibility(View.VISIBLE);
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the promo row falls back to the have_a_promo_code prompt once the error
            // has been handled.
            if ( !isInForeground() ) return;

            pbPromo.setVisibility(View.GONE);
            tvPromoCode.setVisibility(View.VISIBLE);
            tvPromoCodeDescription.setVisibility(View.GONE);

            ProgressManager.getDefault().close(activity);
            APIManager.handleFailure(activity, error);
            tvPromoCode.setText(getString(R.string.have_a_promo_code));
        }
    };

    // register for book meal
    private retrofit.Callback<RequestSentResponse> callback = new retrofit.Callback<RequestSentResponse>() {

        // Order reply. If it arrives while the screen is in the background, actOnResume receives a
        // Runnable that calls this method again with the same arguments, so the reply is handled
        // after the screen returns.
        @Override
        public void success(final RequestSentResponse requestSentResponse, final Response response) {
            if ( !isInForeground() ) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(requestSentResponse, response);
                    }
                });
                return;
            }
            ProgressManager.getDefault().close(activity);

            // The reply key chooses one of three outcomes. Waiting for cook approval opens
            // RequestSent with the countdown data and order id and finishes this screen. Accepted
            // and paid shows a popup whose OK button opens MyBookings. Any other key shows
            // unknown_error and logs the key and message.
            if (requestSentResponse.getKey().equals("please_wait_for_cook_approval")) {
                Intent i = new Intent( getApplicationContext(), RequestSent.class );
                i.putExtra("cookWillRespondUntil", requestSentResponse.getCookWillRespondUntil());
                i.putExtra("counterMinutes", requestSentResponse.getCounterMinutes());
                i.putExtra("orderId", requestSentResponse.getOrderId());
                NavigationManager.startActivity(activity, i);
                finish();

            } else if(requestSentResponse.getKey().equals("cook_accepted_payment_successful")) {

                final AppetitPopupDialog dialog = new AppetitPopupDialog(BookingRequest.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.order_payment_accepted));
                dialog.setOkButtonText(getString(R.string.my_bookings));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MyBookings.class));
                    }
                });
                dialog.show();
            } else {
                AppetitPopupDialog dialog = new AppetitPopupDialog(BookingRequest.this);
                dialog.setTitle(getString(R.string.warning));
                dialog.setDescription(getString(R.string.unknown_error));
                dialog.show();

                try {
                    Log.e("MYTAG", requestSentResponse.getKey() +" - "+ requestSentResponse.getMessage());
                } catch (Throwable e) {
                }
            }
        }

        // A failure that arrives in the background is replayed the same way through actOnResume,
        // so its error is shown after the screen returns.
        @Override
        public void failure(final RetrofitError error) {
            if ( !isInForeground() ) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
                return;
            }
            ProgressManager.getDefault().close(activity);
            APIManager.handleFailure(activity, error);
        }
    };

}
