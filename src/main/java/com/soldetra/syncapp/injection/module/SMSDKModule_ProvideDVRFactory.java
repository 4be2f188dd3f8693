/*
 * Dagger factory that produces DVR by fetching the DVR client provider, the address resolver and
 * the session on each get() and calling SMSDKModule.provideDVR, which also supplies the two
 * service builders. The client provider itself depends on the same address resolver and session,
 * so under singleton scoping DVR and its client provider see the same instances.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.service.DVR;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SMSDKModule_ProvideDVRFactory implements Factory<DVR> {
  private final SMSDKModule module;

  private final Provider<DVROKClientProvider> clientProvider;

  private final Provider<DVRAddressResolver> addressResolverProvider;

  private final Provider<SMSession> sessionProvider;

  public SMSDKModule_ProvideDVRFactory(SMSDKModule module, Provider<DVROKClientProvider> clientProvider, Provider<DVRAddressResolver> addressResolverProvider, Provider<SMSession> sessionProvider) {  
    // Assert checks are active only when assertions are enabled at runtime.
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert addressResolverProvider != null;
    this.addressResolverProvider = addressResolverProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public DVR get() {  
    // The client provider is resolved first; building it pulls in accounts, client info, the base
    // client and the hardware-ID resolver before this factory asks for the address resolver.
    return Preconditions.checkNotNull(
        module.provideDVR(clientProvider.get(), addressResolverProvider.get(), sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DVR> create(SMSDKModule module, Provider<DVROKClientProvider> clientProvider, Provider<DVRAddressResolver> addressResolverProvider, Provider<SMSession> sessionProvider) {  
    return new SMSDKModule_ProvideDVRFactory(module, clientProvider, addressResolverProvider, sessionProvider);
  }
}
