/*
 * Shows a dialog where a user writes a description for the meal photo saved under a stored path
 * and shares it through the API. The constructor inflates the layout, binds the views, shows the
 * photo and installs a watcher that fades the field's title in and out. Tapping share checks that
 * the description is not empty, shows a progress indicator, sends the request with the stored
 * access token and user id, and dismisses the dialog at once. The Retrofit callback either shows a
 * confirmation popup leading to the main screen or passes the error to the API manager; when the
 * activity is not in front, it defers itself through actOnResume.
 */
package id.koki.other;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
public class AppetitShareDialog extends Dialog implements View.OnClickListener, Constants {

    private ImageView ivPhoto;
    private LinearLayout btnShare;
    private EditText etDescription;
    private BaseActivity activity;
    /**
     * Identifier sent with the share request; unlike the guest variant there is no pre-filled text
     * or photo URL.
     */
    private String mealId;

    public AppetitShareDialog(BaseActivity activity, String mealId) {
        super(activity, R.style.MyDialog);
        this.mealId = mealId;
        this.activity = activity;

        // Must precede setContentView, because Android refuses window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_meal);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Runs before setPhoto and the watcher, which both use the views it binds.
        initializeViews();
        setPhoto();
        titlesToggleOnTextChanged();
    }

    /*
        Share meal with response event based on asynchronous callback
     */
    private void shareMeal() {
        // callbackMealShared closes this progress dialog on both outcomes, while the activity is
        // in the foreground or when the screen is back.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).shareMeal(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), mealId,
                etDescription.getText().toString(), callbackMealShared);
        // The dialog closes before the reply arrives; the description text has already been read
        // into the request.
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

    /**
     * Any Throwable from reading or parsing the stored path is swallowed, leaving the image view
     * as the layout set it.
     */
    public void setPhoto() {
        try {
            ivPhoto.setImageURI(Uri.parse(Prefs.read(activity, "imgMealPath1")));
        } catch (Throwable e) {
        }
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
        // Empty text shows the required background and a logo-coloured hint and blocks sending;
        // non-empty text restores the normal look, clearing an earlier error state.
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
                // Relies on the field's parent being a LinearLayout whose first child is the
                // TextView title; another layout throws ClassCastException here.
                LinearLayout holder = (LinearLayout) etDescription.getParent();
                TextView title = (TextView) holder.getChildAt(0);
                if ((title instanceof TextView) && title != null) {
                    // Fades in only when the title is hidden, so further typing does not restart
                    // the animation; empty text always fades it out.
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
        public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
            // A result that arrives outside the foreground is kept, and shown when the screen is back.
            if (activity.isInForeground()) {
                // The popup may be built on a later resume, so the progress is closed here rather
                // than in shareMeal.
                dismiss();
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog popup = new AppetitPopupDialog(activity);
                popup.setTitle(activity.getString(R.string.info));
                popup.setCanceledOnTouchOutside(false);
                popup.setCancelable(false);
                popup.setDescription(getContext().getString(R.string.meal_shared));
                // The popup cannot be cancelled, so this handler is the only exit: it closes the
                // popup, deletes earlier pictures through Helper and opens MainActivity.
                popup.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        Helper.deletePreviousPictures(activity);
                        NavigationManager.startActivity(activity, new Intent(activity, MainActivity.class));
                    }
                });
                popup.show();
            } else {
                // The runnable calls success again with the same captured arguments, which is why
                // they are final; the foreground check runs again at that time.
                activity.actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        success(keyMessageResponse, response);
                    }
                });
            }

        }

        @Override
        public void failure(final RetrofitError error) {
            // In front, the progress is closed before the error goes to APIManager.
            if (activity.isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                dismiss();
            } else {
                // The error is replayed through failure on resume, so the progress is closed and
                // the error handled only once the activity is in front again.
                activity.actOnResume(new Runnable() {
                    @Override
                    public void run() {
                        failure(error);
                    }
                });
            }
        }
    };

    private LinearLayout getShareButton() {
        return btnShare;
    }
}
