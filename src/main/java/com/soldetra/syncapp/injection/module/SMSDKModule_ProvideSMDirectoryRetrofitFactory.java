/*
 * Dagger factory: each get asks clientProvider for a client and calls the module again, so the
 * factory itself caches nothing. A null result throws NullPointerException.
 */
package com.soldetra.syncapp.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Supplies the directory Retrofit built by module.provideSMDirectoryRetrofit from the client that
 * clientProvider returns.
 */
public final class SMSDKModule_ProvideSMDirectoryRetrofitFactory implements Factory<Retrofit> {
  private final SMSDKModule module;

  private final Provider<OkHttpClient> clientProvider;

  public SMSDKModule_ProvideSMDirectoryRetrofitFactory(SMSDKModule module, Provider<OkHttpClient> clientProvider) {  
    // These asserts run only with Java assertions enabled; otherwise a null argument fails at the
    // first get.
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {  
    return Preconditions.checkNotNull(
        module.provideSMDirectoryRetrofit(clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(SMSDKModule module, Provider<OkHttpClient> clientProvider) {  
    return new SMSDKModule_ProvideSMDirectoryRetrofitFactory(module, clientProvider);
  }
}
