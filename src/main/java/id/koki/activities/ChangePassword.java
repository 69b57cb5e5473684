/*
 * Lets a signed-in user change the password. The three fields are checked on the device and, if
 * they pass, sent with the stored access token and user id to the changePassword call. A tap first
 * marks every empty field with the required background and a highlighted hint, then the save
 * button checks its rules in order: all fields filled, the three entries not all equal, the new
 * password equal to its confirmation, and at least six characters. The server's reply is shown in
 * a popup whose OK button goes back, and a reply that arrives in the background is replayed
 * through actOnResume.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePassword extends BaseActivity implements View.OnClickListener {

    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordAgain;

    private Button btnSave;

    /**
     * The fields checked for emptiness on each tap. initializeViews creates the list and
     * fillEditTextArray fills it, so fillEditTextArray must run after initializeViews.
     */
    private List<EditText> editTexts;
    private Toolbar toolbar;

    /**
     * initializeViews must run first because it creates the list and binds the toolbar that
     * setDrawer uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initializeViews();
        fillEditTextArray();

        // set up navigation drawer
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void fillEditTextArray() {
        editTexts.add( etCurrentPassword );
        editTexts.add( etNewPassword );
        editTexts.add( etNewPasswordAgain );
    }

    private void initializeViews() {
        editTexts = new ArrayList<>();

        etCurrentPassword = (EditText) findViewById(R.id.et_change_password_current_password);
        etNewPassword = (EditText) findViewById(R.id.et_change_password_new_password);
        etNewPasswordAgain = (EditText) findViewById(R.id.et_change_password_new_password_again);
        btnSave = (Button) findViewById(R.id.btn_change_password_save);
        btnSave.setOnClickListener( this );
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    public void onClick(View v) {
        // Runs for every tapped view before the switch, and it also gives fields that are now
        // filled their normal look again.
        for (EditText et: editTexts) {
            if (et.length() == 0) {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor( getResources().getColor(R.color.appetit_logo) );
            } else {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor( getResources().getColor(R.color.input_text_color_hint) );
            }
        }

        switch ( v.getId() ) {
            case R.id.btn_change_password_save:
                hideSoftKeyboard();
                changePassword();
                break;

            default: break;
        }
    }

    /**
     * Shows one popup with the message for the first rule that fails and calls the server only
     * when every rule passes.
     */
    private void changePassword() {
        // Check if something is empty
        AppetitPopupDialog dialog = new AppetitPopupDialog(this);

        if ( etCurrentPassword.length() == 0 || etNewPassword.length() == 0 || etNewPasswordAgain.length() == 0 ) {
            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();
        }
        else {

            // Rejects only when all three entries are identical; if the current and new entries
            // match but the confirmation differs, the mismatch message is shown instead.
            if ( etCurrentPassword.getText().toString().equals( etNewPassword.getText().toString() ) && etCurrentPassword.getText().toString().equals( etNewPasswordAgain.getText().toString() )) {
                dialog.setDescription(getString(R.string.create_different_password));
                dialog.show();
            }
            else {

                // Check if new password matches confirm password
                if ( etNewPassword.getText().toString().equals( etNewPasswordAgain.getText().toString() ) ) {

                    // Check if password is long enough
                    if ( etNewPassword.length() > 5) {
                        // Reached only with a new password of at least six characters, since the
                        // check is length above 5: abcdef passes and abcde gets password_short.
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(getApplicationContext()).
                                changePassword(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"),
                                        etCurrentPassword.getText().toString(),
                                        etNewPassword.getText().toString(),
                                        etNewPasswordAgain.getText().toString(),
                                        callback);
                    } else {
                        dialog.setDescription(getString(R.string.password_short));
                        dialog.show();
                    }
                }
                else {
                    dialog.setDescription(getString(R.string.password_mismatch));
                    dialog.show();
                }
            }
        }
    }

    /**
     * Shows the server's message in a success popup and closes the progress dialog after showing
     * it; the popup's OK button dismisses it and leaves through onBackPressed.
     */
    private retrofit.Callback<KeyMessageResponse> callback = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
            if ( !isInForeground() ) {
                actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(keyMessageResponse, response);
                    }
                });
                return;
            }

            final AppetitPopupDialog popup = new AppetitPopupDialog( activity );
            popup.setTitle( getString( R.string.success ) );
            popup.setDescription( keyMessageResponse.getMessage() );
            popup.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onBackPressed();
                }
            });
            popup.show();

            ProgressManager.getDefault().close( activity );
        }

        // A failure that arrives in the background is replayed through actOnResume; otherwise the
        // progress dialog is closed and the error is passed to APIManager.handleFailure.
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
