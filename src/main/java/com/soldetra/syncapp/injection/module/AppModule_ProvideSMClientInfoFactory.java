/*
 * Dagger factory that produces SMClientInfo by pulling an Application and a Settings from their
 * providers and handing them to AppModule.provideSMClientInfo. It holds no instance, so each get()
 * builds a new client-info object; reuse depends on how the component wraps this factory.
 */
package com.soldetra.syncapp.injection.module;

import android.app.Application;

import com.soldetra.syncapp.ui.settings.Settings;
import com.branetra.smsdk.model.SMClientInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSMClientInfoFactory implements Factory<SMClientInfo> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<Settings> settingsProvider;

  public AppModule_ProvideSMClientInfoFactory(AppModule module, Provider<Application> applicationProvider, Provider<Settings> settingsProvider) {  
    // These assert checks run only when Java assertions are enabled; otherwise a null provider is
    // stored and fails later in get().
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SMClientInfo get() {  
    // Provider values are fetched at call time, not at construction, and a null result from the
    // module raises NullPointerException with the given message.
    return Preconditions.checkNotNull(
        module.provideSMClientInfo(applicationProvider.get(), settingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SMClientInfo> create(AppModule module, Provider<Application> applicationProvider, Provider<Settings> settingsProvider) {  
    return new AppModule_ProvideSMClientInfoFactory(module, applicationProvider, settingsProvider);
  }
}
