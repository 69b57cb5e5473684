/*
 * Lets the user view, reorder, delete and add their photos, either as a gallery (extra
 * "cookPhotos" true, up to 5) or as profile pictures (up to 3). onCreate builds the views, reads
 * the extra and fetches the user; the fetch callback merges the returned photos into photosList by
 * id and then builds or refreshes the drag-and-drop list. The adapter reports deletions and moves
 * back here: deletions go to the server at once, while a new order is only sent when Done is
 * pressed. New photos come from the gallery picker or the camera, are shrunk, uploaded, and then
 * trigger a fresh fetch. Server callbacks that arrive while the screen is not in the foreground
 * are either replayed through actOnResume or, for fetches, flagged in fetchMissed so onResume
 * fetches again.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nanotasks.Completion;

import id.koki.R;
import id.koki.adapters.RecyclerViewProfileEditPhotosAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.KeyMessageResponse;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPhotoDialog;
import id.koki.other.AppetitPopupDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ProfileEditPhotos extends BaseActivity implements View.OnClickListener, RecyclerViewProfileEditPhotosAdapter.DeletePhotoCallback, RecyclerViewProfileEditPhotosAdapter.PhotoOrderCallback {

    private RecyclerView rvPhotos;


    /**
     * Photos shown in the list, in display order; index 0 is what gets saved as "userImgUrl" in
     * profile mode.
     */
    private List<UserResponse.ProfileGallery> photosList;
    private List<UserResponse.ProfileGallery> profilePhotos;

    /**
     * Inner photos adapter; the RecyclerView itself holds wrappedAdapter, the drag-and-drop
     * wrapper around this one.
     */
    private RecyclerView.Adapter rvPhotosAdapter;
    private RecyclerView.LayoutManager rvPhotosLayoutManager;

    private ImageButton btnAddPhoto;

    /**
     * Position the pending delete request refers to, or -1 when none; a single field, so a second
     * delete started before the first returns overwrites it.
     */
    private int positionDeleted = -1;


    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager recyclerViewDragAndDropManager;

    /**
     * True for the gallery set, false for profile pictures; chooses the API calls, the upload part
     * names and maxSize.
     */
    private boolean cookPhotos = false;


    /**
     * Photo count at which the add button is hidden: 5 in gallery mode, 3 in profile mode.
     */
    private int maxSize;

    private Button btnDone;


    /**
     * File the camera writes into; removed again when the capture is cancelled.
     */
    private File cameraFile;
    /**
     * File that is uploaded; holds whatever Helper.getSmallBitmap returned for the chosen image.
     */
    private File imageFile;

    /**
     * Set by any drag move; Done only sends a new order to the server when this is true.
     */
    private boolean orderChanged = false;

    /** Set when the photos arrive while the screen is stopped; onResume then fetches them again. */
    private boolean fetchMissed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_edit_photos);
        initializeViews();
        setupExtras();
    }


    /**
     * Hides the add button at the limit and, on its first call only, builds the drag-and-drop
     * wrapped adapter. Later calls just notify the adapter created then. Example: in gallery mode
     * 5 photos hides the button and 4 shows it. Only an exact match with maxSize hides it.
     */
    private void setupAdapter() {
        if (cookPhotos)  maxSize = 5; else maxSize = 3;
        if (photosList.size() == maxSize) {
            btnAddPhoto.setVisibility(View.INVISIBLE);
        } else {
            btnAddPhoto.setVisibility(View.VISIBLE);
        }
        // Both are still null only on the first call, so the wrapper, animator and drag manager
        // are attached to the RecyclerView once.
        if (recyclerViewDragAndDropManager == null && rvPhotosAdapter == null) {
            recyclerViewDragAndDropManager = new RecyclerViewDragDropManager();
            // Dragging starts on a long press rather than on a plain move, which leaves normal
            // scrolling and taps to the list.
            recyclerViewDragAndDropManager.setInitiateOnLongPress(true);
            recyclerViewDragAndDropManager.setInitiateOnMove(false);
            if (!cookPhotos) {
                rvPhotosAdapter = new RecyclerViewProfileEditPhotosAdapter(this, photosList, 0);

            } else {
                rvPhotosAdapter = new RecyclerViewProfileEditPhotosAdapter(this, photosList, 0);

            }
            wrappedAdapter = recyclerViewDragAndDropManager.createWrappedAdapter(rvPhotosAdapter);
            final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
            rvPhotos.setAdapter(wrappedAdapter);
            rvPhotos.setItemAnimator(animator);
            // Attached after setAdapter, so the manager works with the wrapped adapter set on the
            // RecyclerView.
            recyclerViewDragAndDropManager.attachRecyclerView(rvPhotos);
        } else {
            rvPhotosAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Both branches fetch; the extra only decides cookPhotos, which has to be set before the fetch
     * because the fetch callback reads it.
     */
    private void setupExtras() {
        extras = getIntent().getExtras();
        if (extras.getBoolean("cookPhotos", false)) {
            cookPhotos = true;
            fetchUserData();
        } else {
            fetchUserData();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (rvPhotosAdapter != null) {
        }
        if (fetchMissed) {
            fetchMissed = false;
            fetchUserData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                break;
        }
    }

    public void initializeViews() {
        // Starts empty so setupAdapter and the merge in the fetch callback always have a list to
        // work on.
        photosList = new ArrayList<>();

        rvPhotos = (RecyclerView) findViewById(R.id.rv_meal_edit_photos);
        rvPhotosLayoutManager = new LinearLayoutManager(this);
        rvPhotos.setLayoutManager(rvPhotosLayoutManager);

        btnDone = (Button) findViewById(R.id.btn_new_meal_edit_photos_done);
        btnDone.setOnClickListener(this);

        btnAddPhoto = (ImageButton) findViewById(R.id.btn_new_meal_edit_photos_upload_plus);
        btnAddPhoto.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_meal_edit_photos_done:
                // Without a drag the screen just closes and no order request is sent.
                if (orderChanged) {
                    rvPhotosAdapter.notifyDataSetChanged();
                    Map<String, String> map = new HashMap<>();
                    // Maps each photo id to its index as a string, taken from photosList at the
                    // moment Done is pressed. Example: order [a, b, c] sends {a:"0", b:"1",
                    // c:"2"}.
                    for (int i = 0; i < photosList.size(); i++) {
                        map.put(photosList.get(i).getId(), "" + i);
                    }
                    if (cookPhotos) {
                        // The progress indicator shown here is closed by either callback before
                        // the screen closes or the error is handled.
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(activity).orderGalleryPicture(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), map, new Callback<KeyMessageResponse>() {
                            @Override
                            public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
                                // Callbacks that arrive after the screen left the foreground act
                                // once it resumes.
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                    onBackPressed();
                                } else {
                                    // Replays this same success once the screen resumes, where the
                                    // foreground check runs again.
                                    actOnResume(new Runnable() {
                                        @Override
                                        public void run() {
                                            success(keyMessageResponse, response);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void failure(final RetrofitError error) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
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
                        });
                    } else {
                        // Stores the first photo's original URL as the user image before the order
                        // request goes out, so the cached image follows the new order right away.
                        Prefs.save(getApplicationContext(), "userImgUrl", photosList.get(0).getOriginal());
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(activity).orderProfilePicture(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), map, new Callback<KeyMessageResponse>() {
                            @Override
                            public void success(final KeyMessageResponse keyMessageResponse, final Response response) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                    onBackPressed();
                                } else {
                                    actOnResume(new Runnable() {
                                        @Override
                                        public void run() {
                                            success(keyMessageResponse, response);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void failure(final RetrofitError error) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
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
                        });
                    }
                } else {
                    onBackPressed();
                }
                break;
            case R.id.btn_new_meal_edit_photos_upload_plus:
                // Without storage permission a request is made instead; the grant comes back
                // through onRequestPermissionsResult, which then opens the same dialog.
                if (Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;
        }
    }
    @Override
    public void onPhotoDeleted(String photoId, int position) {
        positionDeleted = position;
        if (cookPhotos) {
            ProgressManager.getDefault().show(activity);
            APIManager.getAPIService(getApplicationContext()).deleteGalleryPicture(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), photoId, callbackPhotoDeleted);
        } else {
            if (photosList.size() > 1) {
                ProgressManager.getDefault().show(activity);
                APIManager.getAPIService(getApplicationContext()).deleteProfilePicture(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), photoId, callbackPhotoDeleted);
            } else {
                AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.one_photo_required));
                dialog.show();
            }
        }
    }
    @Override
    public void OnOrderChanged(String photoId, int toPosition) {
        orderChanged = true;
    }
    /**
     * Handles an upload result. On success the photo list is fetched again rather than added to
     * locally, and the progress shown after the upload stays up until that fetch closes it.
     * Off-screen successes set fetchMissed instead.
     */
    private Callback<KeyMessageResponse> callbackImageUploaded = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                fetchUserData();
            } else {
                fetchMissed = true;
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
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
    /**
     * Removes the deleted photo locally only after the server confirms the delete, using the
     * position saved by onPhotoDeleted.
     */
    private Callback<KeyMessageResponse> callbackPhotoDeleted = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse apiResponse, final Response response) {
            if (isInForeground()) {
                if (positionDeleted != -1) {
                    photosList.remove(positionDeleted);
                    // After a deletion the add button is hidden only while more than 4 photos
                    // remain; otherwise it is shown.
                    if (photosList.size() > 4) {
                        btnAddPhoto.setVisibility(View.INVISIBLE);
                    } else {
                        btnAddPhoto.setVisibility(View.VISIBLE);
                    }
                    rvPhotosAdapter.notifyDataSetChanged();
                }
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
                APIManager.handleFailure(activity, error);
                // Clears the pending position so a later success cannot remove a photo whose
                // delete failed.
                positionDeleted = -1;
                ProgressManager.getDefault().close(activity);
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
    private Callback<UserResponse> callback = new Callback<UserResponse>() {
        // Merges the fetched photos into photosList for the active mode, then refreshes the list.
        // Photos already listed keep their place and new ones are added at the end.
        @Override
        public void success(UserResponse apiResponse, Response response) {
            if (isInForeground()) {
                // Append only the photos from the response that are not listed yet
                if (cookPhotos) {
                    if (apiResponse.getProfileGallery() != null) {
                        if (photosList == null) {
                            photosList = apiResponse.getProfileGallery();
                        } else {
                            // Each returned photo is compared by id against the whole current
                            // list. Example: listed ids [1, 2] and returned [1, 2, 3] appends only
                            // 3, giving [1, 2, 3]; listed photos missing from the response stay
                            // listed.
                            for (int i = 0; i < apiResponse.getProfileGallery().size(); i++) {
                                boolean photoFound = false;
                                for (int j = 0; j < photosList.size(); j++) {
                                    if (apiResponse.getProfileGallery().get(i).getId().equals(photosList.get(j).getId())) {
                                        photoFound = true;
                                        break;
                                    }
                                }
                                if (!photoFound) photosList.add(apiResponse.getProfileGallery().get(i));
                            }
                        }
                    }
                } else {
                    if (apiResponse.getProfilePhotos() != null) {
                        if (photosList == null) {
                            photosList = apiResponse.getProfilePhotos();
                        } else {
                            for (int i = 0; i < apiResponse.getProfilePhotos().size(); i++) {
                                boolean photoFound = false;
                                for (int j = 0; j < photosList.size(); j++) {
                                    if (apiResponse.getProfilePhotos().get(i).getId().equals(photosList.get(j).getId())) {
                                        photoFound = true;
                                        break;
                                    }
                                }
                                if (!photoFound) photosList.add(apiResponse.getProfilePhotos().get(i));
                            }
                        }
                        // Keeps the cached user image in step with the first profile photo after
                        // every fetch.
                        if (!photosList.isEmpty()) Prefs.save(getApplicationContext(), "userImgUrl", photosList.get(0).getOriginal());
                    }
                }
                // Makes sure setupAdapter always receives a list, even when the response held no
                // photos for this mode.
                if (photosList == null) photosList = new ArrayList<>();
                    setupAdapter();
                    ProgressManager.getDefault().close(activity);
                } else {
                    // Not in the foreground: the response is dropped and onResume repeats the
                    // fetch.
                    fetchMissed = true;
                }
            }
            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    APIManager.handleFailure(activity, error);
                } else {
                    fetchMissed = true;
                }
            }
    };
    /**
     * Shows the progress indicator; callback closes it on a foreground success or failure.
     */
    private void fetchUserData() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userFetchData(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callback);
    }
    /**
     * Offers two sources. Choosing from the gallery starts a pick with request code 2. Taking a
     * photo first creates a file for the camera and starts the capture only when some app handles
     * ACTION_IMAGE_CAPTURE and the file exists.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(ProfileEditPhotos.this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
                dialog.dismiss();
            }
        });
        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        // If creating the file throws, the exception is logged and nothing starts
                        // while cameraFile is null.
                        cameraFile = Helper.createImageFile(ProfileEditPhotos.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cameraFile != null) {
                        // The camera writes the full image into cameraFile, so the result is read
                        // from that file rather than from the returned intent.
                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera result passes too, so its empty file is deleted below.
        if (resultCode == RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            // Successful capture: the file is shrunk and then uploaded. onSuccess uploads the
            // imageFile field, which by then holds what getSmallBitmap returned; the Bitmap result
            // goes unused.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {
                imageFile = cameraFile;
                imageFile = Helper.getSmallBitmap(true,getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        Map<String, TypedFile> photo = new HashMap<String, TypedFile>();
                        if (cookPhotos) {
                            // The multipart key names the target set; each upload sends exactly
                            // one file, at index 0.
                            photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), photo, callbackImageUploaded);
                        } else {
                            photo.put("profile_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), photo, callbackImageUploaded);
                        }

                        // Shown once the upload is queued; the upload failure or the fetch that
                        // follows a successful upload closes it.
                        ProgressManager.getDefault().show(activity);
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                cameraFile.delete();
            } else if (requestCode == 2) {
                Uri selectedImage = data.getData();
                imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        // Builds the same single-file upload as the camera path, using the file
                        // getSmallBitmap returned for the picked image.
                        Map<String, TypedFile> photo = new HashMap<String, TypedFile>();
                        if (cookPhotos) {
                            photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(context, "userAccessToken"), Prefs.read(context, "userId"), photo, callbackImageUploaded);
                        } else {
                            photo.put("profile_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(Prefs.read(context, "userAccessToken"), Prefs.read(context, "userId"), photo, callbackImageUploaded);
                        }
                        ProgressManager.getDefault().show(activity);
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                    }

                });
            }
        }
    }
    }
