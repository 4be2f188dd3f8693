/*
 * Holds the key and trust manager arrays handed to SSLContext.init. The fields are final, but the
 * arrays are kept by reference, not copied.
 */
package com.branetra.smsdk.client;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class TLSComponents {
    public final KeyManager[] keyManagers;
    public final TrustManager[] trustManagers;

    public TLSComponents(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
    }
}
