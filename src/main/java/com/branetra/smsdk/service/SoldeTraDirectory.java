/*
 * Combines two directory calls for one hardware id into an SMDeviceConnectionInfo holding a local
 * and a public address. The local lookup turns an empty list, a missing address or any error into
 * null, while the public lookup throws when no host is given. zip waits for one result from each
 * and pairs them, so a failed public lookup fails the whole result and a failed local one does
 * not.
 */
package com.branetra.smsdk.service;

import com.branetra.smsdk.model.SMAddress;
import com.branetra.smsdk.model.SMDeviceConnectionInfo;
import com.branetra.smsdk.resolver.SMAddressResolver;
import com.branetra.smsdk.response.LocalNodeDiscoveryResponse;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

/**
 * Looks devices up in the directory.
 */
public class SoldeTraDirectory {
    private final SoldeTraDirectoryService _service;

    public SoldeTraDirectory(SoldeTraDirectoryService service) {
        _service = service;
    }

    /**
     * Emits the device's local and public addresses. The public entry is required. Without a local
     * entry (none listed, or the lookup failed) the public address fills the local slot too, so
     * the address resolver, which tries the local slot first, still gets a usable address.
     */
    public Observable<SMDeviceConnectionInfo> findDVRDeviceConnectionInfo(final String hwid) {
        Observable<SMAddress> localAddress = _service.localEntries(hwid)
                .map(new Func1<List<LocalNodeDiscoveryResponse>, SMAddress>() {
                    @Override
                    public SMAddress call(List<LocalNodeDiscoveryResponse> entries) {
                        // Only the first entry is used; if it has no address the result is null
                        // even when later entries have one.
                        if (entries == null || entries.isEmpty() || entries.get(0) == null || entries.get(0).getAddress() == null) {
                            return null;
                        }
                        return SMAddress.create(entries.get(0).getAddress(), entries.get(0).getPort());
                    }
                })
                .onErrorReturn(new Func1<Throwable, SMAddress>() {
                    @Override
                    public SMAddress call(Throwable throwable) {
                        // Turning the error into null keeps zip from failing over a local lookup
                        // problem; the null is replaced by the public address below.
                        Timber.w(throwable, "no local directory entry for %s", hwid);
                        return null;
                    }
                });

        Observable<SMAddress> publicAddress = _service.entry(hwid)
                .map(new Func1<Map<String, SMAddress>, SMAddress>() {
                    @Override
                    public SMAddress call(Map<String, SMAddress> entry) {
                        // A null map and a missing "address" key both lead to the exception below,
                        // as does an address without a host.
                        SMAddress address = entry != null ? entry.get("address") : null;
                        if (address == null || address.getHost() == null) {
                            // Thrown inside map, this becomes an onError, which zip passes on, so
                            // no connection info is emitted.
                            throw new SMAddressResolver.AddressResolutionException("no public directory entry for " + hwid);
                        }
                        return address;
                    }
                });

        // zip emits once both sides have emitted; each Retrofit call emits a single value, so at
        // most one SMDeviceConnectionInfo comes out.
        return Observable.zip(localAddress, publicAddress, new Func2<SMAddress, SMAddress, SMDeviceConnectionInfo>() {
            @Override
            public SMDeviceConnectionInfo call(SMAddress local, SMAddress pub) {
                Timber.d("directory entries for %s: local %s, public %s", hwid, local, pub);
                // E.g. a public entry h:443 and no local entry gives local h:443 and public h:443.
                return new SMDeviceConnectionInfo(local != null ? local : pub, pub);
            }
        });
    }
}
