/*
 * Keeps the app in the foreground while one filesystem operation runs, with a progress
 * notification. trackForegroundOperation starts the service, and onStartCommand takes the
 * operation Filesystem.fs currently reports and subscribes to its integer progress stream. The
 * first progress value promotes the service to the foreground under notification id 100, later
 * values update that notification, and completion or error replaces it with the operation type's
 * success or failure text and stops the service. A LogoutEvent also stops it.
 */
package com.soldetra.syncapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.Subscription;

public class FileSystemService extends Service {

  private static final String TAG = Log.getLogTag(FileSystemService.class);
  private static int PROGRESS_NOTIFICATION_ID = 100;

  @Nullable
  private Filesystem.ForegroundOperation _currentForegroundOperation;
  private NotificationManager _notificationManager;
  private NotificationCompat.Builder _progressNotification;
  /**
   * Chooses between startForeground on the first progress value and a plain notify afterwards.
   */
  private boolean _isStartedForeground = false;
  @Nullable
  private Subscription _subscription;

  @Override
  public void onCreate() {
    super.onCreate();
    _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    _progressNotification = new NotificationCompat.Builder(getApplicationContext())
        .setSmallIcon(R.drawable.ic_smart_drive_notification)
        .setOngoing(true);

    SyncApplication.bus.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (_subscription != null) {
      _subscription.unsubscribe();
    }
    SyncApplication.bus.unregister(this);
  }

  @Subscribe
  public void onLogout(LogoutEvent event) {
    stopSelf();
  }

  /**
   * Starting a service that is already running just calls onStartCommand again, and there a
   * tracked operation causes the request to be ignored.
   */
  public static void trackForegroundOperation() {
    Intent serviceIntent = new Intent(SyncApplication.getContext(), FileSystemService.class);
    SyncApplication.getContext().startService(serviceIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only one tracked operation is allowed per service instance. A second start while one is
    // tracked is ignored.
    if (_currentForegroundOperation != null) {
      Log.d(TAG, "cannot track multiple operations in the foreground yet");
      return START_STICKY;
    }
    // If no operation is current, nothing is subscribed and no notification appears.
    _currentForegroundOperation = Filesystem.fs.getCurrentForegroundOperation();

    if (_currentForegroundOperation != null) {
      _progressNotification.setContentTitle(_currentForegroundOperation.displayTitle);
      // Captured so the callbacks can pick the ending message by operation type.
      final Filesystem.ForegroundOperation.Type type = _currentForegroundOperation.type;

      _subscription = _currentForegroundOperation.observable
          .subscribe(new Subscriber<Integer>() {
          @Override
          public void onCompleted() {
            Log.d(TAG, "operation progress finished on service, shutting down");
            onOperationComplete(type.successStringId);
          }

          @Override
          public void onError(Throwable e) {
            Log.d(TAG, "error reported on the service, notifying and shutting down");
            onOperationComplete(type.failureStringId);
          }

          @Override
          public void onNext(Integer progress) {
            onFilesystemOperationProgress(progress);
          }
        });
    }
    return START_STICKY;
  }

  /**
   * Leaves the notification in place but dismissible: setOngoing(false) and stopForeground(false)
   * keep it showing after the service stops, with the final message as its text.
   */
  private synchronized void onOperationComplete(int endingMessage) {
    Notification notification = _progressNotification
        .setContentText(getString(endingMessage))
        .setOngoing(false)
        .build();

    _notificationManager.notify(PROGRESS_NOTIFICATION_ID, notification);

    stopForeground(false);
    stopSelf();
  }

  /**
   * A value above 0 is shown out of 100, so 40 gives a 40% bar; 0 or a negative value shows an
   * indeterminate bar instead.
   */
  private void onFilesystemOperationProgress(Integer progress) {
    String tickerText = "File Operation Progress";
    if (progress > 0) {
      _progressNotification.setProgress(100, progress, false);
    } else {
      _progressNotification.setProgress(0, 0, true);
    }
    _progressNotification.setTicker(tickerText);

    if (!_isStartedForeground) {
      _isStartedForeground = true;
      startForeground(PROGRESS_NOTIFICATION_ID, _progressNotification.build());
    } else {
      _notificationManager.notify(PROGRESS_NOTIFICATION_ID, _progressNotification.build());
    }
  }

  @NonNull
  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not offered; the service is only used as a started service through
    // trackForegroundOperation.
    throw new UnsupportedOperationException("We don't currently support binding. Have a nice day.");
  }
}
