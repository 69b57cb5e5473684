/*
 * Shows two help contact actions, writing an email and calling by phone, in a layout whose scroll
 * holder starts invisible. onCreateView finds the views, then initView shows the call button only
 * on devices with telephony and reveals the holder. One click listener routes by view id to build
 * a dial intent or an email intent. Both intents are started through NavigationManager.
 */
package id.koki.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import id.koki.R;
import id.koki.helper.NavigationManager;

public class HelpContactTab extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ScrollView slHolder;
    private LinearLayout btnSendEmail, btnCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initializeViews must run before initView, because initView reads btnCall and slHolder
        // and would fail on null fields otherwise.
        rootView = inflater.inflate(R.layout.fragment_help_contact, container, false);
        initializeViews();
        initView();
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        if (activity.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
            btnCall.setVisibility(View.VISIBLE);
        } else {
            btnCall.setVisibility(View.GONE);
        }
        slHolder.setVisibility(View.VISIBLE);
    }

    private void initializeViews() {

        slHolder = (ScrollView) rootView.findViewById(R.id.help_contact_holder);
        // Kept invisible until initView has set the call button's visibility, so the holder never
        // shows with the wrong set of buttons.
        slHolder.setVisibility(View.INVISIBLE);

        btnSendEmail = (LinearLayout) rootView.findViewById(R.id.btn_help_send_email);
        btnSendEmail.setOnClickListener(this);

        btnCall = (LinearLayout) rootView.findViewById(R.id.btn_help_call);
        btnCall.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_help_send_email:
                sendEmail();
                break;
            case R.id.btn_help_call:
                callPhone();
                break;

        }
    }

    private void callPhone() {
        // Builds a tel URI from two string resources, with the prefix placed directly before the
        // number and no separator.
        String uri = "tel:" + getString(R.string.app_restricted_location_phone_prefix) + getString(R.string.help_phone);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        NavigationManager.startActivity(activity, intent);
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.help_email), null));
        NavigationManager.startActivity(activity, Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

}
