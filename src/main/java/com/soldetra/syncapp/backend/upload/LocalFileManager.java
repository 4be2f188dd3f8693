/*
 * Reads the media provider's image and video tables and turns their rows into
 * UploadingFileObjects. Every query uses the same five columns, sorted by DATE_ADDED, and the
 * restrict-uploads setting is passed to each conversion. It also loads thumbnails, bitmaps scaled
 * for display, and input streams for the image pipeline. Callers share its ContentResolver,
 * mediaResolver, to read file metadata and streams.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.BitmapUtil;
import com.soldetra.syncapp.util.MimeTools;
import com.soldetra.syncapp.util.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LocalFileManager {
    /**
     * The fixed projection that UploadingFileObject.fromCursor reads: provider id, added and
     * modified times, size and file path.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATA
    };

    @NonNull
    public final ContentResolver mediaResolver;
    @NonNull
    private final Settings _settings;

    public LocalFileManager(@NonNull Context context) {
        this.mediaResolver = context.getApplicationContext().getContentResolver();
        // The Settings object supplies the restrict-uploads flag each time rows are converted.
        this._settings = new Settings(context);
    }

    @Nullable
    public UploadingFileObject findBySelection(String selection, String[] selectionArgs) {
        // Images are queried first. Only if no image row matches is the video table tried, with
        // the same selection. In each table the result is the earliest-added match.
        List<UploadingFileObject> objects = asList(mediaResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                COLUMNS,
                selection,
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_ADDED));

        UploadingFileObject result = null;
        if (!objects.isEmpty()) {
            result = objects.get(0);
        }
        else {
            objects = asList(mediaResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    COLUMNS,
                    selection, selectionArgs,
                    MediaStore.Images.ImageColumns.DATE_ADDED));
            if (!objects.isEmpty()) {
                result = objects.get(0);
            }
        }

        return result;
    }

    @NonNull
    public List<UploadingFileObject> findAllBySelection(@NonNull Uri mediaProviderUri,
                                                        @Nullable String selection, @Nullable String[] selectionArgs) {
        List<UploadingFileObject> objects = new ArrayList<>();
        // A null cursor from the resolver gives an empty list, not null.
        objects.addAll(asList(mediaResolver.query(
                mediaProviderUri,
                COLUMNS,
                selection,
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_ADDED)));
        return objects;
    }

    @Nullable
    public Bitmap getThumbnail(long mediaId, int kind) {
        Bitmap bitmap = null;
        // The thumbnail work is limited to 30 seconds. A TimeoutError caught below turns the
        // result into null instead of an exception.
        Timeout timeout = Timeout.start(30000L);
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(mediaResolver, mediaId, kind, null);
            if (bitmap != null) {
                // Only the image thumbnail is rotated. When there is no image thumbnail, the video
                // thumbnail for the same id is returned without rotation.
                bitmap = BitmapUtil.ensureProperRotation(bitmap, mediaResolver, mediaId);
            }
            else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(mediaResolver, mediaId, kind, null);
            }
            timeout.stop();
        } catch (Timeout.TimeoutError timeoutError) {
            bitmap = null;
        }

        return bitmap;
    }

    @Nullable public Bitmap getImage(@NonNull Uri fileUri, long fileId, int reqWidth, int reqHeight) {
        Bitmap bitmap;
        AssetFileDescriptor fileDescriptor = getFileDescriptor(fileUri);
        if (fileDescriptor == null) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First decode pass: with inJustDecodeBounds set, only the image size is read into
            // options and no bitmap is allocated. That size is what the sample size is worked out
            // from.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, reqWidth, reqHeight);
            // Second decode pass: the sample size is now applied, so the decoded bitmap is smaller
            // than the full image.
            options.inJustDecodeBounds = false;

            Bitmap original = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            try {
                // The descriptor is closed after both passes. A failure to close is logged, and
                // the decoded bitmap is still returned.
                fileDescriptor.close();
            } catch (IOException e) {
                Timber.e("Could not close image file descriptor");
            }
            bitmap = BitmapUtil.ensureProperRotation(original, SyncApplication.getContext().getContentResolver(), fileId);
            // A null result here also covers a decode that failed, such as on a video file. In
            // that case the video MINI_KIND thumbnail is returned, and that may be null too.
            if (bitmap == null) {
                // it may actually have failed because it's a video
                original = MediaStore.Video.Thumbnails.getThumbnail(mediaResolver, fileId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                bitmap = original;
            }
        }

        return bitmap;
    }

    @Nullable // Get image as PNG if video
    public InputStream getImageInputStream(@NonNull Uri fileUri, long fileId) {
        // The type comes from the path's extension, not from the file content. Only the exact
        // value video/mp4 takes the thumbnail path.
        String mimeType = MimeTools.mimeTypeFromFilePath(fileUri.getPath());
        InputStream inputStream = null;
        if (mimeType != null && mimeType.equals("video/mp4")) {
            // video to IS currently just writes the thumbnail bitmap to stream
            Bitmap videoAsImage = getThumbnail(fileId, MediaStore.Images.Thumbnails.MINI_KIND);
            if (videoAsImage == null) {
                inputStream = null;
            } else {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // The thumbnail is encoded as PNG into memory, and the stream reads from those
                // bytes. If there is no thumbnail, the result is null.
                videoAsImage.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
                byte[] inBytes = byteStream.toByteArray();
                inputStream = new ByteArrayInputStream(inBytes);
            }
        } else {
            try {
                // A missing file is logged and gives null rather than an exception.
                inputStream = mediaResolver.openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                Timber.e("Requested image InputStream for a non-existent file");
            }
        }

        return inputStream;
    }

    @Nullable
    private AssetFileDescriptor getFileDescriptor(Uri imageUri) {
        AssetFileDescriptor descriptor;
        try {
            descriptor = mediaResolver.openAssetFileDescriptor(imageUri, "r");
        } catch (FileNotFoundException e) {
            Timber.e("Requested full image for a non-existent file");
            descriptor = null;
        }
        return descriptor;
    }

    @NonNull
    private List<UploadingFileObject> asList(@Nullable Cursor cursor) {
        List<UploadingFileObject> objects = new ArrayList<>();
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    // fromCursor reads the current row. Rows where it returns null are skipped, so
                    // the list can be shorter than the cursor.
                    UploadingFileObject fileObject = UploadingFileObject.fromCursor(cursor, _settings.getRestrictUploads());
                    if (null != fileObject)
                        objects.add(fileObject);
                } while (cursor.moveToNext());
            }

            // The cursor is always closed here, so callers pass a freshly queried cursor and do
            // not use it afterwards.
            cursor.close();
        }
        return objects;
    }
}
