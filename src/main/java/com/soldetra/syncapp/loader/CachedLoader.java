/*
 * Loads one keyed response from a ResponseCache and then from the network, and hands each result
 * to a LoadFinishedCallback on the main thread. load cancels any running network task and reads
 * the cache on an IO thread. It then either delivers the cached value alone, or delivers it and
 * calls forceLoad, whose AsyncTask runs loadInBackground (fetchStream, then cache.update) and
 * delivers non-null results. deliverResult runs prepareResponse off the main thread and uses a
 * delivery counter to drop stale results. A bus observer reloads whenever an invalidation event
 * names this loader's cache namespace and id.
 */
package com.soldetra.syncapp.loader;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.cache.ResponseCache;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Basic CachedLoader
 * <p/>
 * Uses Rx
 */
public abstract class CachedLoader<T> {

    private static final String TAG = Log.getLogTag(CachedLoader.class);

    /**
     * Checked on every delivery: a result reaches it only while its getLoader still returns this
     * loader.
     */
    private final LoadFinishedCallback<T> callback;
    protected ResponseCache<T> cache;
    protected final String id;
    /**
     * The network load started by forceLoad; cancelled before each new load or forceLoad, so at
     * most one runs per loader.
     */
    private AsyncTask<Void, Void, T> task;
    @NonNull
    private Object _ottoObserver = new CachedLoaderOttoObserver();

    private ScopedBus _bus = null;

    /**
     * Set by loadInBackground on connection or API failures and cleared at the start of each load.
     */
    @Nullable
    private PublicAPIError error;

    /** Counts deliveries, so one that finishes after a newer one can be dropped. */
    private int _deliveries;

    /**
     * Registers the observer at once, so the bus must be non-null and the loader reacts to
     * invalidation events even before load is first called.
     */
    public CachedLoader(
            @NonNull LoadFinishedCallback<T> callback,
            ResponseCache<T> cache,
            String id,
            ScopedBus bus) {
        _bus = bus;
        Log.i(TAG, "new CachedLoader(" + callback + ", " + cache + ", " + id + ")");
        this.id = id;
        this.cache = cache;
        this.callback = callback;
        _bus.register(_ottoObserver);
    }

    @Nullable
    public PublicAPIError getApiError() {
        return error;
    }

    /**
     * Cancels the network task with interruption; a cache read already in flight is not affected
     * here.
     */
    public void abandon() {
        if (task != null) {
            task.cancel(true);
        }

        // TODO destroy any outstanding observable subscriptions here

        Log.i(TAG, "cachedloader abandon");
    }

    /**
     * Passing true with a non-null cached value delivers the cache only; otherwise the cached
     * value, possibly null, is delivered and a network fetch follows. While the cache is dead
     * nothing is read or fetched.
     */
    public void load(final boolean loadCachedOnlyIfAvailable) {
        abandon();
        error = null;
        Log.i(TAG, "CachedLoader onInitialLoad");

        if (!cache.isDead()) {
            getCachedResponse(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<T>() {
                        @Override
                        public void onCompleted() {

                        }

                        // Sending null right now makes most of the guts of this not happen...
                        // but do we really want to? There's nothing in the cache...
                        @Override
                        public void onError(Throwable e) {
                            // A failed cache read is treated like an empty cache, so a network
                            // fetch still starts.
                            onReceiveCachedResponse(null);
                        }

                        @Override
                        public void onNext(T cached) {
                            // Example: load(true) with a cached listing delivers it and stops;
                            // load(true) with nothing cached goes to
                            // onReceiveCachedResponse(null), which delivers null and then fetches.
                            if (cached != null && loadCachedOnlyIfAvailable) {
                                deliverResult(cached);
                            } else {
                                onReceiveCachedResponse(cached);
                            }
                        }
                    });
        }
    }

    /**
     * Subclasses probably don't need to deal with this directly.
     * <p/>
     * TODO: Remove as many unhandled states as possible here, deliverResult can take null.
     */
    protected void onReceiveCachedResponse(@Nullable T cachedResponse) {
        // Calling deliverResult before forceLoad gives the cached value the lower delivery number,
        // so a network result delivered later always outranks it.
        deliverResult(cachedResponse);

        forceLoad();
    }

    /**
     * Cold observable: cache.get runs on the subscribing thread (an IO thread in load), exceptions
     * go to onError, and one value, possibly null, is emitted.
     */
    protected Observable<T> getCachedResponse(final String id) {
        return Observable.create(new Observable.OnSubscribe<T>() {

            @Override
            public void call(Subscriber<? super T> subscriber) {
                long beforeOpenCache = System.currentTimeMillis();
                Log.d(TAG, "about to open cache");
                T cached;

                try {
                    cached = cache.get(id);
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }

                subscriber.onNext(cached);

                Log.d(TAG, (System.currentTimeMillis() - beforeOpenCache) + " to open cache");
                subscriber.onCompleted();
            }
        });
    }

    protected void deliverResult(@Nullable final T value) {
        // Example: the cached delivery gets 1 and the network delivery 2; if the cached
        // prepareResponse finishes last, 1 != 2 and it is dropped.
        final int delivery = ++_deliveries;
        Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                // prepareResponse runs on an IO thread, so overrides may block; a throw from it
                // only reaches onError below.
                subscriber.onNext(prepareResponse(value));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged; the callback is not told.
                        Log.e(TAG, "error encountered while delivering result: " + e.getMessage());
                    }

                    @Override
                    public void onNext(@Nullable T t) {
                        // Drop the result if the callback now belongs to another loader, a newer
                        // delivery has begun (the cached listing must not replace the network
                        // one), the callback has stopped listening, or the cache has died.
                        if (callback.getLoader() != CachedLoader.this) {
                            return;
                        } else if (delivery != _deliveries) {
                            return;
                        } else if (!callback.isListening()) {
                            return;
                        } else if (!cache.isDead()) {
                            // A result arriving after the cache has died is discarded silently.
                            callback.onLoadFinished(t);
                        }
                    }
                });
    }

    /**
     * Replaces any running task; a cancelled AsyncTask skips onPostExecute, so only the newest
     * fetch can deliver.
     */
    public void forceLoad() {
        Log.i(TAG, "CachedLoader forceLoad()");
        if (task != null) {
            task.cancel(true);
        }

        task = new AsyncTask<Void, Void, T>() {
            @Nullable
            @Override
            protected T doInBackground(Void... params) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(@Nullable T t) {
                // Null results (no auth token, null stream or an error) are not delivered, so the
                // callback keeps its previous data and getApiError holds any failure.
                if (t != null) {
                    deliverResult(t);
                }
            }
        };

        task.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs on a pool thread; on success the cache is updated from the stream and the value
     * cache.update returns is the result.
     */
    @Nullable
    public T loadInBackground() {
        Log.v(TAG, "Loading in background: " + id);

        // TODO probably not the final place to get authToken
        // But we need to get the authToken.
        // the cache should manage all that, it already knows how
        // fail out here if not authenticated?
        String authtoken = SMAccountManager.get().getAuthToken();
        if (authtoken == null) {
            Log.w(TAG, "Account not auth'ed, not getting directory listing");
            return null;
        }

        try {
            InputStream response = fetchStream(authtoken, id);
            if (response == null) {
                Log.e(TAG, "Response was null for " + this);
                return null;
            }

            Log.v(TAG, "Updating cache for " + id);
            debugSleep();
            T updated = cache.update(id, response);
            if (updated == null) {
                Log.w(TAG, "Got null when updating cache");
            }
            return updated;

        } catch (SSLException | ConnectTimeoutException | SocketException | SocketTimeoutException sockE) {
            // Connection-level failures become a PublicAPIError so callers can show it through
            // getApiError.
            Log.e(TAG, "Error", sockE);
            error = new PublicAPIError(sockE);
        } catch (IOException e) {
            // Other IO errors return null without recording an error.
            Log.wtf(TAG, "Unexpected IOException", e);
            return null;
        } catch (PublicAPIError publicAPIError) {
            // API errors from fetchStream are kept for getApiError.
            error = publicAPIError;
        }

        Log.d(TAG, "PublicAPI error: ", error);
        return null;
    }

    /**
     * Opens the network stream for this id; returning null counts as a failed load.
     */
    public abstract InputStream fetchStream(String authtoken, String id) throws PublicAPIError;

    /**
     * Identity by default; called for every delivery, cached or fresh, on an IO thread.
     */
    @Nullable
    protected T prepareResponse(@Nullable T result) {
        return result;
    }

    private class CachedLoaderOttoObserver {
        @Subscribe
        public void onMemoryCacheInvalidated(@NonNull final CacheInvalidEvent event) {
            // Both the cache namespace and the key must match; reloading with false delivers the
            // cached value and then refetches.
            if (event.id.cacheName.equals(cache.getNamespace())
                    && event.id.cacheKey.equals(id)) {
                load(false);
            }
        }
    }

    private void debugSleep() {
        // With the developer setting on, each network load waits ten seconds on its background
        // thread before updating the cache.
        if (Settings.get().getDevDelayAllLoads()) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Log.i(TAG, "", e);
            }
        }
    }


    /**
     * Posted on the bus to make matching loaders reload; its cacheName and cacheKey are compared
     * with each loader's cache and id.
     */
    public static class CacheInvalidEvent {
        @NonNull
        public final CacheFQID id;

        public CacheInvalidEvent(@NonNull CacheFQID id) {
            this.id = id;
        }
    }

}
