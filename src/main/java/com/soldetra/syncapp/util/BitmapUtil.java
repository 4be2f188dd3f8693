/*
 * Helps turn decoded images into upright, suitably small bitmaps: calculateInSampleSize picks a
 * subsampling factor from bounds already read into the options, and the two ensureProperRotation
 * overloads find an angle, from the media store row or from the file's EXIF tag, and pass it to
 * rotate. A failed lookup is logged and leaves the bitmap unrotated.
 */
package com.soldetra.syncapp.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

public final class BitmapUtil {
    private static final String TAG = Log.getLogTag(BitmapUtil.class);

    private BitmapUtil() {
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least as big as
     * requested, from the bounds in {@code options}.
     */
    public static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Keeps doubling while the halved bounds still meet both requests: for a 4000x3000 image
        // and 1000x750 requested, the halves 2000x1500 pass at 1 and 2 and fail at 4, so 4 is
        // returned and decodes to 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Rotates the bitmap by the orientation the media store holds for the image with this id. */
    @Nullable
    public static Bitmap ensureProperRotation(@Nullable Bitmap bitmap, @NonNull ContentResolver resolver, long mediaId) {
        if (bitmap == null) return null;
        int degrees = 0;
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                MediaStore.Images.ImageColumns._ID + " = ?", new String[]{String.valueOf(mediaId)}, null)) {
            // A null cursor or no matching row leaves 0 degrees, so the bitmap comes back as it
            // is.
            if (cursor != null && cursor.moveToFirst()) {
                degrees = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the orientation of media " + mediaId, e);
        }
        return rotate(bitmap, degrees);
    }

    /** Rotates the bitmap by the EXIF orientation of the image file it was decoded from. */
    @Nullable
    public static Bitmap ensureProperRotation(@Nullable Bitmap bitmap, @NonNull String filePath) {
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            // A missing tag reads as normal; flipped or transposed orientations match no case and
            // also leave 0.
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read the EXIF orientation of " + filePath, e);
        }
        return rotate(bitmap, degrees);
    }

    @NonNull
    private static Bitmap rotate(@NonNull Bitmap bitmap, int degrees) {
        // Any multiple of 360, including 0, returns the same bitmap rather than a copy.
        if (degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on, so the rotated copy is smoothed; the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
