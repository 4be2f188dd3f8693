/*
 * Dagger injector that fills MainActivity's _dvr from the provider on each injectMembers call, so
 * a second injection asks the provider again.
 */
package com.soldetra.syncapp.ui;

import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DVR> _dvrProvider;

  public MainActivity_MembersInjector(Provider<DVR> _dvrProvider) {  
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<DVR> _dvrProvider) {  
      return new MainActivity_MembersInjector(_dvrProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {  
    if (instance == null) {
      // A null activity throws before the provider is asked for anything.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._dvr = _dvrProvider.get();
  }
}
