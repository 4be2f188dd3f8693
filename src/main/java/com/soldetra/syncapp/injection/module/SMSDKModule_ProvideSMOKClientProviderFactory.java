/*
 * Supplies a DVROKClientProvider by collecting six inputs from their providers and passing them to
 * module.provideSMOKClientProvider. Nothing is cached: every get() call asks all six providers
 * again and calls the module once more, so any reuse of one instance depends on those providers
 * and on the module. The static create method builds the same object as the constructor.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.service.SoldeTraAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class SMSDKModule_ProvideSMOKClientProviderFactory
    implements Factory<DVROKClientProvider> {
  private final SMSDKModule module;

  private final Provider<OkHttpClient> baseClientProvider;

  private final Provider<SoldeTraAccounts> accountsProvider;

  private final Provider<SMClientInfo> clientInfoProvider;

  private final Provider<SMSession> sessionProvider;

  private final Provider<DVRAddressResolver> addressResolverProvider;

  private final Provider<DVRHardwareIDResolver> hardwareIDResolverProvider;

  public SMSDKModule_ProvideSMOKClientProviderFactory(
      SMSDKModule module,
      Provider<OkHttpClient> baseClientProvider,
      Provider<SoldeTraAccounts> accountsProvider,
      Provider<SMClientInfo> clientInfoProvider,
      Provider<SMSession> sessionProvider,
      Provider<DVRAddressResolver> addressResolverProvider,
      Provider<DVRHardwareIDResolver> hardwareIDResolverProvider) {
    // Each assert guards an argument only when assertions are enabled. With them off, a null
    // provider is stored silently and shows up as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert baseClientProvider != null;
    this.baseClientProvider = baseClientProvider;
    assert accountsProvider != null;
    this.accountsProvider = accountsProvider;
    assert clientInfoProvider != null;
    this.clientInfoProvider = clientInfoProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert addressResolverProvider != null;
    this.addressResolverProvider = addressResolverProvider;
    assert hardwareIDResolverProvider != null;
    this.hardwareIDResolverProvider = hardwareIDResolverProvider;
  }

  @Override
  public DVROKClientProvider get() {
    // Java evaluates the arguments left to right, so the providers are asked in this order, from
    // the base client through to the hardware-ID resolver. If one throws, the later ones are not
    // asked and the module method is not called. A null result from the module becomes a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideSMOKClientProvider(
            baseClientProvider.get(),
            accountsProvider.get(),
            clientInfoProvider.get(),
            sessionProvider.get(),
            addressResolverProvider.get(),
            hardwareIDResolverProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DVROKClientProvider> create(
      SMSDKModule module,
      Provider<OkHttpClient> baseClientProvider,
      Provider<SoldeTraAccounts> accountsProvider,
      Provider<SMClientInfo> clientInfoProvider,
      Provider<SMSession> sessionProvider,
      Provider<DVRAddressResolver> addressResolverProvider,
      Provider<DVRHardwareIDResolver> hardwareIDResolverProvider) {
    return new SMSDKModule_ProvideSMOKClientProviderFactory(
        module,
        baseClientProvider,
        accountsProvider,
        clientInfoProvider,
        sessionProvider,
        addressResolverProvider,
        hardwareIDResolverProvider);
  }
}
