/*
 * Fills the activity's two injected fields, the DVR service and the client provider, by taking one
 * value from each stored Provider on every injectMembers call.
 */
package com.soldetra.syncapp.ui.dvr;

import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.service.DVR;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DvrPlaybackActivity_MembersInjector implements MembersInjector<DvrPlaybackActivity> {
  private final Provider<DVR> _dvrProvider;
  private final Provider<DVROKClientProvider> _clientProvider;

  public DvrPlaybackActivity_MembersInjector(Provider<DVR> _dvrProvider, Provider<DVROKClientProvider> _clientProvider) {  
    // These checks run only when Java assertions are enabled.
    assert _dvrProvider != null;
    this._dvrProvider = _dvrProvider;  
    assert _clientProvider != null;
    this._clientProvider = _clientProvider;
  }

  public static MembersInjector<DvrPlaybackActivity> create(Provider<DVR> _dvrProvider, Provider<DVROKClientProvider> _clientProvider) {  
    return new DvrPlaybackActivity_MembersInjector(_dvrProvider, _clientProvider);
  }

  @Override
  public void injectMembers(DvrPlaybackActivity instance) {  
    // A null instance is rejected with an explicit message before any field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._dvr = this._dvrProvider.get();
    instance._clientProvider = this._clientProvider.get();  }
}
