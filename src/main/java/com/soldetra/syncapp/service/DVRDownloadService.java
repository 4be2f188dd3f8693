/*
 * Downloads DVR clips to external storage as a started service, with at most one download per clip
 * id at a time, and reports each step through DVRDownloadServiceNotifier. onStartCommand parses
 * the clip from the clipJson extra, records its id, and chains the network download into a file
 * write on the io scheduler, with results delivered on the main thread. Progress callbacks feed a
 * PublishSubject that one throttled subscription, made in onCreate, turns into notification
 * updates. Ending a clip removes its id, and the service stops itself when none remain or on a
 * LogoutEvent.
 */
package com.soldetra.syncapp.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.service.DVRDownloadServiceNotifier.DVRClipDownloadProgressUpdate;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;
import com.branetra.smsdk.response.DVRClipData;
import com.branetra.smsdk.service.DVR;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class DVRDownloadService extends Service {

  private static final String TAG = Log.getLogTag(DVRDownloadService.class);
  private static int PENDING_INTENT_ID = 141242;

  private CompositeSubscription _downloadSubscriptions = new CompositeSubscription();
  private PublishSubject<DVRClipDownloadProgressUpdate> _downloadProgressSubject = PublishSubject.create();
  private Subscription _progressSubscription;
  private DVRDownloadServiceNotifier _notifier;
  /**
   * Clip ids with a download in flight; touched only on the main thread, from onStartCommand and
   * the observeOn(mainThread) callbacks.
   */
  private Set<String> _currentDownloads = new HashSet<>();

  @Inject
  DVR _dvr;

  @Override
  public void onCreate() {
    super.onCreate();
    SyncApplication.getContext().getComponent().inject(this);
    SyncApplication.bus.register(this);

    _notifier = new DVRDownloadServiceNotifier(this);

    // sample passes on only the latest update in each 250 ms window, so ten callbacks within one
    // window yield a single notification update.
    _progressSubscription = _downloadProgressSubject
        .sample(250, TimeUnit.MILLISECONDS)
        .subscribe(new Subscriber<DVRClipDownloadProgressUpdate>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {
            Timber.wtf(e, "error with progress updates");
          }

          @Override
          public void onNext(DVRClipDownloadProgressUpdate dvrClipDownloadProgressUpdate) {
            onDownloadProgress(dvrClipDownloadProgressUpdate);
          }
        });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    SyncApplication.bus.unregister(this);
    if (_progressSubscription != null) {
      _progressSubscription.unsubscribe();
    }
    if (!_downloadSubscriptions.isUnsubscribed()) {
      _downloadSubscriptions.unsubscribe();
    }
  }

  @Subscribe
  public void onLogout(LogoutEvent event) {
    stopSelf();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DVRClipData clip;
    try {
      // A parse failure reported as IOException becomes an unchecked DVRClipDownloadException
      // thrown out of onStartCommand.
      clip = LoganSquare.parse(intent.getStringExtra("clipJson"), DVRClipData.class);
    } catch (IOException e) {
      throw new DVRClipDownloadException("you must provide clip data", e);
    }

    // A start for a clip that is already downloading is ignored; the clip can be fetched again
    // once its download has ended.
    if (!_currentDownloads.contains(clip.id)) {
      _currentDownloads.add(clip.id);

      _notifier.notifyDownloadWillBegin(clip);
      Subscription downloadSubscription = _dvr.downloadDVRClip(clip.id, (bytesRead, contentLength, done) -> {
        _downloadProgressSubject.onNext(new DVRClipDownloadProgressUpdate(clip, bytesRead, contentLength, done));
      }).flatMap(new Func1<ResponseBody, Observable<File>>() {
        @Override
        public Observable<File> call(ResponseBody responseBody) {
          return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
              File downloadedClipFile = fileForDownloadingDVRClip(clip);
              BufferedSink sink = null;
              try {
                sink = Okio.buffer(Okio.sink(downloadedClipFile));

                sink.writeAll(responseBody.source());
                sink.close();

                subscriber.onNext(downloadedClipFile);
                subscriber.onCompleted();
              } catch (IOException e) {
                // After a failed write the partial file is deleted before the error is passed on,
                // so no truncated clip stays on disk.
                closeQuietly(sink);
                downloadedClipFile.delete();
                subscriber.onError(e);
              } finally {
                responseBody.close();
              }
            }
          });
        }
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<File>() {
            // Empty because onNext already finished the clip; these callbacks run on the main
            // thread, while the request and the disk write run on the io scheduler.
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
              // Network and disk errors both land here, and either one clears the id and shows the
              // failed notification.
              Timber.e(e, "error downloading file to disk");
              onDownloadFailed(clip);
            }

            @Override
            public void onNext(File file) {
              Timber.d("successfully downloaded file! %s", file.getAbsolutePath());
              onDownloadFinished(clip, file);
            }
          });

      _downloadSubscriptions.add(downloadSubscription);
    }

    // START_NOT_STICKY means a killed service is not restarted just to resume, so unfinished
    // downloads are not retried.
    return START_NOT_STICKY;
  }

  private void onDownloadProgress(DVRClipDownloadProgressUpdate dvrClipDownloadProgressUpdate) {
    _notifier.notifyDownloadProgress(dvrClipDownloadProgressUpdate);
  }

  /**
   * The id is released first; if it was the last one, stopSelf is requested, yet scanning and
   * notifying below still run.
   */
  private void onDownloadFinished(DVRClipData clip, File file) {
    cleanupDownload(clip);
    scanMedia(file);
    _notifier.notifyDownloadComplete(clip, file);
  }

  private void onDownloadFailed(DVRClipData clip) {
    cleanupDownload(clip);
    _notifier.notifyDownloadFailed(clip);
  }

  /**
   * With two clips downloading, the first to finish leaves the service running; only an empty set
   * stops it.
   */
  private void cleanupDownload(DVRClipData clipData) {
    _currentDownloads.remove(clipData.id);

    if (_currentDownloads.size() == 0) {
      stopSelf();
    }
  }

  /**
   * Returns the first unused name in the clips folder: the clip's file name plus extension, then
   * with _1, _2 and so on before the extension, e.g. clip, clip_1, clip_2 when the first two
   * exist.
   */
  private File fileForDownloadingDVRClip(DVRClipData clip) {
    File downloads = new File(Environment.getExternalStorageDirectory(), "BranetraDVRClips");
    // mkdirs returns false when the folder already exists, so only a false result with no
    // directory present counts as an error.
    if (!downloads.mkdirs() && !downloads.isDirectory()) {
      throw new RuntimeException("Couldn't make dvr clips download dir. Weird. That shouldn't happen.");
    }

    int increment = 0;
    File file;
    do {
      String filename = clip.getFileName() + (increment == 0 ? "" : "_" + increment) + clip.getExtension();
      file = new File(downloads, filename);
      increment++;
    } while (file.exists());

    return file;
  }

  /**
   * Asks the media scanner to index the new file so media apps can see it.
   */
  private void scanMedia(File file) {
    Uri uri = Uri.fromFile(file);
    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
    sendBroadcast(scanFileIntent);
  }

  /**
   * Close errors are swallowed here so they cannot replace the write error being reported.
   */
  private static void closeQuietly(@Nullable BufferedSink sink) {
    if (sink != null) {
      try {
        sink.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static class DVRClipDownloadException extends IllegalArgumentException {
    public DVRClipDownloadException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
