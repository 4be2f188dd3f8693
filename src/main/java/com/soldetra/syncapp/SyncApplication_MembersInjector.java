/*
 * Dagger members injector that fills SyncApplication's one injected field from a provider. The
 * component calls injectMembers, which onCreate reaches through inject.
 */
package com.soldetra.syncapp;

import com.branetra.smsdk.SoldeTraUserDataController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SyncApplication_MembersInjector implements MembersInjector<SyncApplication> {
  private final Provider<SoldeTraUserDataController> _smUserDataControllerProvider;

  public SyncApplication_MembersInjector(
      Provider<SoldeTraUserDataController> _smUserDataControllerProvider) {
    assert _smUserDataControllerProvider != null;
    this._smUserDataControllerProvider = _smUserDataControllerProvider;
  }

  public static MembersInjector<SyncApplication> create(
      Provider<SoldeTraUserDataController> _smUserDataControllerProvider) {
    return new SyncApplication_MembersInjector(_smUserDataControllerProvider);
  }

  @Override
  public void injectMembers(SyncApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Asks the provider on every call, so each injection gets whatever instance the provider hands
    // out.
    instance._smUserDataController = _smUserDataControllerProvider.get();
  }
}
