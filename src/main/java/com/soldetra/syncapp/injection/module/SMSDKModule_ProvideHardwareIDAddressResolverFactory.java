/*
 * Dagger factory that fetches SoldeTraAccounts from its provider on each get() and passes it to
 * SMSDKModule.provideHardwareIDAddressResolver, which wraps it in an
 * AccountsPrimaryUserDVRHardwareIdResolver.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.service.SoldeTraAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies DVRHardwareIDResolver backed by SoldeTraAccounts.
 */
public final class SMSDKModule_ProvideHardwareIDAddressResolverFactory implements Factory<DVRHardwareIDResolver> {
  private final SMSDKModule module;

  private final Provider<SoldeTraAccounts> accountsProvider;

  public SMSDKModule_ProvideHardwareIDAddressResolverFactory(SMSDKModule module, Provider<SoldeTraAccounts> accountsProvider) {  
    // Without enabled assertions, a null module or provider passes here and fails at the first
    // get().
    assert module != null;
    this.module = module;
    assert accountsProvider != null;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public DVRHardwareIDResolver get() {  
    // Accounts is the only dependency; a null from the module is rejected with
    // NullPointerException carrying the message below, so it never reaches consumers such as the
    // address resolver and TLS fetcher.
    return Preconditions.checkNotNull(
        module.provideHardwareIDAddressResolver(accountsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DVRHardwareIDResolver> create(SMSDKModule module, Provider<SoldeTraAccounts> accountsProvider) {  
    return new SMSDKModule_ProvideHardwareIDAddressResolverFactory(module, accountsProvider);
  }
}
