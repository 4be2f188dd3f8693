package com.soldetra.syncapp.backend.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.error.RetryAbortError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.model.INodeResponse;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.DownscaledPair;
import com.soldetra.syncapp.util.Log;

import java.io.IOException;

/**
 * Drains the upload queue, newest file first. Each file goes up through ChunkedFileUpload's camera
 * path into the device's camera folder, its upload record gets the new inode link, and progress
 * goes out as the broadcasts that UploadProgressObserver turns into UI updates. A file that fails
 * is skipped for the rest of this run. The task ends when the queue is empty, when it is
 * cancelled, or when uploads stop being allowed (RetryAbortError).
 */
public class UploadTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = Log.getLogTag(UploadTask.class);
	private static final int NOTIFICATION_ID = 10686;

	/**
	 * Posted on the bus when a task ends by being cancelled.
	 */
	public static class UploadTaskStoppedEvent {
		public final UploadTask task;

		UploadTaskStoppedEvent(UploadTask task) {
			this.task = task;
		}
	}

	private final SyncApplication context;
	private final UploadQueue uploadQueue;
	private final LocalFileInformation fileInformation;

	// The file being uploaded and its percent, as reportProgress broadcasts them.
	@Nullable
	private volatile Long currentFileId;
	private volatile String currentFileName;
	private volatile int currentFileProgress;

	public UploadTask(@NonNull SyncApplication context, @NonNull UploadQueue uploadQueue) {
		this.context = context;
		this.uploadQueue = uploadQueue;
		this.fileInformation = new LocalFileInformation(context);
	}

	@Nullable
	@Override
	protected Void doInBackground(Void... params) {
		ChunkedFileUpload upload = new ChunkedFileUpload(context);
		UploadCheckCallback uploadCheck = new UploadCheckCallback();
		int uploadedCount = 0;
		try {
			Long fileId;
			while(!isCancelled() && (fileId = uploadQueue.peek()) != null) {
				uploadCheck.check();
				UploadingFileObject file = fileInformation.getUploadingFileFromId(fileId);
				if(file == null) {
					Log.w(TAG, "File " + fileId + " is no longer on the phone, dropping it from the queue");
					uploadQueue.remove(fileId);
					continue;
				}
				currentFileId = fileId;
				currentFileName = file.getName();
				currentFileProgress = 0;
				reportProgress();
				try {
					String body = upload.uploadCameraFile(file.getLocalFilename(), Settings.get().getAndroidDeviceName(),
							file.getName(), file.getDateMicros(), file.getModDateMicros(),
							new DownscaledPair(file, fileInformation), new ChunkedFileUpload.ProgressCallback() {
								@Override
								public void onProgress(int percentProgress) {
									currentFileProgress = percentProgress;
									reportProgress();
								}
							}, uploadCheck);
					fileInformation.updateUploadedObject(fileId, linkFromResponse(body));
					uploadQueue.remove(fileId);
					uploadedCount++;
					UploadService.notifyUiUploadComplete(context, fileId, uploadQueue.size());
					notifyUploaded(uploadedCount);
				} catch(RetryAbortError e) {
					throw e;
				} catch(PublicAPIError | IOException e) {
					Log.e(TAG, "Upload of " + file.getLocalFilename() + " failed, skipping it", e);
					// A cancelled upload stays queued for the task that replaces this one.
					if(!isCancelled()) {
						uploadQueue.skip(fileId);
					}
				}
			}
			UploadService.notifyAllUploadsStopped(context);
		} catch(RetryAbortError e) {
			Log.i(TAG, "Uploads are not allowed now, pausing");
			UploadService.notifyAllUploadsPaused(context);
		}
		currentFileId = null;
		return null;
	}

	@Override
	protected void onCancelled(Void result) {
		SyncApplication.bus.post(new UploadTaskStoppedEvent(this));
	}

	/**
	 * Broadcasts where the upload stands; files already handled count as done.
	 */
	public void reportProgress() {
		Long fileId = currentFileId;
		if(fileId == null) {
			return;
		}
		int total = uploadQueue.getTotalCount();
		int remaining = uploadQueue.size();
		UploadService.notifyUiProgress(context, total, remaining, total - remaining, fileId,
				currentFileName, currentFileProgress);
	}

	/**
	 * The upload answers with the created inode, in the form of an inode listing.
	 */
	@NonNull
	private static String linkFromResponse(String body) throws IOException, PublicAPIError {
		INodeResponse response = LoganSquare.parse(body, INodeResponse.class);
		if(response == null || response.inodes == null || response.inodes.isEmpty()) {
			throw new PublicAPIError("No inode in upload response");
		}
		return SMRestClient.contentIdToUrl(response.inodes.get(0).contentId, "inode");
	}

	/**
	 * With notifications on, one notification counts this run's uploads and opens the uploads
	 * screen.
	 */
	private void notifyUploaded(int uploadedCount) {
		if(!Settings.get().isNotificationsEnabled()) {
			return;
		}
		Intent intent = new Intent("com.soldetra.syncapp.SHOW_UPLOADS", null, context, IntroActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.notification_title))
				.setContentText(context.getResources().getQuantityString(R.plurals.notification_message_files_uploaded, uploadedCount, uploadedCount))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_smart_drive_notification);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
