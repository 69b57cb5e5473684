package id.koki.helper.image_picker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

import id.koki.helper.Helper;

/**
 * Turns a photo upright: cameras store it as shot and record the turn in its EXIF orientation
 * (gallery entries also have it in the media store).
 */
public class ImageRotator {

    /**
     * Degrees clockwise (0, 90, 180 or 270) that make the image upright. A camera photo (or any
     * file Uri) is read from its EXIF data; a gallery content Uri from the media store's
     * orientation column, 0 when the store does not know it.
     */
    public static int getRotation(Context context, Uri imageUri, boolean isCamera) throws IOException {
        if (isCamera || "file".equals(imageUri.getScheme())) {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }

        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            if (column == -1 || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(column);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the bitmap itself for 0 degrees; otherwise a turned copy, and the original is
     * recycled.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Helper.recycleIfNeeded(rotated, bitmap);
        return rotated;
    }
}
