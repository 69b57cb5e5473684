/*
 * First step of sign-up: collects first name, last name, email and password, checks them and hands
 * them in intent extras to RegisterAccountPicture, or starts a Facebook login instead.
 * setupFacebook prepares the login before the views are bound, and onActivityResult passes results
 * back through the inherited callbackManager. Focus changes swap the icon beside each field.
 * onResume moves focus to the email field when an "emailTaken" preference is set.
 */
package id.koki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import id.koki.R;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.other.AppetitPopupDialog;

import java.util.Arrays;
import java.util.Random;

public class RegisterAccountDetails extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener
{
    private Button btnConnectFacebook;
    private ImageButton btnConnectFacebookArrow;

    private Button btnNext;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPassword;

    private ImageView imgFirstName;
    private ImageView imgLastName;
    private ImageView imgEmail;
    private ImageView imgPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account_details);
        // Facebook setup comes from the base class and runs before the views are bound.
        setupFacebook();
        initializeElements();

    }

    /*
    fill inputs for testing purposes
     */
    private void fillInputs()
    {
        // A number from 0 to 998 keeps the sample email and first name varied between runs.
        int num = new Random().nextInt(999);
        etEmail.setText("john" + num + "@doe.com");
        etFirstName.setText("John" + num);
        etLastName.setText("Doe");
        etPassword.setText("123456");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Facebook login results arrive here; without a callbackManager they are dropped.
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this);

        // An "emailTaken" preference of "true" puts focus and the cursor at the end of the email
        // field so the user can change it; the flag is then deleted, so this happens once.
        if (Prefs.readFromPreferences(getApplicationContext(), "emailTaken", "false").equals("true"))
        {
            etEmail.setSelected(true);
            etEmail.requestFocus();
            etEmail.setFocusable(true);
            etEmail.setSelection(etEmail.length());
            Prefs.deleteFromPreferences(getApplicationContext(), "emailTaken");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /*
    click handling
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_details_next:
                hideSoftKeyboard();
                checkInputFields();
                break;

            case R.id.btn_register_account_connect_with_facebook:
            case R.id.btn_register_account_connect_with_facebook_arrow:
                hideSoftKeyboard();

                ProgressManager.getDefault().show(activity);

                // Any existing Facebook session is logged out first, so the login flow starts
                // afresh and asks for the listed read permissions, email among them.
                if (AccessToken.getCurrentAccessToken() != null)
                {
                    LoginManager.getInstance().logOut();
                }

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_likes", "user_friends", "user_photos", "email"));

                break;
        }
    }

    public boolean areAllFieldsFilled()
    {
        // Returns true only when all four fields have text.
        return etFirstName.getText().length() > 0 && etLastName.getText().length() > 0 && etEmail.getText().length() > 0 && etPassword.getText().length() > 0;

    }

    /*
    check if all input fields have content and if password has minimum of 6 characters
     */
    public void checkInputFields()
    {
        StringBuilder errors = new StringBuilder();

        // One dialog serves every check, and the if/else chain shows at most one message per tap,
        // for the first check that fails.
        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);

        if (!areAllFieldsFilled())
        {
            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();
        } else
        {
            if (etFirstName.length() < 3)
            {
            }

            if (etLastName.length() < 3)
            {
            }

            // Checks run in order: all fields filled, email format, then a password of at least 6
            // characters. For example, a five-character password passes the first two and gets the
            // password_short message.
            if (!Helper.isEmailValid(etEmail.getText().toString()))
            {
                dialog.setDescription(getString(R.string.email_format_invalid));
                dialog.show();
            } else if (etPassword.length() < 6)
            {
                dialog.setDescription(getString(R.string.password_short));
                dialog.show();
            } else
            {
                if (errors.length() > 0)
                {
                    boolean emailTaken = false;

                    if (emailTaken)
                    {
                        dialog.setDescription(getString(R.string.email_taken));
                        dialog.show();
                    }
                } else
                {
                    // Values go on as typed, untrimmed, under the keys firstName, lastName, email
                    // and password; nothing is saved on this screen.
                    Intent nextIntent = new Intent(this, RegisterAccountPicture.class);
                    nextIntent.putExtra("firstName", etFirstName.getText().toString());
                    nextIntent.putExtra("lastName", etLastName.getText().toString());
                    nextIntent.putExtra("email", etEmail.getText().toString());
                    nextIntent.putExtra("password", etPassword.getText().toString());
                    NavigationManager.startActivity(activity, nextIntent);
                }

            }
        }

    }

    // image selection when the input has focus
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Only gaining focus acts; losing focus needs nothing, because the field that gains focus
        // resets all icons anyway.
        if (hasFocus)
        {
            // RESET ALL PROFILE IMAGES
            imgFirstName.setImageResource(R.drawable.first_name);
            // Both name fields share the first_name drawables.
            imgLastName.setImageResource(R.drawable.first_name);
            imgEmail.setImageResource(R.drawable.email);
            imgPassword.setImageResource(R.drawable.password);


            switch (v.getId())
            {
                case R.id.et_first_name:
                    imgFirstName.setImageResource(R.drawable.first_name_active);
                    break;

                case R.id.et_last_name:
                    imgLastName.setImageResource(R.drawable.first_name_active);
                    break;

                case R.id.et_email_register:
                    imgEmail.setImageResource(R.drawable.email_active);
                    break;

                case R.id.et_password_register:
                    imgPassword.setImageResource(R.drawable.password_active);
                    break;

                default:
                    break;
            }
        }
    }

    public void initializeElements()
    {
        btnNext = (Button) findViewById(R.id.btn_details_next);
        btnNext.setOnClickListener(this);

        btnConnectFacebook = (Button) findViewById(R.id.btn_register_account_connect_with_facebook);
        btnConnectFacebook.setOnClickListener(this);

        btnConnectFacebookArrow = (ImageButton) findViewById(R.id.btn_register_account_connect_with_facebook_arrow);
        btnConnectFacebookArrow.setOnClickListener(this);

        etFirstName = (EditText) findViewById(R.id.et_first_name);
        etLastName = (EditText) findViewById(R.id.et_last_name);
        etEmail = (EditText) findViewById(R.id.et_email_register);
        etPassword = (EditText) findViewById(R.id.et_password_register);


        imgFirstName = (ImageView) findViewById(R.id.register_first_name_image);
        imgLastName = (ImageView) findViewById(R.id.register_last_name_image);
        imgEmail = (ImageView) findViewById(R.id.register_email_image);
        imgPassword = (ImageView) findViewById(R.id.register_password_image);

        etFirstName.setOnFocusChangeListener(this);
        etLastName.setOnFocusChangeListener(this);
        etEmail.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);


        // Up navigation is shown in the action bar and the title is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

}
