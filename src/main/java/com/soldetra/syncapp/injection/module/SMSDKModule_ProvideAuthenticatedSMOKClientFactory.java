/*
 * Dagger factory that produces the decorated OkHttpClient: on each get() it pulls a base client,
 * the client info and the cookie jar from its providers and passes them to
 * SMSDKModule.provideAuthenticatedSMOKClient, which adds logging, SDK headers and cookies. The
 * factory keeps no result, so every unwrapped call builds a new client derived from whatever base
 * client the provider returns.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.model.SMClientInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class SMSDKModule_ProvideAuthenticatedSMOKClientFactory implements Factory<OkHttpClient> {
  private final SMSDKModule module;

  private final Provider<OkHttpClient> baseClientProvider;

  private final Provider<SMClientInfo> clientInfoProvider;

  private final Provider<ClearableCookieJar> cookieJarProvider;

  /**
   * Assert lines run only with assertions enabled; without them a null provider is kept and fails
   * in get().
   */
  public SMSDKModule_ProvideAuthenticatedSMOKClientFactory(SMSDKModule module, Provider<OkHttpClient> baseClientProvider, Provider<SMClientInfo> clientInfoProvider, Provider<ClearableCookieJar> cookieJarProvider) {  
    assert module != null;
    this.module = module;
    assert baseClientProvider != null;
    this.baseClientProvider = baseClientProvider;
    assert clientInfoProvider != null;
    this.clientInfoProvider = clientInfoProvider;
    assert cookieJarProvider != null;
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public OkHttpClient get() {  
    // The three providers are queried in parameter order; unscoped client-info or cookie-jar
    // providers would build new objects here, and a null client raises NullPointerException.
    return Preconditions.checkNotNull(
        module.provideAuthenticatedSMOKClient(baseClientProvider.get(), clientInfoProvider.get(), cookieJarProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(SMSDKModule module, Provider<OkHttpClient> baseClientProvider, Provider<SMClientInfo> clientInfoProvider, Provider<ClearableCookieJar> cookieJarProvider) {  
    return new SMSDKModule_ProvideAuthenticatedSMOKClientFactory(module, baseClientProvider, clientInfoProvider, cookieJarProvider);
  }
}
