/*
 * Lets the user review, reorder, delete and add photos for either the cook set or the meal set.
 * The photos are kept in preferences as a count key plus path keys numbered from 1. onCreate picks
 * the key family from the "cookPhotos" extra, loads the stored paths into imgPathsModels and shows
 * them in a drag-and-drop RecyclerView. The adapter's reorder and delete callbacks rewrite the
 * preferences from that list. New photos come from a gallery pick or a camera capture chosen in a
 * dialog and are stored in onActivityResult. The add button shows only while the list is below its
 * mode's limit.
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
import android.widget.LinearLayout;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nanotasks.Completion;

import id.koki.R;
import id.koki.adapters.RecyclerViewEditPhotosAdapter;
import id.koki.helper.Helper;
import id.koki.helper.Prefs;
import id.koki.models.ImageModel;
import id.koki.other.AppetitPhotoDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MealEditPhotos extends BaseActivity implements View.OnClickListener, RecyclerViewEditPhotosAdapter.DeletePhotoCallback, RecyclerViewEditPhotosAdapter.PhotoOrderCallback {

    private RecyclerView rvPhotos;
    private RecyclerView.LayoutManager rvPhotosLayoutManager;
    /**
     * Inner adapter that draws the photos; data changes are notified on it rather than on
     * wrappedAdapter, which the drag-drop manager builds around it.
     */
    private RecyclerView.Adapter rvPhotosAdapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager recyclerViewDragAndDropManager;

    private Button btnDone;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private List<LinearLayout> imgPhotosHolder;

    /**
     * File returned by the latest getSmallBitmap call; the completion callbacks read its absolute
     * path when storing the new photo.
     */
    private File imageFile;
    /**
     * File given to the camera as EXTRA_OUTPUT; onActivityResult either loads it on success or
     * deletes it when the capture is not OK.
     */
    private File cameraFile;

    /**
     * imgCount is the number of stored paths and decides the key under which a newly added photo
     * is saved.
     */
    private int imgCount, imgCookCount;
    /**
     * Key prefix, "imgCookPath" or "imgMealPath", to which a 1-based index is appended.
     */
    private String pathString;
    private boolean cookPhotos;
    private List<String> imgPaths;
    private List<ImageModel> imgPathsModels;
    private ImageButton btnAddPhoto;

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_edit_photos);
        initializeViews();

        rvPhotos = (RecyclerView) findViewById(R.id.rv_meal_edit_photos);
        rvPhotosLayoutManager = new LinearLayoutManager(this);

        // A drag begins only after a long press; a touch that simply moves does not start one.
        recyclerViewDragAndDropManager = new RecyclerViewDragDropManager();
        recyclerViewDragAndDropManager.setInitiateOnLongPress(true);
        recyclerViewDragAndDropManager.setInitiateOnMove(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cookPhotos", false)) {
            cookPhotos = extras.getBoolean("cookPhotos", false);
            // Cook mode reads "imgCookCount" and the "imgCookPath" keys. Starting without the
            // "cookPhotos" flag reads "imgMealCount" and the "imgMealPath" keys instead.
            if (cookPhotos) {
                pathString = "imgCookPath";
                imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount", "0"));
            }
        } else {
            imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgMealCount", "0"));
            pathString = "imgMealPath";
        }

        imgPaths = new ArrayList<String>();
        imgPathsModels = new ArrayList<ImageModel>();
        // Keys are 1-based. With imgCount 2 the loop reads imgMealPath1 and imgMealPath2 into
        // models with ids 0 and 1. A missing key yields an empty path.
        for (int i = 0; i < imgCount; i++) {
            imgPaths.add(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), ""));
            imgPathsModels.add(new ImageModel(i, Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), "")));
        }

        RecyclerViewEditPhotosAdapter itemAdapter = new RecyclerViewEditPhotosAdapter(this, imgPathsModels);
        rvPhotosAdapter = itemAdapter;
        wrappedAdapter = recyclerViewDragAndDropManager.createWrappedAdapter(rvPhotosAdapter);

        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        rvPhotos.setLayoutManager(rvPhotosLayoutManager);
        rvPhotos.setAdapter(wrappedAdapter);
        rvPhotos.setItemAnimator(animator);

        // Attached last, once the layout manager, wrapped adapter and animator are already set on
        // the view.
        recyclerViewDragAndDropManager.attachRecyclerView(rvPhotos);
    }

    public void initializeViews() {
        btnDone = (Button) findViewById(R.id.btn_new_meal_edit_photos_done);
        btnDone.setOnClickListener(this);

        btnAddPhoto = (ImageButton) findViewById(R.id.btn_new_meal_edit_photos_upload_plus);
        btnAddPhoto.setOnClickListener(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_meal_edit_photos_done:
                onBackPressed();
                break;

            case R.id.btn_new_meal_edit_photos_upload_plus:
                // Without storage permission only the request is made; the photo dialog then opens
                // from onRequestPermissionsResult if it is granted.
                if(Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                }else {
                    Helper.requestStoragePermission(activity);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                // Only the first result is checked; a denial leaves the screen unchanged, so the
                // user must tap add again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                    selectImage();
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the add button's visibility each time the screen returns, using the list that
        // onCreate loaded.
        setupButton();
    }

    /**
     * Writes the list back in its current order to keys 1..n and sets the count to n. Keys above n
     * stay in place but are never read, because onCreate loads only up to the count. Example:
     * deleting one of three meal photos rewrites imgMealPath1 and imgMealPath2 and saves
     * imgMealCount 2. imgCount is synced to n, so the next added photo is saved under key n+1.
     */
    private void saveImages() {
        for (int i = 0; i < imgPathsModels.size(); i++) {
            Prefs.save(MealEditPhotos.this, pathString + (i + 1), imgPathsModels.get(i).getUrl());
        }

        if (cookPhotos) {
            imgCount = imgPathsModels.size();
            Prefs.save(MealEditPhotos.this, "imgCookCount", "" + imgPathsModels.size());
        } else {
            imgCount = imgPathsModels.size();
            Prefs.save(MealEditPhotos.this, "imgMealCount", "" + imgPathsModels.size());
        }
    }

    @Override
    public void OnOrderChanged() {
        // Refreshes the views and stores the order of imgPathsModels, the same list the adapter
        // was created with.
        rvPhotosAdapter.notifyDataSetChanged();
        saveImages();
    }

    @Override
    public void onPhotoDeleted(int position) {
        // position must be a valid index in imgPathsModels; later photos shift down one place and
        // saveImages then renumbers their keys.
        imgPathsModels.remove(position);
        rvPhotosAdapter.notifyDataSetChanged();
        saveImages();
        setupButton();
    }

    private void setupButton() {
        // Handle button add visibility
        if (cookPhotos) {
            // Cook mode allows up to five photos and meal mode three. With three meal photos the
            // button hides, and deleting one shows it again.
            if (imgPathsModels.size() < 5) {
                btnAddPhoto.setVisibility(View.VISIBLE);
            } else {
                btnAddPhoto.setVisibility(View.GONE);
            }
        } else {
            if (imgPathsModels.size() < 3) {
                btnAddPhoto.setVisibility(View.VISIBLE);
            } else {
                btnAddPhoto.setVisibility(View.GONE);
            }
        }
    }

    private void selectImage() {

        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);

        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery pick uses request code 2, which is handled by the last branch of
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });

        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    try {
                        // The camera writes the full-size image to this file through EXTRA_OUTPUT,
                        // so the result Intent is not needed to find it.
                        cameraFile = Helper.createImageFile(MealEditPhotos.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Continue only if the file was successfully created
                    if (cameraFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                // The dialog closes even when no camera app resolves, and in that case nothing
                // else happens.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera capture comes in too, so its empty file is deleted below.
        if (resultCode == RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            // Three cases follow. A successful capture is scaled and stored, and a capture that is
            // not OK deletes its file. A gallery pick (code 2), which only gets here with
            // RESULT_OK, is scaled and stored.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {
                imageFile = cameraFile;

                // Load a scaled-down copy of the image
                imageFile = Helper.getSmallBitmap(true, getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {

                        // The count goes up first so the path key uses the new count. With two
                        // meal photos stored, the new one is saved as imgMealCount 3 and
                        // imgMealPath3, and its model gets id 2, the list size before the add.
                        imgCount++;

                        if (cookPhotos) {
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                        } else {
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                        }

                        if (imageFile != null) {
                            imgPathsModels.add(new ImageModel(imgPathsModels.size(), imageFile.getAbsolutePath()));
                            // Refreshing the button here hides it when this photo reaches the
                            // mode's limit.
                            rvPhotosAdapter.notifyDataSetChanged();
                            setupButton();
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        // Error getting image
                        showSmallPopup(getString(R.string.something_went_wrong));
                    }
                });
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                cameraFile.delete();
            } else if (requestCode == 2) {
                // The picked image's content Uri is passed with false, while the camera branch
                // passes true with a file Uri.
                Uri selectedImage = data.getData();

                imageFile = Helper.getSmallBitmap(false, getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {

                        // Same storage steps as the camera branch, using the file returned by
                        // getSmallBitmap for the picked image.
                        imgCount++;

                        if (cookPhotos) {
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                        } else {
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                        }

                        if (imageFile != null) {
                            imgPathsModels.add(new ImageModel(imgPathsModels.size(), imageFile.getAbsolutePath()));
                            rvPhotosAdapter.notifyDataSetChanged();
                            setupButton();
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                        // Error getting image
                        showSmallPopup(getString(R.string.something_went_wrong));
                    }
                });
            }
        }
    }
}
