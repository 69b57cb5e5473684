package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.UserLoggedResponse;
import id.koki.other.AppetitPopupDialog;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher. A logged-in user goes straight to MainActivity; anyone else logs in by email or
 * Facebook, or goes on to register or reset the password.
 */
public class SplashConnect extends BaseActivity implements View.OnClickListener {

    private EditText etEmail;
    private EditText etPassword;

    private Button btnLogin;
    private Button btnConnectFacebook;
    private Button btnRegister;
    private TextView btnForgotPassword;

    /**
     * Logout opens this screen as the only entry of a new task, so back cannot return to the
     * screens of the user who left.
     */
    public static Intent newInstance(Context context) {
        Intent intent = new Intent(context, SplashConnect.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "failed" is what Prefs.read gives for a missing key, so both values must be stored.
        if (!Prefs.read(activity, "userAccessToken").equals("failed") && !Prefs.read(activity, "userId").equals("failed")) {
            NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
            finish();
            return;
        }

        setContentView(R.layout.activity_splash_connect);
        setupFacebook();
        initializeElements();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so a Facebook login started from this screen reaches the callbacks
        // set up in BaseActivity.setupFacebook.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_splash_login:
                hideSoftKeyboard();
                checkInputFields();
                break;

            case R.id.btn_splash_connect_with_facebook:
                hideSoftKeyboard();
                ProgressManager.getDefault().show(activity);

                // Logging out an existing session first forces a fresh login that asks for the
                // same permissions as the registration screen.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_likes", "user_friends", "user_photos", "email"));
                break;

            case R.id.btn_splash_register:
                NavigationManager.startActivity(activity, new Intent(this, RegisterAccountDetails.class));
                break;

            case R.id.btn_splash_forgot_password:
                NavigationManager.startActivity(activity, new Intent(this, ForgotPassword.class));
                break;

            default:
                break;
        }
    }

    /**
     * Both fields must hold text; whether they match an account is the server's answer.
     */
    private void checkInputFields() {
        if (etEmail.getText().length() > 0 && etPassword.getText().length() > 0) {
            ProgressManager.getDefault().show(activity);
            APIManager.getAPIService(this).userLogin(etEmail.getText().toString(), etPassword.getText().toString(), callbackLogin);
        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();
        }
    }

    /**
     * Success saves the same preferences as the Facebook path in BaseActivity, marked as an email
     * user; a wrong email or password shows the server's message.
     */
    private Callback<UserLoggedResponse> callbackLogin = new Callback<UserLoggedResponse>() {
        @Override
        public void success(UserLoggedResponse apiResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                Prefs.save(activity, "userFb", "false");
                Prefs.save(activity, "userAccessToken", apiResponse.getAccessToken());
                Prefs.save(activity, "userId", apiResponse.getId() + "");
                Prefs.save(activity, "isStaff", String.valueOf(apiResponse.getIsStaff()));

                // MainActivity clears the task, so back does not return to this screen.
                NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    public void initializeElements() {
        etEmail = (EditText) findViewById(R.id.et_splash_email);
        etPassword = (EditText) findViewById(R.id.et_splash_password);

        btnLogin = (Button) findViewById(R.id.btn_splash_login);
        btnLogin.setOnClickListener(this);

        btnConnectFacebook = (Button) findViewById(R.id.btn_splash_connect_with_facebook);
        btnConnectFacebook.setOnClickListener(this);

        btnRegister = (Button) findViewById(R.id.btn_splash_register);
        btnRegister.setOnClickListener(this);

        btnForgotPassword = (TextView) findViewById(R.id.btn_splash_forgot_password);
        btnForgotPassword.setOnClickListener(this);
    }
}
