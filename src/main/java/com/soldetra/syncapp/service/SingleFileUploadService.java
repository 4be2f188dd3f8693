/*
 * Uploads one shared content URI into a destination folder on a worker thread. It reports progress
 * both as a status-bar notification and as broadcasts whose actions are the single-file constants
 * of UploadProgressObserver. onHandleIntent first resolves file metadata and timestamps. For image
 * and video MIME types it then copies the content into a temporary file in the external cache and
 * attaches a DownscaledPair to the metadata, before handing everything to ChunkedFileUpload. The
 * ProgressListener inner class feeds each progress callback into the shared notification builder
 * and the same broadcast helper, and the temporary copy is deleted after the upload whatever its
 * outcome.
 */
package com.soldetra.syncapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.upload.ChunkedFileUpload;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.ManualUploadCheckCallback;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.DownscaledPair;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;

import de.cketti.safecontentresolver.SafeContentResolver;
import de.cketti.safecontentresolver.SafeContentResolverCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import timber.log.Timber;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SingleFileUploadService extends IntentService {

    private static final String TAG = Log.getLogTag(SingleFileUploadService.class);

    private NotificationManager notifyManager;
    /**
     * Static, so ids keep counting up from 30000 across service instances in the same process and
     * each handled intent gets its own notification id.
     */
    private static int startNotificationId = 30000;

    public SingleFileUploadService() {
        super("SingleFileUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering here and unregistering in onDestroy limits onLogout to the service's
        // lifetime.
        SyncApplication.bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncApplication.bus.unregister(this);
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        // Stops the service when a LogoutEvent is posted on the app bus.
        stopSelf();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent contains the destination folder inode FileObject and the file URI to sync
     */
    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        final LocalFileInformation localFileInformation = new LocalFileInformation(this);
        final FileObject destInode = intent.getParcelableExtra("destInode");
        final Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String destFilename;
        final LocalFileInformation.FileInformation fileInformation;
        final long ctimeMicros;
        final long mtimeMicros;
        final ChunkedFileUpload singleFileUpload = new ChunkedFileUpload(this);
        // Taken before any failure path, so even a request that returns early consumes an id.
        final int notifyId = startNotificationId++;

        try {
            // Reading metadata can throw a SecurityException (for example without read permission
            // on the URI) or an IOException; both end the request with a failure broadcast at
            // progress 0 and no notification.
            fileInformation = localFileInformation.fileInformationForUri(fileUri);
            // The optional destFilename extra renames the upload; without it the source file's own
            // name is used.
            destFilename = intent.getStringExtra("destFilename");
            if (destFilename == null) {
                destFilename = fileInformation.getFilename();
            }

            // Milliseconds times 1000 gives microseconds, the unit of the file timestamps; e.g.
            // 1,000 ms becomes 1,000,000 µs.
            final long currentTimeMicros = Calendar.getInstance().getTimeInMillis() * 1000;
            Log.checkTimeMicros(TAG, "currentTimeMicros", currentTimeMicros);
            // A missing or non-positive creation time falls back to now, so a provider reporting 0
            // yields the current time instead of the epoch; mtime below follows the same rule.
            ctimeMicros = fileInformation.getCtimeMicros() != null && fileInformation.getCtimeMicros() > 0
                    ? fileInformation.getCtimeMicros() : currentTimeMicros;
            mtimeMicros = fileInformation.getMtimeMicros() != null && fileInformation.getMtimeMicros() > 0
                    ? fileInformation.getMtimeMicros() : currentTimeMicros;
            Log.checkTimeMicros(TAG, "ctimeMicros", ctimeMicros);
            Log.checkTimeMicros(TAG, "mtimeMicros", mtimeMicros);
        } catch (SecurityException | IOException se) {
            Log.d(TAG, "Upload failed", se);
            notifyUiProgress(UploadProgressObserver.SINGLE_FILE_UPLOAD_FAILED_BROADCAST_ACTION, fileUri, destInode, 0);
            return;
        }

        Log.d(TAG, "Uploading file " + fileInformation.getFilename() + " (" + fileInformation.getContentLength() + ") to " + destInode);
        // Tells listeners the upload has started before any bytes are sent.
        notifyUiProgress(UploadProgressObserver.SINGLE_FILE_PROGRESS_UPDATE_BROADCAST_ACTION, fileUri, destInode, 0);

        Intent notificationIntent = new Intent(this,MainActivity.class);
        // Every upload uses the same request code, so this reuses and updates any earlier
        // PendingIntent with that code.
        PendingIntent contentIntent = PendingIntent.getActivity(this,141242,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        boolean uploadSuccessful = false;

        // The builder is only posted to the notification manager from ProgressListener and at the
        // end, so no notification appears until the first progress callback.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
        notifyBuilder.setContentTitle("Adding file to Branetra Smart Drive ")
                .setContentText("Upload of " + destFilename + " in progress")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_smart_drive_notification);

        //we will need to delete our temp file at the end.
        File cachedFile = null;

        final SafeContentResolver safeContentResolver = SafeContentResolverCompat.newInstance(this);

        ContentResolver resolver = this.getContentResolver();
        String mimeType = resolver.getType(fileUri);

        //only need to do this for photos & videos, for others 'file' is fine.
        if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("video"))) {

            // Copies the media into the external cache under a name taken from the URI's hash
            // code, so the same URI maps to the same file name.
            try {
                String filename = String.valueOf(fileUri.hashCode());
                cachedFile = new File(SyncApplication.getContext().getExternalCacheDir(), filename);
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cachedFile));

                InputStream inputStream = null;
                // The nested finally closes the output stream even if closing the input stream
                // throws.
                try {
                    inputStream = safeContentResolver.openInputStream(fileUri);
                    // When the resolver returns no stream the copy is skipped and only logged; the
                    // cache file is still created and handed to DownscaledPair below.
                    if (inputStream != null)
                        ByteStreams.copy(inputStream, outputStream);
                    else
                        Timber.e("input stream was null while trying to read the file for upload");
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } finally {
                        outputStream.close();
                    }
                }

                // The cached path reaches uploadFile only through this pair on fileInformation.
                DownscaledPair downscaledPair = new DownscaledPair(cachedFile.getPath(), mimeType);
                fileInformation.setDownscaledPair(downscaledPair);

            } catch (IOException ex) {
                // A failed copy is logged and the upload still goes ahead with the metadata as it
                // stands; cachedFile stays set, so the finally below still tries to delete it.
                Timber.e(ex, "failed in single file upload for photo or video");
            }
        }

        try {
            // Inner class instance, so it shares this service's notifyManager and broadcast
            // helper.
            ProgressListener progressListener = this.new ProgressListener(fileUri, destInode, notifyBuilder, notifyId);
            singleFileUpload.uploadFile(destInode, fileInformation, fileInformation.getContentLength(), destFilename, ctimeMicros, mtimeMicros, progressListener, new ManualUploadCheckCallback());
            // Reached only if uploadFile returns without throwing; a PublicAPIError or IOException
            // leaves the flag false and selects the failure message below.
            uploadSuccessful = true;
        } catch (PublicAPIError | IOException pe) {
            Log.e(TAG, "An exception occurred", pe);
        } finally {
            // Runs on success and failure alike, so the temporary copy is removed after every
            // attempt; a failed delete is only logged.
            if (cachedFile != null) {
                if (!cachedFile.delete())
                    Log.e(TAG, "delete failed: " + cachedFile.getPath());
            }
        }

        String status;
        String msg;
        if (uploadSuccessful) {
            msg = "Upload of " + destFilename + " completed";
            status = UploadProgressObserver.SINGLE_FILE_UPLOAD_COMPLETE_BROADCAST_ACTION;
        } else {
            msg =  "Upload of " + destFilename + " failed";
            status = UploadProgressObserver.SINGLE_FILE_UPLOAD_FAILED_BROADCAST_ACTION;
        }

        Log.d(TAG, msg);
        // Cancelling first and re-posting with setProgress(0, 0, false) removes the progress bar
        // and leaves the final text under the same id.
        notifyManager.cancel(notifyId);
        notifyBuilder.setContentText(msg);
        notifyBuilder.setProgress(0, 0, false);
        notifyManager.notify(notifyId, notifyBuilder.build());
        // Both outcomes report progress 100; listeners tell success from failure by the action.
        notifyUiProgress(status, fileUri, destInode, 100);

    }

    /**
     * Broadcasts status as the intent action, with the URI under EXTRA_STREAM, the destination
     * under destInode and an int progress, using the same extra keys the service reads from its
     * own input intent.
     */
    private void notifyUiProgress(String status, Uri fileUri, FileObject destInode, int progress) {

        Intent respIntent = new Intent(status);

        respIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        respIntent.putExtra("destInode", destInode);
        respIntent.putExtra("progress", progress);

        sendBroadcast(respIntent);

    }

    /**
     * Non-static inner class so it can use the service's notifyManager and notifyUiProgress; it
     * holds the URI, destination, builder and notification id of one upload.
     */
    private class ProgressListener extends ChunkedFileUpload.ProgressCallback {
        private final Uri streamExtra;
        private final FileObject destInode;
        private NotificationCompat.Builder notifyBuilder;
        private final int notificationId;

        private ProgressListener(Uri streamExtra, FileObject destInode, NotificationCompat.Builder notifyBuilder, int id){
            super();
            this.streamExtra = streamExtra;
            this.destInode = destInode;
            this.notifyBuilder = notifyBuilder;
            this.notificationId = id;
        }

        @Override
        public void onProgress(int progress) {
            // Progress is treated as a percentage with a maximum of 100; e.g. 40 draws the bar two
            // fifths full, and every callback both reposts the notification and sends a progress
            // broadcast.
            notifyBuilder.setProgress(100, progress, false);
            notifyManager.notify(notificationId, notifyBuilder.build());

            notifyUiProgress(UploadProgressObserver.SINGLE_FILE_PROGRESS_UPDATE_BROADCAST_ACTION, streamExtra, destInode, progress);
        }
    }
}
