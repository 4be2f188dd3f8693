/*
 * Chooses the network address to use for a device, preferring the local address and falling back
 * to the public one once the local address has been invalidated. A subclass's resolve supplies the
 * connection info, which is mapped to a two-slot array of local then public and cached, so later
 * subscribers replay it instead of resolving again. getAddress is the entry point and fails early
 * on an invalid session. invalidateAddress and reset change the shared availability flags and the
 * cache.
 */
package com.branetra.smsdk.resolver;

import android.support.annotation.Nullable;

import com.branetra.smsdk.model.SMAddress;
import com.branetra.smsdk.model.SMDeviceConnectionInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.response.LocalNodeDiscoveryResponse;
import com.branetra.smsdk.service.SoldeTraDirectory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public abstract class SMAddressResolver {
    private Observable<SMAddress[]> _deviceAddressObservable;

    public static class AddressResolutionException extends RuntimeException {

        public AddressResolutionException(String detailMessage) {
            super(detailMessage);
        }
    }

    private Func1<LocalNodeDiscoveryResponse, SMAddress> toSMAddress = new Func1<LocalNodeDiscoveryResponse, SMAddress>() {
        @Override
        public SMAddress call(LocalNodeDiscoveryResponse localNodeDiscoveryResponse) {
            if (localNodeDiscoveryResponse.getAddress() == null) {
                Timber.e("received an LocalNodeDiscoveryResponse with a null address. did you forget to set it when parsed?");
                return null;
            }

            return SMAddress.create(localNodeDiscoveryResponse.getAddress(), localNodeDiscoveryResponse.getPort());
        }
    };

    // 0 -> local address, 1 -> public address
    protected boolean[] _availableAddresses;

    protected final SoldeTraDirectory _directory;
    protected final SMSession _session;

    /**
     * Receives each address picked by getBestAddress; as a BehaviorSubject it keeps the most
     * recent one.
     */
    private BehaviorSubject<SMAddress> _addressSubject = BehaviorSubject.create();

    protected abstract Observable<SMDeviceConnectionInfo> resolve();

    public SMAddressResolver(SoldeTraDirectory soldeTraDirectory, SMSession session) {
        _directory = soldeTraDirectory;
        _session = session;

        initAddressLookup();
    }

    private void initAddressLookup() {
        // Both slots start out available; invalidateAddress can only clear slot 0, and reset
        // restores both.
        _availableAddresses = new boolean[]{true, true};
    }

    private Observable<SMAddress[]> getDeviceAddressObservable() {
        if(_deviceAddressObservable == null) {
            // Built lazily; with cache, the first subscription triggers resolve and later
            // subscribers replay its result until reset drops this field.
            _deviceAddressObservable = resolve().map(new Func1<SMDeviceConnectionInfo, SMAddress[]>() {
                @Override
                public SMAddress[] call(SMDeviceConnectionInfo smDeviceConnectionInfo) {
                    return new SMAddress[]{ smDeviceConnectionInfo.getLocalAddress(), smDeviceConnectionInfo.getPublicAddress() };
                }
            }).cache(1);
        }

        return _deviceAddressObservable;
    }

    public void invalidateAddress(final SMAddress address) {
        Timber.d("invalidating address %s", address);

        Subscriber<SMAddress[]> invalidateAddressSubscriber = new Subscriber<SMAddress[]>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "error encountered while invalidating an address");
            }

            @Override
            public void onNext(SMAddress[] smAddresses) {
                // Only the local slot is compared, so invalidating the public address changes no
                // flag; subscribing here may itself start resolution if it has not run yet.
                if(smAddresses[0].equals(address)) {
                    _availableAddresses[0] = false;
                }
            }
        };

        getDeviceAddressObservable().subscribe(invalidateAddressSubscriber);
    }

    public void reset() {
        initAddressLookup();
        // Dropping the cached Observable makes the next lookup call resolve again.
        _deviceAddressObservable = null;
    }

    private int getAddressIndex() {
        // With flags {true, true} this gives 0, the local address; after the local one is
        // invalidated, {false, true} gives 1, the public address. Slot 1's flag is never read.
        return !_availableAddresses[0] ? 1 : 0;
    }

    @Nullable
    private Observable<SMAddress> getBestAddress() {
        return getDeviceAddressObservable()
                .map(new Func1<SMAddress[], SMAddress>() {
                    @Override
                    public SMAddress call(SMAddress[] addresses) {
                        // The index is read on each emission, so an invalidation between
                        // subscriptions changes the choice even though the cached array is the
                        // same.
                        int index = getAddressIndex();

                        SMAddress address = addresses[index];
                        Timber.d("resolving %s address. %s", (index == 0) ? "local" : "public", address.toString());
                        return address;
                    }
                })
                .doOnNext(new Action1<SMAddress>() {
                    @Override
                    public void call(SMAddress address) {
                        _addressSubject.onNext(address);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // cache would replay the failure to every later subscriber, so resetting
                        // lets the next getAddress try resolve afresh.
                        reset();
                    }
                });
    }

    public Observable<SMAddress> getAddress() {
        // A session is invalid when demo mode is off and there is no session cookie; in that case
        // the error is returned without calling resolve.
        if(!_session.isValid()) {
            return Observable.error(new AddressResolutionException("attempted to get a device address with an invalid session"));
        }

        return getBestAddress();
    }
}
