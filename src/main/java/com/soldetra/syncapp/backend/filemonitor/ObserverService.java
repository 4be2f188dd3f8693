/*
 * Background service that watches the public DCIM, Pictures and Downloads directories and their
 * media subdirectories, and keeps uploads going. Each start command queues any pending files not
 * yet added to UploadService on an RxJava io thread, then builds the watch tree only if no
 * observers exist yet. The observer map is shared with MediaObserver, which calls watch for new
 * subdirectories and remove when its directory is deleted, so both methods are synchronized on the
 * service. A logout event stops the service, and onDestroy stops every observer.
 */
package com.soldetra.syncapp.backend.filemonitor;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ObserverService extends Service {
    private static final String TAG = Log.getLogTag(ObserverService.class);
    /**
     * Keyed by canonical path, so different routes to the same directory share one observer;
     * guarded by this service's monitor.
     */
    @NonNull
    private HashMap<String, MediaObserver> observers;

    public ObserverService() {
        super();
        observers = new HashMap<>();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets onLogout receive LogoutEvent; it is undone in onDestroy.
        SyncApplication.bus.register(this);
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand()");
        // The upload scan reads local file information, so it runs off the main thread;
        // subscribe() is called with no result handlers.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                uploadInitialFiles();
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        // Observers survive repeated start commands, so the tree is only built once per service
        // instance; START_STICKY asks the system to restart the service if it is killed.
        if(this.observers.size() <= 0) {
            addDir(Environment.DIRECTORY_DCIM);
            addDir(Environment.DIRECTORY_PICTURES);
            addDir(Environment.DIRECTORY_DOWNLOADS);
        }
        return START_STICKY;
    }

    /**
     * Queues an upload for the pending files that have not been added yet;
     * if there are none, just starts the pending uploads.
     */
    private void uploadInitialFiles() {
        // Collects pending ids that are not yet added, e.g. pending 1, 2, 3 with 2 already added
        // gives [1, 3].
        LocalFileInformation fileInformation = new LocalFileInformation(this);
        ArrayList<Long> ids = new ArrayList<>();
        for(long fileId: fileInformation.getFilesToUpload()) {
            if(!fileInformation.isFileIdAlreadyAdded(fileId)) {
                ids.add(fileId);
            }
        }
        if (ids.size() > 0) {
            // start the upload service for remaining files
            long[] aids = new long[ids.size()];
            for(int i=0; i < ids.size(); i++) {
                aids[i] = ids.get(i);
            }
            Intent i = new Intent(
                    "com.soldetra.syncapp.UPLOAD_FILE",
                    null,
                    this,
                    UploadService.class);
            i.putExtra("ids", aids);
            Log.d(TAG, "Broadcasting startService: " + i);
            startService(i);
        } else {
            startService(new Intent(
                    "com.soldetra.syncapp.START_UPLOADS",
                    null,
                    this,
                    UploadService.class));
        }
    }

    private void addDir(String environmentDir) {
        this.addDir(Environment.getExternalStoragePublicDirectory(environmentDir));
    }

    /**
     * Descent stops whenever watch returns false, so a directory already watched or reached again
     * through a symlink is not walked twice.
     */
    private void addDir(@NonNull File root) {
        if(watch(root)) {
            File[] list = root.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (isPossibleMediaDir(f)) {
                        this.addDir(f);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a new observer is created; a failed canonical-path lookup or an
     * existing key returns false.
     */
    synchronized boolean watch(@NonNull File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch(IOException e) {
            Log.w(TAG, "error getting dir path: ", e);
            return false;
        }
        if(!this.observers.containsKey(path)) {
            MediaObserver observer = new MediaObserver(this, path);
            //noinspection HardCodedStringLiteral
            Log.i(TAG, "Watching " + path);
            observer.startWatching();
            this.observers.put(path, observer);
            return true;
        }
        return false;
    }

    synchronized void remove(@NonNull MediaObserver observer) {
        this.observers.remove(observer.getAbsolutePath());
    }

    boolean isPossibleMediaDir(@NonNull File f) {
        // Hidden directories and directories holding a ".nomedia" file are excluded; MediaObserver
        // uses the same test for new subdirectories.
        return f.isDirectory() && !f.getName().startsWith(".") && !new File(f, ".nomedia").exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncApplication.bus.unregister(this);
        Log.e(TAG, "Destroying");
        synchronized (this) {
            // Iterates over a copy because stopWatching calls remove, which would change the map
            // during iteration; the reentrant lock lets remove run inside this block.
            for(MediaObserver observer : new ArrayList<>(this.observers.values())) {
                observer.stopWatching();
            }
            this.observers.clear();
        }
    }
}
