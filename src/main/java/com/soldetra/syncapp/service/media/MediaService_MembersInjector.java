/*
 * Dagger members injector for MediaService: it keeps a provider for the playlist manager and sets
 * the service's package-visible _playlistManager field from it in injectMembers. Injecting into
 * null throws NullPointerException, and the null-provider assertion runs only when assertions are
 * enabled.
 */
package com.soldetra.syncapp.service.media;

import com.soldetra.syncapp.manager.MediaPlaylistManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaService_MembersInjector implements MembersInjector<MediaService> {
  private final Provider<MediaPlaylistManager> _playlistManagerProvider;

  public MediaService_MembersInjector(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
    assert _playlistManagerProvider != null;
    this._playlistManagerProvider = _playlistManagerProvider;
  }

  public static MembersInjector<MediaService> create(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
      return new MediaService_MembersInjector(_playlistManagerProvider);
  }

  @Override
  public void injectMembers(MediaService instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again, so whether instances are shared depends on the provider's
    // scope.
    instance._playlistManager = _playlistManagerProvider.get();
  }
}
