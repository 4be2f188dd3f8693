/*
 * Shows one notification per DVR clip download and broadcasts the final outcome to the app. Each
 * clip id maps to a stable notification id, so begin, progress, complete and failed calls for one
 * clip replace the same notification. Once a clip completes or fails, its id is marked finished,
 * which blocks later progress, complete or failed calls until notifyDownloadWillBegin starts a new
 * download. The public notify methods are synchronized because progress comes from the sampled
 * stream's thread while completion and failure come from the main thread.
 */
package com.soldetra.syncapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.soldetra.syncapp.R;
import com.branetra.smsdk.response.DVRClipData;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class DVRDownloadServiceNotifier {
  private final Context _context;

  /**
   * Static, so ids stay unique across notifier instances in the process; the first clip gets 40000
   * and the next gets 40001.
   */
  private static int startNotificationId = 40000;
  /**
   * Clip id to notification id; entries are never removed, so a clip keeps its id across repeated
   * downloads.
   */
  private Map<String, Integer> _notificationIdMap = new HashMap<>();
  /**
   * Ids whose download already ended. Any later progress call for those ids is dropped until a new
   * download begins, so a late sampled update cannot overwrite the final notification.
   */
  private Set<Integer> _completedNotifications = new HashSet<>();

  /**
   * The builders are shared across clips, so each notify call sets the clip's text before build().
   */
  private NotificationCompat.Builder startingNotificationBuilder;
  private NotificationCompat.Builder progressNotificationBuilder;
  private NotificationCompat.Builder failedNotificationBuilder;
  private NotificationCompat.Builder successNotificationBuilder;

  private NotificationManager notifyManager;

  public DVRDownloadServiceNotifier(Context context) {
    _context = context;

    // Indeterminate bar while the request starts.
    startingNotificationBuilder = new NotificationCompat.Builder(context)
        .setContentTitle(context.getString(R.string.notification_title_dvr_clip_download_start))
        .setProgress(0, 0, true)
        .setSmallIcon(R.drawable.ic_smart_drive_notification);

    progressNotificationBuilder = new NotificationCompat.Builder(context)
        .setContentTitle(context.getString(R.string.notification_title_dvr_download_clip_progress))
        .setSmallIcon(R.drawable.ic_smart_drive_notification);

    // A zero max with indeterminate false removes the progress bar from the failed notification.
    failedNotificationBuilder = new NotificationCompat.Builder(context)
        .setContentTitle(context.getString(R.string.notification_title_dvr_clip_download_failed))
        .setProgress(0, 0, false)
        .setSmallIcon(R.drawable.ic_smart_drive_notification);

    successNotificationBuilder = new NotificationCompat.Builder(context)
        .setContentTitle(context.getString(R.string.notification_title_dvr_download_clip_complete))
        .setSmallIcon(R.drawable.ic_smart_drive_notification);

    notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public synchronized void notifyDownloadWillBegin(DVRClipData clipData) {
    int notificationId = notificationIdForClipID(clipData.id);

    // A new download of a clip whose last one ended starts its notifications over.
    _completedNotifications.remove(notificationId);
    startingNotificationBuilder.setContentText(clipData.getFancyName());
    notifyManager.notify(notificationId, startingNotificationBuilder.build());
  }

  public synchronized void notifyDownloadProgress(DVRClipDownloadProgressUpdate downloadUpdate) {
    int percentProgress = downloadUpdate.percentComplete();
    String clipId = downloadUpdate.clip.id;
    int notificationId = notificationIdForClipID(clipId);

    if (!_completedNotifications.contains(notificationId)) {
      // The bar max is 10000 because percentComplete is in hundredths of a percent, which gives
      // finer steps than 0 to 100.
      progressNotificationBuilder
          .setContentText(downloadUpdate.clip.getFancyName())
          .setProgress(10000, percentProgress, false);

      notifyManager.notify(notificationId, progressNotificationBuilder.build());

      Timber.d("sent notification");
    }
  }

  public synchronized void notifyDownloadComplete(DVRClipData clipData, File file) {
    int notificationId = notificationIdForClipID(clipData.id);

    if (!_completedNotifications.contains(notificationId)) {
      String message = String.format(_context.getString(R.string.notification_message_dvr_download_clip_success), file.getName());
      // Tapping the success notification opens the saved file with an ACTION_VIEW intent.
      Intent playIntent = getOpenFileIntent(file);
      playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, playIntent, 0);
      successNotificationBuilder.setContentText(message);
      successNotificationBuilder.setContentIntent(pendingIntent);
      notifyManager.notify(notificationId, successNotificationBuilder.build());

      // This also makes a second complete call or a later failed call for this clip do nothing
      // until the next begin.
      _completedNotifications.add(notificationId);

      // Tell the app we finished
      Intent respIntent = new Intent("com.soldetra.syncapp.dvrdownload.DOWNLOAD_COMPLETE");
      // The broadcast carries the clip id under "clip"; failures use a separate action with the
      // same extra.
      respIntent.putExtra("clip", clipData.id);
      _context.sendBroadcast(respIntent);
    }
  }

  public synchronized void notifyDownloadFailed(DVRClipData clipData) {
    int notificationId = notificationIdForClipID(clipData.id);

    if (!_completedNotifications.contains(notificationId)) {
      String message = clipData.getFancyName();
      failedNotificationBuilder.setContentText(message);
      notifyManager.notify(notificationId, failedNotificationBuilder.build());

      _completedNotifications.add(notificationId);

      // Tell the app we failed
      Intent respIntent = new Intent("com.soldetra.syncapp.dvrdownload.DOWNLOAD_FAILED");
      respIntent.putExtra("clip", clipData.id);
      _context.sendBroadcast(respIntent);
    }
  }

  /**
   * Not synchronized itself; it is only called from the synchronized notify methods, which guard
   * the map.
   */
  private int notificationIdForClipID(String clipId) {
    int notificationId;
    if (_notificationIdMap.containsKey(clipId)) {
      notificationId = _notificationIdMap.get(clipId);
    } else {
      notificationId = startNotificationId++;
      _notificationIdMap.put(clipId, notificationId);
    }
    return notificationId;
  }

  /**
   * Builds an ACTION_VIEW intent with a file Uri and the MIME type looked up from its extension;
   * the type is null when MimeTypeMap does not know the extension.
   */
  public static Intent getOpenFileIntent(File file) {

    Uri uri = Uri.fromFile(file);

    MimeTypeMap mime = MimeTypeMap.getSingleton();

    String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String type = mime.getMimeTypeFromExtension(ext);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, type);

    return intent;
  }

  /**
   * Immutable snapshot of one progress callback for a clip.
   */
  public static class DVRClipDownloadProgressUpdate {

    public final DVRClipData clip;
    public final long bytesRead;
    public final long contentLength;
    public final boolean finished;

    public DVRClipDownloadProgressUpdate(DVRClipData clip, long bytesRead, long contentLength, boolean finished) {
      this.clip = clip;
      this.bytesRead = bytesRead;
      this.contentLength = contentLength;
      this.finished = finished;
    }

    /**
     * Returns hundredths of a percent from 0 to 10000: 2500 of 10000 bytes gives 0.25 × 10000 =
     * 2500, and a finished update returns 10000 whatever the byte counts.
     */
    public int percentComplete() {
      return finished ? 10000 : (int) ((double) bytesRead / (double) contentLength * 10000);
    }
  }
}
