/*
 * Holds the module and three providers. Each get() call asks all three for fresh values and calls
 * module.provideSoldeTra again, so this class caches no SoldeTraAccounts. Other factories in this
 * package take SoldeTraAccounts as an input, namely those for the OK client provider and the user
 * data controller.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.service.SoldeTraAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Supplies SoldeTraAccounts through module.provideSoldeTra, built from a client, a session
 * and client info.
 */
public final class SMSDKModule_ProvideSoldeTraFactory
    implements Factory<SoldeTraAccounts> {
  private final SMSDKModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<SMSession> sessionProvider;

  private final Provider<SMClientInfo> clientInfoProvider;

  public SMSDKModule_ProvideSoldeTraFactory(
      SMSDKModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<SMSession> sessionProvider,
      Provider<SMClientInfo> clientInfoProvider) {
    // With assertions off these lines do nothing, and a null provider surfaces as a
    // NullPointerException only inside get().
    assert module != null;
    this.module = module;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert clientInfoProvider != null;
    this.clientInfoProvider = clientInfoProvider;
  }

  @Override
  public SoldeTraAccounts get() {
    // Arguments are evaluated in order: client, then session, then client info. A provider that
    // throws skips the rest, and a null result raises a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideSoldeTra(
            clientProvider.get(), sessionProvider.get(), clientInfoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoldeTraAccounts> create(
      SMSDKModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<SMSession> sessionProvider,
      Provider<SMClientInfo> clientInfoProvider) {
    return new SMSDKModule_ProvideSoldeTraFactory(module, clientProvider, sessionProvider, clientInfoProvider);
  }
}
