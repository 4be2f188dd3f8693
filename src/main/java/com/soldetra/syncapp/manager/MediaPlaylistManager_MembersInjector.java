/*
 * Fills a MediaPlaylistManager's injected _application field from an Application provider, which
 * is asked for a value on every injectMembers call; create() only wraps the constructor.
 */
package com.soldetra.syncapp.manager;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaPlaylistManager_MembersInjector
    implements MembersInjector<MediaPlaylistManager> {
  private final Provider<Application> _applicationProvider;

  public MediaPlaylistManager_MembersInjector(Provider<Application> _applicationProvider) {
    assert _applicationProvider != null;
    this._applicationProvider = _applicationProvider;
  }

  public static MembersInjector<MediaPlaylistManager> create(
      Provider<Application> _applicationProvider) {
    return new MediaPlaylistManager_MembersInjector(_applicationProvider);
  }

  @Override
  public void injectMembers(MediaPlaylistManager instance) {
    // A null target fails at once with NullPointerException instead of at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._application = _applicationProvider.get();
  }
}
