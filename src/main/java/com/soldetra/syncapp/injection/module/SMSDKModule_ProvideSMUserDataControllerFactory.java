/*
 * Supplies a SoldeTraUserDataController by gathering a session, settings, an OK client provider, a
 * DVR, an address resolver and the accounts object from their providers, then passing them to
 * module.provideSMUserDataController. Each get() call repeats every provider call and the module
 * call, because nothing is cached here. Its inputs include DVROKClientProvider and
 * SoldeTraAccounts, which are the types the sibling factories in this package supply.
 */
package com.soldetra.syncapp.injection.module;

import com.soldetra.syncapp.ui.settings.Settings;
import com.branetra.smsdk.SoldeTraUserDataController;
import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.service.DVR;
import com.branetra.smsdk.service.SoldeTraAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies SoldeTraUserDataController; the Settings instance is what the module receives as its
 * storage argument.
 */
public final class SMSDKModule_ProvideSMUserDataControllerFactory
    implements Factory<SoldeTraUserDataController> {
  private final SMSDKModule module;

  private final Provider<SMSession> sessionProvider;

  /**
   * This field is typed as Settings and feeds the module's storage parameter. Changing the storage
   * type therefore means changing this field, the constructor and create together.
   */
  private final Provider<Settings> storageProvider;

  private final Provider<DVROKClientProvider> clientProvider;

  private final Provider<DVR> dvrProvider;

  private final Provider<DVRAddressResolver> dvrAddressResolverProvider;

  private final Provider<SoldeTraAccounts> accountsProvider;

  public SMSDKModule_ProvideSMUserDataControllerFactory(
      SMSDKModule module,
      Provider<SMSession> sessionProvider,
      Provider<Settings> storageProvider,
      Provider<DVROKClientProvider> clientProvider,
      Provider<DVR> dvrProvider,
      Provider<DVRAddressResolver> dvrAddressResolverProvider,
      Provider<SoldeTraAccounts> accountsProvider) {
    // With assertions disabled these checks do nothing, and a null provider fails only when get()
    // calls it.
    assert module != null;
    this.module = module;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert storageProvider != null;
    this.storageProvider = storageProvider;
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert dvrProvider != null;
    this.dvrProvider = dvrProvider;
    assert dvrAddressResolverProvider != null;
    this.dvrAddressResolverProvider = dvrAddressResolverProvider;
    assert accountsProvider != null;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public SoldeTraUserDataController get() {
    // Arguments are evaluated left to right, so the session provider is asked first and the
    // accounts provider last. An exception from any provider stops the later providers and the
    // module call. A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideSMUserDataController(
            sessionProvider.get(),
            storageProvider.get(),
            clientProvider.get(),
            dvrProvider.get(),
            dvrAddressResolverProvider.get(),
            accountsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SoldeTraUserDataController> create(
      SMSDKModule module,
      Provider<SMSession> sessionProvider,
      Provider<Settings> storageProvider,
      Provider<DVROKClientProvider> clientProvider,
      Provider<DVR> dvrProvider,
      Provider<DVRAddressResolver> dvrAddressResolverProvider,
      Provider<SoldeTraAccounts> accountsProvider) {
    return new SMSDKModule_ProvideSMUserDataControllerFactory(
        module,
        sessionProvider,
        storageProvider,
        clientProvider,
        dvrProvider,
        dvrAddressResolverProvider,
        accountsProvider);
  }
}
