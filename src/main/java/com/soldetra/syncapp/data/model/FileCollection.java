/*
 * Wraps a list of file objects and runs bulk remote operations on it (move, delete and share),
 * each as an Rx observable that does its work when subscribed. Move and delete first fetch the
 * auth token, emit 0 and then a percentage after each file, and on success push the given cache
 * identifier into a publish subject. The constructor's main-thread subscription to that subject
 * drops the matching cache entry and announces the invalidation on the application bus. Share
 * emits one item and posts the resulting link on the bus. The collection is parcelled as a typed
 * list of its files.
 */
package com.soldetra.syncapp.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.event.ShareGeneratedEvent;
import com.soldetra.syncapp.loader.CachedLoader;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class FileCollection implements Parcelable, Iterable<FileObject> {

    private static final String TAG = Log.getLogTag(FileCollection.class);

    /**
     * Rebuilds the collection from the typed list written by writeToParcel; the new instance gets
     * its own invalidation subject through the public constructor.
     */
    public static final Parcelable.Creator<FileCollection> CREATOR = new Parcelable.Creator<FileCollection>() {
        @NonNull
        public FileCollection createFromParcel(@NonNull Parcel source) {
            ArrayList<FileObject> files = new ArrayList<>();
            source.readTypedList(files, FileObject.CREATOR);
            return new FileCollection(files);
        }

        @NonNull
        public FileCollection[] newArray(int size) {
            return new FileCollection[size];
        }
    };

    @NonNull
    private PublishSubject<CacheFQID> _cacheInvalidationSubject = PublishSubject.create();
    /**
     * Stored without copying, so iteration, getFiles and the operations all work on the caller's
     * list.
     */
    private List<FileObject> _files;

    public FileCollection(List<FileObject> files) {
        _files = files;

        // Kept for the object's whole lifetime; every ID emitted later is handed to
        // invalidateCache on the main thread.
        _cacheInvalidationSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CacheFQID>() {
            @Override
            public void call(CacheFQID id) {
                invalidateCache(id);
            }
        });
    }

    /**
     * The singleton list is immutable, so this collection cannot grow or shrink.
     */
    FileCollection(FileObject file) {
        this(Collections.singletonList(file));
    }

    public int size() {
        return _files.size();
    }

    @NonNull
    public Observable<Integer> move(@NonNull final FileObject target, @NonNull final CacheFQID cacheId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(@NonNull Subscriber<? super Integer> subscriber) {
                try {
                    // Emits 0 before the token lookup and any network call.
                    subscriber.onNext(0);
                    int percentProgress;
                    String authtoken = SMAccountManager.get().getAuthToken();
                    // A missing token fails the stream before any file is touched.
                    if (Strings.isNullOrEmpty(authtoken)) {
                        subscriber.onError(new IllegalStateException("authentication error during delete"));
                    } else {

                        int numCompleted = 0;
                        for (FileObject item : _files) {
                            Log.d(TAG, "Moving " + item);
                            // Each item moves from its own parent to target and keeps its name; a
                            // PublicAPIError from any item ends the loop, leaving earlier items
                            // moved and skipping invalidation.
                            SMRestClient.move(authtoken, item, item.getParent(), target, item.getName());
                            Log.d(TAG, "Successfully moved " + item.getName());

                            numCompleted++;
                            // Progress is the share done, truncated to an int: with 3 files this
                            // emits 33, 66 and 100.
                            percentProgress = (int) (((double) numCompleted / _files.size()) * 100);
                            subscriber.onNext(percentProgress);
                        }

                        // Invalidation happens only once every item has moved, and before
                        // onCompleted.
                        _cacheInvalidationSubject.onNext(cacheId);
                        subscriber.onCompleted();
                    }
                } catch (PublicAPIError error) {
                    subscriber.onError(error);
                }
            }
        });
    }

    @NonNull
    public Observable<Integer> delete(@NonNull final CacheFQID cacheId) {
        // A null or empty list completes at once without emitting, so subscribers never see the
        // initial 0.
        if (_files == null || _files.size() <= 0) {
            return Observable.empty();
        }

        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(@NonNull Subscriber<? super Integer> subscriber) {
                subscriber.onNext(0);

                String authtoken = SMAccountManager.get().getAuthToken();
                if (Strings.isNullOrEmpty(authtoken)) {
                    subscriber.onError(new IllegalStateException("authentication error during delete"));
                } else {
                    int numProcessed = 0;
                    int percentProgress;
                    for (FileObject item : _files) {
                        // A status below 500, such as 404, is logged and the file still counts as
                        // processed; a status of 500 or above ends the stream with no
                        // invalidation.
                        try {
                            SMRestClient.delete(authtoken, item);
                        } catch (PublicAPIError e) {
                            Log.e(TAG, "Error deleting file", e);
                            if (e.getStatusCode() >= 500) {
                                subscriber.onError(e);
                                return;
                            }
                        }
                        numProcessed++;
                        // With 4 files this emits 25, 50, 75 and 100.
                        percentProgress = (int) (((double) numProcessed / _files.size()) * 100);
                        subscriber.onNext(percentProgress);
                    }

                    _cacheInvalidationSubject.onNext(cacheId);
                    subscriber.onCompleted();
                }
            }
        });
    }

    @NonNull
    public Observable<Integer> generateShareLink() {
        // Unlike delete, a null or empty list throws at call time instead of returning an empty
        // stream.
        if (_files == null || _files.size() <= 0) {
            throw new RuntimeException("Tried to share no files");
        }

        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(@NonNull Subscriber<? super Integer> subscriber) {
                String authtoken = SMAccountManager.get().getAuthToken();
                if (Strings.isNullOrEmpty(authtoken)) {
                    subscriber.onError(new IllegalStateException("authentication error while generation share"));
                } else {
                    try {
                        String result;
                        // One file gets a single share; several go into one gallery request, and
                        // either way one string comes back.
                        if (_files.size() == 1) {
                            result = SMRestClient.createShare(authtoken, _files.get(0));
                        } else {
                            result = SMRestClient.createGallery(authtoken, _files);
                        }

                        // The emitted 1 only marks completion; the link itself travels on the bus,
                        // not through the observable.
                        subscriber.onNext(1);
                        SyncApplication.bus.post(new ShareGeneratedEvent(result));
                    } catch (PublicAPIError e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Removes the entry with the ID's cache key from the cache named by its cache name, then posts
     * a CacheInvalidEvent for that ID on the bus; a null ID does nothing.
     */
    private void invalidateCache(@Nullable CacheFQID id) {
        if (id != null) {
            SyncApplication.getContext().getCacheByName(id.cacheName).forget(id.cacheKey);
            SyncApplication.bus.post(new CachedLoader.CacheInvalidEvent(id));
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Only the list is written; the subject is not, and the unparcelled copy creates a fresh
        // one.
        dest.writeTypedList(_files);
    }

    @NonNull
    public Iterator<FileObject> iterator() {
        // Iterates the backing list directly, so removal through the iterator changes it wherever
        // the list allows removal.
        return _files.iterator();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<FileObject> getFiles() {
        return _files;
    }
}
