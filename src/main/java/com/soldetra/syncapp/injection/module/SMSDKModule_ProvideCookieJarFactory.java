/*
 * Dagger factory with no dependencies that supplies the ClearableCookieJar from
 * SMSDKModule.provideCookieJar, an SMDVRCookieJar.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.persistentcookiejar.ClearableCookieJar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SMSDKModule_ProvideCookieJarFactory implements Factory<ClearableCookieJar> {
  private final SMSDKModule module;

  public SMSDKModule_ProvideCookieJarFactory(SMSDKModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public ClearableCookieJar get() {  
    // Cookies live in the jar instance, so an unscoped get() would give each consumer a separate
    // jar; sharing depends on singleton wrapping.
    return Preconditions.checkNotNull(
        module.provideCookieJar(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClearableCookieJar> create(SMSDKModule module) {  
    return new SMSDKModule_ProvideCookieJarFactory(module);
  }
}
