/*
 * Sends authenticated HTTP requests for the sync API and turns every failure into a
 * PublicAPIError. Most loaders go through _doRequestRetrying, which tries the node returned by the
 * token's resolver, then a downgraded node, then the central API URL. A DeviceOfflineError or
 * ManifestNotLoadedError can switch the shared OfflineManager flag on and enter _doRequestOffline.
 * That loop polls the central API every five seconds until it succeeds, the flag clears, or 120
 * waits pass. doAPIHttpCentral and loadAccountsString make one direct attempt instead, and errors
 * built here are posted on SyncApplication.bus before being thrown.
 */
package com.soldetra.syncapp.backend.restclient;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.BuildConfig;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.discovery.BasicNodeResolver;
import com.soldetra.syncapp.backend.discovery.VolumeAddress;
import com.soldetra.syncapp.backend.error.APIConnectionFailed;
import com.soldetra.syncapp.backend.error.DeviceOfflineError;
import com.soldetra.syncapp.backend.error.ManifestNotLoadedError;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.error.RetryAbortError;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.CharStreams;
import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SMHTTP {
    private static final String TAG = Log.getLogTag(SMHTTP.class);

    @NonNull
    private static String getAccountsUrl() {
        // A null build-config value selects the built-in default base. The result is joined to
        // relative URLs by plain string concatenation, so it adds no separator of its own.
        return (BuildConfig.accounts_url != null ? BuildConfig.accounts_url : "https://accounts.cloudvendor.example");
    }

    @NonNull
    private static String getCentralApiUrl() {
        return (BuildConfig.api_url != null ? BuildConfig.api_url : "https://api.cloudvendor.example");
    }

    @NonNull
    private static String getSignedUrl(@NonNull String authtoken, @NonNull String relativeUrl) {
        return Uri.parse(relativeUrl).buildUpon()
            .appendQueryParameter("authtoken", authtoken)
            .build()
            .toString();
    }

    @NonNull
    public static String getSignedAbsoluteUrl(@NonNull String authtoken, @NonNull String relurl) {
        if (OfflineManager.getOffline()) {
            relurl = Uri.parse(relurl).buildUpon()
                .appendQueryParameter("network_reads", "1")
                .build().toString();
        }
        String signed = getSignedUrl(authtoken, relurl);
        String absoluteUrl = getCentralApiUrl() + signed;
        return absoluteUrl;
    }

    @NonNull
    private static DefaultHttpClient signHttpClient(@NonNull DefaultHttpClient client, @NonNull String authtoken, @NonNull String[] domains) {
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        for (String domain : domains) {
            Uri uri = Uri.parse(domain);

            BasicClientCookie cookie = new BasicClientCookie("session", authtoken);
            cookie.setPath("/");
            cookie.setDomain(uri.getHost());
            cookie.setSecure("https".equals(uri.getScheme()));
            client.getCookieStore().addCookie(cookie);
        }
        return client;
    }

    @NonNull
    public static DefaultHttpClient getHttpClient(double connectTimeout, double dataTimeout) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(
                CoreProtocolPNames.USER_AGENT, SyncApplication.getContext().getUserAgent());

        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params,(int) (connectTimeout * 1000));
        HttpConnectionParams.setSoTimeout(params, (int) (dataTimeout * 1000));

        ConnManagerParams.setTimeout(params, (int) (connectTimeout * 1000));

        return httpClient;
    }

    @NonNull
    public static String getAccountsAbsoluteUrl(@NonNull String relativeUrl) {
        return getAccountsUrl() + relativeUrl;
    }

    /**
     * Parses the error body for the given status and posts the error on the bus before returning
     * it. Every error built here is broadcast, even one a caller later catches and recovers from,
     * such as a node's 401 in _doRequestRetrying.
     */
    private static PublicAPIError getPublicAPIError(int statusCode, @Nullable InputStream stream) {
        PublicAPIError e = PublicAPIError.fromJson(statusCode, stream);

        SyncApplication.bus.post(e);

        return e;
    }

    /**
     * Posted with true the first time an offline request meets ManifestNotLoadedError, and with
     * false when that wait ends.
     */
    public static class LoadingManifestEvent {
        public final boolean loading;
        public LoadingManifestEvent(boolean loading) {
            this.loading = loading;
        }
    }

    /**
     * Synchronized on the class, so only one offline loop runs at a time. Each pass makes one
     * central-API attempt in offline mode. A connection failure or missing manifest sleeps five
     * seconds and counts one wait. After any failed pass, a cleared offline flag hands the request
     * to the online path. Other PublicAPIErrors end the loop at once.
     */
    private static synchronized HttpResponse _doRequestOffline(@NonNull HttpRequestBase request,
                                                        @NonNull String relurl,
                                                        @NonNull String authtoken,
                                                        double dataTimeout,
                                                        @Nullable RetryCheckCallback retrychecker) throws PublicAPIError {
        int secondsWaited = 0;
        boolean loadingManifest = false;
        HttpResponse res;
        try {
            while (true) {
                // 120 counted waits of 5 seconds amount to 600 seconds of sleep, plus the time the
                // attempts themselves take.
                if (secondsWaited >= 120) {
                    throw new PublicAPIError("offline mode timed out");
                }
                try {
                    Log.v(TAG, "Doing request offline");
                    // Lets the caller abort before each attempt.
                    if (retrychecker != null) retrychecker.check();
                    res = _doRequestCore(request, relurl, authtoken,
                        true,
                        false, // isDeviceRequest
                        null,
                        dataTimeout);
                    break;
                } catch (APIConnectionFailed e) {
                    offlinewait(request, relurl);
                    secondsWaited++;
                } catch (ManifestNotLoadedError e) {
                    if (!loadingManifest) {
                        SyncApplication.bus.post(new LoadingManifestEvent(true));
                        loadingManifest = true;
                    }
                    offlinewait(request, relurl);
                    secondsWaited++;
                }
                // Reached only after a failed attempt, because success leaves the loop through
                // break.
                if (!OfflineManager.getOffline()) {
                    // Clearing the local flag first stops the finally block from posting a second
                    // false event.
                    loadingManifest = false;
                    SyncApplication.bus.post(new LoadingManifestEvent(false));
                    // Passing tooffline as false means a failure on this online attempt is thrown
                    // rather than re-entering the offline loop.
                    return _doRequestRetrying(request, relurl, authtoken, dataTimeout, false, false, retrychecker);
                }
            }
        } catch (PublicAPIError e) {
            throw e.withinfo(request, relurl);
        } catch (IOException e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        } finally {
            // Ensures listeners told that a manifest was loading also hear that it stopped,
            // whether the loop ends by exception or by success.
            if (loadingManifest) {
                SyncApplication.bus.post(new LoadingManifestEvent(false));
            }
        }
        // Reached only through the break after a successful attempt.
        return res;
    }

    private static void offlinewait(HttpRequestBase request, String relurl) throws PublicAPIError {
        try {
            // Each call adds one five-second step to the offline loop's count.
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        }
    }

    @NonNull
    private static HttpResponse _doRequestRetrying(@NonNull HttpRequestBase request,
                                                    @NonNull String relurl,
                                                    @NonNull String authtoken,
                                                    double dataTimeout,
                                                    boolean tooffline,
                                                    boolean isDeviceRequest,
                                                    @Nullable RetryCheckCallback retrychecker) throws PublicAPIError {
        // Replacing null lets every later check() run without a null test.
        if (retrychecker == null) {
            retrychecker = new VoidRetryChecker();
        }
        // If we thought we were online and there's an exception, we retry online first and then go down to offline.

        HttpResponse res;
        // Device requests never take the offline path, even when the offline flag is set.
        if (OfflineManager.getOffline() && tooffline && !isDeviceRequest) {
            retrychecker.check();

            res = _doRequestOffline(request, relurl, authtoken, dataTimeout, retrychecker);
        } else {
            PublicAPIError todowngrade = null;

            try {
                // if it fails at the network layer, or with a 401, try sending it to the central node

                try {
                    retrychecker.check();

                    // The resolver is looked up per auth token.
                    BasicNodeResolver resolver = ClientManager.getResolver(authtoken);
                    VolumeAddress nodeaddress = resolver.resolve();
                    assert (nodeaddress != null);
                    try {
                        retrychecker.check();

                        res = _doRequestCore(request, relurl, authtoken,
                            false, // offline
                            isDeviceRequest,
                            nodeaddress,
                            dataTimeout);
                        Log.d(TAG, "Requested from " + nodeaddress);
                        return res;
                    } catch (APIConnectionFailed e1) {
                        retrychecker.check();

                        // Try to downgrade the node
                        VolumeAddress newnodeaddress = resolver.downgrade(nodeaddress);
                        // The fallback node is tried only when it is non-null and differs from the
                        // failed one. Otherwise the original failure is rethrown.
                        if (newnodeaddress != null && !newnodeaddress.equals(nodeaddress)) {
                            retrychecker.check();

                            res = _doRequestCore(request, relurl, authtoken,
                                false, // offline
                                isDeviceRequest,
                                newnodeaddress,
                                dataTimeout);
                            Log.d(TAG, "Request performed with downgraded node address: " + newnodeaddress);
                            return res;
                        }
                        // Caught by the outer APIConnectionFailed handler below, which falls
                        // through to the central API.
                        throw e1;
                    }

                } catch (APIConnectionFailed e1) {
                    // fall back to the central node below
                } catch (PublicAPIError e) {
                    // Only a 401 from a node is kept for logging and sent to the central API. Any
                    // other status, including one from the downgraded node, propagates to the
                    // outer handlers.
                    if (e.statusCode == 401) {
                        // try the central node
                        todowngrade = e;
                    } else {
                        throw e;
                    }
                }
                // For device requests, a connection failure or a node 401 ends here instead of
                // reaching the central API.
                if (isDeviceRequest) {
                    // We should not fallback.
                    throw new PublicAPIError("Connecting to device failed.");
                }
                retrychecker.check();

                // A connection failure here is not retried again. It reaches the
                // APIConnectionFailed handler at the bottom.
                res = _doRequestCore(request, relurl, authtoken,
                    false, // offline
                    false, // isDeviceRequest
                    null,
                    dataTimeout);
                Log.d(TAG, "Requested from central api");
                // The earlier 401 is reported only once the central API has answered successfully.
                if (todowngrade != null) Log.wtf(TAG, todowngrade);
                return res;
            } catch (DeviceOfflineError e) {
                // Either error, from any of the attempts above, may switch the app into offline
                // mode through _onPublicAPIError.
                return _onPublicAPIError(request, relurl, authtoken, dataTimeout, tooffline, e, retrychecker);
            } catch (ManifestNotLoadedError e) {
                return _onPublicAPIError(request, relurl, authtoken, dataTimeout, tooffline, e, retrychecker);
            } catch (PublicAPIError e) {
                throw e.withinfo(request, relurl);
            } catch (IOException e) {
                throw getPublicAPIError(e).withinfo(request, relurl);
            } catch (APIConnectionFailed apiConnectionFailed) {
                throw getPublicAPIError(apiConnectionFailed).withinfo(request, relurl);
            }
        }
        return res;
    }

    /**
     * Three outcomes. The developer no-auto-offline setting annotates the message and throws. When
     * tooffline is false, as for device requests or the hand-back from the offline loop, the error
     * is thrown. Otherwise the global offline flag is set and the offline loop runs.
     */
    private static HttpResponse _onPublicAPIError(HttpRequestBase request, String relurl, String authtoken, double dataTimeout, boolean tooffline, PublicAPIError e, RetryCheckCallback retrychecker) throws PublicAPIError {
        // log the error...
        Log.v(TAG, "PublicAPIError: " + e.withinfo(request, relurl));
        if (Settings.get().getDevOfflineNoAuto()) {
            e.userMessage = e.userMessage + " (Device is actually offline, but dev mode is overriding it. Ignoring.)";
        } else if (!tooffline) {
            Log.w(TAG, "Tried to go back into online mode, but it failed again. throwing error.");
        } else {
            // The flag is shared, so later getSignedAbsoluteUrl and doAPIHttpCentral calls also
            // add network_reads.
            OfflineManager.setOffline(true);
            return _doRequestOffline(request, relurl, authtoken, dataTimeout, retrychecker);
        }
        throw e;
    }

    @NonNull
    private static HttpResponse _doRequestCore(@NonNull HttpRequestBase request,
                                                @NonNull String relurl,
                                                @NonNull String authtoken,
                                                boolean offline,
                                                boolean isDeviceRequest,
                                                @Nullable VolumeAddress nodeaddress,
                                                double dataTimeout) throws IOException, PublicAPIError, APIConnectionFailed {
        try {
            String clienturl;
            DefaultHttpClient client;
            if (offline || nodeaddress == null) {
                clienturl = getCentralApiUrl();
                client = getHttpClient(20.0, dataTimeout);
                if (offline) {
                    // Only offline requests carry network_reads. The token itself travels in the
                    // session cookie added below.
                    relurl = Uri.parse(relurl).buildUpon()
                            .appendQueryParameter("network_reads", "1")
                            .build().toString();
                }
            } else if (isDeviceRequest) {
                clienturl = nodeaddress.getUrlBase();
                client = FludHttpClient.getVolumeHttpClient(
                        ClientManager.getCerts(authtoken),
                        nodeaddress.getPort(),
                        20.0,
                        dataTimeout);
            } else {
                clienturl = nodeaddress.getNodeUrl("/publicapi");
                client = FludHttpClient.getVolumeHttpClient(
                        ClientManager.getCerts(authtoken),
                        nodeaddress.getPort(),
                        20.0,
                        dataTimeout);
            }
            // The cookie host comes from whichever base was chosen above, so it matches the
            // request's target.
            client = signHttpClient(client, authtoken, new String[]{clienturl});

            // Plain concatenation. A relative URL with characters a URI forbids, such as an
            // unencoded space, fails with URISyntaxException.
            request.setURI(new URI(clienturl + relurl));

            // Adds the B3 sampling header when tracing is turned on in settings.
            if (Settings.get().zipkinTracingEnabled()) {
                request.addHeader("X-B3-Sampled", "true");
            }

            HttpResponse res = client.execute(request);

            int status = res.getStatusLine().getStatusCode();
            // Any status from 400 up is parsed from its body into a PublicAPIError, tagged with
            // the node address (null for the central API), and thrown.
            if (status >= 400) {
                InputStream instream = getResponseInputStream(res);
                PublicAPIError e = getPublicAPIError(status, instream).withinfo(request, relurl).withVolumeAddress(nodeaddress);
                Log.v(TAG, "(Potentially acceptable) Error from api: " + e);
                throw e;
            }
            return res;
        } catch (URISyntaxException e) {
            Log.wtf(TAG, e);
            throw getPublicAPIError(e).withVolumeAddress(nodeaddress);
        } catch (SSLException | ConnectTimeoutException | SocketException | SocketTimeoutException e) {
            // This is the generic "Connection failed / timed out" error.
            throw new APIConnectionFailed(e);
        }
    }

    @Nullable
    private static InputStream getResponseInputStream(@NonNull HttpResponse res) throws IOException {
        HttpEntity entity = res.getEntity();
        InputStream instream = null;
        if (entity != null) {
            instream = entity.getContent();
            if (instream != null) {
                Header contentEncoding = res.getFirstHeader("Content-Encoding");
                if (contentEncoding != null &&
                        "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
                    instream = new GZIPInputStream(instream);
                }
            } else {
                Log.d(TAG, "Got null entity content; returning null inputstream");
            }
        } else {
            Log.d(TAG, "Got null entity; returning null inputstream");
        }
        return instream;
    }

    @NonNull
    static String doAPIHttpCentral(@NonNull HttpRequestBase request,
                                   @NonNull String relurl,
                                   @NonNull String authtoken,
                                   double dataTimeout) throws PublicAPIError {
        try {
            HttpResponse res = _doRequestCore(request, relurl, authtoken,
                OfflineManager.getOffline(),
                false, // isDeviceRequest
                null,
                dataTimeout);
            InputStream instream = getResponseInputStream(res);
            if (instream == null) {
                throw getPublicAPIError(res.getStatusLine().getStatusCode(), null);
            }
            String retval = CharStreams.inputStreamToString(instream);
            return retval;
        } catch (IOException | APIConnectionFailed e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        } catch (PublicAPIError e) {
            throw e.withinfo(request, relurl);
        }
    }


    @NonNull
    static String loadApiString(@NonNull HttpRequestBase request,
                                @NonNull String relurl,
                                @NonNull String authtoken,
                                double dataTimeout,
                                @Nullable RetryCheckCallback retryCheckCallback) throws PublicAPIError {
        try {
            HttpResponse res = _doRequestRetrying(request, relurl, authtoken, dataTimeout, true, false, retryCheckCallback);
            InputStream instream = getResponseInputStream(res);
            if (instream == null) {
                throw getPublicAPIError(res.getStatusLine().getStatusCode(), null);
            }
            String retval = CharStreams.inputStreamToString(instream);
            return retval;
        } catch (IOException e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        } catch (PublicAPIError e) {
            throw e.withinfo(request, relurl);
        }
    }

    /**
     * Never aborts, so the retry path runs to its own end.
     */
    public static class VoidRetryChecker implements RetryCheckCallback {
        @Override
        public void check() {

        }
    }

    /**
     * Called before each attempt in the retry and offline paths. Throwing RetryAbortError lets the
     * caller stop waiting.
     */
    public interface RetryCheckCallback {
        void check() throws RetryAbortError;
    }

    @NonNull
    static byte[] loadApiBytes(@NonNull HttpRequestBase request, @NonNull String relurl, @NonNull String authtoken, double dataTimeout) throws PublicAPIError {
        try {
            HttpResponse resp = _doRequestRetrying(request, relurl, authtoken, dataTimeout, true, false, null);
            InputStream stream = getResponseInputStream(resp);
            if (stream == null) {
                throw new PublicAPIError("Got unexpected null stream").withinfo(request, relurl);
            }
            try {
                return ByteStreams.toByteArray(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw getPublicAPIError(e);
        }
    }

    @Nullable
    static StreamAndSize loadApiStreamAndSize(@NonNull HttpRequestBase request,
                                              @NonNull String relurl,
                                              @NonNull String authtoken,
                                              double dataTimeout) throws PublicAPIError {
        Log.v(TAG, "loadApiStream(" + relurl + ", " + dataTimeout + ")");
        try {
            HttpResponse res = _doRequestRetrying(request, relurl, authtoken, dataTimeout, true, false, null);
            HttpEntity entity = res.getEntity();
            long size = entity != null ? entity.getContentLength() : -1;
            InputStream instream = getResponseInputStream(res);
            return instream == null ? null : new StreamAndSize(instream, size);
        } catch (IOException e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        }
    }

    @Nullable
    public static InputStream loadApiStream(@NonNull HttpRequestBase request,
                                            @NonNull String relurl,
                                            @NonNull String authtoken,
                                            double dataTimeout) throws PublicAPIError {
        StreamAndSize result = loadApiStreamAndSize(request, relurl, authtoken, dataTimeout);
        return result == null ? null : result.stream;
    }

    @NonNull
    static String loadAccountsString(@NonNull HttpRequestBase request, @NonNull String relurl, @Nullable String authtoken) throws PublicAPIError {
        try {
            DefaultHttpClient client = getHttpClient(20, 60);
            if (authtoken != null) {
                client = signHttpClient(client, authtoken, new String[]{getAccountsUrl()});
            }
            request.setURI(new URI(getAccountsAbsoluteUrl(relurl)));
            HttpResponse res = client.execute(request);

            int status = res.getStatusLine().getStatusCode();
            InputStream instream = getResponseInputStream(res);
            if (status >= 400 || instream == null) {
                PublicAPIError e = getPublicAPIError(status, instream).withinfo(request, relurl);
                Log.v(TAG, "(Potentially acceptable) Error from api: " + e);
                throw e;
            } else {
                return CharStreams.inputStreamToString(instream);
            }
        } catch (IOException e) {
            throw getPublicAPIError(e).withinfo(request, relurl);
        } catch (PublicAPIError e) {
            throw e.withinfo(request, relurl);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps a local failure and posts it on the bus, as the status-code overload does.
     */
    private static PublicAPIError getPublicAPIError(Throwable e) {
        PublicAPIError errobj = new PublicAPIError(e);
        SyncApplication.bus.post(errobj);
        return errobj;
    }

    public static String loadDeviceString(HttpRequestBase request,
                                           String relurl,
                                           String authtoken,
                                           double dataTimeout) throws PublicAPIError {
        try {
            HttpResponse resp = _doRequestRetrying(request, relurl, authtoken, dataTimeout, false, true, null);
            InputStream stream = getResponseInputStream(resp);
            if (stream == null) {
                throw new PublicAPIError("Got unexpected null stream").withinfo(request, relurl);
            }
            return CharStreams.inputStreamToString(stream);
        } catch (IOException e) {
            throw getPublicAPIError(e);
        }
    }
}
