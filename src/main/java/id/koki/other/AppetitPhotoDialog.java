/*
 * Shows a titleless, cancelable dialog from the add-photo layout offering select, take and close
 * buttons. Only close is handled here, by dismissing; the select and take actions come from
 * callers, who fetch those buttons through the getters.
 */
package id.koki.other;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;

/**
 * Custom designed dialog that is presented to users for choosing between camera snap or image
 * picker()
 */
public class AppetitPhotoDialog extends Dialog implements View.OnClickListener{

    private TextView btnSelect;
    private TextView btnTake;

    private LinearLayout btnClose;


    public AppetitPhotoDialog(Context context) {
        super(context, R.style.MyDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_photo);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initializeViews();
    }

    /*
        Initialize all views based on UI elements from XML layout document
     */
    private void initializeViews() {
        btnSelect = (TextView) findViewById(R.id.btn_dialog_photo_select);
        btnTake = (TextView) findViewById(R.id.btn_dialog_photo_take);

        btnClose = (LinearLayout) findViewById(R.id.btn_dialog_photo_close);

        // Each button first points at this dialog's onClick; a listener set later by a caller
        // replaces it.
        btnTake.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    public TextView getSelectButton() {
        return btnSelect;
    }

    public TextView getTakeButton() {
        return btnTake;
    }

    public LinearLayout getCloseButton() {
        return btnClose;
    }

    /**
     * Only the close id matches; taps on select or take do nothing unless a caller has replaced
     * their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_photo_close:
                dismiss();
                break;
        }
    }
}
