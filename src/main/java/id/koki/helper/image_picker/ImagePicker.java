package id.koki.helper.image_picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picked or taken photo at a reduced size, so a full camera image never has to fit in
 * memory before it is uploaded.
 */
public class ImagePicker {

    // The longer side of a decoded photo is at most about twice this (power-of-two sampling).
    private static final int MAX_SIDE = 1024;

    /**
     * Blocks on the file or content stream; call it off the main thread.
     */
    public static Bitmap decodeBitmap(Context context, Uri imageUri) throws IOException {
        // First pass reads only the size, to pick the sample size for the second.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsStream = open(context, imageUri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, bounds);
        } finally {
            boundsStream.close();
        }

        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream stream = open(context, imageUri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + imageUri);
        }
        return bitmap;
    }

    private static InputStream open(Context context, Uri imageUri) throws FileNotFoundException {
        InputStream stream = context.getContentResolver().openInputStream(imageUri);
        if (stream == null) {
            throw new FileNotFoundException(imageUri.toString());
        }
        return stream;
    }
}
