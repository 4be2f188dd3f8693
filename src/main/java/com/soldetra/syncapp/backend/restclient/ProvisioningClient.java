/*
 * Provisions a local node: provisionDevice fetches a provisioning token from the account backend,
 * then POSTs it to the node while polling the node's status endpoint. Status snapshots flow to the
 * caller until the POST's streamed reply confirms, and token or POST failures surface as
 * ProvisioningException or PublicAPIError. Status polls share one HTTP client guarded by
 * synchronizing on it, while each provisioning POST builds and shuts down its own client. Static
 * helpers send analytics events in the background with a bounded retry, and MockProvisioningClient
 * replaces the network steps with timed dummy data.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.discovery.LocalNodeResponse;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.internal.operators.OnSubscribeThrow;
import rx.schedulers.Schedulers;

/**
 * Talks to a sm node to provision it but assume that all provioning is done on the node (gets from node, posts to node)
 */
public class ProvisioningClient {
    private static final String TAG = Log.getLogTag(ProvisioningClient.class);
    /**
     * Used only by getDeviceStatus; polls from overlapping interval ticks can run at once on io
     * threads, so every execute on it is serialized by synchronizing on this instance.
     */
    private DefaultHttpClient _client;

    /**
     * Creates the instance lazily on the first get() and hands back the same one afterwards.
     */
    public static class ProvisioningClientFactory {
        private static ProvisioningClient _client = null;
        public static ProvisioningClient get() {
            return (_client != null ? _client : (_client = new ProvisioningClient()));
        }
    }

    public ProvisioningClient() {
        _client = getHttpClient();
    }

    /**
     * Get a token from space monkey that permits this client to provision a device with this hardwareId
     */
    private Observable<String> getProvisioningToken(final String deviceId, final int provisioningClientVersion) {
        // Nothing is requested until subscription, and each subscription makes a fresh token call
        // on the io scheduler.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(@NonNull Subscriber<? super String> subscriber) {
                String authtoken = SMAccountManager.get().getAuthToken();
                try {
                    String provisionToken = SMRestClient.getProvisioningToken(authtoken, deviceId, provisioningClientVersion);
                    log(ProvisionEvent.gotProvisionToken, deviceId, null, provisioningClientVersion);
                    subscriber.onNext(provisionToken);
                    subscriber.onCompleted();
                } catch (PublicAPIError publicAPIError) {
                    // check if app is out of date
                    String cause;
                    // A 409 from the backend is reported as APP_OUT_OF_DATE; any other
                    // PublicAPIError status becomes PROVISIONING_ACCOUNTS_ERROR, with app and
                    // client versions added to the extra info.
                    if (publicAPIError.getStatusCode() == HttpStatus.SC_CONFLICT) {
                        cause = "APP_OUT_OF_DATE";
                    } else {
                        cause = "PROVISIONING_ACCOUNTS_ERROR";
                    }

                    // create extra info
                    String extraInfo = String.format(
                            "attempt to get the provisioning token resulted in a PublicAPIError: %s " +
                            "\n\nApp version is: %s \n provision client version is: %s",
                            publicAPIError.toString(),
                            SyncApplication.getContext().getFullVersion(),
                            provisioningClientVersion);

                    // send the error up the chain
                    subscriber.onError(new ProvisioningException(cause, extraInfo));
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Immutable snapshot of one status reply: the current step label and whether the node counts
     * as far enough along for the technician to leave.
     */
    public static class NodeState {
        public final String status;
        public final boolean techCanLeave;

        public NodeState(String status, boolean techCanLeave) {
            this.status = status;
            this.techCanLeave = techCanLeave;
        }
    }

    @NonNull
    public Observable<NodeState> getDeviceStatus(@NonNull final LocalNodeResponse node) {
        return Observable.create(new Observable.OnSubscribe<NodeState>() {
            @Override
            public void call(@NonNull Subscriber<? super NodeState> subscriber) {
                try {
                    // Skips the network call if the poll was already dropped, and the check before
                    // emitting avoids pushing to a subscriber that left during the request.
                    if (!subscriber.isUnsubscribed()) {
                        HttpGet request = new HttpGet(String.format("http://%s:%s/status", node.address, node.port));
                        String body;
                        // Both the request and reading the body stay inside the lock so the shared
                        // client's connection is released before another poll uses it.
                        synchronized (_client) {
                            HttpResponse resp = _client.execute(request);
                            body = EntityUtils.toString(resp.getEntity());
                        }
                        // Example: {"status_steps":["a","b","c"],"status_index":2} gives status
                        // "c" and techCanLeave true, because with no "associated" key the default
                        // is index >= 2; an "associated" key overrides that default.
                        JSONObject obj = new JSONObject(body);
                        JSONArray states = obj.getJSONArray("status_steps");
                        int state = obj.getInt("status_index");
                        // An index outside status_steps throws JSONException, which lands in the
                        // catch below.
                        String status = states.getString(state);
                        boolean techCanLeave = obj.optBoolean("associated", state >= 2);
                        Log.d(TAG, "got status: " + status);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(new NodeState(status, techCanLeave));
                            subscriber.onCompleted();
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Completing without a value, instead of erroring, drops just this poll; an
                    // error here would end the whole flatMap and stop polling.
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    protected Observable<NodeState> pollDeviceProvisioningStatus(@NonNull final LocalNodeResponse node) {
        // First request fires after 2 s, then every 2 s; flatMap merges replies, so a slow request
        // can overlap the next one. The stream never ends by itself, so callers must bound it.
        return Observable.interval(2, TimeUnit.SECONDS).flatMap(
                new Func1<Long, Observable<NodeState>>() {
                    @NonNull
                    @Override
                    public Observable<NodeState> call(Long tick) {
                        return getDeviceStatus(node);
                    }
                }
        );
    }

    @NonNull
    protected Observable<String> doProvisionDevice(@NonNull final LocalNodeResponse node, @Nullable final String provisionToken) {
        Log.d(TAG, "requesting provsisioning");
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(@NonNull Subscriber<? super String> subscriber) {
                Log.d(TAG, "doing provisioning");
                DefaultHttpClient client = null;
                try {
                    // Fails before any client is created, so the finally block has nothing to shut
                    // down on this path.
                    if (provisionToken == null || provisionToken.length() == 0) {
                        subscriber.onError(new PublicAPIError("Failed to retrieve the provisioning token"));
                        return;
                    }
                    // A dedicated client keeps this long streaming response off the shared client
                    // and its lock, so status polls keep running during provisioning.
                    client = getHttpClient();
                    // Targets the node's own address with its hardware id in the path, a fixed
                    // client_id of "android" and the token as a query parameter.
                    HttpPost request = new HttpPost(String.format("http://%s:%s/provision/%s?client_id=%s&token=%s", node.address, node.port, node.hwId, "android", provisionToken));
                    HttpResponse resp = client.execute(request);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        // read data from input stream as it comes into
                        BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                        String line;
                        while((line = in.readLine()) != null) {
                            Log.d(TAG, "Got line from device: " + line);
                            if (line.toLowerCase().contains("i do")) {
                                subscriber.onNext("");
                                subscriber.onCompleted();
                                in.close();
                                return;
                            }
                        }
                        Log.d(TAG, "closing connection");
                        in.close();
                        // End of stream without that confirmation is treated as a failure.
                        subscriber.onError(new ProvisioningException("UNKNOWN_PROVISIONING_ERROR", "Device closed the provisioning stream without confirming"));
                    } else {
                        subscriber.onError(new ProvisioningException("PROVISIONING_CLIENT_ERROR", "Provisioning client returned non 200 response code: " + statusCode));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException on provision", e);
                    subscriber.onError(new ProvisioningException("UNKNOWN_PROVISIONING_ERROR", e.getMessage()));
                } finally {
                    // Runs on success, error and early return alike, releasing this request's
                    // connections.
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Observable<NodeState> provisionDevice(@NonNull final LocalNodeResponse node) {
        // The token is fetched first; its value then drives the POST and the polling together.
        return getProvisioningToken(node.hwId, node.version).flatMap(
                new Func1<String, Observable<NodeState>>() {
                    @NonNull
                    @Override
                    public Observable<NodeState> call(String provisionToken) {
                        Observable<String> provisionObservable  = doProvisionDevice(node, provisionToken);

                        // takeUntil subscribes to the POST itself, so the POST starts alongside
                        // polling; statuses flow until the POST emits its confirmation, and a POST
                        // error is passed on to the caller.
                        return pollDeviceProvisioningStatus(node)
                                .takeUntil(provisionObservable);
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    @NonNull
    private DefaultHttpClient getHttpClient() {
        // Fresh client tagged with the app's user agent.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.useragent", SyncApplication.getContext().getUserAgent());

        HttpParams connParameters = httpClient.getParams();
        // The same 60 s bound applies to connecting, to each socket read and to waiting for a
        // pooled connection, so a node silent for 60 s mid-stream makes the provisioning read
        // throw IOException.
        final int connTimeout = 60*1000; // 60 seconds
        HttpConnectionParams.setConnectionTimeout(connParameters, connTimeout);
        HttpConnectionParams.setSoTimeout(connParameters, connTimeout);
        ConnManagerParams.setTimeout(connParameters, connTimeout);

        return httpClient;
    }

    // Analytics for device provisioning
    public static void logError(ProvisionEvent event, String error, @Nullable String hardwareId, @Nullable String eventSpecificUserEmail, @Nullable Integer provisioningVersion) {
        // Same as log but with the error text attached to the message before sending.
        ProvisionLogMessage result = new ProvisionLogMessage(event, hardwareId, eventSpecificUserEmail, provisioningVersion);
        result.error = error;
        logAndForget(result);
    }
    public static void log(ProvisionEvent event, @Nullable String hardwareId, @Nullable String eventSpecificUserEmail, @Nullable Integer provisioningVersion) {
        ProvisionLogMessage result = new ProvisionLogMessage(event, hardwareId, eventSpecificUserEmail, provisioningVersion);
        logAndForget(result);
    }

    /**
     * The first-inode flag is persisted in Settings, so the event is sent once and later calls do
     * nothing.
     */
    public static void logGotInode() {
        if (!Settings.get().getFirstInodeReceived()) {
            Settings.get().setFirstInodeReceived(true);
            ProvisioningClient.log(ProvisionEvent.firstInodeReceived, null, null, null);
        }
    }

    // Background task that retries sending log messages on failure
    public static void logAndForget(final ProvisionLogMessage event) {
        // One-element array so the lambdas below can bump the counter; it is shared by every retry
        // of this one message.
        final int[] retryCount = new int[]{0};
        Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            try {
                SMRestClient.logAccountsEvent(event);
                subscriber.onCompleted();
            } catch (PublicAPIError publicAPIError) {
                subscriber.onError(publicAPIError);
            }
        }).retryWhen(attempts -> attempts
                .flatMap(throwable -> {
                    // retry every 5 seconds up to 4 times and then put exceptions back into the flow
                    retryCount[0] = retryCount[0] + 1;
                    // Failures 1 to 4 each wait 5 s and resubscribe; the 5th failure is rethrown,
                    // giving five attempts in all.
                    if (retryCount[0] < 5) {
                        return Observable.timer(TimeUnit.SECONDS.toMillis(5), TimeUnit.MILLISECONDS);
                    } else {
                        // Turns the failure back into an error so retryWhen ends and the
                        // subscriber logs it.
                        return Observable.create(new OnSubscribeThrow<>(throwable));
                    }
                }))
          .subscribeOn(Schedulers.io())
          .subscribe(o -> {}, throwable -> Log.e(TAG, "Unable to send logs", throwable));
    }

    /**
     * Error class arising from provisioning
     */
    public static class ProvisioningException extends Exception {
        /**
         * Cause code such as APP_OUT_OF_DATE or UNKNOWN_PROVISIONING_ERROR; extraInfo holds
         * optional detail text. Since super() gets no message, callers read these getters, not
         * getMessage.
         */
        private String _errorCause;
        private String _extraInfo;
        public ProvisioningException(String errorCause, @Nullable String extraInfo) {
            super();
            this._errorCause = errorCause;
            this._extraInfo = extraInfo;
        }

        public String getErrorCause() {
            return _errorCause;
        }

        @Nullable
        public String getExtraInfo() {
            return _extraInfo;
        }
    }

    /**
     * Node simulator for testing
     */
    public static class MockProvisioningClient extends ProvisioningClient {
        private boolean _firstRun = true;
        /**
         * Index of the next dummy status to hand out.
         */
        private int _currentStatusIndex = 0;
        private final static NodeState[] dummyStatuses = {
                new NodeState("One Fish", false),
                new NodeState("Two Fish", false),
                new NodeState("Red Fish", true),
                new NodeState("Blue Fish", true)
        };

        @NonNull
        @Override
        public Observable<NodeState> getDeviceStatus(@NonNull LocalNodeResponse node) {
            Log.d("ProvisioningClient", "getting status");
            // Cycles through the four entries and wraps, e.g. the fifth call returns "One Fish"
            // again.
            NodeState status = dummyStatuses[_currentStatusIndex];
            _currentStatusIndex = (_currentStatusIndex + 1) % dummyStatuses.length;

            return Observable.just(status);
        }

        @NonNull
        @Override
        protected Observable<NodeState> pollDeviceProvisioningStatus(@NonNull final LocalNodeResponse node) {
            // Mock polls every second on the io scheduler instead of every two seconds.
            return Observable.interval(1, TimeUnit.SECONDS, Schedulers.io()).flatMap(
                    new Func1<Long, Observable<NodeState>>() {
                        @Override
                        public Observable<NodeState> call(Long tick) {
                            Observable<MockProvisioningClient.NodeState> deviceStatus;
                            try {
                                // The node argument is ignored by the mock, so a dummy node built
                                // from an empty buffer is enough; if its constructor throws, that
                                // tick yields nothing.
                                deviceStatus = getDeviceStatus(new LocalNodeResponse(new byte[0], null));
                            } catch (JSONException e) {
                                deviceStatus = Observable.empty();
                            }
                            return deviceStatus;
                        }
                    }
            ).doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            Log.d(TAG, "finished polling");
                        }
                    });
        }

        @NonNull
        @Override
        protected Observable<String> doProvisionDevice(@NonNull LocalNodeResponse node, String provisionToken) {
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // Emits without completing; the 10 s delay means takeUntil stops the mock
                    // polling after about ten statuses.
                    subscriber.onNext("done");
                }
            }).delay(10, TimeUnit.SECONDS, Schedulers.io());
        }
    }
}
