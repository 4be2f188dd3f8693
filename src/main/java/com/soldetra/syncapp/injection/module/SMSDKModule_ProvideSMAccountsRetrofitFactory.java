/*
 * Supplies a Retrofit by handing the OkHttpClient from clientProvider to
 * module.provideSMAccountsRetrofit, and asks the provider again on every get() call.
 */
package com.soldetra.syncapp.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class SMSDKModule_ProvideSMAccountsRetrofitFactory implements Factory<Retrofit> {
  private final SMSDKModule module;

  private final Provider<OkHttpClient> clientProvider;

  public SMSDKModule_ProvideSMAccountsRetrofitFactory(SMSDKModule module, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // Throws NullPointerException with this message if the module returns null, so callers never
    // receive null.
    return Preconditions.checkNotNull(
            module.provideSMAccountsRetrofit(clientProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
