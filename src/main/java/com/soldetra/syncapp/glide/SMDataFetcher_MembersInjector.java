/*
 * Dagger members injector for SMDataFetcher. injectMembers sets the package-visible _dvr field
 * from the provider on each call and throws NullPointerException for a null instance. create wraps
 * a given provider in a new injector.
 */
package com.soldetra.syncapp.glide;

import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SMDataFetcher_MembersInjector implements MembersInjector<SMDataFetcher> {
  private final Provider<DVR> _dvrProvider;

  public SMDataFetcher_MembersInjector(Provider<DVR> _dvrProvider) {
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;
  }

  public static MembersInjector<SMDataFetcher> create(Provider<DVR> _dvrProvider) {
    return new SMDataFetcher_MembersInjector(_dvrProvider);
  }

  @Override
  public void injectMembers(SMDataFetcher instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._dvr = _dvrProvider.get();
  }
}
