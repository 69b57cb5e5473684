/*
 * Sends a password-reset request for an entered email address. A click on the reset button hides
 * the keyboard, checks the address, shows a progress indicator and calls userForgotPassword with
 * the shared callback; an invalid address gets a warning dialog instead. On success the server's
 * message is shown in a dialog whose OK button closes the screen, and errors go to
 * APIManager.handleFailure. A focus listener swaps the email icon between its active and normal
 * images.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPassword extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private Button btnResetPassword;
    private EditText etEmail;
    private ImageView imgIconEmail;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        initializeElements();
    }

    /**
     * The result is handled by one callback object, so every reset request reports through the
     * same success and failure paths.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse apiResponse, final Response response) {
            // Results arriving while the activity is not in the foreground are kept for onResume,
            // so no dialog is shown on a hidden screen.
            if(isInForeground()){
                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(ForgotPassword.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(apiResponse.getMessage());
                // Dismissing before onBackPressed closes the dialog first and then leaves the
                // screen, so the user returns to the previous screen after reading the message.
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });

                dialog.show();
            } else {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        // The replay goes back through success, which checks isInForeground again
                        // before touching any views.
                        success(apiResponse, response);
                    }
                });
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if(isInForeground()){
                // The server error is reported first and the progress indicator is closed after
                // it; the user stays on the screen to try again.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_forgot_password_reset_password:
                this.hideSoftKeyboard();

                // The dialog is built on every click but only shown when the address fails the
                // checks.
                AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                // The length check rejects an empty field before the format check runs.
                if(etEmail.length() > 0 && Helper.isEmailValid(etEmail.getText().toString())){
                    ProgressManager.getDefault().show(activity);
                    // If "userAccessToken" or "userId" is not stored, the literal string "false"
                    // is sent in its place.
                    APIManager.getAPIService(getApplicationContext()).userForgotPassword(
                            Prefs.readFromPreferences(this, "userAccessToken", "false"),
                            Prefs.readFromPreferences(this, "userId", "false"),
                            etEmail.getText().toString(), callback);
                } else {
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.email_format_invalid));

                    dialog.show();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The active icon shows only while the email field holds focus; losing focus, or a focus
        // event from any other view, restores the normal icon.
        if(view.getId() == R.id.et_forgot_password_email && b){
            imgIconEmail.setImageResource(R.drawable.email_active);
        } else {
            imgIconEmail.setImageResource(R.drawable.email);
        }
    }

    public void initializeElements() {
        btnResetPassword = (Button) findViewById(R.id.btn_forgot_password_reset_password);
        btnResetPassword.setOnClickListener(this);

        etEmail = (EditText) findViewById(R.id.et_forgot_password_email);
        etEmail.setOnFocusChangeListener(this);

        imgIconEmail = (ImageView) findViewById(R.id.img_forgot_password_email);

        // The up arrow is enabled and the default title text is hidden, leaving the layout's own
        // views to show the screen's heading.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
