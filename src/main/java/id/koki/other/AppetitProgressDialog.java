/*
 * A non-cancelable DialogFragment that shows an animated loader image while work runs. It is
 * registered in the activity's support fragment manager under a fixed tag, so getDefault finds the
 * one currently attached and show(FragmentActivity) adds a new one only when none is found.
 * onCreateDialog builds an AlertDialog around the loader layout and loads the image with Ion;
 * onDismiss clears the drawable.
 */
package id.koki.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import id.koki.R;

/**
 * Custom designed dialog that is used for blocking UI and making sure user understands there is
 * going on asynchronous work
 */
public class AppetitProgressDialog extends DialogFragment {

    private static final String TAG = "appetit_progress_dialog";

    private ImageView ivLoader;

    /**
     * Returns the currently use dialog instance to control the total shown dialog instances
     * @param ac
     * @return
     */
    public static AppetitProgressDialog getDefault(FragmentActivity ac) {
        AppetitProgressDialog dialog = (AppetitProgressDialog) ac
                .getSupportFragmentManager().findFragmentByTag(TAG);
        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the builder are set non-cancelable, so back presses and outside
        // taps cannot close the loader.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.MyDialogLoader);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.appetit_progress_dialog, null);
        setupAnimatedImage(view);

        builder.setCancelable(false);
        builder.setView(view);

        return builder.create();
    }

    private void setupAnimatedImage(View view) {
        ivLoader = (ImageView) view.findViewById(R.id.iv_loader);
        // The image is loaded by Ion from an android.resource URI built from the app's package
        // name and a fixed numeric resource id.
        Ion.with(ivLoader)
                .load("android.resource://" +
                        getActivity().getPackageName() + "/2130837760"
                );
        // Hidden and then made visible at once; showLoaderDelayed is the variant that waits 1300
        // ms before showing it.
        ivLoader.setVisibility(View.INVISIBLE);
        showLoaderImmediately();
    }

    private void showLoaderImmediately() {
        ivLoader.setVisibility(View.VISIBLE);
    }

    private void showLoaderDelayed() {
        ivLoader.setVisibility(View.INVISIBLE);
        ivLoader.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivLoader.setVisibility(View.VISIBLE);
            }
        }, 1300);
    }

    /**
     * Used to prevent showing multiple dialogs
     * @param ac
     */

    public void show(FragmentActivity ac) {
        try{
            if (getDefault(ac) == null ) {
                show(ac.getSupportFragmentManager(), TAG);
                // Commits the add at once, so a show call right after finds the fragment by tag
                // and does not add a second one.
                ac.getSupportFragmentManager().executePendingTransactions();
                Log.i(TAG, "show");
            }
        } catch (IllegalStateException e){

            Log.e(e.getClass().getName(), e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // ivLoader is null if the dialog view was never created.
        if (ivLoader != null){
            ivLoader.setImageDrawable(null);
        }
        Log.i(TAG, "dismiss");
    }
}
