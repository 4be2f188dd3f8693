/*
 * Dagger factory with no dependencies that returns the new OkHttpClient from
 * SMSDKModule.provideBaseClient and rejects null with NullPointerException.
 */
package com.soldetra.syncapp.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class SMSDKModule_ProvideBaseClientFactory implements Factory<OkHttpClient> {
  private final SMSDKModule module;

  public SMSDKModule_ProvideBaseClientFactory(SMSDKModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public OkHttpClient get() {  
    // Without scoping, each get() creates another OkHttpClient with its own connection pool and
    // dispatcher.
    return Preconditions.checkNotNull(
        module.provideBaseClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(SMSDKModule module) {  
    return new SMSDKModule_ProvideBaseClientFactory(module);
  }
}
