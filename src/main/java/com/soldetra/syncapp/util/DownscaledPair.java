/*
 * Produces JPEG byte arrays for a media file. For an image it makes a copy whose longer side is
 * 1024 and a 320 thumbnail; for a video it makes only a platform thumbnail. Both constructors end
 * in init, which picks the path by MIME prefix. The upload constructor first tries a stored
 * thumbnail, and init derives one from the downscaled image only when none was set.
 */
package com.soldetra.syncapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.UploadingFileObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DownscaledPair {

    private static final String TAG = Log.getLogTag(DownscaledPair.class);
    /**
     * Either array stays null when its step yields no bitmap; init's video branch never sets
     * downscaled.
     */
    @Nullable public byte[] thumbnail = null;
    @Nullable public byte[] downscaled = null;

    public DownscaledPair(@NonNull UploadingFileObject file,
                          @NonNull LocalFileInformation localinfo) throws IOException {
        String path = file.getLocalFilename();
        long fileId = file.getId();
        // A stored MINI_KIND thumbnail is tried first; if present, init keeps it instead of
        // deriving one.
        Bitmap thumbnail = localinfo.getThumbnail(fileId,
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            this.thumbnail = bitmapToByteArray(thumbnail);
        }
        init(path, "image");
    }

    //mimetype includes video or image types.
    public DownscaledPair(@NonNull String filePath,
                          String mimeType) throws IOException {
        init(filePath, mimeType);
    }

    private void init(@NonNull String filePath,
                      String mimeType) throws IOException {
        // mimeType must be non-null; anything not starting with image or video ends in
        // IOException.
        if (mimeType.startsWith("image")) {
            // Decoded with a sample size aimed at 1024x1024 and then rotated, before the exact
            // scaling below.
            Bitmap img = loadFile(filePath, 1024, 1024);
            img = BitmapUtil.ensureProperRotation(img, filePath);
            if (img != null) {
                Log.d(TAG, "Downscaling an image! " + filePath);
                Bitmap downscaled = downscaleBitmap(img, 1024);
                this.downscaled = bitmapToByteArray(downscaled);
                if (this.thumbnail == null) {
                    // The thumbnail is scaled from the already reduced bitmap, so this second pass
                    // works on at most 1024px.
                    this.thumbnail = bitmapToByteArray(downscaleBitmap(downscaled, 320));
                }
                Log.d(TAG, "Downscaled an image! " + filePath);
            }
        } else if (mimeType.startsWith("video")) { //only option basically
            // No downscaled copy is made for videos; a failed thumbnail extraction leaves both
            // fields null.
            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (videoThumbnail != null) {
                this.thumbnail = bitmapToByteArray(videoThumbnail);
            }
        } else {
            throw new IOException("file must be either image or video type");
        }
    }

    private byte[] bitmapToByteArray(@NonNull Bitmap bitmap) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Always JPEG at quality 85 whatever the source format, so any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bao);
        return bao.toByteArray();
    }


    public static Bitmap loadFile(String filename, int minwidth, int minheight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // A failed bounds decode leaves negative sizes, so the method returns null before decoding
        // any pixels.
        if ((options.outWidth < 0) && (options.outHeight < 0))
            return null;
        else {
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, minwidth, minheight);
            options.inJustDecodeBounds = false;
            // The second pass decodes at the computed sample size and can still return null.
            bitmap = BitmapFactory.decodeFile(filename, options);
        }

        return bitmap;
    }

    /**
     * Scales so the longer side equals maxsize, keeping the aspect ratio and enlarging smaller
     * bitmaps too: 4000x3000 at 1024 gives 1024x768. Squares take the portrait branch and become
     * maxsize square.
     */
    public static Bitmap downscaleBitmap(@NonNull Bitmap bitmap, int maxsize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = maxsize;
        int newHeight = maxsize;

        if (width > height) {
            // Landscape format
            newWidth = maxsize;
            newHeight = newWidth * height / width;

        } else {
            // Portrait format
            newHeight = maxsize;
            newWidth = newHeight * width / height;
        }
        Bitmap downscaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return downscaled;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DownscailPairType {
    }

}
