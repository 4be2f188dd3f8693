/*
 * Reads how much storage is used, combines it with DVR space status when the user has a DVR, and
 * publishes each result to SyncApplication.spaceUsed. Each start command injects dependencies,
 * subscribes to the stream on the IO scheduler and delivers results on the main thread. The
 * service stops itself when the stream completes or fails, or when a LogoutEvent arrives.
 */
package com.soldetra.syncapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;
import com.branetra.smsdk.service.DVR;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SpaceCheckService extends Service {

    private static final String TAG = Log.getLogTag(SpaceCheckService.class);

    /**
     * Filled by the component's inject call in onStartCommand, so it is null until the first start
     * command.
     */
    @Inject DVR _dvr;

    @Override
    public void onCreate() {
        super.onCreate();
        SyncApplication.bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncApplication.bus.unregister(this);
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        stopSelf();
    }

    private Observable<SpaceUsedStatus> getObservable() {
        if(Settings.get().userHasDVR()) {
            // zip pairs the nth fraction with the nth DVR status, so it waits for both sides and
            // emits only as many statuses as the shorter source.
            return Observable.zip(Filesystem.fs.getFractionUsed(), _dvr.getSpaceStatus(), SpaceUsedStatus::new);
        }
        // Without a DVR each fraction is wrapped with a null DVR status, so the DVR fields of the
        // emitted status stay null.
        return Filesystem.fs.getFractionUsed()
                .map((d) -> new SpaceUsedStatus(d, null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Injection runs on every start, before getObservable reads _dvr.
        SyncApplication.getContext().getComponent().inject(this);
        getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SpaceUsedStatus>() {
                    @Override
                    public void onCompleted() {
                        SpaceCheckService.this.stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error checking space used", e);
                        // An error stops the service just as completion does, so it does not keep
                        // running after a failed check.
                        stopSelf();
                    }

                    @Override
                    public void onNext(SpaceUsedStatus smSpaceUsed) {
                        // Pushes each status to the app-wide spaceUsed field on the main thread.
                        SyncApplication.spaceUsed.onNext(smSpaceUsed);
                    }
                });

        // if the service is killed to free up resources, the service will not be restarted
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

}
