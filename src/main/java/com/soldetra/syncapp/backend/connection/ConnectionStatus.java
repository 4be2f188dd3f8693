/*
 * Tracks whether the device's Wi-Fi network is connected and offers that state three ways: as a
 * direct check, as a hot stream driven by connectivity broadcasts, and as an upload gate combined
 * with user settings. The constructor builds the broadcast stream and connects it immediately, so
 * broadcasts are mapped to fresh Wi-Fi checks from construction on, whether or not anyone
 * subscribes. A Wi-Fi lock is taken and dropped under a static reference count, so every
 * acquireLock must be paired with a releaseLock.
 */
package com.soldetra.syncapp.backend.connection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;

public class ConnectionStatus {
    private static final String TAG = Log.getLogTag(ConnectionStatus.class);

    /**
     * Static, so the count and its monitor are shared by every ConnectionStatus instance, even
     * though each instance owns its own wifiLock.
     */
    private static final WifiRefCount wifiRefCount = new WifiRefCount();
    private ConnectivityManager connManager;
    /**
     * Published stream, so one broadcast registration feeds every subscriber.
     */
    private final ConnectableObservable<Boolean> _connectionStatusObservable;
    private WifiManager.WifiLock wifiLock;

    private static class WifiRefCount { private int count = 0; }

    public ConnectionStatus() {
        final Context context = SyncApplication.getContext();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PeriodUpdateWifiLock");

        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        _connectionStatusObservable = setupWifiListener(context);
        // Without connect() the published stream never registers for broadcasts and subscribers
        // would receive nothing.
        _connectionStatusObservable.connect();
    }

    protected ConnectableObservable<Boolean> setupWifiListener(Context context) {
        final IntentFilter connectivityFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        return RxBroadcast.fromBroadcast(context, connectivityFilter)
                .map(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        // The intent's contents are ignored; each connectivity broadcast triggers
                        // a fresh query, so the value emitted is the Wi-Fi state at delivery time.
                        return isWifiConnected();
                    }
                }).publish();
    }

    @NonNull
    public Observable<Boolean> wifiConnectionStatus() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(@NonNull Subscriber<? super Boolean> subscriber) {
                // The published stream emits only on broadcasts, so the current state is sent
                // first to give a new subscriber a value at once.
                subscriber.onNext(isWifiConnected());
                _connectionStatusObservable.subscribe(subscriber);
            }
        });
    }

    public boolean isWifiConnected() {
        final NetworkInfo activeNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo counts as not connected.
        return activeNetInfo == null ? false : activeNetInfo.isConnected();
    }

    // Checks if we can upload if desired.
    public boolean canUpload(@NonNull Settings settings) {
        if (!settings.hasBeenProvisioned()) {
            return false;
        }
        boolean autoUploadEnabled = settings.isAutoUploadEnabled();
        if (!autoUploadEnabled) {
            Log.v(TAG, "Auto uploads aren't enabled");
            return false;
        }

        // Allowing mobile data skips the Wi-Fi check; with data allowed and Wi-Fi down this still
        // returns true unless the offline flag is set.
        boolean connected = settings.isShouldUseData() || isWifiConnected();
        return connected && !OfflineManager.getOffline();
    }

    public void acquireLock() {
        synchronized (wifiRefCount) {
            wifiRefCount.count++;
            // The count rises even when Wi-Fi is down, and in that case the lock is not taken; a
            // later call made while on Wi-Fi takes it.
            if (isWifiConnected() && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    public void releaseLock() {
        synchronized (wifiRefCount) {
            // The count never goes below zero, so an extra release is ignored. The lock is
            // released only when the count drops from one to zero while the lock is held.
            if (wifiRefCount.count > 0 && (--wifiRefCount.count == 0) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }
}
