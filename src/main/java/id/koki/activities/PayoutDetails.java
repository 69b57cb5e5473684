/*
 * Loads the signed-in user's payout details into seven input fields, checks them, and sends them
 * back to the server. onCreate binds the views, gathers the fields into one list, attaches title
 * toggles to them and starts the fetch. A fetch that returns no details marks the data as empty,
 * so a later save calls addPaymentData instead of updatePaymentData. Both network callbacks touch
 * the UI only while isInForeground() is true; otherwise the work is flagged or queued to run again
 * when the screen comes back.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Animations;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.models.PaymentDataResponse;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayoutDetails extends BaseActivity implements View.OnClickListener{

    /**
     * inputs
     */
    private EditText               etFirstName;
    private EditText               etLastName;
    private EditText               etAddress;
    private EditText               etCity;
    private EditText               etState;
    private EditText               etIban;
    private EditText               etSwift;

    private Button                 btnSave;
    private Toolbar                toolbar;

    /**
     * Holds the same seven fields in a fixed order. Validation styling and the title toggles
     * iterate over it, so it must be filled after initializeViews and before
     * titlesToggleOnTextChanged.
     */
    private List<EditText>         editTexts;
    /**
     * Chooses the save endpoint. It becomes true only when a foreground fetch succeeds with a null
     * response or no payout details. A failed fetch leaves it false, which means update.
     */
    private boolean                isPaymentDataEmpty = false;

    /** Set when the details arrive while the screen is stopped; onResume then loads them again. */
    private boolean                fetchMissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_details);

        // Order matters: the fields must be found before they are added to the list, and the list
        // must exist before watchers are attached to it. The toolbar passed to setDrawer is also
        // found here.
        initializeViews();
        fillEditTextArray();
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
        titlesToggleOnTextChanged();

        fetchPayoutDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the new fetch so that a later missed reply can set it again.
        if (fetchMissed) {
            fetchMissed = false;
            fetchPayoutDetails();
        }
    }

    private void fetchPayoutDetails(){

        // The indicator is closed only by a foreground callback. A missed reply leaves it open,
        // and the refetch from onResume shows it again.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).getPaymentData(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), new retrofit.Callback<PaymentDataResponse>() {
            @Override
            public void success(PaymentDataResponse paymentDataResponse, Response response) {
                // Skips all UI work when the screen is not in the foreground; in that case the
                // details are loaded again on return.
                if(isInForeground()){
                    // With no details, the fields stay as they are and the next save creates a
                    // record instead of updating one.
                    if(paymentDataResponse != null && paymentDataResponse.getPayoutDetails() != null){
                        PaymentDataResponse.PayoutDetailsItem payout = paymentDataResponse.getPayoutDetails();
                        etFirstName.setText(payout.getFirstName());
                        etLastName.setText(payout.getLastName());
                        etAddress.setText(payout.getAddress());
                        etCity.setText(payout.getCity());
                        etSwift.setText(payout.getSwift());
                        etIban.setText(payout.getIban());
                        etState.setText(payout.getState());
                    }
                    else isPaymentDataEmpty = true;
                    ProgressManager.getDefault().close(activity);
                }
                else fetchMissed = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure while stopped does not show an error. It triggers a fresh fetch on
                // return, just like a missed success.
                if(isInForeground()){
                    ProgressManager.getDefault().close(activity);
                    APIManager.handleFailure(activity, error);
                }
                else fetchMissed = true;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_payout_details_save:
                // The keyboard is hidden before validation, so it does not cover any fields marked
                // as required.
                hideSoftKeyboard();
                if(checkInputFields()) savePayoutDetails();
                break;
        }
    }

    /**
     *
     * check input fields before sending them to server
     *
     */
    private boolean checkInputFields(){

        // Every field is styled before the result is returned, so all empty fields are marked at
        // once. Only whitespace counts as empty, so "  " is marked while " a " passes.
        for(EditText et : editTexts){
            if(et.getText().toString().trim().length() == 0){
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            }
            else{
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            }
        }

        // True only when all seven fields are non-empty once trimmed, as they are sent. This check
        // repeats the fields held in editTexts, so a new field must be added to both.
        return !(etFirstName.getText().toString().trim().length() == 0 ||
                etLastName.getText().toString().trim().length() == 0 ||
                etAddress.getText().toString().trim().length() == 0 ||
                etCity.getText().toString().trim().length() == 0 ||
                etState.getText().toString().trim().length() == 0 ||
                etIban.getText().toString().trim().length() == 0 ||
                etSwift.getText().toString().trim().length() == 0
        );
    }

    private void savePayoutDetails() {

        ProgressManager.getDefault().show(activity);
        // Both branches send the stored access token and user id, then the seven trimmed values in
        // the same order, with callbackPayment as the callback. Only the endpoint differs.
        if(isPaymentDataEmpty){
            APIManager.getAPIService(getApplicationContext()).addPaymentData(   Prefs.read(activity, "userAccessToken"),
                    Prefs.read(activity, "userId"),
                    etFirstName.getText().toString().trim(),
                    etLastName.getText().toString().trim(),
                    etAddress.getText().toString().trim(),
                    etCity.getText().toString().trim(),
                    etState.getText().toString().trim(),
                    etIban.getText().toString().trim(),
                    etSwift.getText().toString().trim(), callbackPayment
            );
        }
        else {
            APIManager.getAPIService(activity).updatePaymentData(Prefs.read(activity, "userAccessToken"),
                    Prefs.read(activity, "userId"),
                    etFirstName.getText().toString().trim(),
                    etLastName.getText().toString().trim(),
                    etAddress.getText().toString().trim(),
                    etCity.getText().toString().trim(),
                    etState.getText().toString().trim(),
                    etIban.getText().toString().trim(),
                    etSwift.getText().toString().trim(),
                    callbackPayment);
        }
    }

    /**
     * Shared by the add and update calls. It closes the indicator shown in savePayoutDetails.
     */
    private retrofit.Callback<KeyMessageResponse> callbackPayment = new retrofit.Callback<KeyMessageResponse>() {

        @Override
        public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
            if(isInForeground()){
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(PayoutDetails.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(keyMessageResponse.getMessage());
                // Pressing OK dismisses the dialog and closes this screen, so the user sees the
                // server's message before leaving.
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }
            else actOnResume(new Runnable() {
                @Override
                public void run() {
                    success(keyMessageResponse, response);
                }
            });
        }

        @Override
        public void failure(final RetrofitError error) {
            if(isInForeground()){
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
            else actOnResume(new Runnable() {
                @Override
                public void run() {
                    failure(error);
                }
            });
        }
    };

    public void initializeViews(){

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnSave = (Button) findViewById(R.id.btn_payout_details_save);
        // The activity itself handles clicks, and onClick dispatches on the button id.
        btnSave.setOnClickListener(this);

        etFirstName = (EditText) findViewById(R.id.et_payout_details_first_name);
        etLastName  = (EditText) findViewById(R.id.et_payout_details_last_name);
        etAddress   = (EditText) findViewById(R.id.et_payout_details_address);
        etCity      = (EditText) findViewById(R.id.et_payout_details_city);
        etState     = (EditText) findViewById(R.id.et_payout_details_state);
        etIban      = (EditText) findViewById(R.id.et_payout_details_iban);
        etSwift     = (EditText) findViewById(R.id.et_payout_details_swift);
    }

    private void fillEditTextArray(){

        editTexts = new ArrayList<EditText>();
        editTexts.add(etFirstName);
        editTexts.add(etLastName);
        editTexts.add(etAddress);
        editTexts.add(etCity);
        editTexts.add(etState);
        editTexts.add(etIban);
        editTexts.add(etSwift);
    }

    /**
     * called on every single editText field, only to toggle visibility of related title
     */
    private void titlesToggleOnTextChanged(){

        // Each watcher captures its own field through the final loop variable, so it finds that
        // field's title.
        for(final EditText editText : editTexts){

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // This relies on the layout: every field's parent must be a LinearLayout whose
                    // first child is the field's title TextView.
                    LinearLayout parent = (LinearLayout) editText.getParent();
                    TextView title = (TextView) parent.getChildAt(0);
                    if(title instanceof TextView && title != null){
                        // Typing "A" into an empty field fades the title in. The INVISIBLE check
                        // stops later characters from replaying the animation. Clearing the text
                        // to length 0 fades it out.
                        if(s.length() > 0)
                        {
                            if (title.getVisibility() == View.INVISIBLE)
                            {
                                title.startAnimation(Animations.fadeInAnim);
                                title.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            title.startAnimation(Animations.fadeOutAnim);
                            title.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

}
