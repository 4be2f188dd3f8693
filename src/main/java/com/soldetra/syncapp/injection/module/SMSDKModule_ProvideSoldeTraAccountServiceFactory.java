/*
 * Supplies a SoldeTraAccountService by passing the Retrofit from retrofitProvider to
 * module.provideSoldeTraAccountService, and asks both again on each get() call. The create method
 * wraps the constructor.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.service.SoldeTraAccountService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class SMSDKModule_ProvideSoldeTraAccountServiceFactory
    implements Factory<SoldeTraAccountService> {
  private SMSDKModule module;

  private Provider<Retrofit> retrofitProvider;

  public SMSDKModule_ProvideSoldeTraAccountServiceFactory(
      SMSDKModule module, Provider<Retrofit> retrofitProvider) {
    // The constructor stores its arguments without checking them, so a null module or provider
    // fails only when get() runs.
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static Factory<SoldeTraAccountService> create(
      SMSDKModule module, Provider<Retrofit> retrofitProvider) {
    return new SMSDKModule_ProvideSoldeTraAccountServiceFactory(module, retrofitProvider);
  }

  @Override
  public SoldeTraAccountService get() {
    // A null service from the module raises a NullPointerException here.
    return Preconditions.checkNotNull(
            module.provideSoldeTraAccountService(retrofitProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
