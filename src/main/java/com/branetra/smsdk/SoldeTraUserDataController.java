/*
 * Wipes the SDK's per-user state by resetting the session, the DVR client provider, the DVR
 * service, the DVR address resolver and the accounts service. Every collaborator comes in through
 * the constructor, so clearAllData acts on whatever instances the caller shares with the rest of
 * the SDK.
 */
package com.branetra.smsdk;

import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.service.DVR;
import com.branetra.smsdk.service.SoldeTraAccounts;

public class SoldeTraUserDataController {
    private final SMSession _smSession;
    private final SMSession.SessionStorage _smSessionStorage;
    private final DVROKClientProvider _clientProvider;
    private final DVR _dvr;
    private final DVRAddressResolver _dvrAddressResolver;
    private final SoldeTraAccounts _smAccounts;

    public SoldeTraUserDataController(SMSession smSession,
                                         SMSession.SessionStorage smSessionStorage,
                                         DVROKClientProvider clientProvider,
                                         DVR dvr,
                                         DVRAddressResolver dvrAddressResolver,
                                         SoldeTraAccounts smAccounts) {
        _smSession = smSession;
        _smSessionStorage = smSessionStorage;
        _clientProvider = clientProvider;
        _dvr = dvr;
        _dvrAddressResolver = dvrAddressResolver;
        _smAccounts = smAccounts;
    }

    /**
     * Resets run in this order, and an exception from one stops the later ones; the session is
     * reset against the supplied storage. Resetting the client provider drops its cached
     * OkHttpClient and resets its TLS fetcher, so the next client() call rebuilds TLS.
     */
    public void clearAllData() {
        _smSession.reset(_smSessionStorage);
        _clientProvider.reset();
        _dvr.reset();
        _dvrAddressResolver.reset();
        _smAccounts.reset();
    }
}
