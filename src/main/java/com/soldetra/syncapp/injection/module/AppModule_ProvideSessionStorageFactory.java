/*
 * Dagger factory that exposes the Settings from its provider as SMSession.SessionStorage through
 * AppModule.provideSessionStorage; it builds no new object of its own.
 */
package com.soldetra.syncapp.injection.module;

import com.soldetra.syncapp.ui.settings.Settings;
import com.branetra.smsdk.model.SMSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSessionStorageFactory implements Factory<SMSession.SessionStorage> {
  private final AppModule module;

  private final Provider<Settings> settingsProvider;

  public AppModule_ProvideSessionStorageFactory(AppModule module, Provider<Settings> settingsProvider) {  
    // Checked only when assertions are enabled; a null settingsProvider otherwise surfaces in
    // get().
    assert module != null;
    this.module = module;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SMSession.SessionStorage get() {  
    // Each call re-queries settingsProvider; if that provider is scoped, the same Settings object
    // comes back as storage every time.
    return Preconditions.checkNotNull(
        module.provideSessionStorage(settingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SMSession.SessionStorage> create(AppModule module, Provider<Settings> settingsProvider) {  
    return new AppModule_ProvideSessionStorageFactory(module, settingsProvider);
  }
}
