/*
 * Source of TLS key and trust managers, with a reset that lets the source start over.
 */
package com.branetra.smsdk.client;

import rx.Observable;

public interface SMTLSComponentsFetcher {
    Observable<TLSComponents> getTLSComponents();

    void reset();
}
