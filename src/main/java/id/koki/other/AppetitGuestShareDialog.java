/*
 * Shows a dialog where a guest writes a description for a meal photo loaded from a URL and shares
 * it through the API. The constructor inflates the layout, binds the views, loads the photo,
 * pre-fills the text and installs a watcher that fades the field's title in and out. Tapping share
 * runs a non-empty check, shows a progress indicator, sends the request with the stored access
 * token and user id, and dismisses the dialog at once. The Retrofit callback later closes the
 * progress and either opens a confirmation popup leading to the main screen or hands the error to
 * the API manager, but only while the activity is in the foreground.
 */
package id.koki.other;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.activities.BaseActivity;
import id.koki.activities.MainActivity;
import id.koki.api.APIManager;
import id.koki.helper.Animations;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Custom designed dialog that is presented to users for sharing their eaten meal
 */
public class AppetitGuestShareDialog extends Dialog implements View.OnClickListener, Constants {

    private ImageView ivPhoto;
    private LinearLayout btnShare;
    private EditText etDescription;
    private BaseActivity activity;
    /**
     * Meal id sent with the share request; inputText pre-fills the description and photoUrl is the
     * image shown in ivPhoto.
     */
    private String mealId;
    private String inputText;
    private String photoUrl;

    public AppetitGuestShareDialog(BaseActivity activity, String mealId, String inputText, String photoUrl) {
        super(activity, R.style.MyDialog);
        this.mealId = mealId;
        this.inputText = inputText;
        this.photoUrl = photoUrl;
        this.activity = activity;

        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guest_share_meal);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Has to come first because setPhoto, setInput and the text watcher all use the views it
        // binds.
        initializeViews();
        setPhoto();
        setInput();
        // Installed after setInput, so pre-filling the description does not trigger the title
        // fade.
        titlesToggleOnTextChanged();
    }

    private void setInput() {
        etDescription.setText(inputText);
    }

    /*
        Share meal with response event based on asynchronous callback
     */
    private void shareMeal() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).shareMeal(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), mealId,
                etDescription.getText().toString(), callbackMealShared);
        // The dialog closes right after the call is enqueued, so the progress indicator and the
        // callback outlive it; the description is read before this point.
        dismiss();
    }

    /*
        Initialize all views based on UI elements from XML layout document
     */
    private void initializeViews() {
        etDescription = (EditText) findViewById(R.id.et_share_dialog_description);
        btnShare = (LinearLayout) findViewById(R.id.btn_share_dialog_share);
        btnShare.setOnClickListener(this);
        ivPhoto = (ImageView) findViewById(R.id.iv_share_dialog_photo);
    }

    public void setPhoto() {
        ContentManager.loadImage(activity, photoUrl, ivPhoto);
    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_share_dialog_share:
                if (checkInputFields()) {
                    shareMeal();
                }
                break;
        }
    }

    /*
       UI helper method for indicating required fields
    */
    private boolean checkInputFields() {
        boolean requiredFieldsChecked = true;
        // An empty description gets the required background and a logo-coloured hint and blocks
        // sending; otherwise the normal look is restored, so an earlier error state clears on the
        // next tap.
        if (etDescription.length() == 0) {
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            etDescription.setHintTextColor(activity.getResources().getColor(R.color.appetit_logo));
            requiredFieldsChecked = false;
        } else {
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
            etDescription.setHintTextColor(activity.getResources().getColor(R.color.input_text_color_hint));
        }
        return requiredFieldsChecked;

    }

    private void titlesToggleOnTextChanged() {
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Assumes the field's parent is a LinearLayout whose first child is the TextView
                // title; another layout would throw ClassCastException here.
                LinearLayout holder = (LinearLayout) etDescription.getParent();
                TextView title = (TextView) holder.getChildAt(0);
                if ((title instanceof TextView) && title != null) {
                    // Fades in only while the title is hidden, so further typing does not restart
                    // the animation; clearing the text always fades it out.
                    if (s.length() > 0) {
                        if (title.getVisibility() == View.INVISIBLE) {
                            new Animations();
                            title.startAnimation(Animations.fadeInAnim);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        new Animations();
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

    /*
        Callback used with shareMeal Retrofit code snippet, used for implementing the http
        request->response behaviour by using callback
         */
    private Callback<KeyMessageResponse> callbackMealShared = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            // When the activity is not in the foreground nothing here runs, so neither the
            // progress close nor the popup happens for that result.
            if (activity.isInForeground()) {
                dismiss();
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog popup = new AppetitPopupDialog(activity);
                popup.setTitle(activity.getString(R.string.info));
                popup.setCanceledOnTouchOutside(false);
                popup.setCancelable(false);
                popup.setDescription(getContext().getString(R.string.meal_shared));
                // The popup cannot be cancelled, so this OK handler is the only way out: it closes
                // the popup, deletes earlier pictures through Helper and starts MainActivity.
                popup.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        Helper.deletePreviousPictures(activity);
                        NavigationManager.startActivity(activity, new Intent(activity, MainActivity.class));
                    }
                });
                popup.show();
            }

        }

        @Override
        public void failure(RetrofitError error) {
            // Same foreground rule as success; the progress is closed before the error is handed
            // to APIManager.
            if (activity.isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                dismiss();
            }
        }
    };

    private LinearLayout getShareButton() {
        return btnShare;
    }
}
