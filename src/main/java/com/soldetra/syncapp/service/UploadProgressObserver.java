/*
 * Turns upload-related broadcasts into RxJava streams that the UI can subscribe to at any time.
 * The constructor registers three receivers on a Handler of the constructing thread. It connects a
 * replay(1) connectable observable over each receiver at once, so the streams run from
 * construction onward and a late subscriber first receives the most recent item. Multi-file
 * progress is grouped into sessions: the outer stream emits one BehaviorSubject per session, and
 * that subject carries the session's UploadProgressUpdate values until the session ends. The other
 * two streams report how many files were added and that a file finished uploading.
 */
package com.soldetra.syncapp.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class UploadProgressObserver {
    private static final String TAG = Log.getLogTag(UploadProgressObserver.class);

    /**
     * Outer stream of per-session inner streams; replaying one item gives a late subscriber the
     * latest session subject, which itself replays its latest update.
     */
    private ConnectableObservable<Observable<UploadProgressUpdate>> _uploadObservable;
    private ConnectableObservable<Integer> _filesAddedObservable;
    private ConnectableObservable<Boolean> _fileUploadCompleteObservable;

    public static final String PROGRESS_UPDATE_BROADCAST_ACTION = "com.soldetra.syncapp.PROGRESS_UPDATE";
    public static final String ALL_UPLOADS_COMPLETE_BROADCAST_ACTION = "com.soldetra.syncapp.ALL_UPLOADS_COMPLETE";
    public static final String ALL_UPLOADS_PAUSED_BROADCAST_ACTION = "com.soldetra.syncapp.ALL_UPLOADS_PAUSED";
    public static final String UPLOAD_COMPLETE_BROADCAST_ACTION = "com.soldetra.syncapp.UPLOAD_COMPLETE";
    public static final String ADDED_FILES_BROADCAST_ACTION = "com.soldetra.syncapp.ADDED_FILES";

    /**
     * Actions sent by SingleFileUploadService; none of the receivers registered in this class
     * listen for them.
     */
    public final static String SINGLE_FILE_PROGRESS_UPDATE_BROADCAST_ACTION = 
            "com.soldetra.syncapp.singleupload.PROGRESS_UPDATE";
    public final static String SINGLE_FILE_UPLOAD_COMPLETE_BROADCAST_ACTION = 
            "com.soldetra.syncapp.singleupload.UPLOAD_COMPLETE";
    public final static String SINGLE_FILE_UPLOAD_FAILED_BROADCAST_ACTION = 
            "com.soldetra.syncapp.singleupload.UPLOAD_FAILED";

    /**
     * Immutable snapshot of one progress broadcast; the private constructor means only this class
     * builds it, in getUpdate.
     */
    public static class UploadProgressUpdate {
        public final int totalOperations;
        public final int currentUploadIndex;
        public final int overallProgress;
        public final long uploadingFileId;
        public final int currentFileProgress;
        public final int filesRemaining;

        private UploadProgressUpdate(int totalOperations, int currentUploadIndex, int overallProgress, long uploadingFileId, int currentFileProgress, int filesRemaining) {
            this.totalOperations = totalOperations;
            this.currentUploadIndex = currentUploadIndex;
            this.overallProgress = overallProgress;
            this.uploadingFileId = uploadingFileId;
            this.currentFileProgress = currentFileProgress;
            this.filesRemaining = filesRemaining;
        }

        @Override
        public String toString() {
            return "filesRemaining: " + this.filesRemaining + " currentFileProgress: " + currentFileProgress + " uploadingFileId: " + uploadingFileId;
        }
    }

    public UploadProgressObserver() {
        this.registerReceivers();
    }

    private void registerReceivers() {
        // new Handler() binds to the looper of the constructing thread, so the observer must be
        // created on a thread with a looper, and all three receivers deliver on that thread.
        final Handler handler = new Handler();

        final IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(ALL_UPLOADS_COMPLETE_BROADCAST_ACTION);
        intentToReceiveFilter.addAction(ALL_UPLOADS_PAUSED_BROADCAST_ACTION);
        intentToReceiveFilter.addAction(PROGRESS_UPDATE_BROADCAST_ACTION);

        // Because of replay, this OnSubscribe runs once at connect, so a single receiver feeds
        // every subscriber.
        _uploadObservable = Observable.create(new Observable.OnSubscribe<Observable<UploadProgressUpdate>>() {
                    @Override
                    public void call(Subscriber<? super Observable<UploadProgressUpdate>> uploadSubscriber) {

                        RxBroadcast.fromBroadcast(SyncApplication.getContext(), intentToReceiveFilter, null, handler)
                                .subscribe(new Action1<Intent>() {
                                    // Current session subject; null means no session is open, and
                                    // only this receiver's callbacks touch it, all on the handler
                                    // thread.
                                    BehaviorSubject<UploadProgressUpdate> progressSubject = null;

                                    @Override
                                    public void call(Intent broadcast) {
                                        final String action = broadcast.getAction();

                                        if (PROGRESS_UPDATE_BROADCAST_ACTION.equals(action)) {
                                            // The first progress broadcast after a session closes
                                            // opens a new one and emits its subject on the outer
                                            // stream before any update is pushed into it.
                                            if (progressSubject == null) {
                                                progressSubject = BehaviorSubject.create();
                                                uploadSubscriber.onNext(progressSubject);
                                            }
                                            final UploadProgressUpdate update = getUpdate(broadcast);
                                            // A broadcast with no files remaining, or with no
                                            // uploadCount extra so that getUpdate gives -1, closes
                                            // the session instead of emitting; e.g. counts 3, 2,
                                            // 1, 0 deliver three updates and then complete the
                                            // subject.
                                            if (update.filesRemaining > 0) {
                                                progressSubject.onNext(update);
                                            } else {
                                                progressSubject.onCompleted();
                                                progressSubject = null;
                                            }
                                        } else if (ALL_UPLOADS_COMPLETE_BROADCAST_ACTION.equals(action)
                                                || ALL_UPLOADS_PAUSED_BROADCAST_ACTION.equals(action)) {
                                            // Completion or pause closes any open session, so the
                                            // next progress broadcast starts a fresh subject.
                                            if (progressSubject != null)
                                                progressSubject.onCompleted();
                                            progressSubject = null;
                                        }
                                    }
                                });
                    }
                })
                .replay(1, Schedulers.immediate());

        // Connecting here starts listening immediately instead of waiting for a subscriber.
        _uploadObservable.connect();

        //listener for files added to uploads table
        {
            IntentFilter uiRefreshFilter = new IntentFilter(ADDED_FILES_BROADCAST_ACTION);
            _filesAddedObservable = RxBroadcast.fromBroadcast(SyncApplication.getContext(), uiRefreshFilter, null, handler)
                    .map(new Func1<Intent, Integer>() {
                        @Override
                        public Integer call(Intent intent) {
                            // A missing uploadCount extra is read as 0.
                            return intent.getIntExtra("uploadCount", 0);
                        }
                    })
                    .debounce(1, TimeUnit.SECONDS)
                    .replay(1, Schedulers.immediate());
            _filesAddedObservable.connect();
        }

        //listener for completed file uploads
        {
            IntentFilter uiRefreshFilter = new IntentFilter(UPLOAD_COMPLETE_BROADCAST_ACTION);
            _fileUploadCompleteObservable = RxBroadcast.fromBroadcast(SyncApplication.getContext(), uiRefreshFilter, null, handler)
                    .map(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            // The intent's content is not read; each completion becomes a single
                            // true.
                            return true;
                        }
                    })
                    .onBackpressureDrop()
                    .replay(1, Schedulers.immediate());
            _fileUploadCompleteObservable.connect();
        }

    }


    //emits observables for the current upload session, and then they emit updates
    public Observable<Observable<UploadProgressUpdate>> progressUpdateObservable() {
        return _uploadObservable;
    }

    public Observable<Integer> filesAddedObservable() {
        return _filesAddedObservable;
    }

    public Observable<Boolean> fileUploadCompleteObservable() {
        return _fileUploadCompleteObservable;
    }

    private UploadProgressUpdate getUpdate(Intent broadcast) {
        // Missing extras default to -1 for uploadCount and _id and to 0 for the rest; -1 for
        // uploadCount makes the session logic above treat the broadcast as the end of the session.
        int filesRemaining = broadcast.getIntExtra("uploadCount", -1);
        long uploadingFileId = broadcast.getLongExtra("_id", -1);
        int totalOperations = broadcast.getIntExtra("uploadFileIndex", 0);
        int overallProgress = broadcast.getIntExtra("overallProgress", 0);
        int totalFileCount = broadcast.getIntExtra("totalFileCount", 0);
        int progress = broadcast.getIntExtra("progress", 0);

        // Through the locals above, the uploadFileIndex extra lands in currentUploadIndex and
        // totalFileCount lands in totalOperations.
        UploadProgressUpdate updateObject = new UploadProgressUpdate(totalFileCount, totalOperations, overallProgress, uploadingFileId, progress, filesRemaining);
        return updateObject;
    }
}
