/*
 * Dagger factory that builds SMSession by asking its providers for the session storage and the
 * cookie jar on each get() and passing both to AppModule.provideSMSession. Through AppModule the
 * storage is the Settings instance, so this factory depends on the Settings and session-storage
 * factories.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.model.SMSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSMSessionFactory implements Factory<SMSession> {
  private final AppModule module;

  private final Provider<SMSession.SessionStorage> sessionStorageProvider;

  private final Provider<ClearableCookieJar> cookieJarProvider;

  public AppModule_ProvideSMSessionFactory(AppModule module, Provider<SMSession.SessionStorage> sessionStorageProvider, Provider<ClearableCookieJar> cookieJarProvider) {  
    // Assertions are usually disabled at runtime, so these lines do not stop a null provider from
    // being stored.
    assert module != null;
    this.module = module;
    assert sessionStorageProvider != null;
    this.sessionStorageProvider = sessionStorageProvider;
    assert cookieJarProvider != null;
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public SMSession get() {  
    // Storage is resolved before the cookie jar, in the module method's parameter order; a null
    // session from the module triggers NullPointerException instead of being returned.
    return Preconditions.checkNotNull(
        module.provideSMSession(sessionStorageProvider.get(), cookieJarProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SMSession> create(AppModule module, Provider<SMSession.SessionStorage> sessionStorageProvider, Provider<ClearableCookieJar> cookieJarProvider) {  
    return new AppModule_ProvideSMSessionFactory(module, sessionStorageProvider, cookieJarProvider);
  }
}
