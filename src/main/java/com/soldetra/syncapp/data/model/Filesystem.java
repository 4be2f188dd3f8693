/*
 * A process-wide singleton that runs account-level operations through the REST client and tracks
 * at most one foreground operation at a time. trackForegroundOperation turns an operation's
 * progress observable into a replaying ConnectableObservable and stores it in a shared volatile
 * slot. FileSystemService is told to pick it up, and the slot is cleared when the operation ends.
 * The other methods return lazy observables that fetch the auth token on subscription. They fail
 * with PublicAPIError when the token is null, and otherwise make one blocking REST call.
 */
package com.soldetra.syncapp.data.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.DeviceConfigResponse;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.service.FileSystemService;
import com.soldetra.syncapp.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

/** A singleton that handles operations on files*/
public class Filesystem {
    private static final String TAG = Log.getLogTag(Filesystem.class);

    @NonNull
    public static Filesystem fs = new Filesystem();

    private Filesystem() {
    }

    // Class to hold the info needed to receive an indication when a foreground operation is complete
    public static class ForegroundOperation {
        /**
         * Each operation type carries the string resource ids for its success and failure
         * messages.
         */
        public enum Type {
            DELETE(R.string.delete_succeeded, R.string.delete_failed),
            MOVE(R.string.move_succeeded, R.string.move_failed),
            RENAME(R.string.rename_succeeded, R.string.rename_failed),
            SHARE(R.string.share_succeeded, R.string.share_failed),
            MKDIR(R.string.mkdir_succeeded, R.string.mkdir_failed);

            public final int successStringId;
            public final int failureStringId;

            Type(int successStringId, int failureStringId) {
                this.successStringId = successStringId;
                this.failureStringId = failureStringId;
            }
        }
        public final ConnectableObservable<Integer> observable;
        public final int maxProgress;
        public final String displayTitle;
        public final Type type;

        public ForegroundOperation(ConnectableObservable<Integer> observable, int maxProgress, String displayTitle, Type type) {
            this.observable = observable;
            this.maxProgress = maxProgress;
            this.displayTitle = displayTitle;
            this.type = type;
        }
    }

    /**
     * Wraps the {@param observableOperation} so we only have one observable from which to read the updates to that
     * operation.
     *
     * @param observableOperation the operation to subscribe to
     * @param operationSize the size of the operation
     * @param displayTitle a title suitable to be displayed in notification bars, etc
     * @return the wrapper {@link ForegroundOperation} instance
     */

    @NonNull
    public synchronized ForegroundOperation trackForegroundOperation(@NonNull Observable<Integer> observableOperation, int operationSize, String displayTitle, ForegroundOperation.Type operationType) {
        // subscribeOn moves the work to the io scheduler. replay(1) keeps only the latest progress
        // value, so a subscriber that attaches late, such as the service, still sees current
        // progress and the terminal event.
        ConnectableObservable<Integer> replayedOperation = observableOperation
                .subscribeOn(Schedulers.io())
                .replay(1, Schedulers.immediate());
        ForegroundOperation foregroundOperation = new ForegroundOperation(replayedOperation, operationSize, displayTitle, operationType);
        // Registration happens before any subscription. If an operation is already running, the
        // exception is thrown here and the new observable is never connected.
        setForegroundOperation(foregroundOperation);
        // This internal subscriber frees the slot on completion or error, which lets the next
        // trackForegroundOperation call succeed. It ignores progress values.
        replayedOperation.subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                _currentForegroundOperation = null;
            }

            @Override
            public void onError(Throwable e) {
                _currentForegroundOperation = null;
            }

            @Override
            public void onNext(Integer t) {
            }
        });
        FileSystemService.trackForegroundOperation();
        // connect comes last, so the work starts only after the slot is set, the internal
        // subscriber is attached and the service has been notified.
        replayedOperation.connect();
        return foregroundOperation;
    }

    private synchronized void setForegroundOperation(ForegroundOperation operation) {
        if (_currentForegroundOperation != null) {
            // A second call while an operation is running throws instead of queueing.
            throw new UnsupportedOperationException("Only one foreground operation at a time for now");
        }
        _currentForegroundOperation = operation;
    }

    @Nullable
    private volatile ForegroundOperation _currentForegroundOperation;

    @Nullable
    public ForegroundOperation getCurrentForegroundOperation() {
        return _currentForegroundOperation;
    }

    public Observable<Double> getFractionUsed() {
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                // An override from SyncApplication takes precedence and is emitted without an auth
                // token or network call. Only a null override leads to the server query.
                final Double overrideFraction = SyncApplication.getOverrideSpaceUsed.call();
                if (overrideFraction != null) {
                    subscriber.onNext(overrideFraction);
                    subscriber.onCompleted();
                } else {
                    String authtoken = SMAccountManager.get().getAuthToken();
                    if (authtoken == null) {
                        subscriber.onError(new PublicAPIError("authtoken was null"));
                    } else {
                        try {
                            subscriber.onNext(SMRestClient.getFractionUsed(authtoken));
                            subscriber.onCompleted();
                        } catch (PublicAPIError e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
        });
    }

    public Observable<DeviceConfigResponse> getDeviceConfig() {
        return Observable.create(new Observable.OnSubscribe<DeviceConfigResponse>() {
            @Override
            public void call(Subscriber<? super DeviceConfigResponse> subscriber) {
                final String authtoken = SMAccountManager.get().getAuthToken();
                if (authtoken == null) {
                    subscriber.onError(new PublicAPIError("authtoken was null"));
                } else {
                    try {
                        // The device config comes from the REST client's bandwidth-settings call.
                        subscriber.onNext(SMRestClient.getBandwidthSettings(authtoken));
                        subscriber.onCompleted();
                    } catch (PublicAPIError e) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    public Observable<Integer> setDeviceConfig(final DeviceConfigResponse config) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // Progress here goes 0 then 1, unlike the 0 to 100 of FileObject's operations. As
                // in those, the 0 is emitted before the auth check.
                subscriber.onNext(0);
                final String authtoken = SMAccountManager.get().getAuthToken();
                if (authtoken == null) {
                    subscriber.onError(new PublicAPIError("authtoken was null"));
                } else {
                    try {
                        SMRestClient.setBandwidthSettings(config, authtoken);
                        subscriber.onNext(1);
                        subscriber.onCompleted();
                    } catch (PublicAPIError e) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

}
