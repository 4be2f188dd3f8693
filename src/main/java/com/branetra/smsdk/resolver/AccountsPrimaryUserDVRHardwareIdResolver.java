/*
 * Implements DVRHardwareIDResolver by returning the accounts service's hardware-ID Observable
 * unchanged, so its timing and errors are those of that service.
 */
package com.branetra.smsdk.resolver;

import com.branetra.smsdk.service.SoldeTraAccounts;

import rx.Observable;

public class AccountsPrimaryUserDVRHardwareIdResolver implements DVRHardwareIDResolver {
    private final SoldeTraAccounts _accounts;

    public AccountsPrimaryUserDVRHardwareIdResolver(SoldeTraAccounts accounts) {
        _accounts = accounts;
    }

    @Override
    public Observable<String> getHardwareId() {
        return _accounts.getHardwareId();
    }
}
