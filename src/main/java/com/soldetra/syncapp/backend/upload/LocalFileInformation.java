/*
 * Keeps one cache of the device's photos and videos as UploadingFileObject lists, shared by every
 * instance, and records upload state in the app's SQLite tables. getAllFiles fills each list once
 * from the media provider through LocalFileManager and adds the remote link and justUploaded flag
 * from uploaded_files. Lookups by id or path search the cache first and fall back to a provider
 * query. The upload bookkeeping methods write uploaded_files and keep cached objects in step.
 * fileInformationForUri turns a content or file URI into a FileInformation with name, size,
 * timestamps and two readable streams.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.DownscaledPair;
import com.soldetra.syncapp.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class LocalFileInformation
{
    /**
     * Holds one uploaded_files row for a file: link is the remoteInode column and justUploaded is
     * true when the stored integer is non-zero.
     */
    private static class LocalUploadInfo {
        public final Boolean justUploaded;
        public final String link;
        public LocalUploadInfo(String link, Boolean justUploaded) {
            this.link = link;
            this.justUploaded = justUploaded;
        }
    }

    @NonNull
    private final SyncApplication context;
    @NonNull
    private final LocalFileManager _localFileManager;
    private static final String TAG = Log.getLogTag(LocalFileInformation.class);

    /**
     * A null list means it is not loaded yet, and the next getAllFiles fills it from the provider.
     * Once a list is non-null, getAllFiles treats it as loaded; lookups only add to loaded lists.
     */
    @Nullable private static List<UploadingFileObject> photosList = null;
    @Nullable private static List<UploadingFileObject> videosList = null;
    /**
     * Guards both static lists; each read, load, add or remove of photosList and videosList
     * happens inside a block synchronized on this object.
     */
    private static final Object listLock = new Object();

    public LocalFileInformation(@NonNull Context context) {
        this.context = (SyncApplication) context.getApplicationContext();
        this._localFileManager = new LocalFileManager(context);
    }

    /**
     * Checks the cached photos, then the cached videos, and finally the provider by _ID. A row
     * found in the provider is appended to the cache when that list is loaded.
     */
    @Nullable
    public UploadingFileObject getUploadingFileFromId(long fileId)
    {
        // The cache search and the provider query run under the lock, but the append runs after
        // the lock is released, because addCachedFile takes the lock itself.
        UploadingFileObject ufo = null;
        synchronized (listLock) {
            // Photos are searched before videos, so if an id were in both lists, the photo entry
            // would win.
            List<UploadingFileObject>[] lists = new List[] {
                    photosList,
                    videosList
            };
            for (List<UploadingFileObject> list : lists) {
                if (list != null) {
                    for (UploadingFileObject obj : list) {
                        if (obj.getLocalFileId() == fileId) {
                            return obj;
                        }
                    }
                }
            }
            // On a cache miss, findBySelection queries images first and then videos for this _ID,
            // whether or not the lists are loaded.
            ufo = _localFileManager.findBySelection(BaseColumns._ID + "=?", new String[]{"" + fileId});
        }
        if (ufo != null) {
            addCachedFile(ufo);
        }
        return ufo;
    }

    @Nullable
    public UploadingFileObject getUploadingFileFromPath(String filePath) {
        // Searches the cache before asking the provider.
        return getUploadingFileFromPath(filePath, false);
    }

    @Nullable
    public UploadingFileObject getUploadingFileFromPath(String filePath, boolean noCache) {
        UploadingFileObject ufo;
        synchronized (listLock) {
            // With noCache set, the cache is skipped and the provider is queried even if the file
            // is already cached. The found object is still appended, with no check for an existing
            // entry with the same path.
            if (!noCache) {
                List<UploadingFileObject>[] lists = new List[]{
                        photosList,
                        videosList
                };
                for (List<UploadingFileObject> list : lists) {
                    if (list == null) continue;
                    for (UploadingFileObject obj : list) {
                        if (filePath.equals(obj.getLocalFilename())) {
                            return obj;
                        }
                    }
                }
            }
            // Matches on the DATA column, which holds the file path, against the image and video
            // tables in that order.
            ufo = _localFileManager.findBySelection(MediaStore.Images.Media.DATA + "=?", new String[]{ filePath });
        }
        if (ufo != null) {
            addCachedFile(ufo);
        }
        return ufo;
    }

    public void clearCachedFiles() {
        synchronized (listLock) {
            // Setting both lists to null marks them unloaded, so the next getAllFiles queries the
            // provider again instead of returning stale entries.
            photosList = null;
            videosList = null;
        }
    }

    public void addCachedFile(String filePath) {
        // Goes through the normal path lookup: a cache hit adds nothing, and a cache miss found in
        // the provider is appended to its loaded list.
        getUploadingFileFromPath(filePath);
    }

    private void addCachedFile(UploadingFileObject ufo) {
        // The list is chosen from the media_type attribute. Only the exact value "video" selects
        // videosList; null or any other value counts as a photo.
        String mimeType = ufo.getAdditionalAttribute("media_type");
        boolean isVideo = false;
        if (mimeType != null
                && mimeType.equals("video")) {
            isVideo = true;
        }

        synchronized (listLock) {
            if (isVideo) {
                // Appending only to a loaded list keeps the rule that a null list means unloaded.
                // An unloaded list will pick the file up when it is read in full from the
                // provider.
                if (videosList != null) {
                    videosList.add(ufo);
                }
            }
            else {
                if (photosList != null) {
                    photosList.add(ufo);
                }
            }
        }
    }

    /**
     * Removes at most one entry: the first one whose local filename equals filePath. Photos are
     * checked first, and a match there returns before videos are searched.
     */
    public void removeCachedFile(String filePath) {
        synchronized (listLock) {
            if (photosList != null) {
                for (Iterator<UploadingFileObject> iter = photosList.iterator(); iter.hasNext();) {
                    UploadingFileObject obj = iter.next();
                    if (filePath.equals(obj.getLocalFilename())) {
                        iter.remove();
                        return;
                    }
                }
            }

            if (videosList != null) {
                for (Iterator<UploadingFileObject> iter = videosList.iterator(); iter.hasNext(); ) {
                    UploadingFileObject obj = iter.next();
                    if (filePath.equals(obj.getLocalFilename())) {
                        iter.remove();
                        return;
                    }
                }
            }
        }
    }

    @NonNull
    public List<UploadingFileObject> getAllFiles(boolean getPhotos, boolean getVideos) {
        // The result is a new list, so callers can iterate it without holding the lock. The
        // UploadingFileObjects inside are the same instances as in the cache, so link or flag
        // changes made through them show up in the cache.
        List<UploadingFileObject> list = new ArrayList<>();
        synchronized (listLock) {
            if (getPhotos) {
                // Each kind loads lazily on its first request. For example, getAllFiles(true,
                // false) loads only photos and leaves videosList null.
                if (null == photosList)
                    photosList = getFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                list.addAll(photosList);
            }
            if (getVideos) {
                if (null == videosList)
                    videosList = getFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                list.addAll(videosList);
            }
        }
        return list;
    }

    private List<UploadingFileObject> getFiles(Uri uri) {
        // Reads every row of the given provider table, oldest DATE_ADDED first, with no selection.
        List<UploadingFileObject> objects = _localFileManager.findAllBySelection(uri, null, null);

        // One query to uploaded_files builds a map from fileId to link and flag, which is then
        // joined in memory against each provider row's getId.
        Map<Long, LocalUploadInfo> uploadInfo = findLocalUploadInfo();
        for (UploadingFileObject fileObject : objects) {
            LocalUploadInfo upInfo = uploadInfo.get(fileObject.getId());
            // Files with no uploaded_files row, or whose remoteInode is still null, keep their
            // link and justUploaded as fromCursor left them.
            if (upInfo != null) {
                fileObject.setLink(upInfo.link);
                fileObject.setJustUploaded(upInfo.justUploaded);
            }
        }

        return objects;
    }

    private Map<Long, LocalUploadInfo> findLocalUploadInfo() {
        Map<Long, LocalUploadInfo> uploadInfo = new HashMap<>();
        final String columns[] = new String[]{
                "remoteInode",
                "fileId",
                "justUploaded"
        };
        // Only rows that already have a remote inode are read, so files that were added but not
        // yet confirmed are left out of the map.
        Cursor cursor = context.getDbAdapter().getDatabase().query(
                "uploaded_files",
                columns,
                "remoteInode IS NOT NULL",
                null, null, null, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    // The column indexes follow the columns array: 0 is remoteInode, 1 is fileId
                    // and 2 is justUploaded. If fileId repeats, the later row replaces the earlier
                    // one in the map.
                    uploadInfo.put(cursor.getLong(1), new LocalUploadInfo(cursor.getString(0), cursor.getInt(2) != 0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return uploadInfo;
    }

    public List<UploadingFileObject> getAllFiles() {
        return getAllFiles(true, true);
    }

    @NonNull
    public List<Long> getFilesToUpload() {
        // Loads both photo and video lists if they are not loaded yet.
        List<UploadingFileObject> daFiles = getAllFiles();

        //convert daFiles into a list of just fileId's
        List<Long> fileIdList = new ArrayList<>(Observable.from(daFiles).map(new Func1<UploadingFileObject, Long>() {
            @Override
            public Long call(@NonNull UploadingFileObject uploadingFileObject) {
                return uploadingFileObject.getId();
            }
        }).toList().toBlocking().first());

        return fileIdList;
    }

    /**
     * Clears all rows from three tables and returns the total rows removed. For example, 3
     * uploaded_files rows, 10 chunks and 2 uploads give 15. The in-memory cache is not touched, so
     * cached links and flags stay as they were.
     */
    public int resetUploads() {
        String queries[] = new String[]{
                "DELETE FROM uploaded_files",
                "DELETE FROM chunks",
                "DELETE FROM uploads"
        };

        int rowsAffected = 0;

        for (String query : queries) {
            SQLiteStatement statement = context.getDbAdapter().getDatabase().compileStatement(query);
            // executeUpdateDelete runs each DELETE and returns the number of rows it removed.
            rowsAffected += statement.executeUpdateDelete();
            statement.close();
        }

        return rowsAffected;
    }

    public void addFileAsUploaded(long fileId, String localFilename, String remoteFilename) {
        ContentValues values = new ContentValues();
        values.put("fileId", fileId);
        values.put("localFileName", localFilename);
        values.put("remoteFileName", remoteFilename);
        // With CONFLICT_IGNORE, an insert that would break a table constraint is skipped without
        // error and the existing row stays unchanged. remoteInode and justUploaded are left for
        // updateUploadedObject to fill.
        context.getDbAdapter().getDatabase().insertWithOnConflict("uploaded_files",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateUploadedObject(long fileId, String inode) {
        ContentValues values = new ContentValues();
        values.put("remoteInode", inode);
        values.put("justUploaded", true);

        // Updates every uploaded_files row for this fileId. If there is no such row, nothing
        // changes in the database, but the cached object below is still updated.
        context.getDbAdapter().getDatabase().updateWithOnConflict("uploaded_files",
                values,
                "fileId=?",
                new String[]{String.valueOf(fileId)},
                SQLiteDatabase.CONFLICT_REPLACE);

        // The lookup may query the provider and append the file to a loaded list. The cached
        // object then gets the same link and flag that were just written, so the cache matches
        // uploaded_files without a reload.
        UploadingFileObject ufo = getUploadingFileFromId(fileId);
        if (ufo != null) {
            ufo.setLink(inode);
            ufo.setJustUploaded(true);
        }
    }

    public void markJustUploadedAsSeen(UploadingFileObject ufo) {
        ContentValues values = new ContentValues();
        values.put("justUploaded", false);

        // Rows are matched by remote inode, not by fileId. Only the database flag is cleared; the
        // justUploaded value on the passed object is left as it is.
        context.getDbAdapter().getDatabase().updateWithOnConflict("uploaded_files",
                values,
                "remoteInode=?",
                new String[] { ufo.getLink() },
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getFileId(String httpLink) throws FileNotFoundException
    {
        final String[] projection = { "fileId" };
        // This is the reverse of getFileFromId: it finds the local provider id that was recorded
        // for a remote inode.
        final Cursor cursor = context.getDbAdapter().getDatabase().query("uploaded_files",
                projection,
                "remoteInode=?",
                new String[] { httpLink },
                null, null, null);
        try {
            // Uses only the first matching row, and narrows the stored id to int. No row means the
            // file was never recorded, which is reported as FileNotFoundException.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                throw new FileNotFoundException("Local copy of file not found");
            }
        }
        finally {
            cursor.close();
        }
    }

    @NonNull
    public Uri getFullLocalImageUri(String link) throws FileNotFoundException {
        // Two lookups in a row: the remote link gives the local id from uploaded_files, and that
        // id gives the local path from the cache or the provider.
        int fileId = getFileId(link);
        return getFullLocalImageUri(fileId);
    }

    @Nullable
    public Uri getFullLocalImageUri(long fileId) {
        Uri fileUri;
        final UploadingFileObject objForLink = getUploadingFileFromId(fileId);
        if (objForLink == null) {
            Timber.e("The uploading file object wasn't found");
            fileUri = null;
        } else {
            // The URI uses the file scheme and is built from the provider's DATA path, so it
            // points at the file on disk, not at a content URI.
            fileUri = Uri.fromFile(new File(objForLink.getLocalFilename()));
        }
        return fileUri;
    }

    @Nullable
    public InputStream getFullLocalImageInputStream(long fileId) {
        Uri fullLocalImageUri = getFullLocalImageUri(fileId);
        if (fullLocalImageUri == null) {
            return null;
        }
        // Video files come back as a PNG of their thumbnail rather than the raw bytes; see
        // getImageInputStream.
        return _localFileManager.getImageInputStream(fullLocalImageUri, fileId);
    }

    @Nullable
    public Bitmap getFullLocalImageBitmap(long fileId, int reqWidth, int reqHeight) {
        Uri fullLocalImageUri = getFullLocalImageUri(fileId);
        if (fullLocalImageUri == null) {
            return null;
        }
        return _localFileManager.getImage(fullLocalImageUri, fileId, reqWidth, reqHeight);
    }

    @Nullable
    public Bitmap getThumbnail(long fileId, int kind) {
        return _localFileManager.getThumbnail(fileId, kind);
    }

    @Nullable
    public Bitmap getThumbnail(long mediaId) {
        // Uses the MINI_KIND size; LocalFileManager tries the image thumbnail first and falls back
        // to the video one.
        return getThumbnail(mediaId, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public boolean isFileIdAlreadyAdded(long fileId) {
        // Check if the file is already added
        final Cursor cursor = context.getDbAdapter().getDatabase().rawQuery(
                "SELECT * FROM uploaded_files WHERE fileId=?",
                new String[] { "" + fileId });

        boolean alreadyAdded = false;

        if (cursor != null) {
            // Any number of matching rows counts as added. A null cursor is treated as not added.
            final int count = cursor.getCount();
            cursor.close();
            alreadyAdded = (count > 0);
        }

        return alreadyAdded;
    }

    @NonNull
    public FileInformation fileInformationForUri(@NonNull Uri uri)
            throws IOException, SecurityException
    {
        final String scheme = uri.getScheme();
        // Only two schemes are supported. A content URI is read from its provider's metadata; a
        // file URI is read from the file system.
        if ("content".equals(scheme)) {
            return getContentFileInformation(uri);
        } else if ("file".equals(scheme)) {
            return getFileInformation(uri);
        }
        // Any other scheme, or a URI with no scheme, is logged and then reported as
        // FileNotFoundException.
        Log.wtf(TAG, "Can't handle uri", "URI: " + uri);
        throw new FileNotFoundException("Can't handle uri");
    }

    private FileInformation getContentFileInformation(Uri uri) throws IOException {
        Cursor cursor = null;
        String[] filePathColumn;

        Log.d(TAG, "Loading cursor for stream " + uri);
        // Only the media authority is asked for the date columns. populateFileInformation reads
        // the column count to tell which projection was used.
        if (uri.getAuthority().equals("media")) {
            filePathColumn = new String[]{
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATE_ADDED};
        } else {
            filePathColumn = new String[]{
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DISPLAY_NAME};
        }

        try {
            // Grant ourselves read permission on the uri before querying it
            SyncApplication.getContext().grantUriPermission("com.soldetra.syncapp", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cursor = _localFileManager.mediaResolver.query(
                    uri, filePathColumn, null, null, null);
        } catch (SecurityException se) {
            if (cursor != null) {
                cursor.close();
            }
            throw se;
        }
        // A null cursor means the provider does not know the URI.
        if (cursor == null) {
            throw new FileNotFoundException("Stream " + uri + " isn't in content provider.");
        }
        try {
            // An empty cursor means the URI has no row, so there is nothing to describe.
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No data for stream " + uri);
            }
            return populateFileInformation(cursor, uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private FileInformation populateFileInformation(@NonNull Cursor cursor, @NonNull Uri uri)
            throws IOException
    {
        Long contentLength = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

        // A dot at position 0 does not count, so a name like ".profile" is treated as having no
        // extension. For example, "IMG_1" with type image/jpeg becomes "IMG_1.jpg".
        boolean hasFileExtension = filename.lastIndexOf(".") > 0;
        if (!hasFileExtension) {
            filename = filename + "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(_localFileManager.mediaResolver.getType(uri));
        }

        //when the reported size is zero, read the entire stream to get the real length
        InputStream stream = null;
        InputStream stream2 = null;
        // Some providers report a size of 0. In that case the whole stream is read into memory
        // once, and both streams wrap the same bytes. For example, 2048 bytes read give a
        // contentLength of 2048.
        if (contentLength.equals(0L)) {
            InputStream inputStream = _localFileManager.mediaResolver.openInputStream(uri);
            if (inputStream != null) {
                try {
                    byte[] data = ByteStreams.toByteArray(inputStream);
                    stream = new ByteArrayInputStream(data);
                    stream2 = new ByteArrayInputStream(data);
                    contentLength = (long)data.length;
                } finally {
                    inputStream.close();
                }
            } else {
                throw new FileNotFoundException("Stream not retrievable.");
            }
        } else {
            // When the size is known, two separate provider streams are opened over the same
            // content, so each can be read from the start on its own.
            stream = _localFileManager.mediaResolver.openInputStream(uri);
            stream2 = _localFileManager.mediaResolver.openInputStream(uri);
            if (stream == null || stream2 == null) {
                throw new FileNotFoundException("stream null");
            }
        }

        FileInformation fi = new FileInformation();
        fi.setFilename(filename);
        fi.setContentLength(contentLength);
        fi.setStream(stream);
        fi.setStream2(stream2);

        // More than two columns means the media projection with dates was used. For other
        // providers the ctime and mtime stay null.
        if (cursor.getColumnCount() > 2) {
            // Both _MODIFIED and _ADDED are in seconds
            long fileDateSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            long fileModDateSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));

            Log.checkTimeSeconds(TAG, "fileDateSeconds", fileDateSeconds);
            Log.checkTimeSeconds(TAG, "fileModDateSeconds", fileModDateSeconds);

            // A second holds one million microseconds, so 1,500,000,000 s becomes
            // 1,500,000,000,000,000 µs.
            final long micro = 1000000L;

            fi.setCtimeMicros(fileDateSeconds * micro);
            // If DATE_MODIFIED is 0 or negative, DATE_ADDED is used as the modification time.
            fi.setMtimeMicros((fileModDateSeconds > 0 ? fileModDateSeconds : fileDateSeconds) * micro);
        }

        return fi;
    }

    private FileInformation getFileInformation(Uri uri) throws FileNotFoundException {
        // Size, name and timestamps come from the file system, while the two streams still go
        // through the ContentResolver.
        final File f = new File(uri.getPath());
        final InputStream stream = _localFileManager.mediaResolver.openInputStream(uri);
        final InputStream stream2 = _localFileManager.mediaResolver.openInputStream(uri);
        if (stream == null || stream2 == null) {
            throw new IllegalArgumentException("invalid file URI");
        }

        FileInformation fi = new FileInformation();
        fi.setContentLength(f.length());
        fi.setStream(stream);
        fi.setStream2(stream2);
        fi.setFilename(f.getName());
        long lastModifiedMilliseconds = f.lastModified();
        Log.checkTimeMillis(TAG, "lastModifiedMilliseconds", lastModifiedMilliseconds);
        // File.lastModified is in milliseconds, so it is multiplied by 1000 to get microseconds.
        // Creation and modification times are both set from it.
        fi.setCtimeMicros(1000L * lastModifiedMilliseconds);
        fi.setMtimeMicros(1000L * lastModifiedMilliseconds);

        return fi;
    }

    /**
     * Container for information about a file we want to upload.
     */
    public class FileInformation {
        /**
         * Both times are boxed Longs and stay null when the source gives no dates, as with content
         * URIs from providers other than media.
         */
        private Long _ctimeMicros;
        private Long _mtimeMicros;
        private String _filename;
        private Long _contentLength;
        /**
         * Two independent streams over the same content, each positioned at the start when built.
         * Whoever reads them is responsible for closing them.
         */
        private InputStream _stream;
        private InputStream _stream2;
        private DownscaledPair _downscaledPair;

        /**
         * Last modification time - UTC microseconds since epoch
         */
        public Long getMtimeMicros() {
            Log.checkTimeMicros(TAG, "getMtimeMicros", _mtimeMicros);
            return _mtimeMicros;
        }

        public void setMtimeMicros(Long mtimeMicros) {
            Log.checkTimeMicros(TAG, "setMtimeMicros", mtimeMicros);
            this._mtimeMicros = mtimeMicros;
        }

        /**
         * Creation time - UTC microseconds since epoch
         */
        public Long getCtimeMicros() {
            Log.checkTimeMicros(TAG, "getCtimeMicros", _ctimeMicros);
            return _ctimeMicros;
        }

        public void setCtimeMicros(Long ctimeMicros) {
            Log.checkTimeMicros(TAG, "setCtimeMicros", ctimeMicros);
            this._ctimeMicros = ctimeMicros;
        }

        public String getFilename() {
            return _filename;
        }

        public void setFilename(String filename) {
            this._filename = filename;
        }

        public Long getContentLength() {
            return _contentLength;
        }

        public void setContentLength(Long contentLength) {
            this._contentLength = contentLength;
        }

        public InputStream getStream() {
            return _stream;
        }

        public void setStream(InputStream stream) {
            this._stream = stream;
        }

        public InputStream getStream2() {
            return _stream2;
        }

        public void setStream2(InputStream stream) {
            this._stream2 = stream;
        }

        public DownscaledPair getDownscaledPair() {
            return _downscaledPair;
        }

        public void setDownscaledPair(DownscaledPair downscaledPair) {
            _downscaledPair = downscaledPair;
        }
    }

    // Factory providing a LocalFileInformation instance
    public static class LocalFileInformationFactory {
        private static LocalFileInformation _localFileInformation = null;

        /**
         * Returns the held instance if one is set; otherwise it builds a new LocalFileInformation
         * from the context.
         */
        public static LocalFileInformation get(@NonNull Context context) {
            return (_localFileInformation != null) ?
                    _localFileInformation : new LocalFileInformation(context);
        }
    }
}
