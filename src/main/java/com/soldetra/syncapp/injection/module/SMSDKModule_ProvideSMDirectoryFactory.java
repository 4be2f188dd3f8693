/*
 * Holds one module and one provider and caches nothing, so each get() call asks the provider for a
 * new service value and calls the module again. The static create method is another way to reach
 * the same constructor.
 */
package com.soldetra.syncapp.injection.module;

import com.branetra.smsdk.service.SoldeTraDirectory;
import com.branetra.smsdk.service.SoldeTraDirectoryService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies SoldeTraDirectory by passing a directory service from its provider to
 * module.provideSMDirectory.
 */
public final class SMSDKModule_ProvideSMDirectoryFactory
    implements Factory<SoldeTraDirectory> {
  private final SMSDKModule module;

  private final Provider<SoldeTraDirectoryService> directoryServiceProvider;

  public SMSDKModule_ProvideSMDirectoryFactory(
      SMSDKModule module,
      Provider<SoldeTraDirectoryService> directoryServiceProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null argument is
    // stored without complaint and fails later, when get() dereferences it.
    assert module != null;
    this.module = module;
    assert directoryServiceProvider != null;
    this.directoryServiceProvider = directoryServiceProvider;
  }

  @Override
  public SoldeTraDirectory get() {
    return Preconditions.checkNotNull(
        module.provideSMDirectory(directoryServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoldeTraDirectory> create(
      SMSDKModule module,
      Provider<SoldeTraDirectoryService> directoryServiceProvider) {
    return new SMSDKModule_ProvideSMDirectoryFactory(module, directoryServiceProvider);
  }
}
