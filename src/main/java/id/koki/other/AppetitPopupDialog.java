/*
 * A reusable message dialog with a title, an HTML-rendered description and either a
 * positive/negative button pair or a single OK button, chosen by toggling two holder layouts. The
 * constructor inflates the layout and binds every view; callers then set texts, pick the button
 * mode and call show. Each of the three buttons dismisses the dialog by default, and callers
 * needing an action replace the listener through the getters, as the share dialogs do with the OK
 * button.
 */
package id.koki.other;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.koki.R;

/**
 * Custom designed dialog that is presented to the user by simple calling .show() from any context
 */
public class AppetitPopupDialog extends Dialog implements View.OnClickListener{

    private TextView tvDescription;
    private TextView tvTitle;
    private TextView tvPos;
    private TextView tvNeg;
    private TextView tvOk;

    /**
     * The clickable button containers; the tvPos, tvNeg and tvOk fields above are their labels.
     */
    private LinearLayout btnPositive;
    private LinearLayout btnNegative;
    private LinearLayout btnOk;

    private LinearLayout holderOk;
    private LinearLayout holderPosNeg;



    public AppetitPopupDialog(Context context) {
        super(context, R.style.MyDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wrong_promo);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initializeViews();
    }

    /*
        Initialize all views based on UI elements from XML layout document
     */
    private void initializeViews() {
        tvDescription = (TextView) findViewById(R.id.tv_dialog_description);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvPos = (TextView) findViewById(R.id.tv_dialog_pos_text);
        tvNeg = (TextView) findViewById(R.id.tv_dialog_neg_text);
        tvOk = (TextView) findViewById(R.id.tv_dialog_ok_text);

        btnPositive = (LinearLayout) findViewById(R.id.btn_dialog_positive);
        btnNegative = (LinearLayout) findViewById(R.id.btn_dialog_negative);
        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);

        btnOk = (LinearLayout) findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(this);

        holderOk = (LinearLayout) findViewById(R.id.dialog_ok_button_holder);
        holderPosNeg = (LinearLayout) findViewById(R.id.dialog_pos_neg_btn_holder);
    }


    public LinearLayout getPositiveButton() {
        return btnPositive;
    }

    public LinearLayout getNegativeButton() {
        return btnNegative;
    }

    public LinearLayout getOkButton() {
        return btnOk;
    }

    public void setPositiveButtonText(String posTxt) {
        tvPos.setText(posTxt);
    }

    public void setNegativeButtonText(String negTxt) {
        tvNeg.setText(negTxt);
    }

    public void setOkButtonText(String ok) {
        tvOk.setText(ok);
    }

    /**
     * true shows the positive/negative holder and hides the OK holder with GONE so it takes no
     * space; false does the reverse. Before any call, visibility comes from the layout.
     */
    public void setPositiveNegativeButtons(boolean posNeg) {
        if (posNeg) {
            holderPosNeg.setVisibility(View.VISIBLE);
            holderOk.setVisibility(View.GONE);
        } else {
            holderPosNeg.setVisibility(View.GONE);
            holderOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the single-OK layout by passing false, whatever value is given.
     */
    public void setOkButton(boolean ok) {
        setPositiveNegativeButtons(false);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * The text is parsed as HTML, so markup such as bold tags renders, and a literal '<' or '&'
     * has to be escaped.
     */
    public void setDescription(String description) {
        tvDescription.setText(Html.fromHtml(description));
    }

    /**
     * Replacing a button's listener through a getter removes this default dismissal, so the new
     * listener has to dismiss the dialog itself.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_negative:
            case R.id.btn_dialog_positive:
            case R.id.btn_dialog_ok:
                dismiss();
                break;
        }
    }
}
