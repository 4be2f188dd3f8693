/*
 * Specialises the shared client provider for the DVR service. It adds a header interceptor built
 * from the client info, names the logical service host, and supplies a DNS that maps that host to
 * an address from the resolver. In demo mode client() returns the base client as is, bypassing the
 * parent's TLS setup and caching.
 */
package com.branetra.smsdk.client;

import android.support.annotation.NonNull;

import com.branetra.smsdk.interceptor.SMHeadersInterceptor;
import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.SMAddressResolver;

import okhttp3.OkHttpClient;

import rx.Observable;

public class DVROKClientProvider extends SMOKClientProvider {

    private final SMClientInfo _clientInfo;
    private final SMAddressResolver _addressResolver;
    private final SMSession _session;

    public DVROKClientProvider(OkHttpClient baseClient,
                               SMClientInfo clientInfo,
                               SMSession session,
                               boolean enableLogging,
                               boolean dev,
                               SMAddressResolver addressResolver,
                               ConnectionTimeoutSpec timeoutSpec,
                               SMTLSComponentsFetcher componentsFetcher) {
        super(baseClient, enableLogging, dev, timeoutSpec, componentsFetcher);
        this._clientInfo = clientInfo;
        this._addressResolver = addressResolver;
        this._session = session;
    }

    @Override
    protected void addNetworkInterceptors(OkHttpClient.Builder clientBuilder) {
        // Network interceptors run on every request that actually goes to the network, so each
        // such request gets these headers.
        clientBuilder.networkInterceptors().add(new SMHeadersInterceptor(_clientInfo));
    }

    @Override
    public String getServiceHostname() {
        // Logical hostname used to build URLs; it is reachable only through the MMDns below, which
        // must be given the same string.
        return "dvr.sm";
    }

    @NonNull
    @Override
    protected MMDns getMMDns() {
        return new MMDns("dvr.sm", _addressResolver);
    }

    @Override
    public Observable<OkHttpClient> client() {
        // Demo mode is checked on every call, so switching it affects the next call without a
        // reset.
        return _session.isDemoModeEnabled() ? Observable.just(_baseClient) : super.client();
    }
}
