/*
 * Lets a user describe a problem with an order and sends it as a report. onCreate binds the views,
 * reads the cook, meal and order ids and their display values from intent extras, and shows them.
 * Submit hides the keyboard, checks the description and calls createReport with the stored access
 * token and user id. On success a dialog that cannot be dismissed sets a reportSent preference
 * before going back; failures go to the shared API handler. Both outcomes wait until the screen is
 * resumed when it is in the background.
 */
package id.koki.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.AddReportResponse;
import id.koki.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity used for sending report for a problem.
 */
public class ReportAProblem extends BaseActivity implements View.OnClickListener {

	private ImageView ivImage;

	private TextView tvCookName, tvMealName, tvOrderId;

	private EditText etDescription;

	private Button btnSendReport, btnCancelReport;

	private String mealName, mealId, cookId, orderId, cookName, cookImgUrl;

	private Toolbar toolbar;

	private Callback<AddReportResponse> callback = new Callback<AddReportResponse>() {
		@Override
		public void success(final AddReportResponse addReportResponse, final Response response) {
			if (isInForeground()) {
				AppetitPopupDialog dialog = new AppetitPopupDialog(ReportAProblem.this);
				dialog.setTitle(getString(R.string.success));
				// Neither Back nor an outside touch closes the dialog, so it is left through its
				// OK button, which saves the flag before going back.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setDescription(getString(R.string.thank_you_feedback));
				dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Prefs.save(activity, "reportSent", "1");
						onBackPressed();
					}
				});
				dialog.show();
			} else {
				actOnResume(new Runnable() {
					@Override
					public void run() {
						success(addReportResponse, response);
					}
				});
			}
		}

		@Override
		public void failure(final RetrofitError error) {
			if (isInForeground()) {
			APIManager.handleFailure(activity, error);
			} else {
				actOnResume(new Runnable() {
					@Override
					public void run() {
						failure(error);
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_a_problem);
		// Views must exist and extras be read before setupData writes into them, so these three
		// calls must keep this order.
		initializeViews();
		getAllExtras();
		setupData();
	}

	private void getAllExtras() {
		Bundle extras = getIntent().getExtras();
		// Without extras every field stays null; the order line then shows the label followed by
		// null.
		if (extras != null) {
			cookId = extras.getString("cookId");
			mealId = extras.getString("mealId");
			mealName = extras.getString("mealName");
			cookName = extras.getString("cookName");
			cookImgUrl = extras.getString("cookImgUrl");
			orderId = extras.getString("orderId");
		}
	}

	private void setupData() {
		tvMealName.setText(mealName);
		tvCookName.setText(cookName);
		ContentManager.loadImage(this, cookImgUrl, ivImage);
		// The label and id are joined with one space, e.g. order id "42" gives the order_id
		// string, a space, then 42.
		tvOrderId.setText(getString(R.string.order_id) + " " + orderId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_report_a_problem_submit:
				hideSoftKeyboard();
				reportAProblem();
				break;

			default:
				break;
		}
	}

	private void reportAProblem() {
		AppetitPopupDialog dialog;
		dialog = new AppetitPopupDialog(this);
		// An entry that is empty once trimmed is rejected, as the trimmed text is what is sent.
		if (etDescription.getText().toString().trim().length() == 0) {
			dialog.setDescription(getString(R.string.explanation_required));
			// The required background and hint color mark the empty field; a valid submit resets
			// both.
			etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
			etDescription.setHintTextColor(getResources().getColor(R.color.appetit_logo));
			dialog.show();
		} else {
			etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
			etDescription.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
			// userAccessToken and userId are the keys that saveUserCredentials in
			// RegisterAccountPicture writes.
			APIManager.getAPIService(getApplicationContext())
					.createReport(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), cookId, etDescription.getText().toString().trim(), mealId, orderId, callback);
		}
	}

	public void initializeViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
		btnSendReport = (Button) findViewById(R.id.btn_report_a_problem_submit);
		btnSendReport.setOnClickListener(this);

		tvCookName = (TextView) findViewById(R.id.tv_report_a_problem_name);
		tvMealName = (TextView) findViewById(R.id.tv_report_a_problem_meal_name);

		ivImage = (ImageView) findViewById(R.id.iv_report_a_problem_image);

		etDescription = (EditText) findViewById(R.id.et_report_a_problem_description);

		tvOrderId = (TextView) findViewById(R.id.tv_report_a_problem_order_id);

	}
}
