/*
 * Source of a DVR hardware ID as an Observable, consumed by DVRAddressResolver.
 */
package com.branetra.smsdk.resolver;

import rx.Observable;

public interface DVRHardwareIDResolver {
    Observable<String> getHardwareId();
}
