/*
 * Holds no state beyond the module and the provider, so each get() call fetches a Retrofit and
 * asks the module for a new service. Any reuse of one service depends on the module or on whatever
 * calls get().
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.service.SoldeTraDirectoryService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Supplies SoldeTraDirectoryService built by the module from the Retrofit that retrofitProvider
 * returns.
 */
public final class SMSDKModule_ProvideSoldeTraDirectoryServiceFactory
    implements Factory<SoldeTraDirectoryService> {
  private final SMSDKModule module;

  private final Provider<Retrofit> retrofitProvider;

  public SMSDKModule_ProvideSoldeTraDirectoryServiceFactory(
      SMSDKModule module, Provider<Retrofit> retrofitProvider) {
    // These asserts act only when assertions are enabled. Otherwise nulls are stored and fail
    // inside get().
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SoldeTraDirectoryService get() {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideSoldeTraDirectoryService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoldeTraDirectoryService> create(
      SMSDKModule module, Provider<Retrofit> retrofitProvider) {
    return new SMSDKModule_ProvideSoldeTraDirectoryServiceFactory(module, retrofitProvider);
  }
}
