/*
 * Collects a profile picture as the last step of email sign-up, then sends the names, email,
 * password and picture in one multipart registration call. The names and credentials come from the
 * starting intent's extras. Tapping the image first makes sure storage permission is granted, then
 * offers the gallery or the camera. The result arrives in onActivityResult, where a downscaled
 * copy becomes imageFile and its path is saved in preferences so a later launch can preload it.
 * Done uploads imageFile, and the shared callback either stores the credentials and opens the main
 * screen or reports the error.
 */
package id.koki.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nanotasks.Completion;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.UserRegisteredResponse;
import id.koki.other.AppetitPhotoDialog;
import id.koki.other.AppetitPopupDialog;

import java.io.File;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class RegisterAccountPicture extends BaseActivity implements View.OnClickListener {

	private ImageView imgProfile;

	private Button btnDone;

	/**
	 * cameraFile is the camera's output target, created just before capture; imageFile is what
	 * Done uploads, and it stays null until a picture is picked or a saved path is restored.
	 */
	private File cameraFile, imageFile;

	private String firstName, lastName, email, password;

	private TextView tvPrivacyPolicy, tvTermsOfService, tvTermsDescription;

	/**
	 * Released in onDestroy through Helper.recycleIfNeeded.
	 */
	private Bitmap bitmap;

	private static int MAX_WIDTH = 800, MAX_HEIGHT = 800;

	/**
	 * Both branches act only while this screen is in the foreground, else once it resumes. On
	 * success the credentials are saved before MainActivity starts, so it can read them.
	 */
	private Callback<UserRegisteredResponse> callback = new Callback<UserRegisteredResponse>() {
		@Override
		public void success(final UserRegisteredResponse apiResponse, final Response response) {
			if (isInForeground()) {
				//Saving user credentials
				saveUserCredentials(apiResponse);
				// Launch Main Activity
				NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
				ProgressManager.getDefault().close(activity);
			} else {
				actOnResume(new Runnable() {
					@Override
					public void run() {
						success(apiResponse, response);
					}
				});
			}
		}

		@Override
		public void failure(final RetrofitError error) {
			if (isInForeground()) {
				ProgressManager.getDefault().close(activity);
				APIManager.handleFailure(activity, error);
				// RegisterAccountDetails reads this flag on resume and focuses its email field.
				if (Helper.getFullErrorJson(error).contains("\"email_taken\"")) {
					Prefs.saveToPreferences(getApplicationContext(), "emailTaken", "true");
				}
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
		setContentView(R.layout.activity_register_account_picture);
		Bundle extras = getIntent().getExtras();
		initializeElements();
		if (extras != null) {
			firstName = extras.getString("firstName");
			lastName = extras.getString("lastName");
			email = extras.getString("email");
			password = extras.getString("password");
		} else {
			// Without extras there is nothing to register, so the screen closes; finish does not
			// stop the rest of onCreate, which only reads the extras.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Helper.recycleIfNeeded(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_register_account_profile_image:
				// When permission is missing, the request's answer arrives in
				// onRequestPermissionsResult, which opens the picker only if permission is
				// granted.
				if (Helper.isStoragePermissionEnabled(activity)) {
					selectImage();
				} else {
					Helper.requestStoragePermission(activity);
				}
				break;

			case R.id.btn_done_picture:
				// A picture is required; without one a warning dialog is shown and nothing is
				// sent.
				if (imageFile != null) {
					ProgressManager.getDefault().show(activity);
					// TypedFile sends the file as a multipart part with the generic image MIME
					// type.
					TypedFile imgUpload = new TypedFile("image/*", imageFile);
					// The progress shown above is closed by both callback branches.
					APIManager.getAPIService(getApplicationContext()).userRegister(firstName, lastName, email, password, imgUpload, callback);
				} else {
					AppetitPopupDialog dialog = new AppetitPopupDialog(this);
					dialog.setTitle(getString(R.string.warning));
					dialog.setDescription(getString(R.string.profile_picture_required));
					dialog.show();
				}
				break;
			case R.id.tv_register_account_terms_of_service:
				NavigationManager.startActivity(activity, new Intent(this, TermsOfService.class));
				break;
			case R.id.tv_register_account_privacy_policy:
				NavigationManager.startActivity(activity, new Intent(this, PrivacyPolicy.class));
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// storage permission request
			case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
				// grantResults is empty when the request is interrupted; a denial or an empty
				// result leaves the screen as it is.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					selectImage();
				}
				break;
			}
		}
	}

	private void selectImage() {
		final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
		dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// 2: pick from gallery
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// resolveActivity returns null when no camera app can handle the intent; the
				// dialog then just closes.
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					try {
						// If creation throws, cameraFile keeps whatever it held before, which is
						// null on first use, and no capture starts.
						cameraFile = Helper.createImageFile(RegisterAccountPicture.this);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (cameraFile != null) {
						// EXTRA_OUTPUT makes the camera write the full image into cameraFile, so
						// onActivityResult reads that file rather than the result intent.
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
						// 1: take with camera
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The email comes from this screen's extras, not the response; userId is turned into a string
	 * with String.valueOf.
	 */
	public void saveUserCredentials(UserRegisteredResponse apiResponse) {
		Prefs.saveToPreferences(getApplicationContext(), "userFb", "false");
		Prefs.saveToPreferences(getApplicationContext(), "userEmail", email);
		Prefs.saveToPreferences(getApplicationContext(), "userId", String.valueOf(apiResponse.getUserId()));
		Prefs.saveToPreferences(getApplicationContext(), "userAccessToken", apiResponse.getAccessToken());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks leave imageFile as it was.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_CAPTURE && cameraFile != null) {
				imageFile = cameraFile;
				// getSmallBitmap returns the file to upload right away and reports later through
				// the Completion; the first argument is true for the camera path and false for the
				// gallery path.
				imageFile = Helper.getSmallBitmap(true, getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
					@Override
					public void onSuccess(Context context, Bitmap result) {
						// The saved path lets initializeElements restore the picture and imageFile
						// on a later launch.
						Prefs.saveToPreferences(getApplicationContext(), "imgProfilePath", imageFile.getAbsolutePath());
						if (imageFile != null) {
							ContentManager.loadImage(context, imageFile, imgProfile);
						}
					}

					@Override
					public void onError(Context context, Exception e) {
						// The returned file was never written, so Done must not upload it.
						imageFile = null;
						AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
						dialog.setDescription(getString(R.string.something_went_wrong));
						dialog.show();
					}
				});
			} else if (requestCode == 2) {
				// For gallery picks the chosen image's content URI comes from the result intent.
				Uri selectedImage = data.getData();
				imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
					@Override
					public void onSuccess(Context context, Bitmap result) {
						Prefs.saveToPreferences(getApplicationContext(), "imgProfilePath", imageFile.getAbsolutePath());
						// The gallery path shows the decoded bitmap directly, while the camera
						// path loads the file into the view.
						imgProfile.setImageBitmap(result);
					}

					@Override
					public void onError(Context context, Exception e) {
						// The returned file was never written, so Done must not upload it.
						imageFile = null;
						AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
						dialog.setDescription(getString(R.string.something_went_wrong));
						dialog.show();
					}
				});
			}
		}
	}

	public void initializeElements() {
		btnDone = (Button) findViewById(R.id.btn_done_picture);
		btnDone.setOnClickListener(this);

		imgProfile = (ImageView) findViewById(R.id.iv_register_account_profile_image);
		imgProfile.setOnClickListener(this);

		// The default "false" stands for no saved path; when a path exists, the preview and
		// imageFile are restored so Done can upload without picking again.
		if (Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", "false") != "false") {
			imgProfile.setImageURI(Uri.fromFile(new File(Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", ""))));
			imageFile = new File(Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", "false"));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
}
