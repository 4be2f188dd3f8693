/*
 * Dagger factory that builds DVRAddressResolver from a directory, the session and a hardware-ID
 * resolver, fetched from providers on each get() and passed to
 * SMSDKModule.provideDVRAddressResolver. It sits in the middle of the SDK graph: its hardware-ID
 * provider depends on accounts, and the resolver it yields feeds the DVR client provider, DVR and
 * the user-data controller.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.service.SoldeTraDirectory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SMSDKModule_ProvideDVRAddressResolverFactory implements Factory<DVRAddressResolver> {
  private final SMSDKModule module;

  private final Provider<SoldeTraDirectory> directoryProvider;

  private final Provider<SMSession> sessionProvider;

  private final Provider<DVRHardwareIDResolver> hardwareIDResolverProvider;

  public SMSDKModule_ProvideDVRAddressResolverFactory(SMSDKModule module, Provider<SoldeTraDirectory> directoryProvider, Provider<SMSession> sessionProvider, Provider<DVRHardwareIDResolver> hardwareIDResolverProvider) {  
    // Enforced only when assertions are enabled; otherwise a null provider first shows up as a
    // failure inside get().
    assert module != null;
    this.module = module;
    assert directoryProvider != null;
    this.directoryProvider = directoryProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert hardwareIDResolverProvider != null;
    this.hardwareIDResolverProvider = hardwareIDResolverProvider;
  }

  @Override
  public DVRAddressResolver get() {  
    // Providers are resolved in directory, session, hardware-ID order, so objects their chains
    // create are built in that order; a null resolver fails with NullPointerException.
    return Preconditions.checkNotNull(
        module.provideDVRAddressResolver(directoryProvider.get(), sessionProvider.get(), hardwareIDResolverProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DVRAddressResolver> create(SMSDKModule module, Provider<SoldeTraDirectory> directoryProvider, Provider<SMSession> sessionProvider, Provider<DVRHardwareIDResolver> hardwareIDResolverProvider) {  
    return new SMSDKModule_ProvideDVRAddressResolverFactory(module, directoryProvider, sessionProvider, hardwareIDResolverProvider);
  }
}
