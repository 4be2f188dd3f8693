/*
 * Dagger members injector that sets DVRClipFragment's _dvr field from a DVR provider. It is
 * created through create, and injectMembers throws for a null fragment.
 */
package com.soldetra.syncapp.ui.dvr;

import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DVRClipFragment_MembersInjector implements MembersInjector<DVRClipFragment> {
  private final Provider<DVR> _dvrProvider;

  public DVRClipFragment_MembersInjector(Provider<DVR> _dvrProvider) {  
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;
  }

  public static MembersInjector<DVRClipFragment> create(Provider<DVR> _dvrProvider) {  
      return new DVRClipFragment_MembersInjector(_dvrProvider);
  }

  @Override
  public void injectMembers(DVRClipFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field gets whatever the provider returns at injection time, and it is fetched again on
    // each call.
    instance._dvr = _dvrProvider.get();
  }
}
