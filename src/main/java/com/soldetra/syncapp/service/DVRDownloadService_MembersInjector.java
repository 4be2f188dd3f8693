/*
 * Sets a DVRDownloadService's _dvr field from a DVR provider, asking the provider anew on each
 * injectMembers call, and rejects a null service with NullPointerException.
 * DVRDownloadService.onCreate relies on this having run before any download starts.
 */
package com.soldetra.syncapp.service;

import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DVRDownloadService_MembersInjector implements MembersInjector<DVRDownloadService> {
  private final Provider<DVR> _dvrProvider;

  public DVRDownloadService_MembersInjector(Provider<DVR> _dvrProvider) {  
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;
  }

  public static MembersInjector<DVRDownloadService> create(Provider<DVR> _dvrProvider) {  
    return new DVRDownloadService_MembersInjector(_dvrProvider);
  }

  @Override
  public void injectMembers(DVRDownloadService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._dvr = _dvrProvider.get();
  }
}
