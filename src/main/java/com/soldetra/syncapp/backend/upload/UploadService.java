/*
 * Background service that fills the database-backed UploadQueue and keeps at most one UploadTask
 * reference working through it. Intents add files by id, by id array or by local filename, ask for
 * progress, or start or restart the task. Array and filename work runs on the SMAsyncTask thread
 * pool. Each add is first checked against and recorded in LocalFileInformation, then announced
 * with an ADDED_FILES broadcast. The uploadTask field is guarded by synchronizing on the service.
 * It is cleared when the task finishes or posts a stopped event on the bus. The service stops
 * itself when its task ends, auto-upload is off, no account exists, or a logout event arrives.
 */
package com.soldetra.syncapp.backend.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.SMCrashReporter;
import com.squareup.otto.Subscribe;

public class UploadService extends Service {
	private static final String TAG = Log.getLogTag(UploadService.class);

	private SyncApplication context;

	@Nullable
	private UploadTask uploadTask;

	private UploadQueue uploadQueue;

	private LocalFileInformation fileInformation;

	@Override
	public void onCreate() {
		super.onCreate();
		SMCrashReporter.activate(this);

		context = (SyncApplication)getApplicationContext();
		//noinspection ConstantConditions
		if(!SMAccountManager.get().hasAccount()) {
			stopSelf();
		} else {
			fileInformation = new LocalFileInformation(this);

			uploadQueue = new UploadQueue(context);

			SyncApplication.bus.register(this);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopUploadTask();
		// uploadQueue is set only on the path that registered with the bus, so a null queue means
		// there is nothing to unregister.
		if (uploadQueue != null) {
			SyncApplication.bus.unregister(this);
		}
		super.onDestroy();
	}

	private void startUploadTask(final boolean kill) {
		synchronized(this) {

			synchronized(this) {
				Settings prefs = Settings.get();
				// With auto-upload off the service stops and tells listeners that all uploads
				// stopped. Any running task is left to onDestroy.
				if(!prefs.isAutoUploadEnabled()) {
					stopSelf();
					notifyAllUploadsStopped(this);
					return;
				}

				// Without kill, an existing task is kept and this call does nothing. With kill, it
				// is cancelled so a new one can be built below.
				if(null != uploadTask) {
					if(kill) {
						uploadTask.cancel(true);
					} else {
						return;
					}
				}

				prefs = Settings.get();

				//if there are no uploads queued, don't bother starting
				if(uploadQueue.size()==0) {
					return;
				}

				//if upload conditions haven't been met, don't start new upload task
				if(SyncApplication.getContext().getConnectionStatus().canUpload(prefs)) {
					// onPostExecute clears the field and stops the service after a normal finish.
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute.
					uploadTask = new UploadTask(context, uploadQueue) {
						@Override
						protected void onPostExecute(Void result) {
							UploadService.this.uploadTask = null;
							UploadService.this.stopSelf();
						}
					};
					uploadTask.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	private void stopUploadTask() {
		synchronized(this) {
			if(null != uploadTask) {
				uploadTask.cancel(true);
			}
		}
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		SMCrashReporter.activate(this);

		// Logs the intent with the package name shortened to c.m.s.
		Log.d(TAG, "Received intent " + ("" + intent).replaceAll("com.soldetra.syncapp", "c.m.s"));

		if(null == intent) {
			Log.e(TAG, "onStartCommand got null intent! This is very bad!");
			// A restarted service can receive a null intent, which is handled just above.
			return START_STICKY_COMPATIBILITY;
		} else if(!SMAccountManager.get().hasAccount()) {
			Log.d(TAG, "User not authenticated.  Not handling intent");
			return START_STICKY_COMPATIBILITY;
		}

		Settings settings = new Settings(this);
		if(!settings.isDeviceConfigured()) {
			Log.d(TAG, "Device isn't configured, not handling intent");
			return START_STICKY_COMPATIBILITY;
		}

		String action = intent.getAction();

		// A filename lookup can sleep for up to two seconds, so it runs on the thread pool rather
		// than the main thread.
		if("com.soldetra.syncapp.UPLOAD_FILENAME".equals(action)) {
			new AsyncTask<Void, Void, Void>() {
				@Nullable
				@Override
				protected Void doInBackground(Void... params) {
					doUploadFilename(intent);
					startUploadTask(false);

					return null;
				}
			}.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);

		} else if("com.soldetra.syncapp.UPLOAD_FILE".equals(action)) {

			// An _id of 0 means no single id was sent, so the ids array is used instead.
			long fileId = intent.getLongExtra("_id", 0);
			if(fileId==0) {
				final long[] ids = intent.getLongArrayExtra("ids");
				new AsyncTask<Void, Void, Void>() {
					@Nullable
					@Override
					protected Void doInBackground(Void... params) {
						uploadFiles(ids);
						startUploadTask(false);

						return null;
					}
				}.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
			} else {



				// A single id is queued directly on the thread that delivers onStartCommand.
				uploadFile(fileId);
				startUploadTask(false);
			}
		} else if("com.soldetra.syncapp.GET_UPLOAD_FILES".equals(action)) {
			doGetUploadFiles(intent);
		} else if("com.soldetra.syncapp.START_UPLOADS".equals(action)) {
			startUploadTask(false);
		} else if("com.soldetra.syncapp.RESTART_UPLOADS".equals(action)) {
			startUploadTask(true);
		}

		return START_STICKY_COMPATIBILITY;
	}

	private void doUploadFilename(@NonNull Intent intent) {
		String localFilename = intent.getStringExtra("localFilename");
		// Tries the lookup four times, with a 500 ms pause after each miss, so a row that appears
		// within about two seconds is still found. An interrupt only ends the current pause.
		for(int retry = 0; retry != 4; retry++) {
			UploadingFileObject fileObj = fileInformation.getUploadingFileFromPath(localFilename);

			//found it!
			if(fileObj!=null) {
				uploadFile(fileObj.getId());
				return;
			}

			try {
				//wait half a second, then try again
				Thread.sleep(500);
			} catch(InterruptedException e) {
				Log.d(TAG, "Thread sleeping InterruptedException ignored");
			}
		}

		Log.e(TAG, "Couldn't get file information from database for file " + localFilename);
	}

	private void doGetUploadFiles(Intent intent) {
		Log.d(TAG, "doGetUploadFiles()");

		reportProgress();
	}

	private void reportProgress() {
		synchronized(this) {
			//report upload progress of current task
			Settings settings = Settings.get();
			// Progress is sent only while auto-upload is on and a task exists; otherwise the
			// request is ignored.
			if(settings.isAutoUploadEnabled() && null != uploadTask) {
				uploadTask.reportProgress();
			}
		}
	}

	public static void notifyUiProgress(@NonNull Context context, int totalFileCount, int filesRemaining, int currentUploadFileIndex, Long currentFileId, String currentFileName, int currentFileProgress) {
		int overallProgress = overallUploadProgress(currentUploadFileIndex, currentFileProgress, totalFileCount);
		Intent intent = new Intent("com.soldetra.syncapp.PROGRESS_UPDATE");
		intent.putExtra("_id", currentFileId);
		intent.putExtra("progress", currentFileProgress);
		intent.putExtra("filename", currentFileName);
		intent.putExtra("uploadCount", filesRemaining);
		intent.putExtra("uploadFileIndex", currentUploadFileIndex);
		intent.putExtra("overallProgress", overallProgress);
		intent.putExtra("totalFileCount", totalFileCount);
		context.sendBroadcast(intent);
	}

	public static void notifyUiUploadComplete(@NonNull Context context, Long fileId, int remainingFileCount) {
		Intent intent = new Intent("com.soldetra.syncapp.UPLOAD_COMPLETE");
		intent.putExtra("progress", 0);
		intent.putExtra("_id", fileId);
		intent.putExtra("uploadCount", remainingFileCount);
		context.sendBroadcast(intent);

		// Zero remaining files also sends ALL_UPLOADS_COMPLETE.
		if(remainingFileCount == 0) {
			notifyAllUploadsStopped(context);
		}
	}

	public static void notifyAllUploadsStopped(@NonNull Context context) {
		Intent intent = new Intent("com.soldetra.syncapp.ALL_UPLOADS_COMPLETE");
		context.sendBroadcast(intent);
	}

	public static void notifyAllUploadsPaused(@NonNull Context context) {
		Intent intent = new Intent("com.soldetra.syncapp.ALL_UPLOADS_PAUSED");
		context.sendBroadcast(intent);
	}

	/**
	 * Gives each file an equal share of 100, so the result is (fileNum + fileProgress/100) /
	 * fileCount * 100, truncated. For example, fileNum 1 of 4 at 50% gives 0.25*0.5 + 1*0.25 =
	 * 0.375, so 37.
	 */
	public static int overallUploadProgress(int fileNum, int fileProgress, int fileCount) {
		double relfactor = 1.0 / fileCount;

		double relprog = relfactor * (((double)fileProgress) / 100.0);
		double basicprog = fileNum * relfactor;

		return (int)((relprog + basicprog) * 100);
	}

	@Subscribe
	public void onUploadTaskStopped(UploadTask.UploadTaskStoppedEvent event) {
		Log.d(TAG, "Service got notified that the upload task stopped");
		// The field is cleared only when the event's task is the current one. An event from a
		// replaced task therefore does not drop the newer task.
		if (event.task == this.uploadTask) {
			this.uploadTask = null;
		}
	}

	@Subscribe
	public void onLogout(LogoutEvent event) {
		// stopSelf leads to onDestroy, which cancels the task and unregisters from the bus.
		this.stopSelf();
	}

	/**
	 * Adds a file to the upload queue
	 *
	 * @param id file id
	 */
	public synchronized void uploadFile(long id) {
		// Ids that LocalFileInformation reports as already added are skipped with a warning. For a
		// new file, addFileAsUploaded runs before the queue insert.
		if(fileInformation.isFileIdAlreadyAdded(id)) {
			Log.w(TAG, "File " + id + " has already been attempted as upload (or is in queue). Skipping");
			return;
		}

		UploadingFileObject obj = fileInformation.getUploadingFileFromId(id);

		if(obj==null) {
			Log.wtf(TAG, "Tried to upload file that came back as null: " + id);
		} else {
			fileInformation.addFileAsUploaded(id, obj.getLocalFilename(), obj.getName());
			Log.checkTimeMicros(TAG, "uploadFile.obj.getDateMicros()", obj.getDateMicros());
			// The file's date in microseconds becomes crtime, so files with later dates sit nearer
			// the head of the queue.
			uploadQueue.add(obj.getId(), obj.getDateMicros());

			//broadcast the new queue size
			Intent intent = new Intent("com.soldetra.syncapp.ADDED_FILES");
			intent.putExtra("uploadCount", uploadQueue.size());
			SyncApplication.getContext().sendBroadcast(intent);

			// reportProgress locks on this service again; that lock is already held by this
			// synchronized method, and Java locks are reentrant.
			reportProgress();
		}
	}

	/**
	 * Adds files to the upload queue
	 *
	 * @param ids array of file ids
	 */
	public void uploadFiles(@NonNull long[] ids) {
		// Each id goes through uploadFile on its own, so every file sends its own ADDED_FILES
		// broadcast and progress report.
		for(Long id : ids) {
			uploadFile(id);
		}
	}
}
