/*
 * Supplies the connection info for a DVR in two steps: it first obtains the hardware ID from the
 * injected resolver, then looks that ID up in the directory. SMAddressResolver calls resolve and
 * picks the local or public address from the result.
 */
package com.branetra.smsdk.resolver;

import com.branetra.smsdk.model.SMDeviceConnectionInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.service.SoldeTraDirectory;

import rx.Observable;
import rx.functions.Func1;

public class DVRAddressResolver extends SMAddressResolver {
    private final DVRHardwareIDResolver _hardwareIDResolver;

    public DVRAddressResolver(SoldeTraDirectory soldeTraDirectory, SMSession session, DVRHardwareIDResolver hardwareIDResolver) {
        super(soldeTraDirectory, session);
        _hardwareIDResolver = hardwareIDResolver;
    }

    @Override
    protected Observable<SMDeviceConnectionInfo> resolve() {
        // flatMap runs one directory lookup for each ID emitted, and an error from either step
        // reaches the subscriber.
        return _hardwareIDResolver.getHardwareId().flatMap(new Func1<String, Observable<SMDeviceConnectionInfo>>() {
            @Override
            public Observable<SMDeviceConnectionInfo> call(String s) {
                return _directory.findDVRDeviceConnectionInfo(s);
            }
        });
    }
}
