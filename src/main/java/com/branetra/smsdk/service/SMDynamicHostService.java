/*
 * Base for services whose server address is found at run time by a resolver. callResource chains
 * the steps: service() resolves an address, gets an OkHttpClient, and fetches or builds a Retrofit
 * service cached by base URL. The caller's request runs on that service, and any error is wrapped
 * with the address it was sent to. invalidateAndRetryAddressErrors then invalidates that address,
 * or the whole resolver, and resubscribes so a fresh address is resolved, up to four attempts in
 * all. In demo mode one "demo" service built by the demo builder is used for every address, and
 * reset empties the cache.
 */
package com.branetra.smsdk.service;

import android.support.annotation.CallSuper;

import com.branetra.smsdk.client.SMOKClientProvider;
import com.branetra.smsdk.model.SMAddress;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.SMAddressResolver;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public abstract class SMDynamicHostService<T> {

    protected final SMOKClientProvider _clientProvider;
    private final SMAddressResolver _addressResolver;
    private final Func2<OkHttpClient, String, T> _serviceBuilder;
    private final Func2<OkHttpClient, String, T> _demoServiceBuilder;
    /**
     * Keys are either a base URL or "demo", so each base URL gets one built service. It is a plain
     * HashMap with no locking.
     */
    private Map<String, T> _services = new HashMap<>();
    private final SMSession _session;

    /**
     * Carries the device address of a failed call so the retry step can invalidate just that
     * address. The original error is kept as the cause.
     */
    public static class SMDynamicHostServiceException extends Exception {
        public final SMAddress deviceAddress;

        public SMDynamicHostServiceException(Throwable sourceException, SMAddress deviceAddress) {
            super(sourceException);
            this.deviceAddress = deviceAddress;
        }

        @Override
        public String getMessage() {
            // Puts the address before the wrapped message, which for a wrapping exception is the
            // cause's toString.
            return String.format("exception with device API. Address: %s\n", deviceAddress.toString()) + super.getMessage();
        }
    }

    protected SMDynamicHostService(SMOKClientProvider clientProvider,
                                   SMAddressResolver addressResolver,
                                   SMSession session,
                                   Func2<OkHttpClient, String, T> serviceBuilder,
                                   Func2<OkHttpClient, String, T> demoServiceBuilder) {
        _clientProvider = clientProvider;
        _addressResolver = addressResolver;
        _serviceBuilder = serviceBuilder;
        _demoServiceBuilder = demoServiceBuilder;
        _session = session;
    }

    /**
     * Replaces any error from the inner call with a wrapper that names the address used, so later
     * steps know which address failed.
     */
    protected <R> Observable.Transformer<R, R> wrapDynamicHostServiceExceptions(final SMAddress address) {
        return new Observable.Transformer<R, R>() {
            @Override
            public Observable<R> call(Observable<R> tObservable) {
                return tObservable.onErrorResumeNext(new Func1<Throwable, Observable<? extends R>>() {
                    @Override
                    public Observable<? extends R> call(Throwable throwable) {
                        return Observable.error(new SMDynamicHostServiceException(throwable, address));
                    }
                });
            }
        };
    }


    /**
     * Wraps only errors from the request itself. Errors from resolving the address or getting the
     * client reach the retry step unwrapped, so they reset the whole resolver instead of one
     * address.
     */
    protected <R> Observable<R> callResource(final Func1<T, Observable<R>> func) {
        return service()
                .flatMap(new Func1<DynamicHostService<T>, Observable<R>>() {
                    @Override
                    public Observable<R> call(DynamicHostService<T> tDynamicHostService) {
                        return func.call(tDynamicHostService.service)
                                .compose(wrapDynamicHostServiceExceptions(tDynamicHostService.address));
                    }
                })
                .compose(this.<R>invalidateAndRetryAddressErrors());
    }

    /**
     * Drops every resolved address, so the next getAddress resolves from scratch.
     */
    public void invalidateAddress() {
        _addressResolver.reset();
    }

    /**
     * Drops only the one address that failed, leaving others the resolver may hold.
     */
    public void invalidateAddress(SMAddress address) {
        _addressResolver.invalidateAddress(address);
    }

    /**
     * Get the host for the currently resolved address.
     */
    public Observable<String> host() {
        return _addressResolver
                .getAddress()
                .map(new Func1<SMAddress, String>() {
                    @Override
                    public String call(SMAddress smAddress) {
                        return _clientProvider.host(smAddress.getPort());
                    }
                });
    }

    /**
     * Pairs a built service with the address it was built for, so a failure can be tied to that
     * address.
     */
    public static class DynamicHostService<T> {
        public final SMAddress address;
        public final T service;

        public DynamicHostService(SMAddress address, T service) {
            this.address = address;
            this.service = service;
        }
    }

    /**
     * Resolves first and then gets a client, and a failure in either step ends the chain before
     * any cache lookup.
     */
    protected Observable<DynamicHostService<T>> service() {
        return _addressResolver.getAddress().flatMap(new Func1<SMAddress, Observable<DynamicHostService<T>>>() {
            @Override
            public Observable<DynamicHostService<T>> call(final SMAddress smAddress) {

                return _clientProvider.client().flatMap(new Func1<OkHttpClient, Observable<DynamicHostService<T>>>() {
                    @Override
                    public Observable<DynamicHostService<T>> call(OkHttpClient okHttpClient) {

                        T cachedService;

                        // With no session demo mode is never used, but a session in demo mode with
                        // no demo builder fails with an IllegalStateException instead of falling
                        // back to the real service.
                        if (_session != null && _session.isDemoModeEnabled()) {
                            cachedService = _services.get("demo");
                            if (cachedService == null) {
                                if (_demoServiceBuilder == null) {
                                    return Observable.error(new IllegalStateException("When an SMSession is provided to SMDynamicHostService, it is expected that non-null demoServiceBuilder is also provided."));
                                }

                                cachedService = _demoServiceBuilder.call(okHttpClient, "demo");
                                _services.put("demo", cachedService);
                            }
                        } else {
                            // The cache key comes only from the port, so two addresses with the
                            // same port share one service.
                            String baseUrl = _clientProvider.getServiceBaseUrl(smAddress.getPort());
                            cachedService = _services.get(baseUrl);
                            if (cachedService == null) {
                                cachedService = _serviceBuilder.call(okHttpClient, baseUrl);
                                _services.put(baseUrl, cachedService);
                            }
                        }

                        return Observable.just(new DynamicHostService<>(smAddress, cachedService));
                    }
                });
            }
        });
    }

    /**
     * Retries by resubscribing to the whole upstream chain, so each retry resolves an address and
     * looks up a service again. The retries come at once, with no delay between them.
     */
    protected <R> Observable.Transformer<R, R> invalidateAndRetryAddressErrors() {
        return new Observable.Transformer<R, R>() {
            @Override
            public Observable<R> call(Observable<R> tObservable) {
                return tObservable
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Errors wrapped in callResource invalidate only the address that
                                // failed.
                                if (throwable instanceof SMDynamicHostServiceException) {
                                    SMDynamicHostServiceException dynamicHostServiceException = (SMDynamicHostServiceException) throwable;
                                    Timber.e(throwable, "invalidating specific address: %s", dynamicHostServiceException.deviceAddress.toString());
                                    invalidateAddress(dynamicHostServiceException.deviceAddress);
                                } else if (!(throwable instanceof InterruptedIOException)) {
                                    Timber.wtf(throwable, "unwrapped exception, resetting address resolver");
                                    invalidateAddress();
                                } else {
                                    Timber.wtf(throwable, "unwrapped InterruptedIOException exception");
                                }
                            }
                        })
                        .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                            @Override
                            public Observable<?> call(Observable<? extends Throwable> errors) {
                                // The zip with range(1, 4) allows at most three retries, so four
                                // attempts in all. The fourth error is passed on to the caller.
                                return errors.zipWith(Observable.range(1, 4), new Func2<Throwable, Integer, Observable<Throwable>>() {
                                    @Override
                                    public Observable<Throwable> call(Throwable throwable, Integer integer) {
                                        // Failure is deferred inside the inner Observable and only
                                        // reaches the stream when the flatMap below subscribes to
                                        // it.
                                        return integer > 3 ? Observable.<Throwable>error(throwable) : Observable.just(throwable);
                                    }
                                }).flatMap(new Func1<Observable<Throwable>, Observable<Throwable>>() {
                                    @Override
                                    public Observable<Throwable> call(Observable<Throwable> attempt) {
                                        return attempt;
                                    }
                                }).flatMap(new Func1<Throwable, Observable<?>>() {
                                    @Override
                                    public Observable<?> call(Throwable throwable) {

                                        // The cause is checked too because callResource wraps
                                        // request errors, so a wrapped ConnectException is retried
                                        // even though the wrapper itself is not one of the listed
                                        // types. Any other error ends the retries at once.
                                        if (!(exceptionIsRetryable(throwable) || exceptionIsRetryable(throwable.getCause()))) {
                                            Timber.e(throwable, "not a caught error");
                                            return Observable.error(throwable);
                                        } else {
                                            return Observable.just(throwable);
                                        }
                                    }
                                });
                            }
                        });

            }
        };
    }

    /**
     * Only these four network failures count, plus their subclasses, and a null throwable, such as
     * a missing cause, is not retryable.
     */
    private boolean exceptionIsRetryable(Throwable throwable) {
        return throwable instanceof SocketTimeoutException
                || throwable instanceof ConnectException
                || throwable instanceof SSLException
                || throwable instanceof NoRouteToHostException;
    }

    /**
     * Subclasses that override this must call it, or their cached services survive a reset.
     */
    @CallSuper
    public void reset() {
        _services.clear();
    }

}
