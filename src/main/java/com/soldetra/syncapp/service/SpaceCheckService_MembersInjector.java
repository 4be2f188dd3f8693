/*
 * Sets SpaceCheckService's _dvr field from a Provider, calling the provider's get once per
 * injectMembers call; create is a static factory for the same constructor.
 */
package com.soldetra.syncapp.service;

import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SpaceCheckService_MembersInjector implements MembersInjector<SpaceCheckService> {
  private final Provider<DVR> _dvrProvider;

  public SpaceCheckService_MembersInjector(Provider<DVR> _dvrProvider) {  
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;
  }

  public static MembersInjector<SpaceCheckService> create(Provider<DVR> _dvrProvider) {  
      return new SpaceCheckService_MembersInjector(_dvrProvider);
  }

  @Override
  public void injectMembers(SpaceCheckService instance) {  
    // A null instance is rejected before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._dvr = _dvrProvider.get();
  }

}
