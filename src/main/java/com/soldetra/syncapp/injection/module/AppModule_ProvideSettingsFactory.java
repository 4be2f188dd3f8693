/*
 * Dagger factory that creates a Settings from the Application supplied by contextProvider via
 * AppModule.provideSettings.
 */
package com.soldetra.syncapp.injection.module;

import android.app.Application;

import com.soldetra.syncapp.ui.settings.Settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSettingsFactory implements Factory<Settings> {
  private final AppModule module;

  private final Provider<Application> contextProvider;

  public AppModule_ProvideSettingsFactory(AppModule module, Provider<Application> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Settings get() {  
    // Unlike the storage factory, this one constructs: every unwrapped get() call makes a fresh
    // Settings, so sharing relies on the component's singleton scoping.
    return Preconditions.checkNotNull(
        module.provideSettings(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Settings> create(AppModule module, Provider<Application> contextProvider) {  
    return new AppModule_ProvideSettingsFactory(module, contextProvider);
  }
}
