/*
 * Builds and caches the OkHttpClient used to talk to an SDK service. client() returns the cached
 * client if there is one. Otherwise it gets key and trust managers from the TLS fetcher, makes an
 * SSL socket factory from them, derives a client from the base client with timeouts, optional
 * logging, subclass interceptors, the subclass DNS and HTTP/1.1 plus HTTP/2, and caches the client
 * when it is emitted. Subclasses supply the hostname, DNS and interceptors, and reset() clears
 * both the cache and the fetcher.
 */
package com.branetra.smsdk.client;

import android.support.annotation.NonNull;

import com.branetra.smsdk.util.OkHttpRequestLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class SMOKClientProvider {
    /**
     * All three values are seconds passed straight to the builder; in OkHttp a zero value means no
     * timeout.
     */
    public static class ConnectionTimeoutSpec {
        public final int readTimeoutSeconds;
        public final int writeTimeoutSeconds;
        public final int connectTimeoutSeconds;

        public ConnectionTimeoutSpec(final int readTimeoutSeconds, final int writeTimeoutSeconds, final int connectTimeoutSeconds) {
            this.readTimeoutSeconds = readTimeoutSeconds;
            this.writeTimeoutSeconds = writeTimeoutSeconds;
            this.connectTimeoutSeconds = connectTimeoutSeconds;
        }
    }

    protected final OkHttpClient _baseClient;
    private final boolean _enableLogging;
    private final boolean _devMode;
    private final ConnectionTimeoutSpec _timeoutSpec;
    /**
     * Set only when a built client is emitted, and cleared by reset.
     */
    private OkHttpClient _lastUsedClient;

    private final SMTLSComponentsFetcher _componentsFetcher;

    protected SMOKClientProvider(OkHttpClient baseClient,
                                 boolean enableLogging,
                                 boolean devMode,
                                 ConnectionTimeoutSpec timeoutSpec,
                                 SMTLSComponentsFetcher componentsFetcher) {
        this._baseClient = baseClient;
        this._enableLogging = enableLogging;
        this._devMode = devMode;
        this._timeoutSpec = timeoutSpec;
        this._componentsFetcher = componentsFetcher;
    }

    public Observable<OkHttpClient> client() {
        final OkHttpClient lastUsedClient = _lastUsedClient;
        // A cached client skips the whole TLS setup and emits synchronously.
        if (lastUsedClient != null) {
            return Observable.just(_lastUsedClient);
        } else {

            // The fetcher's observable is created here but only subscribed when the returned
            // observable is subscribed, so each subscription before a client is cached repeats the
            // fetch.
            final Observable<TLSComponents> tlsComponents = _componentsFetcher.getTLSComponents();

            return Observable.create(
                    new Observable.OnSubscribe<OkHttpClient>() {
                        @Override
                        public void call(final Subscriber<? super OkHttpClient> subscriber) {
                            tlsComponents.map(
                                    new Func1<TLSComponents, SSLSocketFactory>() {
                                        @Override
                                        public SSLSocketFactory call(final TLSComponents tlsComponents) {
                                            SSLContext sslContext = null;
                                            SSLSocketFactory socketFactory;
                                            try {
                                                sslContext = SSLContext.getInstance("TLS");
                                                // Any failure becomes an unchecked exception, which
                                                // RxJava's map passes to the subscriber as onError.
                                                sslContext.init(tlsComponents.keyManagers, tlsComponents.trustManagers, new SecureRandom());
                                                socketFactory = sslContext.getSocketFactory();
                                            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                                                throw new IllegalStateException("could not initialize SSLContext", e);
                                            }
                                            return socketFactory;
                                        }
                                    })
                                    .map(
                                            new Func1<SSLSocketFactory, OkHttpClient>() {
                                                @Override
                                                public OkHttpClient call(final SSLSocketFactory sslSocketFactory) {
                                                    // newBuilder shares the base client's connection
                                                    // pool and dispatcher with the derived client.
                                                    final OkHttpClient.Builder clientBuilder = _baseClient.newBuilder();
                                                    if (_enableLogging) {
                                                        // Logging is an application interceptor, so it sees
                                                        // each call once, before retries and redirects.
                                                        clientBuilder.addInterceptor(OkHttpRequestLogger.create(_devMode));
                                                    }
                                                    clientBuilder.connectTimeout(_timeoutSpec.connectTimeoutSeconds, TimeUnit.SECONDS);
                                                    clientBuilder.readTimeout(_timeoutSpec.readTimeoutSeconds, TimeUnit.SECONDS);
                                                    clientBuilder.writeTimeout(_timeoutSpec.writeTimeoutSeconds, TimeUnit.SECONDS);

                                                    // The subclass hook adds its network interceptors to
                                                    // the builder before it is built.
                                                    addNetworkInterceptors(clientBuilder);

                                                    clientBuilder.hostnameVerifier(
                                                            new HostnameVerifier() {
                                                                @Override
                                                                public boolean verify(final String hostname, final SSLSession session) {
                                                                    return true;
                                                                }
                                                            }
                                                    );

                                                    // getMMDns is called on every build, so each built
                                                    // client gets its own DNS instance.
                                                    final MMDns dns = getMMDns();

                                                    clientBuilder.dns(dns);

                                                    clientBuilder.sslSocketFactory(sslSocketFactory);

                                                    // OkHttp requires HTTP/1.1 in this list; HTTP/2 is
                                                    // used only when the server agrees to it during the
                                                    // TLS handshake.
                                                    final List<Protocol> protocols = new ArrayList<>();
                                                    protocols.add(Protocol.HTTP_1_1);
                                                    protocols.add(Protocol.HTTP_2);
                                                    clientBuilder.protocols(protocols);

                                                    return clientBuilder.build();
                                                }
                                            }
                                    ).subscribe(subscriber);
                        }
                    }
            )
            .doOnNext(
                    new Action1<OkHttpClient>() {
                        // Caches the client as it passes to the subscriber, so later client()
                        // calls return it without fetching TLS components again.
                        @Override
                        public void call(OkHttpClient client) {
                            SMOKClientProvider.this._lastUsedClient = client;
                        }
                    }
            );
        }
    }

    protected abstract void addNetworkInterceptors(OkHttpClient.Builder clientBuilder);

    /**
     * Clients already handed out keep working; only later client() calls build a new one from
     * fresh TLS components.
     */
    public void reset() {
        _lastUsedClient = null;
        _componentsFetcher.reset();
    }

    public String getServiceBaseUrl(final int port) {
        return String.format("https://%s", host(port));
    }

    public String host(final int port) {
        return String.format("%s:%d", getServiceHostname(), port);
    }

    @NonNull
    protected abstract MMDns getMMDns();

    protected abstract String getServiceHostname();
}
