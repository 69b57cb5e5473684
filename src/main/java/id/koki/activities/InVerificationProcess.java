/*
 * Screen shown while the user's verification is pending, with the navigation drawer and one cancel
 * button. Cancel opens a yes/no dialog. Yes sends the cancelVerification request with the stored
 * token and user id. On success an info dialog appears, and its OK button restarts MainActivity in
 * a fresh task. On failure the error is passed to APIManager.handleFailure.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.models.KeyMessageResponse;
import id.koki.other.AppetitPopupDialog;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class InVerificationProcess extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private TextView btnCancel;

    public InVerificationProcess() {}

    public static Intent newInstance(Context context){
        // Defaults to drawer position 1 when the caller gives none.
        return newInstance(context, 1);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition){
        Intent intent = new Intent(context, InVerificationProcess.class);
        intent.putExtra("navDrawPos", navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_verification_process);

        initializeViews();
        // Runs after initializeViews because the drawer is attached to the toolbar found there.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void initializeViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnCancel = (TextView) findViewById(R.id.btn_in_verification_process_cancel);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_in_verification_process_cancel:
                final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                dialog.setDescription(getString(R.string.are_you_sure_cancel_verification));
                dialog.setPositiveButtonText(getString(R.string.yes));
                dialog.setNegativeButtonText(getString(R.string.no));
                // Switches the dialog to two buttons; only the positive one gets a listener here.
                dialog.setPositiveNegativeButtons(true);

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is started before the dialog is dismissed, and no progress
                        // indicator is shown while it runs.
                        cancelVerification();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    private void cancelVerification(){
        APIManager.getAPIService(getApplicationContext()).cancelVerification(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callbackCancelVerification);
    }

    /**
     * Both branches act only while the activity is in the foreground, so a reply that arrives
     * after the user has left shows no dialog.
     */
    private retrofit.Callback<KeyMessageResponse> callbackCancelVerification = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(InVerificationProcess.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setDescription(getString(R.string.verification_canceled));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity cannot return to this screen once the cancellation is done.
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                // Error display and any follow-up are left entirely to APIManager.handleFailure.
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
