package com.soldetra.syncapp.backend.upload;

import android.database.Cursor;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.util.MimeTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A local photo or video from MediaStore. Its id is the MediaStore _ID, and its name is the one it
 * is uploaded under: the local time it was added, "yyyy-MM-dd HH.mm.ss", plus the file's
 * extension, so camera uploads sort into "yyyy-MM" folders. The link stays null until it has been
 * uploaded.
 */
public class UploadingFileObject extends FileObject {
    private String _localFilename;
    private boolean _justUploaded;

    /**
     * Reads a row of LocalFileManager's projection (_ID, DATE_ADDED, DATE_MODIFIED, SIZE, DATA).
     * Returns null for a row without a path and, with restrictUploads, for a file outside the
     * camera folder (DCIM). DATE_ADDED and DATE_MODIFIED are in seconds; a DATE_MODIFIED of 0 or
     * less falls back to DATE_ADDED.
     */
    @Nullable
    public static UploadingFileObject fromCursor(@NonNull Cursor cursor, boolean restrictUploads) {
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        if (path == null || (restrictUploads && !path.contains("/" + Environment.DIRECTORY_DCIM + "/"))) {
            return null;
        }
        long addedSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));
        long modifiedSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));

        UploadingFileObject file = new UploadingFileObject();
        file._localFilename = path;
        file.setLocalFileId(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        file.setType(1);
        file.setContentLength(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
        file.setDateMicros(addedSeconds * 1000000L);
        file.setModDateMicros((modifiedSeconds > 0 ? modifiedSeconds : addedSeconds) * 1000000L);

        String mimeType = MimeTools.mimeTypeFromFilePath(path);
        file.addAdditionalAttribute("media_type", mimeType != null && mimeType.startsWith("video/") ? "video" : "image");

        String localName = path.substring(path.lastIndexOf('/') + 1);
        int dot = localName.lastIndexOf('.');
        String extension = dot >= 0 ? localName.substring(dot) : "";
        file.setName(new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date(addedSeconds * 1000L)) + extension);
        return file;
    }

    /**
     * The MediaStore _ID, the same as getLocalFileId().
     */
    public long getId() {
        return getLocalFileId();
    }

    /**
     * Absolute path of the local file (the DATA column).
     */
    public String getLocalFilename() {
        return _localFilename;
    }

    /**
     * True from a finished upload until the gallery has seen the file in the remote listing.
     */
    public boolean isJustUploaded() {
        return _justUploaded;
    }

    public void setJustUploaded(boolean justUploaded) {
        _justUploaded = justUploaded;
    }
}
