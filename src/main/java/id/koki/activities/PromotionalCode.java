/*
 * When Apply is tapped, the code is trimmed and, if anything is left, sent to checkPromoCode with
 * the stored access token and user id. The shared callback field handles the answer. On success it
 * returns the code's name, discount and description and finishes; otherwise a dialog is shown and
 * the screen stays open for another try. Both callback paths close the progress dialog that
 * onClick opened, but only while this screen is in front.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.PromoCodeResponse;
import id.koki.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Checks a promo code with the server. BookingRequest opens it for a result: it hands the
 * accepted code back as "result_promo", "result_promo_discount" (a fraction, 0.15 for
 * 15%) and "result_promo_description".
 */
public class PromotionalCode extends BaseActivity implements View.OnClickListener {

    /**
     * Read twice per tap, and trimmed both times, so the emptiness check and the value sent always
     * agree.
     */
    private EditText etPromoCode;
    private Button btnApply;

    /**
     * Carries no extras; the code is typed on this screen.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, PromotionalCode.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_code);
        // Must follow setContentView, because the view lookups need the inflated layout.
        initializeElements();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_promotional_code_apply:
                hideSoftKeyboard();
                // Whitespace counts as empty: "  " trims to length 0 and gets the required-fields
                // popup, with no request sent.
                if (etPromoCode.getText().toString().trim().length() > 0) {
                    // Opened before the request; success and failure each close it.
                    ProgressManager.getDefault().show(activity);
                    APIManager.getAPIService(getApplicationContext()).checkPromoCode(
                            Prefs.read(activity, "userAccessToken"),
                            Prefs.read(activity, "userId"),
                            etPromoCode.getText().toString().trim(), callback);
                } else {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setDescription(getString(R.string.input_fields_required));
                    dialog.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * An unknown or expired code comes back as an error, whose message the server words.
     */
    private Callback<PromoCodeResponse> callback = new Callback<PromoCodeResponse>() {
        @Override
        public void success(PromoCodeResponse promoCodeResponse, Response response) {
            // Skips all UI work when the user has already left, so no dialog or result is produced
            // over another screen.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                // A reply with no body or no promo code means the code was not accepted; the user
                // can edit it and tap Apply again.
                if (promoCodeResponse == null || promoCodeResponse.getPromoCode() == null) {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(PromotionalCode.this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.promotional_code_invalid));
                    dialog.show();
                } else {
                    // BookingRequest reads these only with RESULT_OK, then fetches the new price.
                    Intent data = new Intent();
                    data.putExtra("result_promo", promoCodeResponse.getPromoCode().getName());
                    data.putExtra("result_promo_discount", promoCodeResponse.getPromoCode().getDiscount());
                    data.putExtra("result_promo_description", promoCodeResponse.getPromoCode().getDescription());
                    // The result is set before finish so the caller receives it.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // APIManager.handleFailure gets the RetrofitError unchanged; the screen stays
                // open.
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Routes the Apply button to onClick, which dispatches by view id.
     */
    public void initializeElements() {
        etPromoCode = (EditText) findViewById(R.id.et_promotional_code);

        btnApply = (Button) findViewById(R.id.btn_promotional_code_apply);
        btnApply.setOnClickListener(this);

        // Shows the up arrow and hides the title in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
